/*
 * Checks how the app finds its server on the local network: LoginActivity and SettingsActivity
 * against Robolectric's NSD shadow, NsdServerDiscovery handling a refused resolve,
 * ServerDiscoveryManager answering queued requests, and HealthChecker given a malformed address.
 * Most tests first save an address on a closed port, so the health check fails and browsing
 * starts. Host.browsing reports when a browse is under way and Host.announce then delivers servers
 * to it. A second server is started with its own temporary directory and the shared user settings,
 * and must be stopped in a finally block.
 */
package com.qualetra.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.qualetra.cloud.discovery.HealthChecker;
import com.qualetra.cloud.discovery.NsdServerDiscovery;
import com.qualetra.cloud.discovery.ServerDiscoveryManager;
import com.qualetra.cloud.stub.CloudServerStandIn;
import com.qualetra.cloud.stub.Host;
import com.qualetra.cloud.ui.LoginActivity;
import com.qualetra.cloud.ui.MainActivity;
import com.qualetra.cloud.ui.SettingsActivity;
import com.qualetra.cloud.util.ServerAddress;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Finding the server on the network: cold start, several servers, Settings' Rediscover, none found. */
public class DiscoveryTest extends HostTest {

    /** A saved address where nothing answers. */
    private void savedServerDown() throws Exception {
        signIn("alice", "alice123");
        int free;
        // Binding port 0 gets a free port from the system; the socket closes at once, so nothing
        // listens on the saved port.
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        prefs().setServerAddress("127.0.0.1", String.valueOf(free));
    }

    /** A second server stand-in on this machine, started. */
    private static CloudServerStandIn otherServer() throws Exception {
        // A new temporary directory keeps this server's files apart from the host's, and start(0)
        // lets it take any free port.
        CloudServerStandIn other = new CloudServerStandIn(Files.createTempDirectory("other").toFile(),
                CloudServerStandIn.loadSettings(new File("stubs/users.properties")));
        other.start(0);
        return other;
    }

    private String url(CloudServerStandIn server) {
        // Built the same way as the value prefs().getServerUrl() is compared against.
        return "http://127.0.0.1:" + server.port();
    }

    @Test
    public void coldStartWithTheSavedServerDownUsesTheAnnouncedOne() throws Exception {
        savedServerDown();
        LoginActivity login = launch(LoginActivity.class, new Intent());
        waitFor("browse", () -> Host.browsing(app));
        Host.announce(app, host.server);
        // Because the saved server is down, an announced server is not taken silently: a
        // confirmation dialog asks before switching.
        waitFor("switch confirmation", () -> dialog() != null && dialog().isShowing());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("auto entry", login::isFinishing);
        // Accepting leads to the stored session's automatic entry: LoginActivity finishes and
        // MainActivity is the next activity started.
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(url(host.server), prefs().getServerUrl());
    }

    @Test
    public void twoAnnouncedServersBringThePicker() throws Exception {
        CloudServerStandIn other = otherServer();
        try {
            savedServerDown();
            LoginActivity login = launch(LoginActivity.class, new Intent());
            waitFor("browse", () -> Host.browsing(app));
            Host.announce(app, other, host.server);
            waitFor("picker", () -> dialog() != null && dialog().isShowing());
            // Two servers give a two-row picker instead of the single-server confirmation.
            assertEquals(2, dialog().getListView().getAdapter().getCount());
            pick(1);
            waitFor("auto entry", login::isFinishing);
            // Picking row 1 must save the host's server, so that row holds it.
            assertEquals(url(host.server), prefs().getServerUrl());
        } finally {
            other.stop();
        }
    }

    @Test
    public void aServerWhoseResolveMetAnotherOneStillActiveIsResolvedAgain() throws Exception {
        CloudServerStandIn other = otherServer();
        try {
            List<List<NsdServerDiscovery.DiscoveredServer>> found = new ArrayList<>();
            // Each result list is added to found; the test waits only for the first.
            new NsdServerDiscovery(app).discover(2000, found::add);
            ShadowNsdManager nsd = Shadow.extract(app.getSystemService(NsdManager.class));
            // The first browse listener registered for the service type is the one that receives
            // found services.
            NsdManager.DiscoveryListener browse = nsd.getDiscoveryListeners(Host.SERVICE_TYPE).get(0);
            // Each service carries an "ep" attribute with its server's discovery endpoint.
            NsdServiceInfo first = service("home-a", host.server);
            NsdServiceInfo second = service("home-b", other);
            browse.onServiceFound(first);
            browse.onServiceFound(second);
            // As before Android 14, the platform refuses the second resolve while the first is active.
            nsd.getResolveListeners(second).get(0).onResolveFailed(second, NsdManager.FAILURE_ALREADY_ACTIVE);
            nsd.getResolveListeners(first).get(0).onServiceResolved(first);
            // A second resolve listener registered for the refused service shows the retry after
            // the first resolve ended.
            waitFor("resolved again", () -> nsd.getResolveListeners(second).size() == 2);
            nsd.getResolveListeners(second).get(1).onServiceResolved(second);
            waitFor("result", () -> !found.isEmpty());
            // One result must hold both servers, so the refused one was not dropped.
            assertEquals(2, found.get(0).size());
        } finally {
            other.stop();
        }
    }

    private static NsdServiceInfo service(String name, CloudServerStandIn server) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(Host.SERVICE_TYPE);
        info.setAttribute("ep", server.discoveryEndpoint());
        return info;
    }

    @Test
    public void discoveryRequestsMadeDuringARunAreAllAnswered() {
        ServerDiscoveryManager manager = new ServerDiscoveryManager(app);
        // A one-element array lets the callback lambda change the count.
        int[] answered = {0};
        for (int i = 0; i < 3; i++) {
            // Three requests go in before any run ends; all three callbacks must fire, none of
            // them dropped while a run is active.
            manager.discover((servers, url, flags) -> answered[0]++);
        }
        // One run at a time, each of five seconds with nothing announced.
        waitFor("all answered", () -> answered[0] == 3);
    }

    @Test
    public void rediscoverInSettingsAppliesTheFoundServer() throws Exception {
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        // Rediscover disables its button for the length of the run and enables it again when the
        // run ends.
        settings.findViewById(R.id.btnRediscover).performClick();
        assertFalse(settings.findViewById(R.id.btnRediscover).isEnabled());
        waitFor("browse", () -> Host.browsing(app));
        Host.announce(app, host.server);
        waitFor("result", () -> settings.findViewById(R.id.btnRediscover).isEnabled());
        assertEquals(url(host.server), prefs().getServerUrl());
        // After applying the found server, the toast shows host:port and the port field holds the
        // new port.
        assertEquals("127.0.0.1:" + host.server.port(), ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(host.server.port()), text(settings, R.id.etServerPort));
    }

    /**
     * The probe must report false for a URL the HTTP client cannot parse, rather than let the
     * exception through.
     */
    @Test
    public void aSavedAddressOkHttpRejectsIsUnhealthyNotACrash() {
        // ":8080" passes the form's check and builds "http://[:8080]:8080".
        assertFalse(HealthChecker.probe(ServerAddress.buildUrl(ServerAddress.parse(":8080").host, "8080")));
    }

    @Test
    public void withNothingAnnouncedNoneFoundShows() throws Exception {
        savedServerDown();
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // With nothing announced, the run ends with no server and the status text shows
        // discover_none.
        waitFor("none found", () -> shown(login.findViewById(R.id.tvDiscoverStatus)));
        assertEquals(app.getString(R.string.discover_none), text(login, R.id.tvDiscoverStatus));
    }
}
