/*
 * Runs the app in a timed loop on the test thread: each pass idles the main looper for 50 ms,
 * announces the server once a screen is browsing, builds each newly started activity as the
 * current screen, submits the login form once its host field is filled, and prints a screen when
 * it first shows.
 */
package com.qualetra.cloud.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualetra.cloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as Android does: the manifest's application class, then
 * its launcher activity, with the host stand-ins (keystore, media store with a seeded phone,
 * permissions, Wi-Fi) and the cloud server stand-in announced on the network. With -Dcloud.port
 * the app is pointed at a server stand-in already running on this machine; otherwise one is started.
 * With -Dapp.user and -Dapp.password it signs in on the login screen once the server is found.
 * It runs for -Dapp.seconds (default 10) and prints each screen it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        Host host = Host.start(RuntimeEnvironment.getApplication());
        host.seedPhone();
        int port = Integer.getInteger("cloud.port", host.server.port());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", 10);
        boolean announced = false;
        boolean signedIn = false;
        Activity shown = null;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!announced && Host.browsing(screen)) {
                Host.announce(screen, "home-cloud", host.server.discoveryEndpoint(port));
                announced = true;
            }
            Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            String user = System.getProperty("app.user");
            if (user != null && !signedIn && screen.findViewById(R.id.btnLogin) != null
                    && ((TextView) screen.findViewById(R.id.etServerHost)).getText().length() > 0) {
                // Types the account into the login form, as its owner would.
                ((TextView) screen.findViewById(R.id.etUsername)).setText(user);
                ((TextView) screen.findViewById(R.id.etPassword)).setText(System.getProperty("app.password", ""));
                screen.findViewById(R.id.btnLogin).performClick();
                signedIn = true;
            }
            if (screen != shown) {
                shown = screen;
                System.out.println("== " + screen.getClass().getSimpleName());
                print(screen.getWindow().getDecorView());
            }
            Thread.sleep(50);
        }
        host.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
