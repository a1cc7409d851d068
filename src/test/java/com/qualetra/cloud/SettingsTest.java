/*
 * Checks that settings screens write preferences and that the periodic sync worker follows them at
 * sign-in, on save and on logout. scheduledNetwork reads the network constraint of the enqueued
 * unique sync work from WorkManager's database, and gives null when none is enqueued. Sync itself
 * is tested by calling SyncWorker.doWork directly through onWorker, running any services it
 * started, and counting the files on the server.
 */
package com.qualetra.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.EditText;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.qualetra.cloud.sync.SyncWorker;
import com.qualetra.cloud.ui.LoginActivity;
import com.qualetra.cloud.ui.MainActivity;
import com.qualetra.cloud.ui.SettingsActivity;
import com.qualetra.cloud.util.PrefsManager;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Settings, the periodic sync they schedule, and logging out. */
public class SettingsTest extends HostTest {

    /**
     * Only an enqueued entry counts; finished or cancelled work under the same name is skipped.
     * The work spec is read off the main thread, because Room rejects main-thread queries by
     * default.
     */
    private NetworkType scheduledNetwork() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get();
        for (WorkInfo info : infos) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                return onWorker(() -> WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                        .getWorkSpec(info.getId().toString()).constraints.getRequiredNetworkType());
            }
        }
        return null;
    }

    @Test
    public void savingChangesAddressSwitchesAndTheScheduledWorker() throws Exception {
        signIn("alice", "alice123");
        MainActivity home = launch(MainActivity.class, new Intent());
        home.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = launch(SettingsActivity.class, nextStarted(home));
        assertEquals(app.getString(R.string.version_format, "1.0.0"), text(settings, R.id.tvVersion));
        ((EditText) settings.findViewById(R.id.etServerPort)).setText("9090");
        // Each click toggles its switch; the asserts below show auto sync turned on and audio
        // turned off.
        settings.findViewById(R.id.switchAutoSync).performClick();
        settings.findViewById(R.id.switchShowAudio).performClick();
        settings.findViewById(R.id.btnSave).performClick();
        assertTrue(settings.isFinishing());
        PrefsManager prefs = prefs();
        assertEquals("http://127.0.0.1:9090", prefs.getServerUrl());
        assertTrue(prefs.isAutoSync());
        assertFalse(prefs.isCategoryVisible("AUDIO"));
        // With auto sync on and Wi-Fi-only left as it was, saving schedules work that needs an
        // unmetered network.
        assertEquals(NetworkType.UNMETERED, scheduledNetwork());

        // Wi-Fi-only off reaches the worker already scheduled.
        SettingsActivity again = launch(SettingsActivity.class, new Intent());
        // Turning Wi-Fi-only off reschedules the existing work for any connected network.
        again.findViewById(R.id.switchWifiOnly).performClick();
        again.findViewById(R.id.btnSave).performClick();
        assertEquals(NetworkType.CONNECTED, scheduledNetwork());

        // Home follows the category switches.
        prefs.setServerAddress("127.0.0.1", String.valueOf(host.server.port()));
        // The port was changed to 9090 above, so the server's own port is restored before home
        // loads; home then leaves out the audio tile.
        MainActivity main = launch(MainActivity.class, new Intent());
        assertNull(main.findViewById(R.id.tileAudio));
        assertTrue(shown(main.findViewById(R.id.tileAlbum)));
    }

    @Test
    public void periodicSyncIsScheduledAtSignInAndItsWorkSyncs() throws Exception {
        host.seedPhone();
        prefs().setAutoSync(true);
        prefs().setAutoDiscover(false);
        LoginActivity login = launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.etServerHost)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.etServerPort)).setText(String.valueOf(host.server.port()));
        ((EditText) login.findViewById(R.id.etUsername)).setText("bob");
        ((EditText) login.findViewById(R.id.etPassword)).setText("bob123");
        login.findViewById(R.id.btnLogin).performClick();
        // Login finishes its activity after success, which is the signal waitFor watches for.
        waitFor("main screen", login::isFinishing);
        assertEquals(NetworkType.UNMETERED, scheduledNetwork());

        // The worker is run directly; once the services it started have run, all five of
        // seedPhone's files reach the server.
        assertEquals(ListenableWorker.Result.success(), onWorker(worker(app)::doWork));
        runStartedServices();
        waitFor("uploads", () -> host.server.fileCount() == 5);
    }

    private static SyncWorker worker(Context context) {
        // Builds the parameters by hand with a random id, empty input and tags, zero run attempts
        // and a direct executor; the null arguments leave its remaining services unset.
        return new SyncWorker(context, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null));
    }

    @Test
    public void periodicWorkThatMayNotStartTheServiceSyncsItself() throws Exception {
        signIn("bob", "bob123");
        host.seedPhone();
        prefs().setAutoSync(true);
        // The app is in the background, where the system refuses to start a foreground service.
        Context background = new ContextWrapper(app) {
            // Every foreground-service start through this context throws, as Android 12 and later
            // do for apps in the background.
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new ForegroundServiceStartNotAllowedException("the app is in the background");
            }
        };
        assertEquals(ListenableWorker.Result.success(), onWorker(worker(background)::doWork));
        // Success, with all five files on the server and no runStartedServices call, shows that
        // the worker uploaded the files itself.
        assertEquals(5, host.server.fileCount());
    }

    @Test
    public void logoutStopsSyncAndClearsTheSession() throws Exception {
        signIn("alice", "alice123");
        prefs().setAutoSync(true);
        // Scheduled first, so logout has work to cancel.
        SyncWorker.schedule(app);
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.btnLogout).performClick();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertNull(prefs().getToken());
        // Logout clears the server address as well, and no enqueued sync work remains.
        assertEquals("", prefs().getServerUrl());
        assertNull(scheduledNetwork());
    }
}
