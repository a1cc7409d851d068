/*
 * Browses the local network through NsdManager for SERVICE_TYPE and resolves each service found.
 * It decrypts the endpoint from the service's TXT attribute and keeps it only if HealthChecker
 * confirms a server there, then reports the list once. discover starts browsing along with a
 * background timer thread. After the timeout that thread stops browsing, waits up to
 * RESOLVE_GRACE_MS for pendingResolves to reach zero, sets stopped and posts a copy of the
 * verified list to the main thread. The stopped flag and the pending counter are shared by the NSD
 * callbacks, the main handler and that thread, and entries with the same URL are kept only once.
 */
package com.qualetra.cloud.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.qualetra.cloud.util.DiscoveryCrypto;
import com.qualetra.cloud.util.ServerAddress;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * NSD (mDNS) discovery of servers that advertise an encrypted endpoint in their TXT record.
 */
public class NsdServerDiscovery {

    /**
     * Service type browsed for; the TXT attribute {@link #TXT_ENDPOINT} carries the encrypted endpoint.
     */
    public static final String SERVICE_TYPE = "_yybacloud._tcp.";
    public static final String TXT_ENDPOINT = "ep";
    /**
     * Used when discover is given a timeout of zero or less.
     */
    private static final long DEFAULT_TIMEOUT_MS = 5000L;
    /** 发现超时后再留一点解析时间，避免解析回调丢失 */
    private static final long RESOLVE_GRACE_MS = 1500L;
    /**
     * Delay before a resolve that was rejected as already active is tried again.
     */
    private static final long RESOLVE_RETRY_MS = 200L;

    /**
     * One verified server. url is built from the decrypted host and port, and endpointCipher keeps
     * the still-encrypted TXT text, which the helper passes to PrefsManager when saving.
     */
    public static class DiscoveredServer {
        public final String name;
        public final String host;
        public final int port;
        public final String url;
        public final String endpointCipher;

        public DiscoveredServer(String name, String host,int port, String url, String endpointCipher) {
            this.name = name;
            this.host = host;
            this.port = port;
            this.url = url;
            this.endpointCipher = endpointCipher;
        }
    }

    public interface Callback {
        void onComplete(List<DiscoveredServer> servers);
    }

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by stop() or by the timer thread just before delivery; once it is true, new finds and
     * resolves are ignored and late resolve results are dropped before probing.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Number of resolves started but not yet finished; the timer thread waits for it to reach zero
     * within the grace period.
     */
    private final AtomicInteger pendingResolves = new AtomicInteger(0);

    /**
     * Both are set by discover, and stopDiscoveryQuietly needs both to stop browsing.
     */
    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;

