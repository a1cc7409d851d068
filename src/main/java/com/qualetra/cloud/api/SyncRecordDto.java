/*
 * Plain field holder for one rebuilt sync record in a verify response, pairing remote file data
 * with local media data.
 */
package com.qualetra.cloud.api;

/**
 * 验证接口返回的重建记录 DTO。
 */
public class SyncRecordDto {
    public Long remoteFileId;
    public String fileName;
    public String remotePath;
    public Long fileSize;
    public String fileHash;
    public String mediaType;
    public Long mediaId;
    public Integer share;
    public Long modifiedAt;
    public String localUri;
}
