/*
 * Plain field holder for one item the verify call confirmed, with its file id, path and share
 * value.
 */
package com.qualetra.cloud.api;

public class VerifySyncValidItem {
    public Long fileId;
    public String relativePath;
    public Integer share;
}
