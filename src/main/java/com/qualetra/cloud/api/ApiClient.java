/*
 * Wraps a cloud file server's HTTP API in blocking OkHttp calls for login, deletion and trash,
 * chunked upload, listings, the sync index, sharing, thumbnails and downloads. Every URL starts
 * from baseUrl(), which reads the server address from PrefsManager on each call. authBuilder()
 * attaches the stored token the same way, so changed preferences apply to the next request without
 * rebuilding anything. Most calls go through execute(), which unwraps the {code, message, data}
 * envelope, turns 401/403 into AuthFailureException and returns the data object. Endpoints whose
 * data is an array or a typed page parse the envelope inline instead. Streamed downloads use a
 * second client that has no read timeout.
 */
package com.qualetra.cloud.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.qualetra.cloud.util.PrefsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP 客户端：登录、上传、文件列表、下载与状态查询。
 * 除登录外的调用均携带 Authorization: Bearer <token>。
 */
public class ApiClient {

    /**
     * Immutable result of login(). login() fills userId with "0" and role with "MEMBER" when the
     * server omits those fields.
     */
    public static class LoginResult {
        public final String token;
        public final String username;
        public final String userId;
        public final String role;

        public LoginResult(String token, String username, String userId, String role) {
            this.token = token;
            this.username = username;
            this.userId = userId;
            this.role = role;
        }
    }

    /**
     * Filled by Gson from the data object of the init and status responses, so field names must
     * match the server's JSON keys. Fields absent from the response keep their Java defaults (null
     * or 0).
     */
    public static class UploadInitResult {
        public String uploadId;
        public int chunkSize;
        public int totalChunks;
        public List<Integer> uploadedChunks;
        public String status;
    }

    private final OkHttpClient client;
    /**
     * Used only by downloadFileStream. downloadFileBytes and every other call use client.
     */
    private final OkHttpClient downloadClient;
    /**
     * Each download call allocates its own buffer of this size, so concurrent downloads never
     * share one.
     */
    private static final int DOWNLOAD_BUFFER_SIZE = 65536;
    private final Gson gson = new Gson();
    private final PrefsManager prefs;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public ApiClient(PrefsManager prefs) {
        this.prefs = prefs;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
        // A read timeout of 0 tells OkHttp to wait indefinitely between reads, so a long streamed
        // download is not cut off by a slow stretch. Connecting is still limited to 30 s.
        this.downloadClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    // ==================== 认证 ====================

    public LoginResult login(String username, String password) throws Exception {
        // Built on a plain Request.Builder rather than authBuilder(), so the login request carries
        // no Authorization header.
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);

        Request request = new Request.Builder()
                .url(baseUrl() + "/api/auth/login")
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        // token and username are read without a has() check, so the server must include both in
        // data. Only userId and role have defaults.
        JsonObject data = execute(request);
        String userId = data.has("userId") ? data.get("userId").getAsString() : "0";
        String role = data.has("role") ? data.get("role").getAsString() : "MEMBER";
        return new LoginResult(
                data.get("token").getAsString(),
                data.get("username").getAsString(),
                userId,
                role);
    }

    /**
     * 删除文件或文件夹。
     */
    public void deleteFile(String relativePath) throws Exception {
        // URLEncoder uses form encoding, so the whole relative path travels as one query value.
        // For example, "a b/c.jpg" becomes "a+b%2Fc.jpg".
        String encodedPath = URLEncoder.encode(relativePath, StandardCharsets.UTF_8.name());
        Request request = authBuilder()
                .url(baseUrl() + "/api/files?path=" + encodedPath)
                .delete()
                .build();

        // The data object is discarded; success simply means execute() did not throw.
        execute(request);
    }

    // ==================== 回收站 ====================

