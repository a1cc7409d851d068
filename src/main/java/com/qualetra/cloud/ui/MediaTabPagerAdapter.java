/*
 * Creates the four media tab fragments for a ViewPager2 and passes each one the same category.
 * Position 1 becomes cloud, 2 family, 3 my share and any other position phone. This order has to
 * match the tab labels and the position lookups in MediaListActivity.
 */
package com.qualetra.cloud.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class MediaTabPagerAdapter extends FragmentStateAdapter {

    private static final int TAB_COUNT = 4;
    private final String category;

    public MediaTabPagerAdapter(FragmentActivity activity, String category) {
        super(activity);
        this.category = category;
    }

    @Override
    public Fragment createFragment(int position) {
        String tabType;
        switch (position) {
            case 1: tabType = "cloud"; break;
            case 2: tabType = "family"; break;
            case 3: tabType = "my_share"; break;
            default: tabType = "phone"; break;
        }
        return MediaTabFragment.newInstance(category, tabType);
    }

    @Override
    public int getItemCount() {
        return TAB_COUNT;
    }
}
