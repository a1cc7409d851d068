/*
 * Checks automatic entry with a stored session, clearing of a rejected session, and the Home
 * dashboard's counts and Sync button, inside the HostTest harness. Sync tests click the button and
 * then call runStartedServices, because Robolectric does not run started services by itself.
 * host.server.hold keeps the server from answering until release, which keeps a sync running long
 * enough to stop Home, halt or stop it, and release always comes in a finally block. Results are
 * read from the button's text, the unsynced counts and host.server.fileCount.
 */
package com.qualetra.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.stub.Host;
import com.qualetra.cloud.sync.SyncEngine;
import com.qualetra.cloud.sync.SyncForegroundService;
import com.qualetra.cloud.sync.SyncProgressBus;
import com.qualetra.cloud.ui.LoginActivity;
import com.qualetra.cloud.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** Entering with a stored session, the Home dashboard and its Sync button. */
public class HomeTest extends HostTest {

    @Test
    public void coldStartWithTokenEntersMainByItself() throws Exception {
        // A stored token plus a server that passes its health check lets LoginActivity finish
        // itself and start MainActivity.
        signIn("alice", "alice123");
        LoginActivity login = launch(LoginActivity.class, new Intent());
        waitFor("auto entry", login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The saved server answered its health check, so no scan ran.
        assertFalse(Host.browsing(app));
    }

    @Test
    public void tokenTheServerNoLongerAcceptsClearsTheSession() throws Exception {
        signIn("alice", "alice123");
        // An install from before the separate secure store still holds the token in the old one.
        MasterKey key = new MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        EncryptedSharedPreferences.create(app, "yyba_cloud_prefs", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
                .edit().putString("token", prefs().getToken()).commit();
        // The saved token is now rejected by the server.
        host.server.revokeTokens();
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // Both the login card and a toast are awaited, since either may appear first.
        waitFor("login form", () -> shown(login.findViewById(R.id.loginCard)) && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.login_expired), ShadowToast.getTextOfLatestToast());
        // The token is gone even though both stores held it.
        assertNull(prefs().getToken());
    }

    /** Home, signed in as alice, on a phone with media. */
    private MainActivity homeWithPhoneMedia() throws Exception {
        signIn("alice", "alice123");
        host.seedPhone();
        return launch(MainActivity.class, new Intent());
    }

    @Test
    public void homeShowsAccountServerAndUnsyncedCountsAndSyncUploadsThem() throws Exception {
        MainActivity main = homeWithPhoneMedia();
        assertEquals("alice", text(main, R.id.tvUsername));
        assertEquals("127.0.0.1:" + host.server.port(), text(main, R.id.tvServer));
        // The seeded phone has three photos, one video and one audio file unsynced, counted in the
        // background.
        waitFor("counts", () -> text(main, R.id.tvUnsyncedPhotos).equals(app.getString(R.string.unsynced_photos, 3)));
        assertEquals(app.getString(R.string.unsynced_videos, 1), text(main, R.id.tvUnsyncedVideos));
        assertEquals(app.getString(R.string.unsynced_audio, 1), text(main, R.id.tvUnsyncedAudio));

        main.findViewById(R.id.btnSync).performClick();
        // Starts the sync service the click requested; without this nothing would upload.
        runStartedServices();
        waitFor("sync done", () -> text(main, R.id.tvUnsyncedPhotos).equals(app.getString(R.string.unsynced_photos, 0))
                && text(main, R.id.tvUnsyncedAudio).equals(app.getString(R.string.unsynced_audio, 0)));
        assertEquals(app.getString(R.string.unsynced_videos, 0), text(main, R.id.tvUnsyncedVideos));
        // The three photos are now on the server as PHOTO items.
        assertEquals(3, onWorker(() -> new ApiClient(prefs()).fetchAlbumPhotos("PHOTO", System.currentTimeMillis(), 50)).items.size());
    }

    @Test
    public void aSyncWhoseLoginCheckFailsShowsTheError() throws Exception {
        MainActivity main = homeWithPhoneMedia();
        // The server stops answering before the sync checks the login.
        try (ServerSocket s = new ServerSocket(0)) {
            prefs().setServerAddress("127.0.0.1", String.valueOf(s.getLocalPort()));
        }
        main.findViewById(R.id.btnSync).performClick();
        runStartedServices();
        // The expected toast is the app's literal message for a failed login check.
        waitFor("error shown", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSyncThatEndsWhileHomeIsStoppedShowsIdleOnReturn() throws Exception {
        signIn("alice", "alice123");
        host.seedPhone();
        // The controller is kept so that Home can be paused, stopped and then resumed later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = controller.get();
        host.server.hold();
        try {
            main.findViewById(R.id.btnSync).performClick();
            runStartedServices();
            waitFor("running", () -> text(main, R.id.btnSync).equals(app.getString(R.string.sync_stop)));
            // Home is stopped while the run is waiting on the held server, so it misses the run's
            // end.
            controller.pause().stop();
        } finally {
            host.server.release();
        }
        // Five files on the server and no running sync mean the run ended while Home was stopped.
        waitFor("sync done", () -> host.server.fileCount() == 5 && !SyncProgressBus.isRunning());
        controller.start().resume();
        // On resume the button reads the current state, showing sync_now rather than the stale
        // sync_stop.
        assertEquals(app.getString(R.string.sync_now), text(main, R.id.btnSync));
    }

    @Test
    public void aHaltedSyncIsNotJoinedByANewRun() throws Exception {
        MainActivity main = homeWithPhoneMedia();
        host.server.hold();
        try {
            main.findViewById(R.id.btnSync).performClick();
            // The start intent is taken by hand so the service can be created, started and
            // destroyed under the test's control, with start ids 1 and 2.
            Intent start = Shadows.shadowOf(app).getNextStartedService();
            ServiceController<SyncForegroundService> first =
                    Robolectric.buildService(SyncForegroundService.class, start).create().startCommand(0, 1);
            waitFor("running", () -> text(main, R.id.btnSync).equals(app.getString(R.string.sync_stop)));
            // Background sync is halted, its service stopped while the run's upload is under way.
            SyncEngine.haltBackgroundSync(app);
            first.destroy();
            // A new start of the same intent after the halt must not resume or join the halted
            // run.
            Robolectric.buildService(SyncForegroundService.class, start).create().startCommand(0, 2);
        } finally {
            host.server.release();
        }
        waitFor("ended", () -> text(main, R.id.btnSync).equals(app.getString(R.string.sync_now)));
        // The halted run ended before all five seeded files reached the server.
        assertTrue(host.server.fileCount() < 5);
    }

    @Test
    public void theSyncButtonStopsARunningSync() throws Exception {
        MainActivity main = homeWithPhoneMedia();
        host.server.hold();
        try {
            main.findViewById(R.id.btnSync).performClick();
            runStartedServices();
            waitFor("running", () -> text(main, R.id.btnSync).equals(app.getString(R.string.sync_stop))
                    && host.server.fileCount() == 0);
            main.findViewById(R.id.btnSync).performClick();
            // The button shows sync_stopping at once, before the run has ended.
            assertEquals(app.getString(R.string.sync_stopping), text(main, R.id.btnSync));
            // Runs any service start the stop click requested, so the stop reaches the running
            // sync.
            runStartedServices();
        } finally {
            host.server.release();
        }
        waitFor("stopped", () -> text(main, R.id.btnSync).equals(app.getString(R.string.sync_now)));
        // The run ended before the phone's five files were all uploaded.
        assertTrue(host.server.fileCount() < 5);
    }
}
