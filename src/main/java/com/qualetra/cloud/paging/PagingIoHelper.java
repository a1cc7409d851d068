/*
 * Lets Java paging sources run a blocking block on Dispatchers.IO from the suspending load entry
 * point by passing the caller's continuation to withContext.
 */
package com.qualetra.cloud.paging;

import androidx.annotation.Nullable;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

/**
 * 分页 load 内将阻塞 I/O 提交到 {@link Dispatchers#getIO()} 执行。
 */
public final class PagingIoHelper {

    private PagingIoHelper() {
    }

    @FunctionalInterface
    public interface Block<T> {
        T invoke() throws Exception;
    }

    @Nullable
    public static <T> Object withIo(Block<T> block, Continuation<? super T> continuation) {
        // The result may be the coroutine suspension marker rather than a T, which is why the
        // return type is Object.
        return BuildersKt.withContext(Dispatchers.getIO(), (scope, c) -> {
            try {
                return block.invoke();
            } catch (Exception e) {
                // Runtime exceptions pass through with their own type; checked ones are wrapped
                // because the Kotlin lambda cannot throw them.
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new RuntimeException(e);
            }
        }, continuation);
    }
}
