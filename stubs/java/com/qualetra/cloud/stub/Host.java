package com.qualetra.cloud.stub;

import android.Manifest;
import android.app.Application;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The host's part of a run under Robolectric, what a phone and its owner provide: the keystore and
 * media store stand-ins, the runtime permissions granted, and a cloud server stand-in on this
 * machine. Used by the tests and by {@link AppStart}.
 */
public final class Host {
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
        File folder = Files.createTempDirectory("qualetra-host").toFile();
        MediaStoreStandIn media = MediaStoreStandIn.install(new File(folder, "phone"));
        CloudServerStandIn server = new CloudServerStandIn(new File(folder, "server"),
                CloudServerStandIn.loadSettings(new File("stubs/users.properties")));
        server.start(0);
        return new Host(server, media, folder);
    }

    public void stop() {
        server.stop();
    }
}
