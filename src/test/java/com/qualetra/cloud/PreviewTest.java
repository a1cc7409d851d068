/*
 * Opens previews from media list rows and checks how each mode loads content and reports back.
 * Setup signs alice in, seeds the phone, and puts one image, one video and one audio file on the
 * server. Each test opens a list for a category, taps a thumbnail on the phone tab (0) or the
 * cloud tab (1), and launches the started intent itself. Results travelling back to a list are
 * delivered by hand through the shadow activity.
 */
package com.qualetra.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.qualetra.cloud.stub.Host;
import com.qualetra.cloud.sync.MediaScanner;
import com.qualetra.cloud.ui.ImagePreviewActivity;
import com.qualetra.cloud.ui.MediaListActivity;
import com.qualetra.cloud.ui.VideoPreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Image, video and audio previews opened from the media lists. */
public class PreviewTest extends HostTest {

    @Before
    public void media() throws Exception {
        signIn("alice", "alice123");
        host.seedPhone();
        host.server.put("alice", "photos/2024/03/cloud.png", Host.png(0x1E88E5, 30), "image/png", 9000);
        host.server.put("alice", "videos/2024/03/clip.mp4", Host.bytes("clip", 4000), "video/mp4", 9000);
        host.server.put("alice", "audio/2024/03/tune.mp3", Host.bytes("tune", 3000), "audio/mpeg", 9000);
    }

    /**
     * The category string also serves as the list's title.
     */
    private MediaListActivity list(String category) {
        return launch(MediaListActivity.class, new Intent(app, MediaListActivity.class)
                .putExtra(MediaListActivity.EXTRA_CATEGORY, category).putExtra(MediaListActivity.EXTRA_TITLE, category));
    }

    private RecyclerView shownTab(MediaListActivity list, int position) {
        RecyclerView rv = tab(list, position);
        // Waits only for some rows to appear, since each test taps the first one.
        waitFor("rows", () -> rows(rv) > 0);
        return rv;
    }

    /**
     * A tap may start the preview for a result or as a plain start; either way this returns an
     * IntentForResult, with request code -1 for a plain start, or null when nothing was started.
     */
    private ShadowActivity.IntentForResult tapThumb(MediaListActivity list, RecyclerView rv, int position) {
        row(rv, position).findViewById(R.id.ivThumb).performClick();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(list).getNextStartedActivityForResult();
        if (started == null) {
            Intent plain = nextStarted(list);
            return plain == null ? null : new ShadowActivity.IntentForResult(plain, -1, null);
        }
        return started;
    }