    /**
     * 查询回收站列表。
     */
    public List<CloudFile> listTrash() throws Exception {
        Request request = authBuilder()
                .url(baseUrl() + "/api/files/trash")
                .get()
                .build();

        // Parses the envelope here instead of calling execute(), because execute() only returns
        // objects and this data is an array. The HTTP status is not checked, and an envelope code
        // of 401 becomes a plain Exception carrying the server message, not an
        // AuthFailureException.
        try (Response response = client.newCall(request).execute()) {
            // An empty body makes Gson return null, which leads to the generic "请求失败" message.
            String raw = response.body() != null ? response.body().string() : "";
            JsonObject json = gson.fromJson(raw, JsonObject.class);
            if (json == null || json.get("code").getAsInt() != 200) {
                String msg = json != null && json.has("message") ? json.get("message").getAsString() : "请求失败";
                throw new Exception(msg);
            }
            // The anonymous TypeToken subclass keeps the generic element type so Gson builds
            // CloudFile objects. A missing or null data field yields null, not an empty list.
            return gson.fromJson(json.get("data"), new TypeToken<List<CloudFile>>(){}.getType());
        }
    }

    /**
     * 从回收站恢复。
     */
    public void restoreFile(String relativePath) throws Exception {
        String encodedPath = URLEncoder.encode(relativePath, StandardCharsets.UTF_8.name());
        // OkHttp requires a body for PUT, so an empty JSON body is sent.
        Request request = authBuilder()
                .url(baseUrl() + "/api/files/restore?path=" + encodedPath)
                .put(RequestBody.create("", JSON))
                .build();

        execute(request);
    }

    /**
     * 从回收站彻底删除。
     */
    public void permanentDeleteFromTrash(String relativePath) throws Exception {
        String encodedPath = URLEncoder.encode(relativePath, StandardCharsets.UTF_8.name());
        // Same path as listTrash, but with DELETE and a path query selecting one entry.
        Request request = authBuilder()
                .url(baseUrl() + "/api/files/trash?path=" + encodedPath)
                .delete()
                .build();

        execute(request);
    }

    /**
     * 获取回收站保留天数配置。
     * 响应中没有该字段时返回默认 30 天。
     */
    public int fetchTrashRetentionDays() throws Exception {
        Request request = authBuilder()
                .url(baseUrl() + "/api/config")
                .get()
                .build();
        // execute() returns an empty object for an empty body or null data. Either case falls
        // through to the 30-day default below.
        JsonObject data = execute(request);
        if (data != null && data.has("trashRetentionDays")) {
            return data.get("trashRetentionDays").getAsInt();
        }
        return 30;
    }

    // ==================== 上传 ====================

    /**
     * 初始化一个分片上传会话。
     */
    public UploadInitResult initUpload(String fileName, String relativePath, long totalSize,
                                       String mimeType, String sha256, Long capturedAt) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("fileName", fileName);
        body.addProperty("relativePath", relativePath);
        body.addProperty("totalSize", totalSize);
        body.addProperty("mimeType", mimeType);
        body.addProperty("sha256", sha256);
        // Only a positive capture time is sent. Null or 0 leaves the key out of the JSON entirely
        // rather than sending 0.
        if (capturedAt != null && capturedAt > 0) {
            body.addProperty("capturedAt", capturedAt);
        }
        body.addProperty("source", "ANDROID_SYNC");

