/*
 * Every request passes through handle: the health check and login need no token, all else needs a
 * Bearer token from login, and any ApiError or other exception becomes a JSON body with code and
 * message. Routes run one at a time under the object's lock, after chunk uploads have waited,
 * outside that lock, on the gate set by hold. Uploads go init, chunks, complete: complete joins
 * the chunk files in index order, checks their SHA-256 against the one given at init and replaces
 * any live file at the same path. Public methods seed, inspect and change that state; most take
 * the same lock.
 */
package com.qualetra.cloud.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the home cloud server, which can't be had here: the HTTP API that the app's ApiClient,
 * HealthChecker and the video player call, on the JDK's own HTTP server, listening on 127.0.0.1.
 * Users come from a properties file (stubs/users.properties); uploaded files are kept in a folder;
 * the index of files, shares, trash and upload sessions lives in memory.
 *
 * Start: CloudServerStandIn <port> <data folder> [users.properties]
 */
public final class CloudServerStandIn {

    /** One stored file of one user. */
    static final class StoredFile {
        long id;
        long owner;
        String path;
        long size;
        String sha256;
        String mimeType;
        long capturedAt;
        int share;
        String createdAt;
        String deletedAt;
        File data;
    }

    static final class User {
        final String name;
        final String password;
        final long id;
        final String displayName;

        User(String name, String password, long id, String displayName) {
            this.name = name;
            this.password = password;
            this.id = id;
            this.displayName = displayName;
        }
    }

    static final class UploadSession {
        final String id = UUID.randomUUID().toString().replace("-", "");
        long owner;
        String fileName;
        String relativePath;
        long totalSize;
        String mimeType;
        String sha256;
        long capturedAt;
        int chunkSize;
        int totalChunks;
        String status = "INIT";
        final Map<Integer, File> chunks = new TreeMap<>();
    }

    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final File root;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<StoredFile> files = new ArrayList<>();
    private final Map<String, UploadSession> sessions = new HashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private volatile java.util.concurrent.CountDownLatch chunkGate;
    private final java.util.concurrent.atomic.AtomicInteger thumbnails = new java.util.concurrent.atomic.AtomicInteger();
    /** "Authorization path" of each stream request that reached a file. */
    public final List<String> mediaRequests = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final int trashRetentionDays;
    private final int chunkSize;
    private final String discoverySeed;
    private HttpServer server;

    public CloudServerStandIn(File root, Properties settings) {
        this.root = root;
        root.mkdirs();
        for (String key : settings.stringPropertyNames()) {
            if (!key.startsWith("user.")) continue;
            String[] v = settings.getProperty(key).split(",", 3);
            String name = key.substring("user.".length());
            users.put(name, new User(name, v[0].trim(), Long.parseLong(v[1].trim()), v[2].trim()));
        }
        trashRetentionDays = Integer.parseInt(settings.getProperty("trashRetentionDays", "30").trim());
        chunkSize = Integer.parseInt(settings.getProperty("chunkSize", "1048576").trim());
        discoverySeed = settings.getProperty("discoverySeed", "").trim();
    }

    /**
     * The TXT "ep" value this server announces over NSD: Base64 of a 12-byte nonce and the
     * AES-256-GCM encryption of "127.0.0.1|port", keyed by the SHA-256 of the discovery seed.
     */
    public String discoveryEndpoint() throws Exception {
        return discoveryEndpoint(port());
    }

