/*
 * Drives MediaListActivity as a user would, opened from the home album tile, and checks each tab
 * against the phone's media and the server's records. Setup signs alice in and seeds the phone. It
 * then uploads and shares one of her photos, adds a shared photo of bob's and a cloud-only photo
 * of alice's, and opens the list. Each test picks a tab, waits for its rows to load from
 * background work, and acts on a row, the selection bar or the menu. It then waits until the
 * server, the phone's media store or a row badge shows the result. Phone deletes pass through
 * acceptDeleteRequest, which plays the system's confirmation.
 */
package com.qualetra.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.stub.Host;
import com.qualetra.cloud.stub.MediaStoreStandIn;
import com.qualetra.cloud.sync.MediaScanner;
import com.qualetra.cloud.ui.MainActivity;
import com.qualetra.cloud.ui.MediaListActivity;
import com.qualetra.cloud.util.CloudMediaDownloadHelper;
import com.qualetra.cloud.util.PermissionHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Home's album tile: the phone, cloud, family and my-share tabs of MediaListActivity. */
public class MediaListTest extends HostTest {
    /**
     * The list opened by the home tile in setup; tests that need another category finish it and
     * launch a replacement.
     */
    private MediaListActivity list;
    /**
     * Phone images as MediaScanner returns them in one page of up to 50 starting at offset 0; the
     * tests rely on there being three.
     */
    private List<MediaScanner.MediaItem> photos;

    @Before
    public void album() throws Exception {
        signIn("alice", "alice123");
        host.seedPhone();
        // Scanned before the list opens, so the test holds the same items the phone tab shows;
        // index 2 is the photo uploaded below.
        photos = new MediaScanner().scanPage(app, "IMAGE", 0, 50).items;
        // IMG_1 is already on the server, shared; bob shares a photo of his own.
        MediaScanner.MediaItem first = photos.get(2);
        // Uploads the phone file's exact bytes under its relative path and taken time, which is
        // what lets the phone tab later badge this row as shared.
        long id = host.server.put("alice", first.relativePath, bytesOf(first), "image/png", first.takenAt);
        host.server.share(id);
        // Bob's photo is shared, so it is the one row of alice's family tab. The last upload stays
        // unshared, so alice's cloud tab has two rows and her my-share tab one.
        host.server.share(host.server.put("bob", "photos/2024/02/bob.png", Host.png(0x8E24AA, 30), "image/png", 5000));
        host.server.put("alice", "photos/2024/03/cloud-only.png", Host.png(0x1E88E5, 30), "image/png", 9000);

        MainActivity main = launch(MainActivity.class, new Intent());
        // Clicking the tile only records a start intent; launching that intent here is what opens
        // the list with the tile's extras.
        main.findViewById(R.id.tileAlbum).performClick();
        list = launch(MediaListActivity.class, nextStarted(main));
    }

