package com.qualetra.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.paging.PagingSource;

import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.api.CloudFile;
import com.qualetra.cloud.db.AppDatabase;
import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.paging.PhoneMediaPagingSource;
import com.qualetra.cloud.sync.MediaScanner;
import com.qualetra.cloud.ui.MediaListAdapter;
import com.qualetra.cloud.upload.ChunkUploader;
import com.qualetra.cloud.util.SyncRecordLookup;

import org.junit.Test;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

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
        Map<String, SyncRecord> byUri = SyncRecordLookup.loadByLocalUris(app, Arrays.asList(rec.localUri, "content://x"));
        assertEquals(1, byUri.size());
        assertEquals(Long.valueOf(9L), byUri.get(rec.localUri).remoteFileId);
    }

    @Test
    public void mediaScannerPagesThePhonesMedia() throws Exception {
        host.seedPhone();
        MediaScanner scanner = new MediaScanner();
        MediaScanner.MediaPage first = scanner.scanPage(app, "IMAGE", 0, 2);
        MediaScanner.MediaPage second = scanner.scanPage(app, "IMAGE", 2, 2);
        assertEquals(Arrays.asList("IMG_3.png", "IMG_2.png"), names(first.items));
        assertTrue(first.hasMore);
        assertEquals(Collections.singletonList("IMG_1.png"), names(second.items));
        assertEquals(1, scanner.scanPage(app, "AUDIO", 0, 50).items.size());
        assertEquals(Collections.singletonList("notes.pdf"), names(scanner.scanPage(app, "DOCUMENT", 0, 50).items));
    }

    @Test
    public void chunkUploaderUploadsInChunksAndTheFileIsListed() throws Exception {
        signIn("alice", "alice123");
        // More than two of the server's 65,536-byte chunks, in bytes that a misplaced chunk would change.
        byte[] content = new byte[150_000];
        new Random(7).nextBytes(content);
        long t = 1_700_000_000_000L;
        host.media.add("DCIM/Camera/", "VID_1.mp4", "video/mp4", content, t, t);
        MediaScanner.MediaItem video = new MediaScanner().scanPage(app, "VIDEO", 0, 1).items.get(0);
        long id = onWorker(() -> new ChunkUploader(app).uploadMedia(video.uri, video.fileName, "VIDEO",
                video.modifiedAt, video.takenAt, video.mediaId, "videos/2023/11/VID_1.mp4"));
        assertTrue(id > 0);
        ApiClient api = new ApiClient(prefs());
        List<CloudFile> files = api.listFiles("videos/2023/11");
        assertEquals("VID_1.mp4", files.get(0).name);
        assertEquals(Long.valueOf(content.length), files.get(0).size);
        assertArrayEquals(content, api.downloadFileBytes("videos/2023/11/VID_1.mp4"));
        assertEquals("COMPLETE", onWorker(() -> AppDatabase.getInstance(app).uploadTaskDao().findByUri(video.uri.toString())).status);
        // The same file again is skipped as already synced, not uploaded a second time.
        assertEquals(Long.valueOf(ChunkUploader.SKIP_ALREADY_SYNCED), onWorker(() -> new ChunkUploader(app).uploadMedia(
                video.uri, video.fileName, "VIDEO", video.modifiedAt, video.takenAt, video.mediaId, "videos/2023/11/VID_1.mp4")));
    }

    @Test
    public void phonePagesNameThePageBeforeThemAndHideCopiesOfSyncedFiles() throws Exception {
        host.seedPhone();
        MediaScanner.MediaItem photo = new MediaScanner().scanPage(app, "IMAGE", 0, 1).items.get(0);
        // A synced record of another copy with the same name and size.
        SyncRecord other = new SyncRecord();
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
        PagingSource.LoadResult.Page<Integer, MediaListAdapter.MediaRow> first = load(source, 0);
        assertEquals(2, first.getData().size());
        assertNull(first.getPrevKey());
        PagingSource.LoadResult.Page<Integer, MediaListAdapter.MediaRow> later = load(source, 2 * PhoneMediaPagingSource.PAGE_SIZE);
        assertEquals(Integer.valueOf(PhoneMediaPagingSource.PAGE_SIZE), later.getPrevKey());
    }

    @SuppressWarnings("unchecked")
    private PagingSource.LoadResult.Page<Integer, MediaListAdapter.MediaRow> load(PhoneMediaPagingSource source, int key)
            throws Exception {
        return onWorker(() -> (PagingSource.LoadResult.Page<Integer, MediaListAdapter.MediaRow>) BuildersKt.runBlocking(
                EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> source.load(new PagingSource.LoadParams.Refresh<>(key, PhoneMediaPagingSource.PAGE_SIZE, false),
                        (Continuation) continuation)));
    }

    private static List<String> names(List<MediaScanner.MediaItem> items) {
        return items.stream().map(i -> i.fileName).collect(Collectors.toList());
    }
}
