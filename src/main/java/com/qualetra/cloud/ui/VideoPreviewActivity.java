/*
 * Plays a video, or audio when audio mode is requested, with ExoPlayer from either a local URI or
 * a server path. onCreate chooses the source from intent extras. A local URI plays directly and
 * counts as already downloaded; otherwise a cloud path is resolved on a worker thread into a
 * streaming URL and played with the saved token as a bearer header. When the server appears to
 * lack the file (building the URL throws, or playback fails with one of three I/O error codes),
 * the screen finishes with RESULT_GHOST_FILE carrying the path. A toolbar download action, offered
 * only with a cloud path, starts a gallery sync and hides itself on success.
 */
package com.qualetra.cloud.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.qualetra.cloud.R;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.util.CloudDownloadRunner;
import com.qualetra.cloud.util.PrefsManager;

import java.util.HashMap;
import java.util.Map;

public class VideoPreviewActivity extends AppCompatActivity {

    public static final String EXTRA_LOCAL_URI = "local_uri";
    public static final String EXTRA_CLOUD_PATH = "cloud_path";
    /**
     * Read as a long. Zero or a negative value means no owner, and null is then passed to URL
     * building and the sync.
     */
    public static final String EXTRA_OWNER_ID = "owner_id";
    public static final String EXTRA_AUDIO_MODE = "audio_mode";

    /** 云端文件已不存在时返回的结果码，结果中带回 cloud_path */
    public static final int RESULT_GHOST_FILE = 1001;

    private PlayerView playerView;
    private ProgressBar progress;
    private MaterialToolbar toolbar;
    /**
     * Null when no player is active. Each playUri call replaces it.
     */
    private ExoPlayer player;
    private String cloudPath;
    private Long ownerId;
    /**
     * True when playing a local URI or after a successful sync; it blocks a repeat download.
     */
    private boolean cloudDownloaded;
    private boolean audioMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        playerView = findViewById(R.id.playerView);
        progress = findViewById(R.id.progress);

        String localUri = getIntent().getStringExtra(EXTRA_LOCAL_URI);
        cloudPath = getIntent().getStringExtra(EXTRA_CLOUD_PATH);
        long oid = getIntent().getLongExtra(EXTRA_OWNER_ID, 0);
        ownerId = oid > 0 ? oid : null;
        audioMode = getIntent().getBooleanExtra(EXTRA_AUDIO_MODE, false);

        // The menu, and so the download action, exists only when a cloud path is given.
        if (cloudPath != null && !cloudPath.isEmpty()) {
            toolbar.inflateMenu(R.menu.menu_video_preview);
            toolbar.setOnMenuItemClickListener(this::onToolbarMenuClick);
        }

        if (audioMode) {
            toolbar.setTitle(R.string.preview_audio);
        }

        // A local URI takes precedence even if a cloud path is also present. Its download item is
        // hidden and no token is sent.
        if (localUri != null && !localUri.isEmpty()) {
            cloudDownloaded = true;
            if (toolbar != null) {
                MenuItem item = toolbar.getMenu().findItem(R.id.action_download);
                if (item != null) {
                    item.setVisible(false);
                }
            }
            playUri(Uri.parse(localUri), null);
            return;
        }

        if (cloudPath != null && !cloudPath.isEmpty()) {
            playCloudStream();
            return;
        }

