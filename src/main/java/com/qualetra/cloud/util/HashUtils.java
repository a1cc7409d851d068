/*
 * Computes the SHA-256 of a stream, read to its end in 8192-byte chunks without closing it, and
 * returns 64 lowercase hex characters for the 32-byte digest.
 */
package com.qualetra.cloud.util;

import java.io.InputStream;
import java.security.MessageDigest;

public final class HashUtils {
    private HashUtils() {
    }

    public static String sha256(InputStream input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        byte[] hash = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            // Two hex digits per byte keep leading zeros and treat bytes as unsigned: 10 gives
            // "0a" and -1 gives "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