    @Test
    public void phoneImageOpensInLocalModeAndSwipesThroughTheList() {
        MediaListActivity list = list("IMAGE");
        RecyclerView rv = shownTab(list, 0);
        Intent intent = tapThumb(list, rv, 0).intent;
        // Phone rows open in local mode, and the indicator counts from 1 over the three seeded
        // phone images.
        assertEquals("local", intent.getStringExtra("mode"));
        ImagePreviewActivity preview = launch(ImagePreviewActivity.class, intent);
        assertEquals("1 / 3", text(preview, R.id.tvIndicator));
        ((ViewPager2) preview.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        // Moving to item 2 shows 3 / 3 once the page-change callback has run on the looper.
        waitFor("indicator", () -> text(preview, R.id.tvIndicator).equals("3 / 3"));
    }

    @Test
    public void cloudImageLoadsFromTheServerAndItsDownloadIsReportedToTheList() {
        MediaListActivity list = list("IMAGE");
        RecyclerView rv = shownTab(list, 1);
        Intent intent = tapThumb(list, rv, 0).intent;
        assertEquals("cloud", intent.getStringExtra("mode"));
        ImagePreviewActivity preview = launch(ImagePreviewActivity.class, intent);
        // ViewPager2's first child is its internal RecyclerView, whose page 0 holds the image
        // view.
        RecyclerView pages = (RecyclerView) ((ViewPager2) preview.findViewById(R.id.viewPager)).getChildAt(0);
        waitFor("image", () -> ((ImageView) row(pages, 0).findViewById(R.id.ivPreview)).getDrawable() != null);
        // Triggers the download through the toolbar's menu item; performIdentifierAction returns
        // true only when an item with that id was found and handled.
        assertTrue(((androidx.appcompat.widget.Toolbar) preview.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_download, 0));
        androidx.appcompat.widget.Toolbar toolbar = preview.findViewById(R.id.toolbar);
        waitFor("saved", () -> app.getString(R.string.synced).equals(String.valueOf(toolbar.getSubtitle())));
        assertNotNull(host.media.find("Pictures/星河网盘/photos/2024/03/", "cloud.png"));
        preview.finish();
        // Finishing sets RESULT_OK together with the downloaded file's cloud path, which lets the
        // list update its row.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(preview).getResultCode());
        assertEquals("photos/2024/03/cloud.png",
                Shadows.shadowOf(preview).getResultIntent().getStringExtra(ImagePreviewActivity.EXTRA_DOWNLOADED_CLOUD_PATH));
    }

    @Test
    public void videosAndAudioPlayFromThePhoneOrTheServerWithTheToken() throws Exception {
        // Takes the first phone video the scanner returns and passes it by URI; the player's
        // current item must carry that same URI.
        MediaScanner.MediaItem phoneVideo = new MediaScanner().scanPage(app, "VIDEO", 0, 1).items.get(0);
        VideoPreviewActivity local = launch(VideoPreviewActivity.class, new Intent(app, VideoPreviewActivity.class)
                .putExtra("local_uri", phoneVideo.uri.toString()));
        assertEquals(phoneVideo.uri, ((PlayerView) local.findViewById(R.id.playerView)).getPlayer()
                .getCurrentMediaItem().localConfiguration.uri);

        // The server records each media request as its Authorization header value followed by the
        // path, so finding this pair shows the player sent alice's token.
        String bearer = "Bearer " + prefs().getToken();
        MediaListActivity videos = list("VIDEO");
        VideoPreviewActivity cloud = launch(VideoPreviewActivity.class, tapThumb(videos, shownTab(videos, 1), 0).intent);
        waitFor("stream request", () -> host.server.mediaRequests.contains(bearer + " videos/2024/03/clip.mp4"));
        ((androidx.appcompat.widget.Toolbar) cloud.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_download, 0);
        waitFor("saved", () -> host.media.find("Movies/星河网盘/videos/2024/03/", "clip.mp4") != null);

        MediaListActivity audio = list("AUDIO");
        // Audio rows open the same preview activity with audio_mode set.
        Intent audioIntent = tapThumb(audio, shownTab(audio, 1), 0).intent;
        assertTrue(audioIntent.getBooleanExtra("audio_mode", false));
        launch(VideoPreviewActivity.class, audioIntent);
        waitFor("audio stream", () -> host.server.mediaRequests.contains(bearer + " audio/2024/03/tune.mp3"));
    }

    @Test
    public void aCloudFileTheServerNoLongerHasIsDroppedFromTheList() {
        MediaListActivity list = list("VIDEO");
        RecyclerView rv = shownTab(list, 1);
        // The file is removed after the list has loaded, so the row still shows but the preview
        // finds the file gone.
        host.server.remove("alice", "videos/2024/03/clip.mp4");
        ShadowActivity.IntentForResult started = tapThumb(list, rv, 0);
        VideoPreviewActivity preview = launch(VideoPreviewActivity.class, started.intent);
        // The preview finishes itself with RESULT_GHOST_FILE.
        waitFor("ghost result", preview::isFinishing);
        assertEquals(VideoPreviewActivity.RESULT_GHOST_FILE, Shadows.shadowOf(preview).getResultCode());
        // The result is handed to the list by hand, keyed by the same intent; the list then drops
        // the row, leaving none.
        Shadows.shadowOf(list).receiveResult(started.intent, VideoPreviewActivity.RESULT_GHOST_FILE,
                Shadows.shadowOf(preview).getResultIntent());
        waitFor("dropped", () -> rows(rv) == 0);
    }
}
