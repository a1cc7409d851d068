/*
 * Gives each Robolectric test a running Host bound to the app, plus the helpers that the UI tests
 * share. startHost runs before each test and stopHost after it, so every test gets a new server
 * and empty app caches. Between those two calls, the helpers point preferences at the server, sign
 * in over ApiClient, and then drive activities, services, dialogs and lists. waitFor is how tests
 * let asynchronous work land: it pumps the main looper and sleeps in real time, because the app's
 * network and database calls run on other threads. onWorker runs blocking calls off the main
 * thread for the same reason.
 */
package com.qualetra.cloud;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.Glide;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.db.AppDatabase;
import com.qualetra.cloud.ui.MediaListActivity;
import com.qualetra.cloud.ui.MediaPreviewStore;
import com.qualetra.cloud.util.CloudImageLoader;
import com.qualetra.cloud.util.LocalPhoneFirstPageCache;
import com.qualetra.cloud.util.SharedMediaPrefetchCache;
import com.qualetra.cloud.util.ThumbBitmapCache;
import com.qualetra.cloud.stub.Host;
import com.qualetra.cloud.util.PrefsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs each test on the host stand-ins, against a fresh cloud server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * Created anew in startHost and stopped in stopHost; its server field supplies the port that
     * useServer writes into preferences.
     */
    protected Host host;
    protected YybaApplication app;

    @Before
    public void startHost() throws Exception {
        // The cast holds only when Robolectric's application for the test is a YybaApplication;
        // otherwise every test fails here before the host starts.
        app = (YybaApplication) RuntimeEnvironment.getApplication();
        host = Host.start(app);
    }

    @After
    public void stopHost() throws Exception {
        // Stopped first, so no server work is still running while the app's state below is being
        // cleared.
        host.stop();
        // The process ends with the test: the app's singletons start anew in the next one.
        Field db = AppDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((AppDatabase) db.get(null)).close();
            db.set(null, null);
        }
        // Glide and the app's in-memory caches are static, so they are emptied here; otherwise
        // thumbnails and pages from this test would show up in the next one.
        Glide.tearDown();
        SharedMediaPrefetchCache.clear();
        LocalPhoneFirstPageCache.clear();
        ThumbBitmapCache.clear();
        CloudImageLoader.clearCache();
        MediaPreviewStore.clear();
        // Nor does the cache on its disk outlive it.
        deleteAll(app.getCacheDir());
    }

    /**
     * Works depth first, removing children before their directory, because File.delete fails on a
     * non-empty directory. listFiles gives null for a plain file, which ends the recursion. Failed
     * deletes are ignored.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteAll(child);
        }
        file.delete();
    }

    /**
     * Builds a new PrefsManager over the app context on every call, so each helper reads whatever
     * was last written.
     */
    protected PrefsManager prefs() {
        return new PrefsManager(app);
    }

    /** Points the app at the stand-in server, as typing host and port does. */
    protected void useServer() {
        prefs().setServerAddress("127.0.0.1", String.valueOf(host.server.port()));
    }

    /** Signs in through ApiClient and stores the session as LoginActivity does. */
    protected void signIn(String user, String password) throws Exception {
        useServer();
        PrefsManager prefs = prefs();
        // Login runs on the test thread; the token, username and role from its result are then
        // stored, so the caller sees a signed-in session once this returns.
        ApiClient.LoginResult r = new ApiClient(prefs).login(user, password);
        prefs.setToken(r.token);
        prefs.setUsername(r.username);
        prefs.setRole(r.role);
    }

    /** Runs the main looper, with the clock following real time, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // Twenty seconds of wall time bound the wait. Each round advances the main looper's clock
        // by 20 ms and then sleeps 20 ms, so both posted delays and background threads make
        // progress; that gives at most about 500 rounds.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping; the loop still ends at the
                // deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Reached only when the condition never held before the deadline, so the failure message
        // names what was awaited.
        fail("timed out waiting for " + what);
    }

    /** Runs work off the main thread, where the app runs its database and network calls. */
    protected <T> T onWorker(Callable<T> work) throws Exception {
        // Starts a fresh thread for each call; the result comes back through the FutureTask, and
        // get throws TimeoutException after 30 seconds.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        try {
            return task.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the work's own exception so the test sees the original failure; a cause that
            // is an Error stays wrapped in the ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        // setup drives the activity through create, start, post-create, resume and visible before
        // returning it.
        return c.setup().get();
    }

    /** Starts the services the app asked for, as the system does. */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() throws Exception {
        Intent intent;
        // Start ids count up from 1 within one call, so each start command gets its own id.
        int id = 1;
        // Drains every start request Robolectric recorded. Each service is built, created and sent
        // one start command, and services started during a command are queued and handled in the
        // same loop.
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            // The service class is loaded by the name in the intent's component, so only explicit
            // intents can be run here.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, id++);
        }
    }

    /** The dialog on top, as a person sees it. */
    protected static AlertDialog dialog() {
        // Returns null when no dialog was shown, and throws ClassCastException if the latest
        // dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of the list in the dialog on top. */
    protected static void pick(int index) {
        ListView list = dialog().getListView();
        // getChildAt needs the dialog's list to be laid out with the entry visible; index serves
        // as both position and id.
        list.performItemClick(list.getChildAt(index), index, index);
    }

    /** The row at a position of a list, laid out as on a screen. */
    protected static View row(RecyclerView rv, int position) {
        // Measures and lays out the list at a fixed 1080 by 8000 pixels so the requested rows
        // exist as view holders; the position must be among the rows that fit on that tall screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Shows a tab of a media list and gives its list once the tab's view is there. */
    protected RecyclerView tab(MediaListActivity list, int position) {
        ((ViewPager2) list.findViewById(R.id.viewPager)).setCurrentItem(position, false);
        String tag = "f" + position;
        // Waits for both the fragment and its view, since the fragment is added and its view
        // created on later passes of the main looper. ViewPager2's FragmentStateAdapter tags each
        // page fragment "f" plus its item id, which equals the position under default ids.
        waitFor("tab " + position, () -> list.getSupportFragmentManager().findFragmentByTag(tag) != null
                && list.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return list.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.rvMedia);
    }

    /** Rows of a paged media list, the load-state footer left out. */
    protected static int rows(RecyclerView rv) {
        // Requires the list's adapter to be a ConcatAdapter with the media adapter first; a plain
        // adapter throws ClassCastException.
        return ((ConcatAdapter) rv.getAdapter()).getAdapters().get(0).getItemCount();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(View v) {
        // A null view counts as not shown, so a missing view and a hidden one read the same.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    protected Intent nextStarted(Activity activity) {
        // Pops the next intent the activity started, so each call returns a later one, or null
        // when none are left.
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }
}
