/*
 * Immutable key for the shared source, combining a time upper bound with a sync-index offset and a
 * flag that selects sync-index paging over API paging. Value equality on all three fields lets
 * keys be compared and hashed.
 */
package com.qualetra.cloud.paging;

import java.util.Objects;

/**
 * 家人空间 / 我的分享分页游标：{@code beforeTime} 时间上界，{@code syncOffset} 与 {@code syncIndexMode} 用于同步索引分页。
 */
public final class SharedLoadKey {

    public final long beforeTime;
    public final int syncOffset;
    public final boolean syncIndexMode;

    public SharedLoadKey(long beforeTime, int syncOffset, boolean syncIndexMode) {
        this.beforeTime = beforeTime;
        this.syncOffset = syncOffset;
        this.syncIndexMode = syncIndexMode;
    }

    /**
     * A first load starts in API mode with offset 0 and the current time as the upper bound.
     */
    public static SharedLoadKey firstApi() {
        return new SharedLoadKey(System.currentTimeMillis(), 0, false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SharedLoadKey)) return false;
        SharedLoadKey that = (SharedLoadKey) o;
        // All three fields take part, matching hashCode, so two keys that differ only in mode are
        // distinct.
        return beforeTime == that.beforeTime
                && syncOffset == that.syncOffset
                && syncIndexMode == that.syncIndexMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(beforeTime, syncOffset, syncIndexMode);
    }
}
