/*
 * Prepares a Robolectric run as a phone would present it: start installs the keystore and
 * media-store providers, sets WorkManager's delegate, grants media and notification permissions,
 * reports a validated unmetered Wi-Fi network, and starts a server on port 0 under a fresh
 * temporary folder. seedPhone then fills the media store, announce plays NSD discovery callbacks
 * to whatever listeners the app registered for SERVICE_TYPE, and stop ends the server.
 */
package com.qualetra.cloud.stub;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNsdManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * The host's part of a run under Robolectric, what a phone and its owner provide: the keystore and
 * media store stand-ins, the runtime permissions granted, and a cloud server stand-in on this
 * machine. Used by the tests and by {@link AppStart}.
 */
public final class Host {
    public static final String SERVICE_TYPE = "_yybacloud._tcp.";

    public final CloudServerStandIn server;
    public final MediaStoreStandIn media;
    public final File folder;

    private Host(CloudServerStandIn server, MediaStoreStandIn media, File folder) {
        this.server = server;
        this.media = media;
        this.folder = folder;
    }

    /** Sets up the phone's side and starts a server stand-in with the users of stubs/users.properties. */
    public static Host start(Application app) throws IOException {
        AndroidKeyStoreStandIn.install();
        // WorkManager as the library's start-up provider sets it up, on an in-memory database.
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        Shadows.shadowOf(app).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        // The phone is on Wi-Fi with validated internet.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities shadowCaps = Shadow.extract(caps);
        shadowCaps.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowCaps.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowCaps.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowCaps.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        File folder = Files.createTempDirectory("qualetra-host").toFile();
        MediaStoreStandIn media = MediaStoreStandIn.install(new File(folder, "phone"));
        CloudServerStandIn server = new CloudServerStandIn(new File(folder, "server"),
                CloudServerStandIn.loadSettings(new File("stubs/users.properties")));
        server.start(0);
        return new Host(server, media, folder);
    }

    /**
     * Puts a phone's media on the media store stand-in: three photos and a video in DCIM/Camera, a
     * song in Music and a document in Documents. The photos are real PNG images.
     */
    public void seedPhone() throws IOException {
        long day = 24L * 3600 * 1000;
        long t = 1_700_000_000_000L;
        int[] colours = {0xE53935, 0x43A047, 0x1E88E5};
        for (int i = 0; i < colours.length; i++) {
            media.add("DCIM/Camera/", "IMG_" + (i + 1) + ".png", "image/png", png(colours[i], 16 + i),
                    t + i * day, t + i * day);
        }
        media.add("DCIM/Camera/", "VID_1.mp4", "video/mp4", bytes("video", 3000), t + 3 * day, t + 3 * day);
        media.add("Music/", "song.mp3", "audio/mpeg", bytes("audio", 2000), t + 4 * day, 0);
        media.add("Documents/", "notes.pdf", "application/pdf", bytes("%PDF-1.4 notes", 500), t + 5 * day, 0);
    }

    /** A solid square PNG image of the given colour and size. */
    public static byte[] png(int rgb, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** length bytes that start with the text and repeat it. */
    public static byte[] bytes(String text, int length) {
        byte[] seed = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) out[i] = seed[i % seed.length];
        return out;
    }

    /**
     * Answers the app's NSD browse for the home cloud service with the given servers, as the
     * network's mDNS does: each is found, then resolved with its TXT "ep".
     */
    public static void announce(Context context, CloudServerStandIn... servers) throws Exception {
        for (CloudServerStandIn server : servers) {
            announce(context, "home-cloud-" + server.port(), server.discoveryEndpoint());
        }
    }

    /** Announces one service by name with its TXT "ep". */
    public static void announce(Context context, String name, String endpoint) {
        ShadowNsdManager nsd = Shadow.extract(context.getSystemService(NsdManager.class));
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(SERVICE_TYPE)) {
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(name);
            info.setServiceType(SERVICE_TYPE);
            listener.onServiceFound(info);
            // The found callback sees no "ep" attribute yet; only resolve listeners already
            // registered for this info see it, and nothing is resolved where the app registered
            // none.
            info.setAttribute("ep", endpoint);
            for (NsdManager.ResolveListener resolve : nsd.getResolveListeners(info)) {
                resolve.onServiceResolved(info);
            }
        }
    }

    /** Whether the app is browsing for the home cloud service. */
    public static boolean browsing(Context context) {
        ShadowNsdManager nsd = Shadow.extract(context.getSystemService(NsdManager.class));
        return nsd.getDiscoveryListeners(SERVICE_TYPE) != null && !nsd.getDiscoveryListeners(SERVICE_TYPE).isEmpty();
    }

    public void stop() {
        server.stop();
    }
}
