package com.qualetra.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.Intent;

import com.qualetra.cloud.discovery.HealthChecker;
import com.qualetra.cloud.stub.CloudServerStandIn;
import com.qualetra.cloud.stub.Host;
import com.qualetra.cloud.ui.LoginActivity;
import com.qualetra.cloud.ui.MainActivity;
import com.qualetra.cloud.ui.SettingsActivity;
import com.qualetra.cloud.util.ServerAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Finding the server on the network: cold start, several servers, Settings' Rediscover, none found. */
public class DiscoveryTest extends HostTest {

    /** A saved address where nothing answers. */
    private void savedServerDown() throws Exception {
        signIn("alice", "alice123");
        int free;
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        prefs().setServerAddress("127.0.0.1", String.valueOf(free));
    }

    private String url(CloudServerStandIn server) {
        return "http://127.0.0.1:" + server.port();
    }

    @Test
    public void coldStartWithTheSavedServerDownUsesTheAnnouncedOne() throws Exception {
        savedServerDown();
        LoginActivity login = launch(LoginActivity.class, new Intent());
        waitFor("browse", () -> Host.browsing(app));
        Host.announce(app, host.server);
        waitFor("switch confirmation", () -> dialog() != null && dialog().isShowing());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("auto entry", login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(url(host.server), prefs().getServerUrl());
    }

    @Test
    public void twoAnnouncedServersBringThePicker() throws Exception {
        CloudServerStandIn other = new CloudServerStandIn(Files.createTempDirectory("other").toFile(),
                CloudServerStandIn.loadSettings(new File("stubs/users.properties")));
        other.start(0);
        try {
            savedServerDown();
            LoginActivity login = launch(LoginActivity.class, new Intent());
            waitFor("browse", () -> Host.browsing(app));
            Host.announce(app, other, host.server);
            waitFor("picker", () -> dialog() != null && dialog().isShowing());
            assertEquals(2, dialog().getListView().getAdapter().getCount());
            pick(1);
            waitFor("auto entry", login::isFinishing);
            assertEquals(url(host.server), prefs().getServerUrl());
        } finally {
            other.stop();
        }
    }

    @Test
    public void rediscoverInSettingsAppliesTheFoundServer() throws Exception {
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.btnRediscover).performClick();
        assertFalse(settings.findViewById(R.id.btnRediscover).isEnabled());
        waitFor("browse", () -> Host.browsing(app));
        Host.announce(app, host.server);
        waitFor("result", () -> settings.findViewById(R.id.btnRediscover).isEnabled());
        assertEquals(url(host.server), prefs().getServerUrl());
        assertEquals("127.0.0.1:" + host.server.port(), ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(host.server.port()), text(settings, R.id.etServerPort));
    }

    @Test
    public void aSavedAddressOkHttpRejectsIsUnhealthyNotACrash() {
        // ":8080" passes the form's check and builds "http://[:8080]:8080".
        assertFalse(HealthChecker.probe(ServerAddress.buildUrl(ServerAddress.parse(":8080").host, "8080")));
    }

    @Test
    public void withNothingAnnouncedNoneFoundShows() throws Exception {
        savedServerDown();
        LoginActivity login = launch(LoginActivity.class, new Intent());
        waitFor("none found", () -> shown(login.findViewById(R.id.tvDiscoverStatus)));
        assertEquals(app.getString(R.string.discover_none), text(login, R.id.tvDiscoverStatus));
    }
}