    public NsdServerDiscovery(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /** 立即返回；在 timeoutMs 后在主线程回调发现结果 */
    public void discover(long timeoutMs, Callback callback) {
        // Resets the flag so that an instance stopped earlier can discover again.
        stopped.set(false);
        nsdManager = (NsdManager) appContext.getSystemService(Context.NSD_SERVICE);
        if (nsdManager == null) {
            // Even without NSD the callback still arrives, posted to the main thread with an empty
            // list.
            deliver(callback, Collections.emptyList());
            return;
        }

        // Resolve callbacks add to this list while the timer thread copies it, so a copy-on-write
        // list is used.
        final List<DiscoveredServer> verified = new CopyOnWriteArrayList<>();

        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // The timer thread has already started by this point, so the callback is still
                // delivered after the timeout, with whatever was verified.
                stopDiscoveryQuietly();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                if (stopped.get()) {
                    return;
                }
                resolveService(serviceInfo, verified);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }
        };

        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        } catch (Exception e) {
            deliver(callback, Collections.emptyList());
            return;
        }

        // For example, a timeout of 0 or -1 waits DEFAULT_TIMEOUT_MS, which is 5000 ms.
        final long waitMs = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
        // Runs off the main thread because it sleeps. An interrupt cuts the wait short but still
        // leads to delivery.
        new Thread(() -> {
            try {
                Thread.sleep(waitMs);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            stopDiscoveryQuietly();
            // The callback fires at most about waitMs + 1500 ms after discover plus one last poll,
            // for example about 6500 ms with the default.
            long deadline = System.currentTimeMillis() + RESOLVE_GRACE_MS;
            while (pendingResolves.get() > 0 && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Set before the copy so that resolves finishing later do no more work. The copy gives
            // the callback a list that later additions cannot change.
            stopped.set(true);
            deliver(callback, new ArrayList<>(verified));
        }, "nsd-discovery-timeout").start();
    }

    /** 取消发现 */
    public void stop() {
        // Only the first call after a run stops browsing; repeated calls return at once.
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        stopDiscoveryQuietly();
    }

    private void resolveService(NsdServiceInfo serviceInfo, List<DiscoveredServer> verified) {
        // Returns early once discovery has stopped, which also ends the retry chain started in
        // onResolveFailed.
        if (nsdManager == null || stopped.get()) {
            return;
        }
        pendingResolves.incrementAndGet();
        nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // Before Android 14 only one resolve may be active at a time: a service found
                // meanwhile is resolved again shortly, until discovery stops.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    // The counter stays raised during the 200 ms wait and is lowered only after
                    // the retry has raised it again, so the grace wait never sees zero in between.
                    mainHandler.postDelayed(() -> {
                        resolveService(serviceInfo, verified);
                        pendingResolves.decrementAndGet();
                    }, RESOLVE_RETRY_MS);
                    return;
                }
                pendingResolves.decrementAndGet();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo resolved) {
                try {
                    if (stopped.get()) {
                        return;
                    }
                    ParsedEndpoint ep = parseEncryptedEndpoint(resolved);
                    if (ep == null) {
                        return;
                    }
                    // Blocking HTTP probe with a 3000 ms timeout, run inside the resolve callback;
                    // services whose endpoint does not answer as a server are dropped.
                    if (!HealthChecker.probe(ep.url, 3000L)) {
                        return;
                    }
                    // Falls back to the host-and-port display text when the service has no name.
                    String name = resolved.getServiceName() != null
                            ? resolved.getServiceName()
                            : ep.display;
                    DiscoveredServer server = new DiscoveredServer(
                            name,
                            ep.host,
                            ep.port,
                            ep.url,
                            ep.endpointCipher);
                    // Services that resolve to the same URL, such as one advertised twice, give
                    // one entry: the first one verified.
                    if (!containsUrl(verified, ep.url)) {
                        verified.add(server);
                    }
                } finally {
                    // Runs on every exit path, including the early returns, so each resolve lowers
                    // the counter exactly once.
                    pendingResolves.decrementAndGet();
                }
            }
        });
    }

    /** Reads the encrypted TXT endpoint attribute and decrypts it. */
    private ParsedEndpoint parseEncryptedEndpoint(NsdServiceInfo info) {
        // Returns null, and the service is skipped, when the attribute is absent or empty, fails
        // to decrypt, or decrypts to an empty host.
        String encrypted = readTxtAttribute(info, TXT_ENDPOINT);
        if (encrypted == null || encrypted.isEmpty()) {
            return null;
        }
        DiscoveryCrypto.Endpoint ep = DiscoveryCrypto.decryptEndpoint(encrypted);
        if (ep == null || ep.host.isEmpty()) {
            return null;
        }
        String url = ServerAddress.buildUrl(ep.host, String.valueOf(ep.port));
        String display = ServerAddress.formatDisplay(ep.host, ep.port);
        return new ParsedEndpoint(ep.host, ep.port, url, display, encrypted);
    }

    /**
     * Decodes the raw TXT value as UTF-8 and trims it; a missing map, a missing key or a
     * zero-length value gives null.
     */
    private static String readTxtAttribute(NsdServiceInfo info, String key) {
        Map<String, byte[]> attrs = info.getAttributes();
        if (attrs == null) {
            return null;
        }
        byte[] value = attrs.get(key);
        if (value == null || value.length == 0) {
            return null;
        }
        return new String(value, StandardCharsets.UTF_8).trim();
    }

    private static final class ParsedEndpoint {
        final String host;
        final int port;
        final String url;
        final String display;
        final String endpointCipher;

        ParsedEndpoint(String host, int port, String url, String display, String endpointCipher) {
            this.host = host;
            this.port = port;
            this.url = url;
            this.display = display;
            this.endpointCipher = endpointCipher;
        }
    }

    /**
     * Compares URL strings exactly, so the same host written in two forms counts as two entries.
     */
    private boolean containsUrl(List<DiscoveredServer> list, String url) {
        for (DiscoveredServer s : list) {
            if (url.equals(s.url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exceptions from stopServiceDiscovery are ignored, for example when the listener is not
     * registered, so the failure, stop and timeout paths can all call this.
     */
    private void stopDiscoveryQuietly() {
        if (nsdManager != null && discoveryListener != null) {
            try {
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Posts to the main looper, so Callback runs on the UI thread whichever thread produced the
     * result.
     */
    private void deliver(Callback callback, List<DiscoveredServer> servers) {
        mainHandler.post(() -> callback.onComplete(servers));
    }
}
