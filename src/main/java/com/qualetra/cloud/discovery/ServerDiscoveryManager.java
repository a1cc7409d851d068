/*
 * Runs one discovery at a time. A request starts an NsdServerDiscovery with a 5000 ms timeout only
 * if no run is active; otherwise it waits in pendingQueue. Results arrive on the main thread and
 * go through ServerDiscoveryHelper. The request's listener is notified either at once or after the
 * user answers a dialog, and only then is the next queued request started. If auto discovery is
 * off in prefs, the listener gets an empty list and the saved URL with no network work.
 */
package com.qualetra.cloud.discovery;

import android.app.Activity;
import android.content.Context;

import com.qualetra.cloud.util.PrefsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 统一的服务发现入口：
 * - 短时占用 NsdServerDiscovery（默认 5 秒）
 * - 通过 AtomicBoolean 保证同一时刻只发现一次，其余请求排队
 */
public class ServerDiscoveryManager {

    public interface Listener {
        void onDiscoveryFinished(List<NsdServerDiscovery.DiscoveredServer> servers,
                                 String selectedUrl,
                                 DiscoveryFlags flags);
    }

    public static final class DiscoveryFlags {
        public final boolean multiServerBackground;

        DiscoveryFlags(boolean multiServerBackground) {
            this.multiServerBackground = multiServerBackground;
        }
    }

    private static final class PendingDiscovery {
        final Activity activity;
        final boolean manualRediscover;
        final Listener listener;

        PendingDiscovery(Activity activity, boolean manualRediscover, Listener listener) {
            this.activity = activity;
            this.manualRediscover = manualRediscover;
            this.listener = listener;
        }
    }

    private static final long DISCOVERY_TIMEOUT_MS = 5000L;

    private final Context appContext;
    private final PrefsManager prefs;
    /**
     * True from the start of a run until its listener has been notified; it keeps more than one
     * NsdServerDiscovery from running.
     */
    private final AtomicBoolean discovering = new AtomicBoolean(false);
    private final CopyOnWriteArrayList<PendingDiscovery> pendingQueue = new CopyOnWriteArrayList<>();
    private NsdServerDiscovery activeDiscovery;

    public ServerDiscoveryManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = new PrefsManager(appContext);
    }

    /** 默认应用：保存地址 / 保存发现到的服务地址（无 picker） */
    public void discover(Listener listener) {
        discoverInternal(null, false, listener);
    }

    /** 带 Activity 的发现：单/多服务器弹窗确认或选择 */
    public void discoverWithPicker(Activity activity, Listener listener) {
        discoverWithPicker(activity, false, listener);
    }

    public void discoverWithPicker(Activity activity, boolean manualRediscover, Listener listener) {
        discoverInternal(activity, manualRediscover, listener);
    }

    private void discoverInternal(Activity activity, boolean manualRediscover, Listener listener) {
        if (!prefs.isAutoDiscover()) {
            notify(listener, Collections.emptyList(), prefs.getServerUrl(), new DiscoveryFlags(false));
            return;
        }
        PendingDiscovery request = new PendingDiscovery(activity, manualRediscover, listener);
        // Only one caller can win the compareAndSet; the others are queued with their own Activity
        // and listener.
        if (!discovering.compareAndSet(false, true)) {
            pendingQueue.add(request);
            return;
        }
        runDiscovery(request);
    }

    private void runDiscovery(PendingDiscovery request) {
        // Stops any earlier discovery object before replacing it.
        stopActive();
        activeDiscovery = new NsdServerDiscovery(appContext);
        activeDiscovery.discover(DISCOVERY_TIMEOUT_MS, discovered -> {
            // Used only if the helper shows a dialog. It then finishes the run with the user's URL
            // and the multi-server flag cleared.
            ServerDiscoveryHelper.PendingListener pending = selected ->
                    finishDiscovery(request, discovered, new ServerDiscoveryHelper.ApplyResult(selected, false));
            ServerDiscoveryHelper.ApplyContext ctx = new ServerDiscoveryHelper.ApplyContext(
                    prefs.getServerUrl(),
                    request.manualRediscover,
                    request.activity != null,
                    pending);
            ServerDiscoveryHelper.ApplyResult result =
                    ServerDiscoveryHelper.applyDiscoveryResult(request.activity, prefs, discovered, ctx);
            // The dialog's listener will call finishDiscovery later; finishing here as well would
            // notify the listener twice.
            if (result.pendingUserConfirm) {
                return;
            }
            finishDiscovery(request, discovered, result);
        });
    }

    private void finishDiscovery(PendingDiscovery request,
                                 List<NsdServerDiscovery.DiscoveredServer> discovered,
                                 ServerDiscoveryHelper.ApplyResult result) {
        // Notifies before releasing the flag, so a discover call made from inside the listener is
        // queued rather than started at once.
        notify(request.listener, discovered, result.selectedUrl,
                new DiscoveryFlags(result.multiServerBackground));
        // The queue is copied and cleared before the flag is released. The loop starts one queued
        // request and puts the rest back in the queue.
        List<PendingDiscovery> next = new ArrayList<>(pendingQueue);
        pendingQueue.clear();
        discovering.set(false);
        // For example, with three requests queued, the first starts a run and sets the flag; the
        // other two fail the compareAndSet and go back into the queue in order.
        for (PendingDiscovery item : next) {
            if (discovering.compareAndSet(false, true)) {
                runDiscovery(item);
                continue;
            }
            pendingQueue.add(item);
        }
    }

    /** 取消本次发现并清空等待队列 */
    public void stop() {
        // Queued requests are dropped without their listeners being called.
        discovering.set(false);
        pendingQueue.clear();
        stopActive();
    }

    private void stopActive() {
        if (activeDiscovery != null) {
            activeDiscovery.stop();
            activeDiscovery = null;
        }
    }

    /**
     * A null listener is allowed and is skipped.
     */
    private void notify(Listener listener, List<NsdServerDiscovery.DiscoveredServer> servers, String resolvedUrl, DiscoveryFlags flags) {
        if (listener == null) {
            return;
        }
        listener.onDiscoveryFinished(servers, resolvedUrl, flags);
    }
}
