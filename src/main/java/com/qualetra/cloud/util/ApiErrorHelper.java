/*
 * Maps a Throwable to a short message for the user, picking a localized network or login string
 * where it can and otherwise passing the exception's own message through. isRetryableNetworkError
 * separately tells callers whether a failure looks worth retrying.
 */
package com.qualetra.cloud.util;

import android.content.Context;

import com.qualetra.cloud.R;
import com.qualetra.cloud.api.ApiClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * 将底层异常转为用户可读的提示文案（避免直接显示技术性英文，如 "I/O：failed to connect"）。
 */
public final class ApiErrorHelper {

    private ApiErrorHelper() {}

    /** 判断异常是否为可重试的网络错误（IO 异常或消息中含超时、连接失败等特征） */
    public static boolean isRetryableNetworkError(Throwable e) {
        // Any IOException counts as retryable whatever its message; other throwables are judged by
        // message text only, and a null throwable or message gives false.
        if (e instanceof IOException) return true;
        String msg = e != null ? e.getMessage() : null;
        if (msg == null) return false;
        String lower = msg.toLowerCase();
        // The English phrases are matched case-insensitively against the lowered copy, while the
        // Chinese no-response phrase is matched against the original message.
        return lower.contains("timeout")
                || lower.contains("failed to connect")
                || lower.contains("unable to resolve")
                || lower.contains("connection reset")
                || lower.contains("connection abort")
                || lower.contains("broken pipe")
                || msg.contains("服务器无响应");
    }

    public static String userMessage(Context context, Throwable e) {
        // Without a Context no string resource can be read, so the raw message or a fixed fallback
        // is returned.
        if (context == null) {
            return e != null && e.getMessage() != null ? e.getMessage() : "请求失败";
        }
        if (e instanceof ApiClient.AuthFailureException) {
            return e.getMessage() != null ? e.getMessage() : context.getString(R.string.login_expired);
        }
        // Checked after the auth case, so an AuthFailureException keeps its own message even if it
        // would also look like a network error.
        if (e instanceof UnknownHostException
                || e instanceof ConnectException
                || e instanceof SocketTimeoutException
                || isRetryableNetworkError(e)) {
            return context.getString(R.string.network_error);
        }
        String msg = e != null ? e.getMessage() : null;
        if (msg != null && msg.contains("数据库繁忙")) {
            return msg;
        }
        // Any other non-null message is shown as is; only a null message falls back to the network
        // error string.
        return msg != null ? msg : context.getString(R.string.network_error);
    }
}