        // With neither extra there is nothing to play, so the screen shows a toast and closes.
        Toast.makeText(this, audioMode ? "无法预览音频" : "无法预览视频", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void playCloudStream() {
        progress.setVisibility(View.VISIBLE);
        // Copied into a final local so the worker lambda can read it.
        final Long oid = ownerId;
        PrefsManager prefs = new PrefsManager(getApplicationContext());
        new Thread(() -> {
            try {
                ApiClient client = new ApiClient(prefs);
                // Any exception here, including one from reading the token, is treated as a
                // missing file rather than a network problem.
                String url = client.buildMediaFileUrl(cloudPath, oid);
                String token = prefs.getToken();
                // A screen already destroyed gets no player: nothing would release it.
                runOnUiThread(() -> {
                    if (!isDestroyed()) playUri(Uri.parse(url), token);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    Toast.makeText(this, getString(R.string.cloud_file_missing), Toast.LENGTH_LONG).show();
                    finishWithGhostResult();
                });
            }
        }).start();
    }

    private void playUri(Uri videoUri, String token) {
        // Releases any earlier player first, so at most one instance holds resources.
        releasePlayer();

        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        // A null or empty token, as in local playback, means no Authorization header is added.
        if (token != null && !token.isEmpty()) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            httpFactory.setDefaultRequestProperties(headers);
        }

        // DefaultDataSource serves file and content URIs itself and hands http(s) URIs to
        // httpFactory, so the header applies only to network requests.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpFactory);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .build();
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(videoUri));
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The spinner is hidden only here and on error. Later buffering does not show it
                // again.
                if (state == Player.STATE_READY) {
                    progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                progress.setVisibility(View.GONE);
                String msg;
                int code = error.errorCode;
                // 服务端已无此文件：按失效文件处理并退出
                if (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                        || code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                        || code == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) {
                    Toast.makeText(VideoPreviewActivity.this, getString(R.string.cloud_file_missing), Toast.LENGTH_LONG).show();
                    finishWithGhostResult();
                    return;
                }
                // Connection failures, timeouts and unspecified I/O errors get a network message.
                // The screen stays open.
                if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                        || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                        || code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED) {
                    msg = getString(R.string.network_error);
                } else if (code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                        || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                        || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) {
                    msg = getString(R.string.video_format_unsupported);
                } else {
                    msg = getString(R.string.video_play_failed);
                }
                // Every error except the three ghost-file codes only shows a toast; the activity
                // is not closed.
                Toast.makeText(VideoPreviewActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
        // Playback starts as soon as the player is ready.
        player.prepare();
        player.play();
    }

    private boolean onToolbarMenuClick(MenuItem item) {
        if (item.getItemId() == R.id.action_download) {
            downloadCloudFile();
            return true;
        }
        return false;
    }

    private void downloadCloudFile() {
        if (cloudPath == null || cloudPath.isEmpty()) {
            return;
        }
        // The file is already local, either played from a local URI or synced earlier on this
        // screen.
        if (cloudDownloaded) {
            Toast.makeText(this, R.string.cloud_download_already_synced, Toast.LENGTH_SHORT).show();
            return;
        }
        PrefsManager prefs = new PrefsManager(getApplicationContext());
        ApiClient apiClient = new ApiClient(prefs);
        // Captures the path at request time, so the success callback reports the path that was
        // actually requested.
        final String path = cloudPath;
        // The callback is posted to the UI thread before it touches the toolbar.
        CloudDownloadRunner.startGallerySync(this, apiClient, path, ownerId,
                (fileName, media) -> runOnUiThread(() -> onCloudDownloadSuccess(path)));
    }

    private void onCloudDownloadSuccess(String remotePath) {
        if (remotePath == null || remotePath.isEmpty()) {
            return;
        }
        cloudDownloaded = true;
        if (toolbar != null) {
            MenuItem dl = toolbar.getMenu().findItem(R.id.action_download);
            if (dl != null) {
                dl.setVisible(false);
            }
            toolbar.setSubtitle(R.string.synced);
        }
    }

    private void finishWithGhostResult() {
        // Without a cloud path the screen finishes with the default result, RESULT_CANCELED.
        if (cloudPath != null && !cloudPath.isEmpty()) {
            Intent result = new Intent();
            result.putExtra(EXTRA_CLOUD_PATH, cloudPath);
            setResult(RESULT_GHOST_FILE, result);
        }
        finish();
    }

    private void releasePlayer() {
        if (player != null) {
            // Detaches the view before release, so the view never holds a released player.
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only pauses, keeping the player. Nothing restarts it automatically when the screen
        // returns.
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases before super.onDestroy and clears the field, so a later release call does
        // nothing.
        releasePlayer();
        super.onDestroy();
    }
}
