/*
 * Checks the app's media scanning, local database, chunked upload and paging classes against a
 * seeded phone media provider and the host's server, inside the HostTest harness it extends.
 * Database and blocking network calls go through onWorker, which returns the callable's value to
 * the test thread. Paging sources are driven through load and page, which run the suspend load
 * inside runBlocking on that worker as a Refresh request. Tests that reach the server sign in
 * first, and tests that read the phone call host.seedPhone or add rows themselves. names reduces
 * scanned items to file names so pages compare as plain lists.
 */
package com.qualetra.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.paging.PagingSource;

import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.api.CloudFile;
import com.qualetra.cloud.db.AppDatabase;
import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.db.UploadTask;
import com.qualetra.cloud.paging.CloudMediaPagingSource;
import com.qualetra.cloud.paging.PhoneMediaPagingSource;
import com.qualetra.cloud.paging.SharedLoadKey;
import com.qualetra.cloud.paging.SharedMediaPagingSource;
import com.qualetra.cloud.stub.Host;
import com.qualetra.cloud.sync.MediaScanner;
import com.qualetra.cloud.ui.MediaListAdapter;
import com.qualetra.cloud.upload.ChunkUploader;
import com.qualetra.cloud.util.HashUtils;
import com.qualetra.cloud.util.LocalPhoneFirstPageCache;
import com.qualetra.cloud.util.PhoneTabPageLoader;
import com.qualetra.cloud.util.SharedMediaPrefetchCache;
import com.qualetra.cloud.util.SyncRecordLookup;

import org.junit.Test;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

/** The phone's media, the local database and the chunked upload, through the app's own classes. */
public class DataTest extends HostTest {

    @Test
    public void syncRecordsAreStoredAndReadBack() throws Exception {
        // The DAO and lookup calls run through onWorker, off the test thread; the lambda returns
        // null only because onWorker takes a value-returning callable.
        onWorker(() -> {
            checkRecords();
            return null;
        });
    }

    private void checkRecords() {
        SyncRecord rec = new SyncRecord();
        rec.localUri = "content://media/external/images/media/7";
        rec.remotePath = "photos/2024/01/a.jpg";
        rec.remoteFileId = 9L;
        AppDatabase.getInstance(app).syncRecordDao().insert(rec);
        // One stored URI and one never inserted: a size of 1 shows that a URI with no record gets
        // no map entry at all, not a null-valued one.
        Map<String, SyncRecord> byUri = SyncRecordLookup.loadByLocalUris(app, Arrays.asList(rec.localUri, "content://x"));
        assertEquals(1, byUri.size());
        assertEquals(Long.valueOf(9L), byUri.get(rec.localUri).remoteFileId);
    }

