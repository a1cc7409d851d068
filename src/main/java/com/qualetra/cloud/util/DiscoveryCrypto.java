/*
 * Encrypts and decrypts "host|port" endpoint strings with AES-GCM. It uses a 12-byte IV and a
 * 128-bit tag. The key is computed once when the class loads. Output is Base64 of the IV followed
 * by the ciphertext and tag. Encryption throws IllegalStateException on cipher errors, while
 * decryption returns null on any malformed, tampered or out-of-range input.
 */
package com.qualetra.cloud.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 发现响应中端点信息的加密/解密。
 *
 * <p>格式：Base64(12B nonce + AES-GCM ciphertext+tag)，明文 {@code host|port}。
 * 密钥为种子的 SHA-256 摘要（32 字节）。</p>
 */
public final class DiscoveryCrypto {

    private static final String KEY_SEED = "DISCOVERY_KEY_SEED_PLACEHOLDER";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    /**
     * The 32-byte SHA-256 digest of the seed serves as an AES-256 key and is computed once, during
     * static initialization.
     */
    private static final byte[] AES_KEY = deriveKey(KEY_SEED);

    private DiscoveryCrypto() {
    }

    public static final class Endpoint {
        public final String host;
        public final int port;

        public Endpoint(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    /**
     * The host is trimmed and loses one pair of surrounding brackets. The port is not
     * range-checked here, so encrypting port 0 yields text that decryptEndpoint turns into null.
     */
    public static String encryptEndpoint(String host, int port) {
        if (host == null || host.trim().isEmpty()) {
            throw new IllegalArgumentException("host required");
        }
        String plain = normalizeHost(host) + "|" + port;
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on each call means the same endpoint encrypts to different text every
        // time.
        new SecureRandom().nextBytes(iv);
        return encryptPayload(plain, iv);
    }

    /**
     * 解密发现响应；失败返回 null。
     */
    public static Endpoint decryptEndpoint(String cipherText) {
        if (cipherText == null || cipherText.trim().isEmpty()) {
            return null;
        }
        try {
            byte[] packed = Base64.getDecoder().decode(cipherText.trim());
            // At least one byte beyond the IV is required; input shorter than IV plus the 16-byte
            // tag then fails GCM authentication and also yields null.
            if (packed.length <= IV_LENGTH) {
                return null;
            }
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(packed, 0, iv, 0, IV_LENGTH);
            byte[] ct = new byte[packed.length - IV_LENGTH];
            System.arraycopy(packed, IV_LENGTH, ct, 0, ct.length);
            String plain = decryptPayload(ct, iv);
            if (plain == null) {
                return null;
            }
            // The split uses the last '|', so "::1|8080" gives host "::1" and port 8080. An empty
            // host or an empty port is rejected.
            int sep = plain.lastIndexOf('|');
            if (sep <= 0 || sep >= plain.length() - 1) {
                return null;
            }
            String host = plain.substring(0, sep);
            // A non-numeric port throws NumberFormatException, which the outer catch turns into
            // null.
            int port = Integer.parseInt(plain.substring(sep + 1));
            if (port < 1 || port > 65535) {
                return null;
            }
            return new Endpoint(host, port);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** 测试用：固定 IV 加密 */
    static String encryptEndpointForTest(String host, int port, byte[] iv) {
        // The caller-supplied IV makes the output repeatable, while the packed format stays the
        // same as encryptEndpoint's.
        String plain = normalizeHost(host) + "|" + port;
        return encryptPayload(plain, iv);
    }

    private static String encryptPayload(String plain, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"),
                    new GCMParameterSpec(TAG_BITS, iv));
            byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] packed = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, packed, 0, iv.length);
            System.arraycopy(ct, 0, packed, iv.length, ct.length);
            return Base64.getEncoder().encodeToString(packed);
        } catch (Exception e) {
            throw new IllegalStateException("discovery encrypt failed", e);
        }
    }

    private static String decryptPayload(byte[] ciphertext, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"),
                    new GCMParameterSpec(TAG_BITS, iv));
            // doFinal checks the GCM tag, so wrong key data or altered bytes throw and give null.
            byte[] plain = cipher.doFinal(ciphertext);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static byte[] deriveKey(String seed) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(seed.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("discovery key derive failed", e);
        }
    }

    private static String normalizeHost(String host) {
        String value = host.trim();
        // Strips one bracket pair: "[::1]" becomes "::1", while "[]" is kept as is because its
        // length is 2.
        if (value.startsWith("[") && value.endsWith("]") && value.length() > 2) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }
}
