/*
 * Describes one local item to check against the server and turns it into a JSON object carrying
 * either just the remote id or the local descriptive fields.
 */
package com.qualetra.cloud.api;

import com.google.gson.JsonObject;

public class VerifySyncItem {
    public Long remoteFileId;
    public String localUri;
    public String relativePath;
    public Long fileSize;
    public Long capturedAt;
    public String fileName;
    public String mediaType;
    public Long mediaId;
    public String fileHash;

    /**
     * A positive remoteFileId alone decides the shape, and every other field is dropped; otherwise
     * each field is added only when set, with numbers needing to be above zero and the hash
     * non-empty.
     */
    public JsonObject toJsonObject() {
        JsonObject obj = new JsonObject();
        if (remoteFileId != null && remoteFileId > 0) {
            obj.addProperty("remoteFileId", remoteFileId);
            return obj;
        }
        if (localUri != null) {
            obj.addProperty("localUri", localUri);
        }
        if (relativePath != null) {
            obj.addProperty("relativePath", relativePath);
        }
        // Zero or negative sizes and times count as unknown, so fileSize 0 leaves the key out
        // rather than sending 0.
        if (fileSize != null && fileSize > 0) {
            obj.addProperty("fileSize", fileSize);
        }
        if (capturedAt != null && capturedAt > 0) {
            obj.addProperty("capturedAt", capturedAt);
        }
        if (fileName != null) {
            obj.addProperty("fileName", fileName);
        }
        if (mediaType != null) {
            obj.addProperty("mediaType", mediaType);
        }
        if (mediaId != null && mediaId > 0) {
            obj.addProperty("mediaId", mediaId);
        }
        if (fileHash != null && !fileHash.isEmpty()) {
            obj.addProperty("fileHash", fileHash);
        }
        return obj;
    }
}