    @Test
    public void mediaScannerPagesThePhonesMedia() throws Exception {
        host.seedPhone();
        MediaScanner scanner = new MediaScanner();
        // Pages are addressed by offset and size. With three seeded images, newest first, offset 0
        // size 2 gives IMG_3 and IMG_2 with more to come, and offset 2 gives only IMG_1.
        MediaScanner.MediaPage first = scanner.scanPage(app, "IMAGE", 0, 2);
        MediaScanner.MediaPage second = scanner.scanPage(app, "IMAGE", 2, 2);
        assertEquals(Arrays.asList("IMG_3.png", "IMG_2.png"), names(first.items));
        assertTrue(first.hasMore);
        assertEquals(Collections.singletonList("IMG_1.png"), names(second.items));
        // A page size of 50 is larger than the seeded audio and document counts, so one call
        // returns all of each.
        assertEquals(1, scanner.scanPage(app, "AUDIO", 0, 50).items.size());
        assertEquals(Collections.singletonList("notes.pdf"), names(scanner.scanPage(app, "DOCUMENT", 0, 50).items));
        // Only the document counts as an unsynced document, not every file on the phone.
        assertEquals(1, scanner.countUnsynced(app, "DOCUMENT", Collections.emptyMap()));
        // A newest photo row with no name still fills the provider's page: more rows follow.
        ContentValues nameless = new ContentValues();
        nameless.put(MediaStore.MediaColumns.DISPLAY_NAME, "");
        nameless.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, nameless);
        // The nameless row is now the newest, so the provider's first two rows are it and IMG_3.
        // The scanner keeps only IMG_3, yet hasMore stays true because two rows were read and
        // IMG_2 and IMG_1 still follow, so hasMore follows rows read, not items kept.
        MediaScanner.MediaPage firstTwo = scanner.scanPage(app, "IMAGE", 0, 2);
        assertEquals(Collections.singletonList("IMG_3.png"), names(firstTwo.items));
        assertTrue(firstTwo.hasMore);
    }

    @Test
    public void chunkUploaderUploadsInChunksAndTheFileIsListed() throws Exception {
        // Upload, listing and download all need a signed-in account on the host's server.
        signIn("alice", "alice123");
        // More than two of the server's 65,536-byte chunks, in bytes that a misplaced chunk would change.
        byte[] content = new byte[150_000];
        // A fixed seed keeps the bytes the same on every run. 150,000 bytes split as 65,536 +
        // 65,536 + 18,928, so three chunks, the last one short.
        new Random(7).nextBytes(content);
        long t = 1_700_000_000_000L;
        host.media.add("DCIM/Camera/", "VID_1.mp4", "video/mp4", content, t, t);
        // The video is read back through MediaScanner so that uploadMedia gets the same uri, name,
        // times and media id the app would pass it.
        MediaScanner.MediaItem video = new MediaScanner().scanPage(app, "VIDEO", 0, 1).items.get(0);
        long id = onWorker(() -> new ChunkUploader(app).uploadMedia(video.uri, video.fileName, "VIDEO",
                video.modifiedAt, video.takenAt, video.mediaId, "videos/2023/11/VID_1.mp4"));
        // A positive result is the id of a new upload, unlike the SKIP_ALREADY_SYNCED value
        // checked below.
        assertTrue(id > 0);
        ApiClient api = new ApiClient(prefs());
        List<CloudFile> files = api.listFiles("videos/2023/11");
        assertEquals("VID_1.mp4", files.get(0).name);
        assertEquals(Long.valueOf(content.length), files.get(0).size);
        // A byte-for-byte download catches a chunk that is dropped, repeated or out of order,
        // which the size check alone would miss.
        assertArrayEquals(content, api.downloadFileBytes("videos/2023/11/VID_1.mp4"));
        // The upload task row, keyed by the uri string, must end with status COMPLETE.
        assertEquals("COMPLETE", onWorker(() -> AppDatabase.getInstance(app).uploadTaskDao().findByUri(video.uri.toString())).status);
        // The same file again is skipped as already synced, not uploaded a second time.
        assertEquals(Long.valueOf(ChunkUploader.SKIP_ALREADY_SYNCED), onWorker(() -> new ChunkUploader(app).uploadMedia(
                video.uri, video.fileName, "VIDEO", video.modifiedAt, video.takenAt, video.mediaId, "videos/2023/11/VID_1.mp4")));
    }

    @Test
    public void aFileChangedSinceItsUploadStoppedIsUploadedAnew() throws Exception {
        signIn("alice", "alice123");
        byte[] before = new byte[150_000];
        byte[] after = new byte[100_000];
        new Random(1).nextBytes(before);
        new Random(2).nextBytes(after);
        long t = 1_700_000_000_000L;
        Uri uri = host.media.add("DCIM/Camera/", "VID_2.mp4", "video/mp4", before, t, t);
        String path = "videos/2023/11/VID_2.mp4";
        ApiClient api = new ApiClient(prefs());
        // An upload of the first content that stopped after its first chunk, its session still open.
        onWorker(() -> {
            // The session is opened with the hash and length of the old content, so it describes a
            // file that no longer exists once the content is rewritten.
            String hash = HashUtils.sha256(new ByteArrayInputStream(before));
            ApiClient.UploadInitResult init = api.initUpload("VID_2.mp4", path, before.length, "video/mp4", hash, t);
            // Only chunk 0, chunkSize bytes long, reaches the server, leaving the session open and
            // incomplete.
            api.uploadChunk(init.uploadId, 0, Arrays.copyOf(before, init.chunkSize));
            // The task row records the stopped upload as the uploader would: session id, chunk
            // count, uploaded chunks "[0]", the old hash and status UPLOADING.
            UploadTask task = new UploadTask();
            task.localUri = uri.toString();
            task.uploadId = init.uploadId;
            task.totalChunks = init.totalChunks;
            task.uploadedChunks = "[0]";
            task.fileHash = hash;
            task.status = "UPLOADING";
            AppDatabase.getInstance(app).uploadTaskDao().insert(task);
            return null;
        });
        // Mode "wt" truncates first, so the file is now exactly the 100,000 new bytes with no tail
        // left from the old 150,000.
        try (OutputStream out = app.getContentResolver().openOutputStream(uri, "wt")) {
            out.write(after);
        }
        ContentValues edited = new ContentValues();
        // DATE_MODIFIED is in seconds, so t / 1000 + 60 is one minute later, the same moment as
        // the t + 60_000 milliseconds passed to uploadMedia.
        edited.put(MediaStore.MediaColumns.DATE_MODIFIED, t / 1000 + 60);
        app.getContentResolver().update(uri, edited, null, null);
        onWorker(() -> new ChunkUploader(app).uploadMedia(uri, "VID_2.mp4", "VIDEO", t + 60_000, t,
                ContentUris.parseId(uri), path));
        // Only a fresh upload of the new content passes; resuming the old session would store the
        // old bytes or fail on the hash.
        assertArrayEquals(after, api.downloadFileBytes(path));
    }

    @Test
    public void cloudPagesGoOnPastAPageWithNothingOfTheirCategory() throws Exception {
        signIn("alice", "alice123");
        // A full page of pictures filed outside photos/, newer than the one photo.
        for (int i = 0; i < CloudMediaPagingSource.PAGE_SIZE; i++) {
            host.server.put("alice", "uploads/other/p" + i + ".png", Host.bytes("p" + i, 100), "image/png", 10_000 + i);
        }
        host.server.put("alice", "photos/2024/01/a.png", Host.bytes("a", 100), "image/png", 5_000);
        CloudMediaPagingSource source = new CloudMediaPagingSource(app, new ApiClient(prefs()), "IMAGE");
        PagingSource.LoadResult.Page<Long, MediaListAdapter.MediaRow> first = page(source, null);
        // An empty page with a next key means an empty filtered page does not end paging.
        assertTrue(first.getData().isEmpty());
        assertNotNull(first.getNextKey());
        // Following that key loads the next server page, where the one photo under photos/
        // appears.
        assertEquals("photos/2024/01/a.png", page(source, first.getNextKey()).getData().get(0).cloudItem.relativePath);
    }

    @Test
    public void aLaterMyShareAudioPageThatFailsIsAnErrorNotTheFirstRowsAgain() throws Exception {
        signIn("alice", "alice123");
        // The loop runs from 0 to PAGE_SIZE inclusive, sharing PAGE_SIZE + 1 files, so exactly one
        // file is left for a second page.
        for (int i = 0; i <= SharedMediaPagingSource.PAGE_SIZE; i++) {
            host.server.share(host.server.put("alice", "audio/2024/01/s" + i + ".mp3", Host.bytes("song" + i, 100),
                    "audio/mpeg", 1000 + i));
        }
        SharedMediaPagingSource source = new SharedMediaPagingSource(app, new ApiClient(prefs()), "AUDIO", "mine", true);
        PagingSource.LoadResult.Page<SharedLoadKey, MediaListAdapter.MediaRow> first = page(source, null);
        assertEquals(SharedMediaPagingSource.PAGE_SIZE, first.getData().size());
        // After revocation every call with the stored token fails, including the second page's
        // fetch.
        host.server.revokeTokens();
        // load is used here instead of page, because page casts to Page and would throw on an
        // Error result.
        assertTrue(load(source, first.getNextKey()) instanceof PagingSource.LoadResult.Error);
    }

    @Test
    public void prewarmedFirstPagesGoOnlyToTheirCategoryAndNotPastAClear() throws Exception {
        signIn("alice", "alice123");
        host.seedPhone();
        // The prewarm runs on a thread named phone-first-page-IMAGE; waiting for that thread to
        // end is the only completion signal used.
        LocalPhoneFirstPageCache.prewarm(app, "IMAGE");
        waitFor("photos prewarmed", () -> !running("phone-first-page-IMAGE"));
        LocalPhoneFirstPageCache.prewarm(app, "VIDEO");
        // The VIDEO take may come before its prewarm finishes, so null is accepted; a snapshot, if
        // there is one, must hold only VIDEO items and none of the photos prewarmed just before.
        PhoneTabPageLoader.FirstPageSnapshot videos = LocalPhoneFirstPageCache.take("VIDEO");
        assertTrue(videos == null || videos.thumbItems.stream().allMatch(i -> "VIDEO".equals(i.mediaType)));

        // A sign-out's clear while the shared pages are being fetched leaves nothing to take.
        SharedMediaPrefetchCache.prewarm(app, "IMAGE");
        // The clear comes straight after the prewarm starts, while the fetch is still running.
        SharedMediaPrefetchCache.clear();
        // Waiting for the fetch thread to end makes sure the take below sees whatever that thread
        // stored after the clear.
        waitFor("shared prefetch", () -> !running("shared-prefetch-IMAGE"));
        assertNull(SharedMediaPrefetchCache.take("IMAGE", "family"));
    }

    private static boolean running(String threadName) {
        // Matches live threads by exact name among all threads the JVM reports; the thread's
        // absence is taken as the work being done.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(threadName));
    }

    @Test
    public void phonePagesNameThePageBeforeThemAndHideCopiesOfSyncedFiles() throws Exception {
        host.seedPhone();
        // The newest photo is the one a synced copy is recorded for.
        MediaScanner.MediaItem photo = new MediaScanner().scanPage(app, "IMAGE", 0, 1).items.get(0);
        // A synced record of another copy with the same name and size.
        SyncRecord other = new SyncRecord();
        // The record's URI differs from the photo's, so hiding the photo must come from the
        // matching name and size, not from the URI.
        other.localUri = "content://media/external/images/media/999";
        other.fileName = photo.fileName;
        other.fileSize = photo.fileSize;
        other.remotePath = "photos/2020/01/" + photo.fileName;
        other.remoteFileId = 5L;
        onWorker(() -> {
            AppDatabase.getInstance(app).syncRecordDao().insert(other);
            return null;
        });
        PhoneMediaPagingSource source = new PhoneMediaPagingSource(app, "IMAGE", null, null);
        // Key 0 loads the first page: two rows from the three seeded images, the copy of the
        // synced file left out, and no previous key at offset 0.
        PagingSource.LoadResult.Page<Integer, MediaListAdapter.MediaRow> first = page(source, 0);
        assertEquals(2, first.getData().size());
        assertNull(first.getPrevKey());
        PagingSource.LoadResult.Page<Integer, MediaListAdapter.MediaRow> later = page(source, 2 * PhoneMediaPagingSource.PAGE_SIZE);
        // Keys are offsets that step by PAGE_SIZE, so the page at 2 × PAGE_SIZE names PAGE_SIZE,
        // one page back, as its previous key.
        assertEquals(Integer.valueOf(PhoneMediaPagingSource.PAGE_SIZE), later.getPrevKey());
    }

    @SuppressWarnings("unchecked")
    private <K> PagingSource.LoadResult<K, MediaListAdapter.MediaRow> load(PagingSource<K, MediaListAdapter.MediaRow> source,
            K key) throws Exception {
        // The suspend load is called from Java by passing runBlocking's continuation through a raw
        // cast. Every source gets a Refresh with PhoneMediaPagingSource.PAGE_SIZE as its load size
        // and placeholders off, and the whole call runs on the worker.
        return onWorker(() -> (PagingSource.LoadResult<K, MediaListAdapter.MediaRow>) BuildersKt.runBlocking(
                EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> source.load(new PagingSource.LoadParams.Refresh<>(key, PhoneMediaPagingSource.PAGE_SIZE, false),
                        (Continuation) continuation)));
    }

    private <K> PagingSource.LoadResult.Page<K, MediaListAdapter.MediaRow> page(PagingSource<K, MediaListAdapter.MediaRow> source,
            K key) throws Exception {
        // The cast throws ClassCastException when the result is an Error or Invalid, so callers
        // that expect a failure use load instead.
        return (PagingSource.LoadResult.Page<K, MediaListAdapter.MediaRow>) load(source, key);
    }

    private static List<String> names(List<MediaScanner.MediaItem> items) {
        return items.stream().map(i -> i.fileName).collect(Collectors.toList());
    }
}