    private byte[] bytesOf(MediaScanner.MediaItem item) throws Exception {
        // Reads the whole file through the content resolver; try-with-resources closes the stream
        // even if reading fails.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(item.uri)) {
            return in.readAllBytes();
        }
    }

    private RecyclerView tab(int position) {
        return tab(list, position);
    }

    private static String status(RecyclerView rv, int position) {
        // Each lookup lays the list out again through row, so the text reflects the latest bind.
        return ((TextView) row(rv, position).findViewById(R.id.tvStatus)).getText().toString();
    }

    private static String name(RecyclerView rv, int position) {
        return ((TextView) row(rv, position).findViewById(R.id.tvFileName)).getText().toString();
    }

    @Test
    public void phoneTabShowsThePhonesPhotosWithBadgesCheckedAgainstTheServer() throws Exception {
        RecyclerView rv = tab(0);
        // Rows run newest first; the uploaded photo, third, gets the shared badge only once the
        // server check comes back, while the others stay unsynced.
        waitFor("photos", () -> rows(rv) == 3);
        assertEquals("IMG_3.png", name(rv, 0));
        waitFor("shared badge", () -> status(rv, 2).equals(app.getString(R.string.shared_badge)));
        assertEquals(app.getString(R.string.unsynced), status(rv, 0));

        // A new photo shows after pulling to refresh.
        host.media.add("DCIM/Camera/", "IMG_4.png", "image/png", Host.png(0xFFEB3B, 20),
                photos.get(0).modifiedAt + 1000, photos.get(0).takenAt + 1000);
        // The new photo is stamped 1000 ms after the newest one, so it should sort to the top. The
        // refresh listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, standing in for a pull gesture.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) rv.getParent();
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        // Four rows with IMG_4 on top show that the refresh reloaded from the media store rather
        // than keeping the old page.
        waitFor("refreshed", () -> rows(rv) == 4 && name(rv, 0).equals("IMG_4.png"));
    }

    @Test
    public void aFamilyMembersVideoIsSavedFromItsLongPress() throws Exception {
        // Bob's shared video is added before the video list opens, so that list's family tab loads
        // it on its first query.
        host.server.share(host.server.put("bob", "videos/2024/02/bob.mp4", Host.bytes("bob video", 4000), "video/mp4", 6000));
        list.finish();
        // The category extra switches the list to videos.
        list = launch(MediaListActivity.class, new Intent(app, MediaListActivity.class)
                .putExtra(MediaListActivity.EXTRA_CATEGORY, "VIDEO").putExtra(MediaListActivity.EXTRA_TITLE, "视频"));
        RecyclerView family = tab(2);
        waitFor("family videos", () -> rows(family) == 1);
        // The long press opens a dialog of actions, and picking entry 0 saves the file to the
        // phone.
        longPress(family, 0);
        pick(0);
        // The file lands in the phone's media store under Movies, in the app's folder followed by
        // the server path's directory.
        waitFor("saved", () -> host.media.find("Movies/星河网盘/videos/2024/02/", "bob.mp4") != null);
    }

    @Test
    public void cloudTabShowsTheUsersCopiesWithThumbnailsFromTheServer() {
        // The cloud tab holds alice's two uploads: the shared phone photo and the cloud-only one.
        RecyclerView rv = tab(1);
        waitFor("cloud photos", () -> rows(rv) == 2);
        // Row 1 is the cloud-only photo, which has no copy on the phone and so is badged as not
        // downloaded.
        assertEquals("cloud-only.png", name(rv, 1));
        assertEquals(app.getString(R.string.status_not_downloaded), status(rv, 1));
        // The server's thumbnail of the 30-pixel image, scaled to the loader's 320-pixel size,
        // replaces the 24-pixel placeholder.
        waitFor("thumbnail", () -> host.server.thumbnailsServed() > 0
                && ((ImageView) row(rv, 1).findViewById(R.id.ivThumb)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) row(rv, 1).findViewById(R.id.ivThumb)).getDrawable()).getBitmap().getWidth() >= 100);
    }

    @Test
    public void aDeniedMediaPermissionIsNotAskedForAgainOnResume() {
        // The setup's list is finished so the fresh one built below is the only activity asking
        // for permissions.
        list.finish();
        // With the media grants denied, the new list requests them when it starts.
        Shadows.shadowOf(app).denyPermissions(PermissionHelper.mediaPermissions());
        ActivityController<MediaListActivity> controller = Robolectric.buildActivity(MediaListActivity.class,
                new Intent(app, MediaListActivity.class).putExtra(MediaListActivity.EXTRA_CATEGORY, "IMAGE")
                        .putExtra(MediaListActivity.EXTRA_TITLE, "相册")).setup();
        MediaListActivity denied = controller.get();
        waitFor("asked", () -> Shadows.shadowOf(denied).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(denied).getLastRequestedPermission();
        // An all-denied result, one entry per requested permission, is delivered by hand, since
        // Robolectric does not answer the request on its own.
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        // Pausing and resuming is where a recheck would ask again; the last request staying the
        // very same object shows that no new one was made.
        controller.pause().resume();
        assertSame(asked, Shadows.shadowOf(denied).getLastRequestedPermission());
    }

    @Test
    public void familyAndMyShareTabsShowWhatIsShared() {
        RecyclerView family = tab(2);
        // Bob's shared photo is the only family row, and its badge names Bob as the sharer.
        waitFor("family", () -> rows(family) == 1);
        assertEquals("bob.png", name(family, 0));
        assertEquals(app.getString(R.string.shared_by, "Bob"), status(family, 0));
        RecyclerView mine = tab(3);
        waitFor("my share", () -> rows(mine) == 1);
        // My share lists only alice's shared upload, which is the phone photo at index 2.
        assertEquals(photos.get(2).fileName, name(mine, 0));
    }

    private void longPress(RecyclerView rv, int position) {
        // Lays the row out before long-pressing it, so the view exists even when the tab has only
        // just loaded.
        row(rv, position).performLongClick();
    }

    @Test
    public void syncButtonOfARowUploadsThatItem() {
        RecyclerView rv = tab(0);
        waitFor("photos", () -> rows(rv) == 3);
        // The row's own sync button uploads just that item; its badge turns to synced once the
        // upload completes.
        row(rv, 0).findViewById(R.id.btnSyncOne).performClick();
        waitFor("uploaded", () -> status(rv, 0).equals(app.getString(R.string.synced)));
        // Comparing with Boolean.FALSE requires the server to hold the file and not have it
        // trashed; a null from trashed also fails.
        assertTrue(Boolean.FALSE.equals(host.server.trashed("alice", photos.get(0).relativePath)));
    }

    @Test
    public void selectionIsSharedAndUnsharedAndAllOfTheCategoryFromTheMenu() {
        RecyclerView rv = tab(1);
        waitFor("cloud photos", () -> rows(rv) == 2);
        // A long press starts selection with that row picked and shows the bottom bar.
        longPress(rv, 1);
        assertTrue(shown(list.findViewById(R.id.selectionBottomBar)));
        list.findViewById(R.id.btnSelectionShare).performClick();
        waitFor("shared", () -> host.server.isShared("alice", "photos/2024/03/cloud-only.png"));
        // The bar hides once sharing finishes, which is how the test knows the selection was
        // cleared.
        waitFor("selection cleared", () -> !shown(list.findViewById(R.id.selectionBottomBar)));

        longPress(rv, 1);
        list.findViewById(R.id.btnSelectionUnshare).performClick();
        waitFor("unshared", () -> !host.server.isShared("alice", "photos/2024/03/cloud-only.png")
                && !shown(list.findViewById(R.id.selectionBottomBar)));

        // Share-all asks for confirmation first; its positive button shares every item of the
        // category, covering both of alice's photos.
        Shadows.shadowOf(list).clickMenuItem(R.id.action_share_all);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("all shared", () -> host.server.isShared("alice", "photos/2024/03/cloud-only.png")
                && host.server.isShared("alice", photos.get(2).relativePath));
        // Unshare-all is run from the my-share tab, after the same confirmation.
        tab(3);
        Shadows.shadowOf(list).clickMenuItem(R.id.action_unshare_all);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("none shared", () -> !host.server.isShared("alice", "photos/2024/03/cloud-only.png")
                && !host.server.isShared("alice", photos.get(2).relativePath));
    }

    @Test
    public void selectedCloudItemsAreSavedToTheGalleryAndShowAsDownloaded() throws Exception {
        RecyclerView rv = tab(1);
        waitFor("cloud photos", () -> rows(rv) == 2);
        longPress(rv, 1);
        list.findViewById(R.id.btnSelectionDownload).performClick();
        // The badge changes to downloaded once the file is saved and the row is rebound.
        waitFor("downloaded badge", () -> status(rv, 1).equals(app.getString(R.string.status_downloaded)));
        assertNotNull(host.media.find("Pictures/星河网盘/photos/2024/03/", "cloud-only.png"));
        // A gif goes to the gallery's pictures as well.
        host.server.put("alice", "photos/2024/03/wave.gif", Host.png(0xFB8C00, 30), "image/gif", 8000);
        // downloadBindAndSave is called directly rather than through the UI, with its two trailing
        // arguments null; its network and disk work runs on a worker thread.
        onWorker(() -> CloudMediaDownloadHelper.downloadBindAndSave(app, new ApiClient(prefs()),
                "photos/2024/03/wave.gif", null, null));
        assertNotNull(host.media.find("Pictures/星河网盘/photos/2024/03/", "wave.gif"));
    }

    @Test
    public void deletingTheSelectionGoesThroughTheSystemConfirmationOrToTheTrash() throws Exception {
        RecyclerView phone = tab(0);
        waitFor("photos", () -> rows(phone) == 3);
        // On the phone tab, delete shows the app's dialog and then the system's delete request;
        // the toast reports one local file removed and the list drops to two rows.
        longPress(phone, 0);
        list.findViewById(R.id.btnSelectionDelete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        acceptDeleteRequest();
        waitFor("deleted", () -> app.getString(R.string.phone_delete_local_ok, 1).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("phone list", () -> rows(phone) == 2);

        RecyclerView cloud = tab(1);
        waitFor("cloud photos", () -> rows(cloud) == 2);
        // On the cloud tab, one dialog is enough: the file goes to the server's trash, and the
        // list drops to one row.
        longPress(cloud, 1);
        list.findViewById(R.id.btnSelectionDelete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("trashed", () -> Boolean.TRUE.equals(host.server.trashed("alice", "photos/2024/03/cloud-only.png")));
        waitFor("cloud list", () -> rows(cloud) == 1);
    }

    @Test
    public void cleanBackedUpDeletesTheFilesTheServerConfirms() throws Exception {
        RecyclerView phone = tab(0);
        // Waits for the shared badge on the uploaded photo, because the clean-up deletes only
        // files the server confirms.
        waitFor("synced badge", () -> rows(phone) == 3 && status(phone, 2).equals(app.getString(R.string.shared_badge)));
        Shadows.shadowOf(list).clickMenuItem(R.id.action_clean_backed_up);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second dialog is recognised by its positive button label and by more than one dialog
        // having been shown, since dialog() keeps returning the first dialog until the new one
        // appears.
        waitFor("second confirmation", () -> dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()
                .toString().equals(app.getString(R.string.clean_backed_up)) && dialog().isShowing()
                && ShadowDialog.getShownDialogs().size() > 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        acceptDeleteRequest();
        // IMG_1 being gone from the camera folder shows that the one photo the server confirmed
        // was deleted.
        waitFor("done", () -> app.getString(R.string.clean_backed_up_done, 1, 0).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(host.media.find("DCIM/Camera/", "IMG_1.png"));
    }

    /** The user accepts the system's delete confirmation that the app asked for. */
    private void acceptDeleteRequest() {
        // The app launches an IntentSender request for the system's delete confirmation, and its
        // request code is needed to deliver the result.
        waitFor("delete request", () -> Shadows.shadowOf(list).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = Shadows.shadowOf(list).getLastIntentSenderRequest();
        Intent confirm;
        // Skips other started activities until the media store's confirmation intent; one must be
        // queued, and the skipped intents are no longer available to nextStarted.
        do {
            confirm = Shadows.shadowOf(app).getNextStartedActivity();
        } while (!MediaStoreStandIn.ACTION_CONFIRM_DELETE.equals(confirm.getAction()));
        // Performs the deletion in the phone's media store and then dispatches RESULT_OK to the
        // registry, so the app's launcher callback runs as it would after a user accepts.
        MediaStoreStandIn.confirmDelete(app, confirm);
        list.getActivityResultRegistry().dispatchResult(request.requestCode, Activity.RESULT_OK, null);
    }
}
