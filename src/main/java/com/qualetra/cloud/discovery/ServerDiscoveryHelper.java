/*
 * Turns a list of discovered servers into the server URL the app should use, saving through
 * PrefsManager and asking the user when an Activity is allowed to show dialogs. With none found,
 * the saved URL stays. With one found, it is saved silently if nothing was saved, kept if it has
 * the saved host and port, or else offered in a confirm dialog. With several, a picker dialog is
 * shown, or else a toast points the user to settings. When a dialog is shown the result is marked
 * pending, and the final URL arrives later through PendingListener from the dialog's buttons or
 * its cancel. Saving stores the encrypted endpoint text rather than the URL.
 */
package com.qualetra.cloud.discovery;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.qualetra.cloud.R;
import com.qualetra.cloud.discovery.NsdServerDiscovery.DiscoveredServer;
import com.qualetra.cloud.util.PrefsManager;
import com.qualetra.cloud.util.ServerAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * UI helpers for applying NSD discovery results (single/multi server).
 */
public final class ServerDiscoveryHelper {

    public interface UrlCallback {
        void onUrlSelected(String url);
    }

    /** Receives the resulting URL once the user answers a confirm or picker dialog. */
    public interface PendingListener {
        void onUserConfirmed(String url);
    }

    /** Immediate result, or {@link ApplyResult#pendingUserConfirm} when Activity shows a dialog. */
    public static final class ApplyResult {
        /**
         * URL in effect after the call; a null URL is stored as the empty string.
         */
        public final String selectedUrl;
        /**
         * True only when several servers were found and no picker could be shown, so the user has
         * to choose elsewhere.
         */
        public final boolean multiServerBackground;
        public final boolean pendingUserConfirm;

        ApplyResult(String selectedUrl, boolean multiServerBackground, boolean pendingUserConfirm) {
            this.selectedUrl = selectedUrl != null ? selectedUrl : "";
            this.multiServerBackground = multiServerBackground;
            this.pendingUserConfirm = pendingUserConfirm;
        }

        ApplyResult(String selectedUrl, boolean multiServerBackground) {
            this(selectedUrl, multiServerBackground, false);
        }
    }

    public static final class ApplyContext {
        public final String savedUrl;
        public final boolean manualRediscover;
        /**
         * Dialogs are shown only when this is true and the Activity is present and not finishing.
         */
        public final boolean allowPicker;
        public final PendingListener pendingListener;

        public ApplyContext(String savedUrl, boolean manualRediscover, boolean allowPicker) {
            this(savedUrl, manualRediscover, allowPicker, null);
        }

        public ApplyContext(String savedUrl, boolean manualRediscover, boolean allowPicker,
                            PendingListener pendingListener) {
            // A missing saved URL is stored as empty, which the single-server branch reads as
            // nothing saved.
            this.savedUrl = savedUrl != null ? savedUrl : "";
            this.manualRediscover = manualRediscover;
            this.allowPicker = allowPicker;
            this.pendingListener = pendingListener;
        }
    }

    private ServerDiscoveryHelper() {
    }

