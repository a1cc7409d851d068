/*
 * Holds one page of album photo items and whether a further page exists.
 */
package com.qualetra.cloud.api;

import java.util.List;

/**
 * 云相册分页响应。
 */
public class AlbumPhotoPage {
    public List<AlbumPhotoItem> items;
    public boolean hasMore;
}