    /** The same for a stand-in with these settings listening on another port of this machine. */
    public String discoveryEndpoint(int port) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(discoverySeed.getBytes(StandardCharsets.UTF_8));
        byte[] nonce = new byte[12];
        new java.security.SecureRandom().nextBytes(nonce);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                new javax.crypto.spec.GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(("127.0.0.1|" + port).getBytes(StandardCharsets.UTF_8));
        byte[] packed = new byte[nonce.length + sealed.length];
        System.arraycopy(nonce, 0, packed, 0, nonce.length);
        System.arraycopy(sealed, 0, packed, nonce.length, sealed.length);
        return java.util.Base64.getEncoder().encodeToString(packed);
    }

    public static Properties loadSettings(File file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File settings = new File(args.length > 2 ? args[2] : "stubs/users.properties");
        CloudServerStandIn s = new CloudServerStandIn(new File(args[1]), loadSettings(settings));
        s.start(port);
        System.out.println("cloud server stand-in on http://127.0.0.1:" + s.port());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ==================== dispatch ====================

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/api/health")) {
                JsonObject o = new JsonObject();
                o.addProperty("service", "yyba-cloud");
                o.addProperty("status", "UP");
                send(ex, 200, o);
                return;
            }
            if (path.equals("/api/auth/login") && method.equals("POST")) {
                login(ex);
                return;
            }
            User user = authorize(ex);
            if (user == null) {
                fail(ex, 401, "登录已失效，请重新登录");
                return;
            }
            java.util.concurrent.CountDownLatch gate = chunkGate;
            if (gate != null && path.contains("/chunk/")) {
                gate.await();
            }
            synchronized (this) {
                route(ex, method, path, q, user);
            }
        } catch (ApiError e) {
            fail(ex, e.status, e.getMessage());
        } catch (Exception e) {
            fail(ex, 500, "服务器内部错误: " + e);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> q, User user) throws Exception {
        String key = method + " " + path;
        switch (key) {
            case "GET /api/config": {
                JsonObject d = new JsonObject();
                d.addProperty("trashRetentionDays", trashRetentionDays);
                ok(ex, d);
                return;
            }
            case "GET /api/files":
                ok(ex, listFolder(user, q.getOrDefault("path", "")));
                return;
            case "DELETE /api/files":
                live(user.id, need(q, "path")).deletedAt = LocalDateTime.now().format(TIME);
                ok(ex, new JsonObject());
                return;
            case "GET /api/files/trash":
                ok(ex, toCloudFiles(files.stream().filter(f -> f.owner == user.id && f.deletedAt != null)
                        .collect(Collectors.toList())));
                return;
            case "PUT /api/files/restore": {
                StoredFile f = trashed(user.id, need(q, "path"));
                if (find(user.id, f.path) != null) throw new ApiError(409, "同名文件已存在: " + f.path);
                f.deletedAt = null;
                ok(ex, new JsonObject());
                return;
            }
            case "DELETE /api/files/trash": {
                StoredFile f = trashed(user.id, need(q, "path"));
                files.remove(f);
                Files.deleteIfExists(f.data.toPath());
                ok(ex, new JsonObject());
                return;
            }
            case "POST /api/upload/init":
                initUpload(ex, user, body(ex).getAsJsonObject());
                return;
            case "POST /api/files/verify-sync":
                ok(ex, verifySync(user, body(ex).getAsJsonObject()));
                return;
            case "GET /api/files/album-photos":
                ok(ex, page(q, files.stream().filter(f -> f.owner == user.id)));
                return;
            case "GET /api/files/shared":
                ok(ex, page(q, files.stream().filter(f -> f.share == 1
                        && ("family".equals(q.get("scope")) ? f.owner != user.id : f.owner == user.id))));
                return;
            case "PUT /api/files/share": {
                JsonObject b = body(ex).getAsJsonObject();
                List<StoredFile> chosen = new ArrayList<>();
                for (JsonElement p : b.getAsJsonArray("paths")) {
                    StoredFile f = find(user.id, p.getAsString());
                    if (f != null) chosen.add(f);
                }
                ok(ex, share(chosen, b.get("share").getAsInt()));
                return;
            }
            case "PUT /api/files/share/all": {
                String type = need(q, "fileType");
                ok(ex, share(files.stream().filter(f -> f.owner == user.id && f.deletedAt == null
                        && type.equals(fileType(f))).collect(Collectors.toList()), Integer.parseInt(need(q, "share"))));
                return;
            }
            case "GET /api/files/thumbnail":
                thumbnail(ex, readable(user, q));
                return;
            case "GET /api/files/download":
                sendFile(ex, readable(user, q), false);
                return;
            case "GET /media/file":
                mediaRequests.add(ex.getRequestHeaders().getFirst("Authorization") + " " + q.get("path"));
                sendFile(ex, readable(user, q), true);
                return;
            default:
                break;
        }
        String[] parts = path.split("/");
        // /api/upload/{id}/chunk/{i}, /api/upload/{id}/status, /api/upload/{id}/complete
        if (parts.length >= 5 && parts[1].equals("api") && parts[2].equals("upload")) {
            UploadSession s = sessions.get(parts[3]);
            if (s == null || s.owner != user.id) throw new ApiError(404, "上传会话不存在");
            if (method.equals("PUT") && parts.length == 6 && parts[4].equals("chunk")) {
                uploadChunk(ex, s, Integer.parseInt(parts[5]));
                return;
            }
            if (method.equals("GET") && parts[4].equals("status")) {
                ok(ex, sessionJson(s));
                return;
            }
            if (method.equals("POST") && parts[4].equals("complete")) {
                completeUpload(ex, s);
                return;
            }
        }
        throw new ApiError(404, "接口不存在: " + key);
    }

    // ==================== auth ====================

    private void login(HttpExchange ex) throws IOException {
        JsonObject b = body(ex).getAsJsonObject();
        User u = users.get(b.get("username").getAsString());
        if (u == null || !u.password.equals(b.get("password").getAsString())) {
            fail(ex, 401, "用户名或密码错误");
            return;
        }
        String token = UUID.randomUUID().toString();
        synchronized (this) {
            tokens.put(token, u);
        }
        JsonObject d = new JsonObject();
        d.addProperty("token", token);
        d.addProperty("username", u.name);
        d.addProperty("userId", String.valueOf(u.id));
        d.addProperty("role", "MEMBER");
        ok(ex, d);
    }

    private synchronized User authorize(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? tokens.get(h.substring(7)) : null;
    }

    /** Stores a file for a user, as a finished upload does; returns its id. */
    public synchronized long put(String user, String path, byte[] bytes, String mimeType, long capturedAt) throws Exception {
        File target = new File(root, "file-" + UUID.randomUUID());
        Files.write(target.toPath(), bytes);
        StoredFile f = new StoredFile();
        f.id = nextId.getAndIncrement();
        f.owner = users.get(user).id;
        f.path = path;
        f.size = bytes.length;
        f.sha256 = hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        f.mimeType = mimeType;
        f.capturedAt = capturedAt;
        f.createdAt = LocalDateTime.now().format(TIME);
        f.data = target;
        files.add(f);
        return f.id;
    }

    /** Shares a file with the family. */
    public synchronized void share(long id) {
        files.stream().filter(f -> f.id == id).forEach(f -> f.share = 1);
    }

    /** Whether a user's live file is shared with the family. */
    public synchronized boolean isShared(String user, String path) {
        StoredFile f = find(users.get(user).id, path);
        return f != null && f.share == 1;
    }

    /** How many thumbnails the server has made. */
    public int thumbnailsServed() {
        return thumbnails.get();
    }

    /** Holds every chunk upload until {@link #release()}, as a slow link would. */
    public void hold() {
        chunkGate = new java.util.concurrent.CountDownLatch(1);
    }

    public void release() {
        java.util.concurrent.CountDownLatch gate = chunkGate;
        chunkGate = null;
        if (gate != null) gate.countDown();
    }

    /** Removes a user's file for good, as another of the user's devices might. */
    public synchronized void remove(String user, String path) {
        files.removeIf(f -> f.owner == users.get(user).id && f.path.equals(path));
    }

    /** Whether a user's file is in the trash (true), live (false) or gone (null). */
    public synchronized Boolean trashed(String user, String path) {
        long owner = users.get(user).id;
        return files.stream().filter(f -> f.owner == owner && f.path.equals(path)).findFirst()
                .map(f -> f.deletedAt != null).orElse(null);
    }

    /** The paths of a user's live files. */
    public synchronized List<String> paths(String user) {
        long owner = users.get(user).id;
        return files.stream().filter(f -> f.owner == owner && f.deletedAt == null).map(f -> f.path)
                .sorted().collect(Collectors.toList());
    }

    /** How many files the server keeps, in the trash or not. */
    public synchronized int fileCount() {
        return files.size();
    }

    /** Ends every session: stored tokens are no longer accepted. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    // ==================== files ====================

    private StoredFile find(long owner, String path) {
        for (StoredFile f : files) {
            if (f.owner == owner && f.deletedAt == null && f.path.equals(path)) return f;
        }
        return null;
    }

    private StoredFile live(long owner, String path) {
        StoredFile f = find(owner, path);
        if (f == null) throw new ApiError(404, "文件不存在: " + path);
        return f;
    }

    private StoredFile trashed(long owner, String path) {
        for (StoredFile f : files) {
            if (f.owner == owner && f.deletedAt != null && f.path.equals(path)) return f;
        }
        throw new ApiError(404, "回收站中没有该文件: " + path);
    }

    /** The caller's own file (live or in its trash), or another user's shared file. */
    private StoredFile readable(User user, Map<String, String> q) {
        String path = need(q, "path");
        long owner = q.containsKey("ownerId") ? Long.parseLong(q.get("ownerId")) : user.id;
        StoredFile f = find(owner, path);
        if (f == null && owner == user.id) {
            f = files.stream().filter(x -> x.owner == owner && path.equals(x.path)).findFirst().orElse(null);
        }
        if (f == null || (owner != user.id && f.share != 1)) throw new ApiError(404, "文件不存在: " + path);
        return f;
    }

    private JsonArray listFolder(User user, String folder) {
        String prefix = folder.isEmpty() ? "" : (folder.endsWith("/") ? folder : folder + "/");
        Map<String, JsonObject> dirs = new TreeMap<>();
        List<StoredFile> direct = new ArrayList<>();
        for (StoredFile f : files) {
            if (f.owner != user.id || f.deletedAt != null || !f.path.startsWith(prefix)) continue;
            String rest = f.path.substring(prefix.length());
            int slash = rest.indexOf('/');
            if (slash < 0) {
                direct.add(f);
            } else {
                String name = rest.substring(0, slash);
                JsonObject d = new JsonObject();
                d.addProperty("name", name);
                d.addProperty("relativePath", prefix + name);
                d.addProperty("directory", true);
                d.addProperty("size", 0);
                dirs.put(name, d);
            }
        }
        JsonArray out = new JsonArray();
        dirs.values().forEach(out::add);
        direct.sort(Comparator.comparing(f -> f.path));
        toCloudFiles(direct).forEach(out::add);
        return out;
    }

    private JsonArray toCloudFiles(List<StoredFile> list) {
        JsonArray out = new JsonArray();
        for (StoredFile f : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", f.id);
            o.addProperty("name", f.path.substring(f.path.lastIndexOf('/') + 1));
            o.addProperty("relativePath", f.path);
            o.addProperty("directory", false);
            o.addProperty("size", f.size);
            o.addProperty("mimeType", f.mimeType);
            o.addProperty("fileType", fileType(f));
            o.addProperty("createdAt", f.createdAt);
            if (f.deletedAt != null) o.addProperty("deletedAt", f.deletedAt);
            out.add(o);
        }
        return out;
    }

    /** PHOTO, VIDEO, AUDIO or DOCUMENT, from the folder the app files it under, else from its MIME type. */
    static String fileType(StoredFile f) {
        String p = f.path;
        String m = f.mimeType == null ? "" : f.mimeType;
        if (p.startsWith("photos/")) return "PHOTO";
        if (p.startsWith("videos/")) return "VIDEO";
        if (p.startsWith("audio/") || p.startsWith("uploads/audio/")) return "AUDIO";
        if (p.startsWith("uploads/documents/")) return "DOCUMENT";
        if (m.startsWith("image/")) return "PHOTO";
        if (m.startsWith("video/")) return "VIDEO";
        if (m.startsWith("audio/")) return "AUDIO";
        return "DOCUMENT";
    }

    /** Newest first by capturedAt, those before beforeTime, up to limit, of one fileType; trash left out. */
    private JsonObject page(Map<String, String> q, java.util.stream.Stream<StoredFile> candidates) {
        String type = need(q, "fileType");
        long before = Long.parseLong(q.getOrDefault("beforeTime", String.valueOf(Long.MAX_VALUE)));
        int limit = Integer.parseInt(q.getOrDefault("limit", "50"));
        List<StoredFile> all = candidates
                .filter(f -> f.deletedAt == null && type.equals(fileType(f)) && f.capturedAt < before)
                .sorted(Comparator.comparingLong((StoredFile f) -> f.capturedAt).reversed())
                .collect(Collectors.toList());
        JsonArray items = new JsonArray();
        for (StoredFile f : all.subList(0, Math.min(limit, all.size()))) {
            User owner = users.values().stream().filter(u -> u.id == f.owner).findFirst().orElse(null);
            JsonObject o = new JsonObject();
            o.addProperty("fileId", f.id);
            o.addProperty("relativePath", f.path);
            o.addProperty("fileSize", f.size);
            o.addProperty("sha256", f.sha256);
            o.addProperty("capturedAt", f.capturedAt);
            o.addProperty("share", f.share);
            o.addProperty("ownerUserId", String.valueOf(f.owner));
            if (owner != null) {
                o.addProperty("ownerUsername", owner.name);
                o.addProperty("ownerDisplayName", owner.displayName);
            }
            items.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("items", items);
        d.addProperty("hasMore", all.size() > limit);
        return d;
    }

    // ==================== upload ====================

    private void initUpload(HttpExchange ex, User user, JsonObject b) throws IOException {
        String sha = b.get("sha256").getAsString();
        for (StoredFile f : files) {
            if (f.owner == user.id && f.deletedAt == null && sha.equalsIgnoreCase(f.sha256)) {
                throw new ApiError(409, "文件已存在: " + f.path);
            }
        }
        UploadSession s = new UploadSession();
        s.owner = user.id;
        s.fileName = b.get("fileName").getAsString();
        s.relativePath = b.get("relativePath").getAsString();
        s.totalSize = b.get("totalSize").getAsLong();
        s.mimeType = b.has("mimeType") ? b.get("mimeType").getAsString() : "application/octet-stream";
        s.sha256 = sha;
        s.capturedAt = b.has("capturedAt") ? b.get("capturedAt").getAsLong() : System.currentTimeMillis();
        s.chunkSize = chunkSize;
        s.totalChunks = (int) Math.max(1, (s.totalSize + chunkSize - 1) / chunkSize);
        sessions.put(s.id, s);
        ok(ex, sessionJson(s));
    }

    private JsonObject sessionJson(UploadSession s) {
        JsonObject d = new JsonObject();
        d.addProperty("uploadId", s.id);
        d.addProperty("chunkSize", s.chunkSize);
        d.addProperty("totalChunks", s.totalChunks);
        JsonArray done = new JsonArray();
        s.chunks.keySet().forEach(done::add);
        d.add("uploadedChunks", done);
        d.addProperty("status", s.status);
        return d;
    }

    private void uploadChunk(HttpExchange ex, UploadSession s, int index) throws IOException {
        if (s.status.equals("COMPLETED")) throw new ApiError(410, "上传会话已失效");
        if (index < 0 || index >= s.totalChunks) throw new ApiError(400, "分片序号无效: " + index);
        byte[] data = ex.getRequestBody().readAllBytes();
        long expected = Math.min(s.chunkSize, s.totalSize - (long) index * s.chunkSize);
        if (data.length != expected) throw new ApiError(400, "分片大小不符: " + data.length + " != " + expected);
        File part = new File(root, "upload-" + s.id + "-" + index);
        Files.write(part.toPath(), data);
        s.chunks.put(index, part);
        s.status = "UPLOADING";
        ok(ex, new JsonObject());
    }

    private void completeUpload(HttpExchange ex, UploadSession s) throws Exception {
        if (s.status.equals("COMPLETED")) throw new ApiError(410, "上传会话已失效");
        if (s.chunks.size() != s.totalChunks) throw new ApiError(400, "分片未上传完成");
        File target = new File(root, "file-" + UUID.randomUUID());
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (OutputStream out = Files.newOutputStream(target.toPath())) {
            for (File part : s.chunks.values()) {
                byte[] data = Files.readAllBytes(part.toPath());
                digest.update(data);
                out.write(data);
                Files.delete(part.toPath());
            }
        }
        s.chunks.clear();
        String sha = hex(digest.digest());
        if (!sha.equalsIgnoreCase(s.sha256)) {
            Files.delete(target.toPath());
            sessions.remove(s.id);
            throw new ApiError(400, "文件校验失败");
        }
        StoredFile old = find(s.owner, s.relativePath);
        if (old != null) {
            files.remove(old);
            Files.deleteIfExists(old.data.toPath());
        }
        StoredFile f = new StoredFile();
        f.id = nextId.getAndIncrement();
        f.owner = s.owner;
        f.path = s.relativePath;
        f.size = target.length();
        f.sha256 = sha;
        f.mimeType = s.mimeType;
        f.capturedAt = s.capturedAt;
        f.createdAt = LocalDateTime.now().format(TIME);
        f.data = target;
        files.add(f);
        s.status = "COMPLETED";
        JsonObject d = new JsonObject();
        d.addProperty("fileId", f.id);
        ok(ex, d);
    }

    // ==================== verify ====================

    private JsonObject verifySync(User user, JsonObject b) {
        JsonArray invalid = new JsonArray();
        JsonArray valid = new JsonArray();
        JsonArray rebuilt = new JsonArray();
        List<JsonObject> items = new ArrayList<>();
        if (b.has("fileIds")) {
            for (JsonElement id : b.getAsJsonArray("fileIds")) {
                JsonObject o = new JsonObject();
                o.add("remoteFileId", id);
                items.add(o);
            }
        } else if (b.has("items")) {
            for (JsonElement e : b.getAsJsonArray("items")) items.add(e.getAsJsonObject());
        }
        for (JsonObject item : items) {
            if (item.has("remoteFileId")) {
                long id = item.get("remoteFileId").getAsLong();
                StoredFile f = files.stream().filter(x -> x.id == id && x.owner == user.id && x.deletedAt == null)
                        .findFirst().orElse(null);
                if (f == null) invalid.add(id);
                else valid.add(validItem(f));
                continue;
            }
            String hash = str(item, "fileHash");
            String path = str(item, "relativePath");
            StoredFile f = null;
            for (StoredFile x : files) {
                if (x.owner != user.id || x.deletedAt != null) continue;
                boolean pathOk = path == null || path.equals(x.path);
                boolean hashOk = hash == null || hash.equalsIgnoreCase(x.sha256);
                boolean sizeOk = !item.has("fileSize") || item.get("fileSize").getAsLong() == x.size;
                if ((path != null || hash != null) && pathOk && hashOk && sizeOk) {
                    f = x;
                    break;
                }
            }
            if (f == null) continue;
            valid.add(validItem(f));
            JsonObject r = new JsonObject();
            r.addProperty("remoteFileId", f.id);
            r.addProperty("fileName", f.path.substring(f.path.lastIndexOf('/') + 1));
            r.addProperty("remotePath", f.path);
            r.addProperty("fileSize", f.size);
            r.addProperty("fileHash", f.sha256);
            r.addProperty("share", f.share);
            r.addProperty("modifiedAt", f.capturedAt);
            for (String k : new String[]{"localUri", "mediaType", "mediaId"}) {
                if (item.has(k)) r.add(k, item.get(k));
            }
            rebuilt.add(r);
        }
        JsonObject d = new JsonObject();
        d.add("invalidIds", invalid);
        d.add("validItems", valid);
        d.add("rebuiltRecords", rebuilt);
        return d;
    }

    /** Sets the share flag of the files; answers how many were updated. */
    private static JsonObject share(List<StoredFile> chosen, int share) {
        chosen.forEach(f -> f.share = share);
        JsonObject d = new JsonObject();
        d.addProperty("updated", chosen.size());
        return d;
    }

    private static JsonObject validItem(StoredFile f) {
        JsonObject v = new JsonObject();
        v.addProperty("fileId", f.id);
        v.addProperty("relativePath", f.path);
        v.addProperty("share", f.share);
        return v;
    }

    // ==================== bytes ====================

    private void thumbnail(HttpExchange ex, StoredFile f) throws IOException {
        BufferedImage image = f.mimeType != null && f.mimeType.startsWith("image/") ? ImageIO.read(f.data) : null;
        if (image == null) throw new ApiError(404, "无缩略图");
        double scale = Math.min(1.0, 320.0 / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        thumbnails.incrementAndGet();
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, out.size());
        ex.getResponseBody().write(out.toByteArray());
    }

    /** The file's bytes with Content-Length; with ranges, a "Range: bytes=a-b" request gets 206. */
    private void sendFile(HttpExchange ex, StoredFile f, boolean ranges) throws IOException {
        long length = f.data.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = ranges ? ex.getRequestHeaders().getFirst("Range") : null;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            start = Long.parseLong(r[0]);
            if (r.length > 1 && !r[1].isEmpty()) end = Math.min(end, Long.parseLong(r[1]));
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        if (ranges) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", f.mimeType != null ? f.mimeType : "application/octet-stream");
        long count = end - start + 1;
        ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(f.data, "r")) {
            in.seek(start);
            byte[] buf = new byte[8192];
            OutputStream out = ex.getResponseBody();
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    // ==================== helpers ====================

    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String need(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null || v.isEmpty()) throw new ApiError(400, "缺少参数: " + key);
        return v;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonElement body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static void ok(HttpExchange ex, JsonElement data) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("message", "success");
        o.add("data", data);
        send(ex, 200, o);
    }

    private static void fail(HttpExchange ex, int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", status);
        o.addProperty("message", message);
        try {
            send(ex, status, o);
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
