/*
 * Supplies the paging list's load-state footer: every footer row inflates the same loading layout,
 * and binding does nothing, so the row looks the same whatever the load state. Whether a footer
 * row appears at all follows the base adapter's default rules for the load state.
 */
package com.qualetra.cloud.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.paging.LoadState;
import androidx.paging.LoadStateAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.qualetra.cloud.R;

public final class MediaLoadStateAdapter extends LoadStateAdapter<MediaLoadStateAdapter.FooterHolder> {

    @Override
    public FooterHolder onCreateViewHolder(ViewGroup parent, LoadState loadState) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_loading_footer, parent, false);
        return new FooterHolder(view);
    }

    @Override
    public void onBindViewHolder(FooterHolder holder, LoadState loadState) {
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(View itemView) {
            super(itemView);
        }
    }
}
