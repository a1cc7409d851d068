/*
 * Drives the phone backup screen end to end against the host's seeded phone files and stub server.
 * open signs in, taps the Cloud tab's backup button, launches the started activity and waits for
 * the three root folders. The tests browse in both view modes, back up a selection while holding
 * the server so progress can be read, and cancel both at the start and during a run.
 */
package com.qualetra.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualetra.cloud.backup.DeviceNameProvider;
import com.qualetra.cloud.ui.MainActivity;
import com.qualetra.cloud.ui.PhoneBackupActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Backing up phone files by folder from the Cloud tab's phone backup button. */
public class BackupTest extends HostTest {
    private PhoneBackupActivity backup;
    private RecyclerView files;

    @Before
    public void open() throws Exception {
        signIn("alice", "alice123");
        host.seedPhone();
        MainActivity main = launch(MainActivity.class, new Intent());
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_cloud);
        main.findViewById(R.id.btnPhoneBackup).performClick();
        backup = launch(PhoneBackupActivity.class, nextStarted(main));
        files = backup.findViewById(R.id.rvFiles);
        // The root must show three entries with DCIM first before any test proceeds.
        waitFor("phone root", () -> files.getAdapter().getItemCount() == 3 && name(0).equals("DCIM"));
    }

    private String name(int position) {
        return ((TextView) row(files, position).findViewById(R.id.tvName)).getText().toString();
    }

    private void openCamera() {
        row(files, 0).performClick();
        waitFor("DCIM", () -> name(0).equals("Camera"));
        row(files, 0).performClick();
        // Camera holds four files, with VID_1.mp4 listed first.
        waitFor("Camera", () -> files.getAdapter().getItemCount() == 4 && name(0).equals("VID_1.mp4"));
    }

    @Test
    public void foldersBrowseAsATreeAndAsAFlatList() {
        openCamera();
        // In tree mode the breadcrumb joins the root label and each segment with " / ".
        assertEquals("手机 / DCIM / Camera", text(backup, R.id.tvBreadcrumb));
        backup.getOnBackPressedDispatcher().onBackPressed();
        // Back goes up one level instead of leaving the screen.
        waitFor("up", () -> name(0).equals("Camera"));

        ((Toolbar) backup.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_toggle_view, 0);
        // Flat mode lists folder groups; a name containing " / " shows that the listing has
        // switched.
        waitFor("folders", () -> files.getAdapter().getItemCount() == 3 && name(0).contains(" / "));
        List<String> groups = Arrays.asList(name(0), name(1), name(2));
        // Compared as sets, so the order of the groups does not matter.
        assertEquals(new HashSet<>(Arrays.asList("DCIM / Camera", "Documents", "Music")), new HashSet<>(groups));
        row(files, groups.indexOf("Music")).performClick();
        waitFor("Music", () -> files.getAdapter().getItemCount() == 1 && name(0).equals("song.mp3"));
    }

    @Test
    public void selectedFilesAreBackedUpWithProgressAndShowTheirBadge() throws Exception {
        openCamera();
        // A long press enters selection mode with one file chosen; select all then takes all four
        // visible files.
        row(files, 0).performLongClick();
        assertTrue(shown(backup.findViewById(R.id.selectBar)));
        assertEquals(app.getString(R.string.phone_backup_selected_count, 1), text(backup, R.id.tvSelectedCount));
        backup.findViewById(R.id.btnSelectAll).performClick();
        assertEquals(app.getString(R.string.phone_backup_selected_count, 4), text(backup, R.id.tvSelectedCount));

        // Holding the server keeps the first upload in flight so "1/4" can be read. Release sits
        // in finally, so a failed wait never leaves the server blocked.
        host.server.hold();
        backup.findViewById(R.id.btnStartBackup).performClick();
        assertTrue(shown(backup.findViewById(R.id.progressContainer)));
        try {
            // Started services run only when called here, so the backup begins at this point.
            runStartedServices();
            waitFor("progress", () -> text(backup, R.id.tvProgressText).equals("1/4"));
        } finally {
            host.server.release();
        }
        waitFor("result", () -> shown(backup.findViewById(R.id.resultContainer)));
        assertEquals(app.getString(R.string.phone_backup_done), text(backup, R.id.tvResultTitle));
        String device = new DeviceNameProvider(app).getDeviceName();
        assertTrue(host.server.paths("alice").contains("phoneBackup/" + device + "/DCIM/Camera/IMG_1.png"));
        // Exactly the four selected files reach the server, under the device's phoneBackup folder.
        assertEquals(4, host.server.paths("alice").size());

        backup.findViewById(R.id.btnBackToBrowse).performClick();
        // Back in the browser, the reloaded first row shows its backed-up badge.
        waitFor("badges", () -> shown(row(files, 0).findViewById(R.id.tvBackupStatus)));
    }

    @Test
    public void aBackupCancelledAsItStartsUploadsNothing() throws Exception {
        openCamera();
        row(files, 0).performLongClick();
        backup.findViewById(R.id.btnSelectAll).performClick();
        backup.findViewById(R.id.btnStartBackup).performClick();
        runStartedServices();
        // Cancelled at once, while the run still checks the login.
        backup.findViewById(R.id.btnCancelBackup).performClick();
        runStartedServices();
        waitFor("result", () -> shown(backup.findViewById(R.id.resultContainer)));
        assertEquals(app.getString(R.string.phone_backup_cancelled), text(backup, R.id.tvResultTitle));
        assertEquals(0, host.server.paths("alice").size());
    }

    @Test
    public void aRunningBackupIsCancelled() throws Exception {
        openCamera();
        row(files, 0).performLongClick();
        backup.findViewById(R.id.btnSelectAll).performClick();
        host.server.hold();
        backup.findViewById(R.id.btnStartBackup).performClick();
        try {
            runStartedServices();
            waitFor("progress", () -> text(backup, R.id.tvProgressText).equals("1/4"));
            backup.findViewById(R.id.btnCancelBackup).performClick();
            runStartedServices();
        } finally {
            host.server.release();
        }
        waitFor("result", () -> shown(backup.findViewById(R.id.resultContainer)));
        assertEquals(app.getString(R.string.phone_backup_cancelled), text(backup, R.id.tvResultTitle));
        // One file gets through, because the held upload was already in flight when cancel was
        // sent.
        assertEquals(1, host.server.paths("alice").size());
    }
}
