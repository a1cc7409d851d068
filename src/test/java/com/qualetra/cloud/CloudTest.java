/*
 * Exercises the Cloud tab against the stub server. Each test starts signed in, with two PNGs under
 * photos/2024/01 and a video under videos/2024/01. MainActivity is set up through Robolectric with
 * the Cloud tab selected, and setup waits for the two root folders. open waits until both the
 * breadcrumb and the first name match, so each step checks navigation and listing together. The
 * tests cover thumbnails, back and breadcrumb jumps, recreation, detaching during a listing,
 * shared thumbnail loads, preview intents, download, and the trash round trip.
 */
package com.qualetra.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.stub.Host;
import com.qualetra.cloud.ui.ImagePreviewActivity;
import com.qualetra.cloud.ui.MainActivity;
import com.qualetra.cloud.ui.MediaPreviewStore;
import com.qualetra.cloud.ui.TrashActivity;
import com.qualetra.cloud.ui.VideoPreviewActivity;
import com.qualetra.cloud.util.CloudImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.util.Arrays;

/** The Cloud tab: folders, previews, download, delete, and the trash. */
public class CloudTest extends HostTest {
    private byte[] red;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private RecyclerView rv;

    @Before
    public void cloud() throws Exception {
        signIn("alice", "alice123");
        // A 40-pixel PNG whose bytes are kept to compare against the downloaded copy.
        red = Host.png(0xE53935, 40);
        host.server.put("alice", "photos/2024/01/a.png", red, "image/png", 1000);
        host.server.put("alice", "photos/2024/01/b.png", Host.png(0x43A047, 40), "image/png", 2000);
        host.server.put("alice", "videos/2024/01/v.mp4", Host.bytes("video", 5000), "video/mp4", 3000);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        main = controller.get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_cloud);
        rv = main.findViewById(R.id.rvCloudFiles);
        // The root holds photos and videos.
        waitFor("root", () -> rv.getAdapter().getItemCount() == 2);
    }

    /** Opens the folder at a position and waits for its listing, whose first entry is named. */
    private void open(int position, String breadcrumb, String first) {
        row(rv, position).performClick();
        // Waiting on the breadcrumb and the first name together keeps the check from passing on a
        // listing that still shows the previous folder.
        waitFor(breadcrumb, () -> text(main, R.id.tvBreadcrumb).equals(breadcrumb) && firstName().equals(first));
    }

    private String firstName() {
        return ((android.widget.TextView) row(rv, 0).findViewById(R.id.tvName)).getText().toString();
    }

    private void openPhotos() {
        open(0, "云盘 / photos", "2024");
        open(0, "云盘 / photos / 2024", "01");
        open(0, "云盘 / photos / 2024 / 01", "a.png");
    }

    @Test
    public void foldersOpenGoBackAndJumpToAnAncestorWithThumbnails() {
        openPhotos();
        // The folder holds a.png and b.png.
        assertEquals(2, rv.getAdapter().getItemCount());
        // The server's thumbnail of the 40-pixel image replaces the placeholder.
        waitFor("thumbnail", () -> host.server.thumbnailsServed() > 0
                && ((ImageView) row(rv, 0).findViewById(R.id.ivThumb)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) row(rv, 0).findViewById(R.id.ivThumb)).getDrawable()).getBitmap().getWidth() == 40);

        main.getOnBackPressedDispatcher().onBackPressed();
        // Back goes up one level, to the parent listing whose first entry is 01.
        waitFor("up one level", () -> text(main, R.id.tvBreadcrumb).equals("云盘 / photos / 2024") && firstName().equals("01"));
        main.findViewById(R.id.tvBreadcrumb).performClick();
        // The breadcrumb tap offers a choice, whose first item returns to the root.
        pick(0);
        waitFor("root", () -> text(main, R.id.tvBreadcrumb).equals("云盘") && firstName().equals("photos"));
    }

    @Test
    public void backInARecreatedCloudTabStillGoesUp() {
        open(0, "云盘 / photos", "2024");
        // The activity is rebuilt. The folder path must survive, and back must still go up instead
        // of finishing the activity.
        controller.recreate();
        main = controller.get();
        rv = main.findViewById(R.id.rvCloudFiles);
        waitFor("restored", () -> text(main, R.id.tvBreadcrumb).equals("云盘 / photos") && firstName().equals("2024"));
        main.getOnBackPressedDispatcher().onBackPressed();
        // Not finishing shows that back was consumed by the restored folder stack.
        assertFalse(main.isFinishing());
        waitFor("root", () -> text(main, R.id.tvBreadcrumb).equals("云盘") && firstName().equals("photos"));
    }

    @Test
    public void aCloudTabDetachedDuringAListingListsAgainWhenAttached() {
        Fragment cloud = main.getSupportFragmentManager().findFragmentByTag("cloud");
        row(rv, 0).performClick();
        // Detached right after the tap, so the listing completes while the tab has no view.
        main.getSupportFragmentManager().beginTransaction().detach(cloud).commitNow();
        // The listing ends while the tab is detached.
        long later = System.currentTimeMillis() + 500;
        // Half a second of wall time lets the listing finish while the tab is detached.
        waitFor("a moment", () -> System.currentTimeMillis() > later);
        main.getSupportFragmentManager().beginTransaction().attach(cloud).commitNow();
        rv = main.findViewById(R.id.rvCloudFiles);
        // Attaching again must produce a listing, even though the earlier result arrived with no
        // view to show it.
        waitFor("listed", () -> rv.getAdapter().getItemCount() > 0);
    }

    @Test
    public void twoViewsAskingForOneThumbnailAtOnceBothGetIt() {
        ImageView first = new ImageView(main);
        ImageView second = new ImageView(main);
        ApiClient api = new ApiClient(prefs());
        CloudImageLoader.loadThumbnail(api, "photos/2024/01/b.png", first);
        // Two loads of the same path run at once. Both views must end with the 40-pixel bitmap,
        // not only the first caller.
        CloudImageLoader.loadThumbnail(api, "photos/2024/01/b.png", second);
        waitFor("both thumbnails", () -> width(first) == 40 && width(second) == 40);
    }

    private static int width(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void tappingAnImageOrAVideoOpensItsPreview() {
        openPhotos();
        // Tapping b.png hands the folder's images to MediaPreviewStore, with start index 1.
        row(rv, 1).performClick();
        Intent image = nextStarted(main);
        assertEquals(ImagePreviewActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("cloud", image.getStringExtra("mode"));
        assertEquals(Arrays.asList("photos/2024/01/a.png", "photos/2024/01/b.png"), MediaPreviewStore.getCloudPaths());
        assertEquals(1, MediaPreviewStore.getStartIndex());

        main.findViewById(R.id.tvBreadcrumb).performClick();
        pick(0);
        waitFor("root", () -> text(main, R.id.tvBreadcrumb).equals("云盘") && firstName().equals("photos"));
        open(1, "云盘 / videos", "2024");
        open(0, "云盘 / videos / 2024", "01");
        open(0, "云盘 / videos / 2024 / 01", "v.mp4");
        row(rv, 0).performClick();
        Intent video = nextStarted(main);
        assertEquals(VideoPreviewActivity.class.getName(), video.getComponent().getClassName());
        // Videos open their own preview with the cloud path as an extra.
        assertEquals("videos/2024/01/v.mp4", video.getStringExtra("cloud_path"));
    }

    @Test
    public void longPressDownloadSavesTheServersBytesOnThePhone() throws Exception {
        openPhotos();
        row(rv, 0).performLongClick();
        // The first item of the long-press choice downloads the file. The copy appears in the
        // host's media store under Download/.
        pick(0);
        waitFor("saved", () -> host.media.find("Download/", "a.png") != null);
        try (InputStream in = app.getContentResolver().openInputStream(host.media.find("Download/", "a.png"))) {
            // The saved bytes must equal the PNG uploaded in setup.
            assertArrayEquals(red, in.readAllBytes());
        }
    }

    @Test
    public void deleteMovesToTrashWhereFilesAreRestoredOrDeletedForGood() {
        openPhotos();
        row(rv, 0).performLongClick();
        // The second item deletes the file, after a confirmation dialog.
        pick(1);
        waitFor("confirmation", () -> dialog().isShowing() && dialog().getButton(DialogInterface.BUTTON_POSITIVE) != null);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // trashed returns TRUE for a file in the trash, FALSE once it is restored, and null once
        // it is deleted for good.
        waitFor("moved to trash", () -> Boolean.TRUE.equals(host.server.trashed("alice", "photos/2024/01/a.png"))
                && rv.getAdapter().getItemCount() == 1);
        row(rv, 0).performLongClick();
        pick(1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("second moved", () -> Boolean.TRUE.equals(host.server.trashed("alice", "photos/2024/01/b.png")));

        // Home's trash button opens the same screen as the Cloud tab's.
        main.findViewById(R.id.btnTrash).performClick();
        // The started intent only has to name TrashActivity; the screen itself is launched from
        // the Cloud tab's button next.
        assertEquals(TrashActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.btnOpenTrash).performClick();
        TrashActivity trash = launch(TrashActivity.class, nextStarted(main));
        // The trash screen shows its fixed retention hint.
        assertEquals("删除的文件将保留 30 天", text(trash, R.id.tvTrashHint));
        RecyclerView list = trash.findViewById(R.id.rvTrash);
        waitFor("trash list", () -> list.getAdapter().getItemCount() == 2);

        row(list, 0).performClick();
        // The first item restores the file, after confirmation.
        pick(0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("restored", () -> Boolean.FALSE.equals(host.server.trashed("alice", "photos/2024/01/a.png"))
                && list.getAdapter().getItemCount() == 1);

        row(list, 0).performClick();
        // The second item deletes the file permanently, after confirmation.
        pick(1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted for good", () -> host.server.trashed("alice", "photos/2024/01/b.png") == null
                && list.getAdapter().getItemCount() == 0);
        // With both files gone, the empty-trash text is shown.
        assertTrue(shown(trash.findViewById(R.id.tvTrashEmpty)));
    }
}
