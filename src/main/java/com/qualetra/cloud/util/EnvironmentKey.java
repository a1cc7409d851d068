/*
 * Builds an environment key by joining server URL and username with "|", so ("s1", "u1") gives
 * "s1|u1"; a null or empty part gives "".
 */
package com.qualetra.cloud.util;

/** 用于检测登录环境（服务器+账号）是否切换。 */
public final class EnvironmentKey {

    private EnvironmentKey() {}

    public static String of(String serverUrl, String username) {
        if (serverUrl == null || serverUrl.isEmpty() || username == null || username.isEmpty()) {
            return "";
        }
        return serverUrl + "|" + username;
    }
}