    /**
     * Apply manager discovery result synchronously when possible. The pending listener is only
     * invoked when a dialog is shown ({@link ApplyResult#pendingUserConfirm}).
     */
    public static ApplyResult applyDiscoveryResult(Activity activity,
                                                   PrefsManager prefs,
                                                   List<DiscoveredServer> discovered,
                                                   ApplyContext ctx) {
        if (discovered == null || discovered.isEmpty()) {
            return new ApplyResult(ctx.savedUrl, false);
        }

        if (discovered.size() == 1) {
            DiscoveredServer found = discovered.get(0);
            // Nothing saved yet, so the only server is saved without asking. The result is the URL
            // PrefsManager now reports, or empty if saving failed.
            if (ctx.savedUrl.isEmpty()) {
                if (applyServer(prefs, found)) {
                    return new ApplyResult(prefs.getServerUrl(), false);
                }
                return new ApplyResult("", false);
            }
            if (sameEndpoint(ctx.savedUrl, found.url)) {
                return new ApplyResult(ctx.savedUrl, false);
            }
            if (ctx.allowPicker && activity != null && !activity.isFinishing()) {
                confirmSwitch(activity, prefs, found, ctx.savedUrl, ctx.pendingListener);
                // Returns the old URL for now; the dialog reports the final one later.
                return new ApplyResult(ctx.savedUrl, false, true);
            }
            return new ApplyResult(ctx.savedUrl, false);
        }

        // With two or more servers, no choice is made automatically.
        if (ctx.allowPicker && activity != null && !activity.isFinishing()) {
            showPicker(activity, prefs, discovered, ctx.pendingListener);
            // Read before the user chooses, so this is the URL currently in prefs, not the one
            // picked.
            return new ApplyResult(prefs.getServerUrl(), false, true);
        }
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, R.string.discover_multi_go_settings, Toast.LENGTH_LONG).show();
        }
        // The saved URL is kept, and the flag tells the caller that the user must pick a server
        // elsewhere.
        return new ApplyResult(ctx.savedUrl, true);
    }

    /**
     * Callback variant of {@link #applyDiscoveryResult(Activity, PrefsManager, List, ApplyContext)};
     * {@code callback} immediately receives the URL selected at call time.
     */
    public static void applyDiscoveryResult(Activity activity,
                                            PrefsManager prefs,
                                            List<DiscoveredServer> discovered,
                                            boolean allowPicker,
                                            UrlCallback callback) {
        // The saved URL comes from prefs and no PendingListener is passed, so a choice made later
        // in a dialog reaches the caller only through prefs, not through this callback.
        ApplyResult result = applyDiscoveryResult(activity, prefs, discovered,
                new ApplyContext(prefs.getServerUrl(), false, allowPicker));
        if (callback != null) {
            callback.onUrlSelected(result.selectedUrl);
        }
    }

    /**
     * Tries an exact string match first, then compares the parsed host and port, so two URL
     * strings that parse to the same host and port count as one endpoint.
     */
    private static boolean sameEndpoint(String savedUrl, String discoveredUrl) {
        if (savedUrl == null || discoveredUrl == null) {
            return false;
        }
        if (savedUrl.equals(discoveredUrl)) {
            return true;
        }
        ServerAddress.Parsed a = ServerAddress.parse(savedUrl);
        ServerAddress.Parsed b = ServerAddress.parse(discoveredUrl);
        return a.host.equals(b.host) && a.port == b.port;
    }

    private static void confirmSwitch(Activity activity,
                                      PrefsManager prefs,
                                      DiscoveredServer found,
                                      String savedUrl,
                                      PendingListener pendingListener) {
        // The message shows the found endpoint first and then the saved one, each as ServerAddress
        // display text.
        String msg = activity.getString(R.string.discover_switch_confirm,
                ServerAddress.formatDisplay(found.host, found.port),
                ServerAddress.formatDisplay(ServerAddress.parse(savedUrl).host,
                        ServerAddress.parse(savedUrl).port));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.discover_switch_title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // If saving fails, the old URL is reported along with an error toast.
                    String selected = savedUrl;
                    if (applyServer(prefs, found)) {
                        Toast.makeText(activity, prefs.getServerDisplay(), Toast.LENGTH_SHORT).show();
                        selected = prefs.getServerUrl();
                    } else {
                        Toast.makeText(activity, R.string.discovery_endpoint_save_failed,
                                Toast.LENGTH_LONG).show();
                    }
                    if (pendingListener != null) {
                        pendingListener.onUserConfirmed(selected);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> {
                    if (pendingListener != null) {
                        pendingListener.onUserConfirmed(savedUrl);
                    }
                })
                .setOnCancelListener(d -> {
                    if (pendingListener != null) {
                        pendingListener.onUserConfirmed(savedUrl);
                    }
                })
                .show();
    }

    /**
     * A server with no cipher text cannot be saved; otherwise success is whatever PrefsManager
     * reports.
     */
    private static boolean applyServer(PrefsManager prefs, DiscoveredServer server) {
        if (server.endpointCipher == null || server.endpointCipher.isEmpty()) {
            return false;
        }
        return prefs.setServerEndpointCipher(server.endpointCipher);
    }

    private static void showPicker(Activity activity,
                                   PrefsManager prefs,
                                   List<DiscoveredServer> discovered,
                                   PendingListener pendingListener) {
        List<CharSequence> labels = new ArrayList<>();
        for (DiscoveredServer s : discovered) {
            // Each row shows the service name above its host and port. Rows follow list order, so
            // the index clicked selects the same entry from discovered.
            labels.add(s.name + "\n" + ServerAddress.formatDisplay(s.host, s.port));
        }
        CharSequence[] items = labels.toArray(new CharSequence[0]);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.discover_select_server)
                .setItems(items, (d, which) -> {
                    DiscoveredServer selected = discovered.get(which);
                    // Current URL, reported if saving the choice fails.
                    String saved = prefs.getServerUrl();
                    if (applyServer(prefs, selected)) {
                        Toast.makeText(activity,
                                ServerAddress.formatDisplay(selected.host, selected.port),
                                Toast.LENGTH_SHORT).show();
                        saved = prefs.getServerUrl();
                    } else {
                        Toast.makeText(activity, R.string.discovery_endpoint_save_failed,
                                Toast.LENGTH_LONG).show();
                    }
                    if (pendingListener != null) {
                        pendingListener.onUserConfirmed(saved);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> {
                    // Cancelling reports the URL now in prefs, which the picker has left
                    // unchanged.
                    if (pendingListener != null) {
                        pendingListener.onUserConfirmed(prefs.getServerUrl());
                    }
                })
                .setOnCancelListener(d -> {
                    if (pendingListener != null) {
                        pendingListener.onUserConfirmed(prefs.getServerUrl());
                    }
                })
                .show();
    }
}
