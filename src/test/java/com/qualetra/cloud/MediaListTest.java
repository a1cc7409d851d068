package com.qualetra.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.qualetra.cloud.stub.Host;
import com.qualetra.cloud.sync.MediaScanner;
import com.qualetra.cloud.ui.MainActivity;
import com.qualetra.cloud.ui.MediaListActivity;

import org.junit.Before;
import org.junit.Test;

import java.nio.file.Files;
import java.util.List;

/** Home's album tile: the phone, cloud, family and my-share tabs of MediaListActivity. */
public class MediaListTest extends HostTest {
    private MediaListActivity list;
    private List<MediaScanner.MediaItem> photos;

    @Before
    public void album() throws Exception {
        signIn("alice", "alice123");
        host.seedPhone();
        photos = new MediaScanner().scanPage(app, "IMAGE", 0, 50).items;
        // IMG_1 is already on the server, shared; bob shares a photo of his own.
        MediaScanner.MediaItem first = photos.get(2);
        long id = host.server.put("alice", first.relativePath, bytesOf(first), "image/png", first.takenAt);
        host.server.share(id);
        host.server.share(host.server.put("bob", "photos/2024/02/bob.png", Host.png(0x8E24AA, 30), "image/png", 5000));
        host.server.put("alice", "photos/2024/03/cloud-only.png", Host.png(0x1E88E5, 30), "image/png", 9000);

        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.tileAlbum).performClick();
        list = launch(MediaListActivity.class, nextStarted(main));
    }

    private byte[] bytesOf(MediaScanner.MediaItem item) throws Exception {
        try (java.io.InputStream in = app.getContentResolver().openInputStream(item.uri)) {
            return in.readAllBytes();
        }
    }

    private RecyclerView tab(int position) {
        ((ViewPager2) list.findViewById(R.id.viewPager)).setCurrentItem(position, false);
        waitFor("tab " + position, () -> list.getSupportFragmentManager().findFragmentByTag("f" + position) != null
                && list.getSupportFragmentManager().findFragmentByTag("f" + position).getView() != null);
        Fragment f = list.getSupportFragmentManager().findFragmentByTag("f" + position);
        return f.getView().findViewById(R.id.rvMedia);
    }

    private static String status(RecyclerView rv, int position) {
        return ((TextView) row(rv, position).findViewById(R.id.tvStatus)).getText().toString();
    }

    private static String name(RecyclerView rv, int position) {
        return ((TextView) row(rv, position).findViewById(R.id.tvFileName)).getText().toString();
    }

    /** Rows of the paged list, the load-state footer left out. */
    private static int rows(RecyclerView rv) {
        return ((androidx.recyclerview.widget.ConcatAdapter) rv.getAdapter()).getAdapters().get(0).getItemCount();
    }

    @Test
    public void phoneTabShowsThePhonesPhotosWithBadgesCheckedAgainstTheServer() {
        RecyclerView rv = tab(0);
        waitFor("photos", () -> rows(rv) == 3);
        assertEquals("IMG_3.png", name(rv, 0));
        waitFor("shared badge", () -> status(rv, 2).equals(app.getString(R.string.shared_badge)));
        assertEquals(app.getString(R.string.unsynced), status(rv, 0));
    }

    @Test
    public void cloudTabShowsTheUsersCopiesWithThumbnailsFromTheServer() {
        RecyclerView rv = tab(1);
        waitFor("cloud photos", () -> rows(rv) == 2);
        assertEquals("cloud-only.png", name(rv, 1));
        assertEquals(app.getString(R.string.status_not_downloaded), status(rv, 1));
        waitFor("thumbnail", () -> ((ImageView) row(rv, 1).findViewById(R.id.ivThumb)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertTrue(host.server.thumbnailsServed() > 0);
    }

    @Test
    public void familyAndMyShareTabsShowWhatIsShared() {
        RecyclerView family = tab(2);
        waitFor("family", () -> rows(family) == 1);
        assertEquals("bob.png", name(family, 0));
        assertEquals(app.getString(R.string.shared_by, "Bob"), status(family, 0));
        RecyclerView mine = tab(3);
        waitFor("my share", () -> rows(mine) == 1);
        assertEquals(photos.get(2).fileName, name(mine, 0));
    }
}