        Request request = authBuilder()
                .url(baseUrl() + "/api/upload/init")
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        JsonObject data = execute(request);
        // The returned uploadId is what uploadChunk, getUploadStatus and completeUpload put into
        // their paths.
        return gson.fromJson(data, UploadInitResult.class);
    }

    /**
     * 上传单个分片数据。
     */
    public void uploadChunk(String uploadId, int chunkIndex, byte[] data) throws Exception {
        // The whole chunk is sent from memory as raw bytes. How chunks are sized against chunkSize
        // is up to the caller.
        RequestBody body = RequestBody.create(data, MediaType.parse("application/octet-stream"));

        // uploadId is concatenated into the path without encoding, so it must already be URL-safe
        // as returned by the server.
        Request request = authBuilder()
                .url(baseUrl() + "/api/upload/" + uploadId + "/chunk/" + chunkIndex)
                .put(body)
                .build();

        execute(request);
    }

    /**
     * 查询上传状态，返回已上传的分片列表。
     */
    public UploadInitResult getUploadStatus(String uploadId) throws Exception {
        Request request = authBuilder()
                .url(baseUrl() + "/api/upload/" + uploadId + "/status")
                .get()
                .build();

        JsonObject data = execute(request);
        // The status response is mapped onto the same type as init, so uploadedChunks tells the
        // caller which indexes still need uploadChunk.
        return gson.fromJson(data, UploadInitResult.class);
    }

    /**
     * 通知服务器扫描磁盘补建索引。
     * @param category 分类，null 时为 ALL
     * @return 响应中的 indexed 数量，缺省为 0
     */
    public int reconcileDisk(String category) throws Exception {
        // A null category is sent as "ALL"; any other value is form-encoded.
        String encodedCategory = URLEncoder.encode(category == null ? "ALL" : category, StandardCharsets.UTF_8.name());
        Request request = authBuilder()
                .url(baseUrl() + "/api/files/reconcile?category=" + encodedCategory)
                .post(RequestBody.create(new byte[0], null))
                .build();
        JsonObject data = execute(request);
        return data.has("indexed") ? data.get("indexed").getAsInt() : 0;
    }

    /**
     * 完成上传。
     */
    public JsonObject completeUpload(String uploadId) throws Exception {
        Request request = authBuilder()
                .url(baseUrl() + "/api/upload/" + uploadId + "/complete")
                .post(RequestBody.create("{}", JSON))
                .build();

        // Returns the full data object so callers can read whatever fields the completion response
        // carries.
        return execute(request);
    }

    // ==================== 文件列表 ====================

    /**
     * 列出指定路径下的文件/文件夹。
     */
    public List<CloudFile> listFiles(String path) throws Exception {
        // A null path is sent as an empty value, giving the query "path=".
        String encodedPath = URLEncoder.encode(path == null ? "" : path, StandardCharsets.UTF_8.name());
        Request request = authBuilder()
                .url(baseUrl() + "/api/files?path=" + encodedPath)
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            String raw = response.body() != null ? response.body().string() : "";
            JsonObject json = gson.fromJson(raw, JsonObject.class);
            if (json == null || json.get("code").getAsInt() != 200) {
                String msg = json != null && json.has("message") ? json.get("message").getAsString() : "请求失败";
                throw new Exception(msg);
            }
            return gson.fromJson(json.get("data"), new TypeToken<List<CloudFile>>(){}.getType());
        }
    }

    // ==================== 文件索引 ====================

    /**
     * 分页拉取相册中的照片/视频。
     * @param beforeTime 续页游标
     */
    public AlbumPhotoPage fetchAlbumPhotos(String fileType, long beforeTime, int limit) throws Exception {
        // A null fileType defaults to PHOTO. beforeTime and limit are numbers, so they are
        // appended without encoding.
        String encodedType = URLEncoder.encode(
                fileType == null ? "PHOTO" : fileType, StandardCharsets.UTF_8.name());
        Request request = authBuilder()
                .url(baseUrl() + "/api/files/album-photos?fileType=" + encodedType
                        + "&beforeTime=" + beforeTime + "&limit=" + limit)
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            String raw = response.body() != null ? response.body().string() : "";
            JsonObject json = gson.fromJson(raw, JsonObject.class);
            if (json == null || json.get("code").getAsInt() != 200) {
                String msg = json != null && json.has("message") ? json.get("message").getAsString() : "请求失败";
                throw new Exception(msg);
            }
            // Parsed without normalization, so a null data field returns null.
            return gson.fromJson(json.get("data"), AlbumPhotoPage.class);
        }
    }

    /**
     * 拉取同步索引的第一页条目。
     */
    public List<SyncIndexItem> fetchSyncIndex() throws Exception {
        // Fetches in full mode with limit 500 and returns only the items, dropping any cursor and
        // removedPaths the page carries.
        return fetchSyncIndexPage(null).items;
    }

    /**
     * 拉取同步索引。
     *
     * @param since 增量起点；为 null 或 <= 0 时走全量分页。
     */
    public SyncIndexPage fetchSyncIndexPage(Long since) throws Exception {
        // No cursor and the maximum limit of 500; since selects incremental or full mode in the
        // three-argument overload.
        return fetchSyncIndexPage(since, null, 500);
    }

    /**
     * Incremental mode (since > 0) sends since plus an optional cursor and never a limit. Full
     * mode sends an optional cursor plus a clamped limit. Examples: since=5 with no cursor gives
     * "?since=5". since=null, cursor "abc", limit 100 gives "?cursor=abc&limit=100". since=null,
     * no cursor, limit 500 gives "?limit=500".
     */
    public SyncIndexPage fetchSyncIndexPage(Long since, String cursor, int limit) throws Exception {
        StringBuilder url = new StringBuilder(baseUrl()).append("/api/files/sync-index?");
        // Tracks whether a parameter has been written, so '&' goes only between parameters. Either
        // mode writes at least one, so the URL never ends in a bare '?'.
        boolean appendedQuery = false;
        if (since != null && since > 0) {
            url.append("since=").append(since);
            appendedQuery = true;
        }
        if (cursor != null && !cursor.isEmpty()) {
            if (appendedQuery) {
                url.append('&');
            }
            url.append("cursor=").append(URLEncoder.encode(cursor, StandardCharsets.UTF_8.name()));
            appendedQuery = true;
        }
        if (since == null || since <= 0) {
            if (appendedQuery) {
                url.append('&');
            }
            // The limit is clamped to 1..500; 0 becomes 1 and 2000 becomes 500.
            url.append("limit=").append(Math.max(1, Math.min(limit, 500)));
        }
        Request request = authBuilder()
                .url(url.toString())
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            String raw = response.body() != null ? response.body().string() : "";
            JsonObject json = gson.fromJson(raw, JsonObject.class);
            if (json == null || json.get("code").getAsInt() != 200) {
                String msg = json != null && json.has("message") ? json.get("message").getAsString() : "请求失败";
                throw new Exception(msg);
            }
            // Null data or missing lists are replaced with empty ones, so callers can iterate
            // items and removedPaths without null checks.
            SyncIndexPage page = gson.fromJson(json.get("data"), SyncIndexPage.class);
            if (page == null) {
                page = new SyncIndexPage();
            }
            if (page.items == null) {
                page.items = new ArrayList<>();
            }
            if (page.removedPaths == null) {
                page.removedPaths = new ArrayList<>();
            }
            return page;
        }
    }

    /**
     * 上传前校验：POST { fileIds:[...] }。
     */
    public VerifySyncResponse verifySync(List<Long> fileIds) throws Exception {
        JsonObject payload = new JsonObject();
        JsonArray arr = new JsonArray();
        // Null ids are skipped, but fileIds itself must not be null because the loop iterates it
        // directly.
        for (Long id : fileIds) {
            if (id != null) {
                arr.add(id);
            }
        }
        payload.add("fileIds", arr);
        return postVerifySync(payload);
    }

    /**
     * 上传前批量校验：POST {@code { items:[...] }}，跳过 null 条目。
     */
    public VerifySyncResponse verifySyncItems(List<VerifySyncItem> items) throws Exception {
        JsonObject payload = new JsonObject();
        JsonArray arr = new JsonArray();
        // A null list sends an empty items array rather than failing.
        if (items != null) {
            for (VerifySyncItem it : items) {
                if (it == null) {
                    continue;
                }
                arr.add(it.toJsonObject());
            }
        }
        payload.add("items", arr);
        return postVerifySync(payload);
    }

    /**
     * Shared by both verify variants; only the payload key differs (fileIds or items).
     */
    private VerifySyncResponse postVerifySync(JsonObject payload) throws Exception {
        Request request = authBuilder()
                .url(baseUrl() + "/api/files/verify-sync")
                .post(RequestBody.create(payload.toString(), JSON))
                .build();
        try (Response response = client.newCall(request).execute()) {
            String raw = response.body() != null ? response.body().string() : "";
            JsonObject json = gson.fromJson(raw, JsonObject.class);
            if (json == null || json.get("code").getAsInt() != 200) {
                String msg = json != null && json.has("message") ? json.get("message").getAsString() : "请求失败";
                throw new Exception(msg);
            }
            // All three lists are normalized to empty when missing, for the same reason as the
            // sync index page.
            VerifySyncResponse parsed = gson.fromJson(json.get("data"), VerifySyncResponse.class);
            if (parsed == null) {
                parsed = new VerifySyncResponse();
            }
            if (parsed.invalidIds == null) {
                parsed.invalidIds = new ArrayList<>();
            }
            if (parsed.validItems == null) {
                parsed.validItems = new ArrayList<>();
            }
            if (parsed.rebuiltRecords == null) {
                parsed.rebuiltRecords = new ArrayList<>();
            }
            return parsed;
        }
    }

    /**
     * 分页拉取共享媒体。
     */
    public AlbumPhotoPage fetchSharedMedia(String scope, String fileType,
                                            long beforeTime, int limit) throws Exception {
        // scope has no default, and URLEncoder.encode throws on null, so callers must pass one. A
        // null fileType falls back to PHOTO.
        String encodedScope = URLEncoder.encode(scope, StandardCharsets.UTF_8.name());
        String encodedType = URLEncoder.encode(
                fileType == null ? "PHOTO" : fileType, StandardCharsets.UTF_8.name());
        Request request = authBuilder()
                .url(baseUrl() + "/api/files/shared?scope=" + encodedScope
                        + "&fileType=" + encodedType + "&beforeTime=" + beforeTime + "&limit=" + limit)
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            String raw = response.body() != null ? response.body().string() : "";
            JsonObject json = gson.fromJson(raw, JsonObject.class);
            if (json == null || json.get("code").getAsInt() != 200) {
                String msg = json != null && json.has("message") ? json.get("message").getAsString() : "请求失败";
                throw new Exception(msg);
            }
            return gson.fromJson(json.get("data"), AlbumPhotoPage.class);
        }
    }

    /**
     * 批量设置/取消文件的共享状态。
     */
    public int updateShare(List<String> paths, int share) throws Exception {
        JsonObject body = new JsonObject();
        JsonArray arr = new JsonArray();
        for (String p : paths) {
            arr.add(p);
        }
        body.add("paths", arr);
        body.addProperty("share", share);
        Request request = authBuilder()
                .url(baseUrl() + "/api/files/share")
                .put(RequestBody.create(body.toString(), JSON))
                .build();
        // If the server omits "updated", the method reports the number of paths requested. For
        // example, three paths with no count returns 3.
        return executeShareUpdate(request, paths.size());
    }

    /**
     * 一键设置某类型全部文件的共享状态。
     */
    public int updateShareAll(String fileType, int share) throws Exception {
        String encodedType = URLEncoder.encode(fileType, StandardCharsets.UTF_8.name());
        Request request = authBuilder()
                .url(baseUrl() + "/api/files/share/all?fileType=" + encodedType + "&share=" + share)
                .put(RequestBody.create("{}", JSON))
                .build();
        // The fallback count is 1 because the number of files affected by a whole-type update is
        // unknown here.
        return executeShareUpdate(request, 1);
    }

    // 首次失败且可重试时等待 300ms 再试一次
    private int executeShareUpdate(Request request, int fallbackUpdated) throws Exception {
        // At most two attempts, reusing the same Request. Its string-backed body can be written
        // again on the retry.
        Exception lastError = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                JsonObject data = execute(request);
                // Math.max keeps the fallback non-negative, so an empty paths list yields 0.
                return data.has("updated") ? data.get("updated").getAsInt() : Math.max(fallbackUpdated, 0);
            } catch (Exception e) {
                lastError = e;
                // Only the first failure may be retried. A second failure, or a non-retryable
                // first one, breaks out and is rethrown.
                if (attempt == 0 && isRetryableShareError(lastError)) {
                    Thread.sleep(300L);
                    continue;
                }
                break;
            }
        }
        throw lastError == null ? new Exception("请求失败") : lastError;
    }

    /**
     * IOException covers OkHttp's connection and timeout failures. "服务器无响应" is the message
     * execute() throws for an empty non-2xx body, so an empty HTTP 502 is retried once.
     * AuthFailureException is not retried unless its message matches.
     */
    private static boolean isRetryableShareError(Exception e) {
        if (e instanceof IOException) {
            return true;
        }
        String msg = e.getMessage();
        if (msg == null) {
            return false;
        }
        return msg.contains("服务器无响应") || msg.contains("timeout");
    }

    /**
     * 请求服务端缩略图。
     * GET /api/files/thumbnail
     */
    public byte[] downloadThumbnailBytes(String relativePath, Long ownerId) throws Exception {
        String encodedPath = URLEncoder.encode(relativePath, StandardCharsets.UTF_8.name());
        // ownerId, when given, is appended as an extra query parameter; otherwise only path is
        // sent.
        String path = baseUrl() + "/api/files/thumbnail?path=" + encodedPath;
        if (ownerId != null) {
            path += "&ownerId=" + ownerId;
        }
        Request request = authBuilder().url(path).get().build();
        // Judges the plain HTTP status rather than a JSON envelope. A non-2xx status throws with
        // text such as "HTTP 401", which isAuthFailure recognizes by message.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("缩略图下载失败 HTTP " + response.code());
            }
            if (response.body() == null) {
                throw new Exception("缩略图内容为空");
            }
            // The whole thumbnail is read into memory; there is no size cap here, unlike
            // downloadFileBytes.
            return response.body().bytes();
        }
    }

    public byte[] downloadThumbnailBytes(String relativePath) throws Exception {
        return downloadThumbnailBytes(relativePath, null);
    }

    /**
     * 流式下载原文件到输出流。
     */
    public void downloadFileStream(String relativePath, Long ownerId, OutputStream out) throws Exception {
        // The same stream download without progress reporting.
        downloadFileStream(relativePath, ownerId, out, null);
    }

    public void downloadFileStream(String relativePath, Long ownerId, OutputStream out,
                                   DownloadProgressListener progressListener) throws Exception {
        String path = buildDownloadUrl(relativePath, ownerId);
        Request request = authBuilder().url(path).get().build();
        // Uses downloadClient, so only the 30 s connect timeout limits how long the stream may
        // take.
        try (Response response = downloadClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("下载失败 HTTP " + response.code());
            }
            if (response.body() == null) {
                throw new Exception("下载内容为空");
            }
            // contentLength is -1 when the server sends no length, as with chunked encoding.
            long total = response.body().contentLength();
            // An initial 0 progress is reported only when the total is known.
            if (progressListener != null && total > 0) {
                progressListener.onProgress(0, total);
            }
            try (InputStream in = response.body().byteStream()) {
                byte[] buf = new byte[DOWNLOAD_BUFFER_SIZE];
                long received = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    received += n;
                    if (progressListener != null) {
                        // Called on the downloading thread after every write, with -1 when the
                        // total is unknown. Reads may return fewer bytes than the buffer holds:
                        // for a 200000-byte body with full reads, the calls report 65536, 131072,
                        // 196608 and 200000.
                        progressListener.onProgress(received, total > 0 ? total : -1);
                    }
                }
                // out is flushed but not closed, so its lifetime stays with the caller.
                out.flush();
            }
        }
    }

    /**
     * 下载原文件到内存。
     * GET /api/files/download
     */
    public byte[] downloadFileBytes(String relativePath, Long ownerId) throws Exception {
        // Integer.MAX_VALUE acts as no practical cap.
        return downloadFileBytes(relativePath, ownerId, Integer.MAX_VALUE);
    }

    public byte[] downloadFileBytes(String relativePath, Long ownerId, int maxBytes) throws Exception {
        String path = buildDownloadUrl(relativePath, ownerId);
        Request request = authBuilder().url(path).get().build();
        // Uses the regular client, so the 120 s read timeout applies, unlike downloadFileStream.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("下载失败 HTTP " + response.code());
            }
            if (response.body() == null) {
                throw new Exception("下载内容为空");
            }
            // Rejects early when the declared length already exceeds the cap. An unknown length
            // (-1) passes, and the running count below enforces the cap.
            if (response.body().contentLength() > maxBytes) {
                throw new Exception("文件过大，请下载后查看");
            }
            try (InputStream in = response.body().byteStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[DOWNLOAD_BUFFER_SIZE];
                int n;
                int total = 0;
                // The count is checked before each write, so the buffer never holds more than
                // maxBytes. With maxBytes 100000 and full 65536-byte reads, the second read brings
                // the total to 131072 and throws.
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    if (total > maxBytes) {
                        throw new Exception("文件过大，请下载后查看");
                    }
                    bos.write(buf, 0, n);
                }
                return bos.toByteArray();
            }
        }
    }

    /**
     * Shared by both download methods so they hit the same /api/files/download query with the same
     * encoding.
     */
    private String buildDownloadUrl(String relativePath, Long ownerId) throws Exception {
        String encodedPath = URLEncoder.encode(relativePath, StandardCharsets.UTF_8.name());
        String path = baseUrl() + "/api/files/download?path=" + encodedPath;
        if (ownerId != null) {
            path += "&ownerId=" + ownerId;
        }
        return path;
    }

    /**
     * 构建 /media/file 原文件 URL。
     */
    public String buildMediaFileUrl(String relativePath, Long ownerId) throws Exception {
        // Only builds the string; no request is made. The URL carries no token, since only the
        // request methods here attach the Authorization header.
        String encodedPath = URLEncoder.encode(relativePath, StandardCharsets.UTF_8.name());
        String url = baseUrl() + "/media/file?path=" + encodedPath;
        if (ownerId != null) {
            url += "&ownerId=" + ownerId;
        }
        return url;
    }

    public byte[] downloadFileBytes(String relativePath) throws Exception {
        return downloadFileBytes(relativePath, null);
    }

    /** 文件下载进度回调，bytesWritten 为已写入字节数，totalBytes 为内容总长度（-1 表示未知） */
    public interface DownloadProgressListener {
        void onProgress(long bytesWritten, long totalBytes);
    }

    // ==================== 登录验证 ====================

    /**
     * 令牌验证结果。
     * validateToken 使用 GET /api/config：无令牌→EXPIRED, HTTP 401/403→EXPIRED,
     * 2xx 且 code 200→VALID, 2xx 且 code 非 200→EXPIRED, 其他→FAILED, 网络异常→NETWORK_ERROR。
     */
    public enum TokenValidation {
        /**
         * Returned only for a 2xx response whose envelope code is 200.
         */
        VALID,
        EXPIRED,
        /**
         * Covers non-auth HTTP errors, an empty body, and a JSON body that has no code field.
         */
        FAILED,
        /**
         * Any exception maps here, including a body that is not valid JSON, not only network
         * failures.
         */
        NETWORK_ERROR
    }

    public TokenValidation validateToken() {
        // No token means EXPIRED without any network call.
        if (prefs.getToken() == null) return TokenValidation.EXPIRED;

        Request request = authBuilder()
                .url(baseUrl() + "/api/config")
                .get()
                .build();

        // Does not use execute(), so it maps statuses itself and never throws to the caller.
        try (Response response = client.newCall(request).execute()) {
            // HTTP 401/403 直接判定过期
            if (response.code() == 401 || response.code() == 403) {
                return TokenValidation.EXPIRED;
            }
            if (!response.isSuccessful()) return TokenValidation.FAILED;

            String raw = response.body() != null ? response.body().string() : "";
            if (raw.isEmpty()) return TokenValidation.FAILED;

            JsonObject json = gson.fromJson(raw, JsonObject.class);
            if (json != null && json.has("code")) {
                int code = json.get("code").getAsInt();
                if (code == 200) return TokenValidation.VALID;
                // Any envelope code other than 200 counts as EXPIRED, including non-auth server
                // errors.
                return TokenValidation.EXPIRED;
            }
            return TokenValidation.FAILED;
        } catch (Exception e) {
            return TokenValidation.NETWORK_ERROR;
        }
    }

    // ==================== 内部方法 ====================

    private Request.Builder authBuilder() {
        // The token is read from prefs on every request, so a newly saved token is used by the
        // next call.
        return new Request.Builder()
                .header("Authorization", "Bearer " + prefs.getToken());
    }

    /**
     * 认证失败专用异常，携带 HTTP 或业务状态码。
     */
    public static class AuthFailureException extends Exception {
        /**
         * Holds either the HTTP status or the envelope code that triggered the failure, 401 or 403
         * in every place this class throws it.
         */
        public final int httpCode;

        public AuthFailureException(int httpCode, String message) {
            super(message);
            this.httpCode = httpCode;
        }
    }

    /**
     * Decision order: for an empty body, 401/403 means auth failure, other non-2xx means "服务器无响应",
     * and 2xx means an empty object. For JSON with a code, the envelope code wins over the HTTP
     * status, so HTTP 500 with code 200 still returns data. JSON without a code is an auth failure
     * on 401/403 and otherwise "服务器响应无效", even on 2xx.
     */
    private JsonObject execute(Request request) throws Exception {
        try (Response response = client.newCall(request).execute()) {
            String raw = response.body() != null ? response.body().string() : "";

            if (raw.isEmpty()) {
                if (response.code() == 401 || response.code() == 403) {
                    throw new AuthFailureException(response.code(), "登录已失效，请重新登录");
                }
                if (!response.isSuccessful()) {
                    throw new Exception("服务器无响应 (HTTP " + response.code() + ")");
                }
                return new JsonObject();
            }

            // A body that is not JSON makes Gson throw, and that exception propagates to the
            // caller unchanged.
            JsonObject json = gson.fromJson(raw, JsonObject.class);

            if (json != null && json.has("code")) {
                int code = json.get("code").getAsInt();
                if (code == 401 || code == 403) {
                    String msg = json.has("message") ? json.get("message").getAsString() : "登录已失效，请重新登录";
                    throw new AuthFailureException(code, msg);
                }
                if (code != 200) {
                    String msg = json.has("message") ? json.get("message").getAsString() : "请求失败";
                    throw new Exception(msg);
                }
                // getAsJsonObject throws if data is an array or primitive. That is why the list
                // and page endpoints parse the envelope themselves.
                return json.has("data") && !json.get("data").isJsonNull()
                        ? json.getAsJsonObject("data")
                        : new JsonObject();
            }

            if (response.code() == 401 || response.code() == 403) {
                throw new AuthFailureException(response.code(), "登录已失效，请重新登录");
            }
            throw new Exception("服务器响应无效 (HTTP " + response.code() + ")");
        }
    }

    /** 判断是否为认证失败类异常 */
    public static boolean isAuthFailure(Throwable t) {
        // Besides the exception type, it matches "HTTP 401"/"HTTP 403" in the message. That
        // catches the thumbnail and download errors, which carry the status only as text. Only t
        // itself is checked, not its cause chain.
        if (t instanceof AuthFailureException) return true;
        if (t != null && t.getMessage() != null) {
            String msg = t.getMessage();
            return msg.contains("HTTP 403") || msg.contains("HTTP 401");
        }
        return false;
    }

    private String baseUrl() {
        String url = prefs.getServerUrl();
        // A missing address fails every request with IllegalStateException before any network
        // call.
        if (url == null || url.isEmpty()) {
            throw new IllegalStateException("服务器地址未配置");
        }
        // Trims exactly one trailing slash so paths starting with "/api" join cleanly. "srv/"
        // becomes "srv", while "srv//" becomes "srv/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
