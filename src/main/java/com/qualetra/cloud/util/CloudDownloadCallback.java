/*
 * Receives the final file name and saved media after a cloud download completes.
 */
package com.qualetra.cloud.util;

@FunctionalInterface
public interface CloudDownloadCallback {
    void onSuccess(String fileName, DownloadHelper.SavedMedia media);
}
