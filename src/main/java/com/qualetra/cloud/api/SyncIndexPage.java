/*
 * Holds one page of sync index results: changed items, removed paths, the next cursor and the
 * paging and snapshot flags.
 */
package com.qualetra.cloud.api;

import java.util.List;

/**
 * 同步索引分页响应。
 */
public class SyncIndexPage {
    public List<SyncIndexItem> items;
    public List<String> removedPaths;
    public String nextCursor;
    public boolean hasMore;
    public boolean fullSnapshot;
    public long serverTime;
}
