/*
 * Keeps the app's settings and sign-in data in Android SharedPreferences: plain settings and the
 * server endpoint cipher go to a private plain store, while token, username and role go to an
 * EncryptedSharedPreferences store opened with an AES256-GCM master key. The constructor opens two
 * encrypted stores, then runs two migrations that move credentials from the older encrypted store
 * and old host, port and url keys into the current layout. setServerAddress normalizes host and
 * port with ServerAddress and stores only the cipher string from DiscoveryCrypto, and every host,
 * port or URL read decrypts that cipher again. Credential setters do nothing when the encrypted
 * stores could not be opened.
 */
package com.qualetra.cloud.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

/**
 * Securely stores credentials using AES256-encrypted SharedPreferences.
 * The server endpoint is stored encrypted (server_endpoint_cipher).
 */
public class PrefsManager {

    /**
     * Name of the plain store; the older encrypted store below is opened under this same name.
     */
    private static final String PREFS_NAME = "yyba_cloud_prefs";
    private static final String SECURE_PREFS_NAME = "yyba_cloud_secure_prefs";
    /**
     * Key in the plain store that holds the endpoint cipher string.
     */
    private static final String KEY_ENDPOINT_CIPHER = "server_endpoint_cipher";

    private final SharedPreferences prefs;
    private final SharedPreferences securePrefs;
    /**
     * Older encrypted store, read by the migrations and cleared of its token by clearToken; null
     * when it could not be opened.
     */
    private final SharedPreferences legacySecurePrefs;
    /**
     * True only when both encrypted stores opened without an exception; every credential setter
     * checks it.
     */
    private final boolean secureStorageAvailable;

    public PrefsManager(Context context) {
        // Application context, so the manager does not keep a shorter-lived context alive.
        Context appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences ePrefs = null;
        SharedPreferences legacyPrefs = null;
        boolean available = false;
        try {
            // Both encrypted stores share this one master key; any exception from building it or
            // opening either store lands in the catch and leaves the flag false.
            MasterKey masterKey = new MasterKey.Builder(appContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            legacyPrefs = EncryptedSharedPreferences.create(
                    appContext,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // If this second create throws, legacyPrefs stays set while ePrefs is null, so the
            // migrations still see the legacy store but credential writes stay disabled.
            ePrefs = EncryptedSharedPreferences.create(
                    appContext,
                    SECURE_PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            available = true;
        } catch (Exception ignored) {
            available = false;
        }
        legacySecurePrefs = legacyPrefs;
        securePrefs = ePrefs;
        secureStorageAvailable = available && securePrefs != null;
        // Runs only after all fields are assigned, because both migrations read them; credentials
        // are copied first, then the endpoint migration looks for old server keys in all three
        // stores.
        migrateLegacySecureCredentialsIfNeeded();
        migrateLegacyPlaintextIfNeeded();
    }

    public boolean isSecureStorageAvailable() {
        return secureStorageAvailable;
    }

    /**
     * True when a non-empty cipher is stored; this does not check that the cipher decrypts.
     */
    public boolean hasServerEndpoint() {
        String cipher = getServerEndpointCipher();
        return cipher != null && !cipher.isEmpty();
    }

    public String getServerEndpointCipher() {
        return prefs.getString(KEY_ENDPOINT_CIPHER, "");
    }

    /** Store encrypted endpoint cipher. */
    public boolean setServerEndpointCipher(String cipher) {
        // Null or blank input is rejected and nothing in the store changes.
        if (cipher == null || cipher.trim().isEmpty()) {
            return false;
        }
        // The same edit writes the trimmed cipher and drops the old plain host, port and url keys,
        // so they do not remain beside the cipher.
        prefs.edit()
                .putString(KEY_ENDPOINT_CIPHER, cipher.trim())
                .remove("server_host")
                .remove("server_port")
                .remove("server_url")
                .apply();
        return true;
    }

    /** Encrypt and store host and port. */
    public boolean setServerAddress(String host, String portStr) {
        String normalizedHost = ServerAddress.normalizeHost(host);
        if (normalizedHost.isEmpty()) {
            return false;
        }
        // A missing, non-numeric or out-of-range port such as "70000" becomes 8080.
        int port = ServerAddress.parsePort(portStr, ServerAddress.DEFAULT_PORT);
        // Any exception while producing the cipher returns false, and nothing is written.
        try {
            String cipher = DiscoveryCrypto.encryptEndpoint(normalizedHost, port);
            return setServerEndpointCipher(cipher);
        } catch (Exception e) {
            return false;
        }
    }

    /** Store a single URL string by parsing host and port. */
    public boolean setServerUrl(String url) {
        ServerAddress.Parsed parsed = ServerAddress.parse(url);
        if (parsed.host.isEmpty()) {
            return false;
        }
        return setServerAddress(parsed.host, String.valueOf(parsed.port));
    }

    public String getServerHost() {
        DiscoveryCrypto.Endpoint endpoint = getDecryptedEndpoint();
        return endpoint != null ? endpoint.host : "";
    }

    /**
     * Gives 8080 when nothing is stored or decryption yields null, so a stored 8080 looks the same
     * as none; loadInto checks the host to tell them apart.
     */
    public int getServerPort() {
        DiscoveryCrypto.Endpoint endpoint = getDecryptedEndpoint();
        return endpoint != null ? endpoint.port : ServerAddress.DEFAULT_PORT;
    }

    public String getServerUrl() {
        DiscoveryCrypto.Endpoint endpoint = getDecryptedEndpoint();
        if (endpoint == null || endpoint.host.isEmpty()) {
            return "";
        }
        return ServerAddress.buildUrl(endpoint.host, String.valueOf(endpoint.port));
    }

    public String getServerDisplay() {
        DiscoveryCrypto.Endpoint endpoint = getDecryptedEndpoint();
        if (endpoint == null || endpoint.host.isEmpty()) {
            return "";
        }
        return ServerAddress.formatDisplay(endpoint.host, endpoint.port);
    }

    /**
     * Null for an empty cipher; otherwise whatever decryptEndpoint returns, which every caller
     * also checks for null.
     */
    private DiscoveryCrypto.Endpoint getDecryptedEndpoint() {
        String cipher = getServerEndpointCipher();
        if (cipher.isEmpty()) {
            return null;
        }
        return DiscoveryCrypto.decryptEndpoint(cipher);
    }

    /**
     * Copies token, username and role from the older encrypted store into the new one, each only
     * if present there.
     */
    private void migrateLegacySecureCredentialsIfNeeded() {
        if (securePrefs == null || legacySecurePrefs == null) {
            return;
        }
        // Only a token already in the new store stops this copy. Legacy entries are removed only by
        // clearToken, and values already in the new store are never overwritten.
        if (securePrefs.getString("token", null) != null) {
            return;
        }
        String token = legacySecurePrefs.getString("token", null);
        String username = legacySecurePrefs.getString("username", null);
        String role = legacySecurePrefs.getString("role", null);
        // Nothing stored in the old store, so no empty edit is applied.
        if (token == null && username == null && role == null) {
            return;
        }
        SharedPreferences.Editor editor = securePrefs.edit();
        if (token != null) {
            editor.putString("token", token);
        }
        if (username != null) {
            editor.putString("username", username);
        }
        if (role != null) {
            editor.putString("role", role);
        }
        editor.apply();
    }

    /**
     * Runs only while no cipher is stored, so after one successful migration it does nothing on
     * later constructions.
     */
    private void migrateLegacyPlaintextIfNeeded() {
        if (!getServerEndpointCipher().isEmpty()) {
            return;
        }
        String host = readLegacyHost();
        int port = readLegacyPort(host);
        if (host.isEmpty()) {
            return;
        }
        // Old keys are cleared only after the cipher is stored; if storing fails they stay, and
        // the migration tries again on the next construction.
        if (setServerAddress(host, String.valueOf(port))) {
            clearLegacyServerKeys();
        }
    }

    /**
     * The first non-empty value wins: server_host in the plain, older encrypted and new encrypted
     * stores, then server_url in the same store order, reduced to its host by parse.
     */
    private String readLegacyHost() {
        String host = prefs.getString("server_host", "");
        if (!host.isEmpty()) {
            return host;
        }
        if (legacySecurePrefs != null) {
            String legacyHost = legacySecurePrefs.getString("server_host", "");
            if (!legacyHost.isEmpty()) {
                return legacyHost;
            }
        }
        if (securePrefs != null) {
            String secureHost = securePrefs.getString("server_host", "");
            if (!secureHost.isEmpty()) {
                return secureHost;
            }
        }
        String url = prefs.getString("server_url", "");
        if (url == null || url.trim().isEmpty()) {
            if (legacySecurePrefs != null) {
                url = legacySecurePrefs.getString("server_url", "");
            }
        }
        if (url == null || url.trim().isEmpty()) {
            if (securePrefs != null) {
                url = securePrefs.getString("server_url", "");
            }
        }
        if (url == null || url.trim().isEmpty()) {
            return "";
        }
        return ServerAddress.parse(url).host;
    }

    /**
     * Follows the same store order as readLegacyHost but on its own, so the port may come from a
     * different store than the host; a stored server_port is read as an int.
     */
    private int readLegacyPort(String host) {
        if (prefs.contains("server_port")) {
            return prefs.getInt("server_port", ServerAddress.DEFAULT_PORT);
        }
        if (legacySecurePrefs != null && legacySecurePrefs.contains("server_port")) {
            return legacySecurePrefs.getInt("server_port", ServerAddress.DEFAULT_PORT);
        }
        if (securePrefs != null && securePrefs.contains("server_port")) {
            return securePrefs.getInt("server_port", ServerAddress.DEFAULT_PORT);
        }
        String url = prefs.getString("server_url", "");
        if (url == null || url.trim().isEmpty()) {
            if (legacySecurePrefs != null) {
                url = legacySecurePrefs.getString("server_url", "");
            }
        }
        if (url == null || url.trim().isEmpty()) {
            if (securePrefs != null) {
                url = securePrefs.getString("server_url", "");
            }
        }
        if (url == null || url.trim().isEmpty()) {
            return ServerAddress.DEFAULT_PORT;
        }
        return ServerAddress.parse(url).port;
    }

    /**
     * Removes the old address keys from each of the three stores that exists, with one apply per
     * store.
     */
    private void clearLegacyServerKeys() {
        prefs.edit()
                .remove("server_host")
                .remove("server_port")
                .remove("server_url")
                .apply();
        if (legacySecurePrefs != null) {
            legacySecurePrefs.edit()
                    .remove("server_host")
                    .remove("server_port")
                    .remove("server_url")
                    .apply();
        }
        if (securePrefs != null) {
            securePrefs.edit()
                    .remove("server_host")
                    .remove("server_port")
                    .remove("server_url")
                    .apply();
        }
    }

    public void setAutoDiscover(boolean auto) {
        prefs.edit().putBoolean("auto_discover", auto).apply();
    }

    /**
     * Auto-discovery counts as on until it is set.
     */
    public boolean isAutoDiscover() {
        return prefs.getBoolean("auto_discover", true);
    }

    /**
     * Silently does nothing when the encrypted stores are unavailable; the caller is not told.
     */
    public void setToken(String token) {
        if (!ensureSecureWritable()) return;
        securePrefs.edit().putString("token", token).apply();
    }

    /**
     * Checks only that the store object exists, so reads work even when the secure-storage flag is
     * false.
     */
    public String getToken() {
        return securePrefs != null ? securePrefs.getString("token", null) : null;
    }

    public void setUsername(String username) {
        if (!ensureSecureWritable()) return;
        securePrefs.edit().putString("username", username).apply();
    }

    public String getUsername() {
        return securePrefs != null ? securePrefs.getString("username", null) : null;
    }

    public void setRole(String role) {
        if (!ensureSecureWritable()) return;
        securePrefs.edit().putString("role", role).apply();
    }

    /**
     * Gives "MEMBER" when no role is stored or the store is missing.
     */
    public String getRole() {
        return securePrefs != null ? securePrefs.getString("role", "MEMBER") : "MEMBER";
    }

    public void setWifiOnly(boolean wifiOnly) {
        prefs.edit().putBoolean("wifi_only", wifiOnly).apply();
    }

    public boolean isWifiOnly() {
        // Wi-Fi-only counts as on until it is set, while auto-sync below counts as off.
        return prefs.getBoolean("wifi_only", true);
    }

    public void setAutoSync(boolean autoSync) {
        prefs.edit().putBoolean("auto_sync", autoSync).apply();
    }

    public boolean isAutoSync() {
        return prefs.getBoolean("auto_sync", false);
    }

    /**
     * Each category gets its own key, made from a fixed prefix plus the category name; a null or
     * empty name is ignored.
     */
    public void setCategoryVisible(String category, boolean visible) {
        if (category == null || category.isEmpty()) return;
        prefs.edit().putBoolean("category_visible_" + category, visible).apply();
    }

    /**
     * An unset category counts as visible, and a null or empty name counts as hidden.
     */
    public boolean isCategoryVisible(String category) {
        if (category == null || category.isEmpty()) return false;
        return prefs.getBoolean("category_visible_" + category, true);
    }

    public void setSyncIndexServerTime(long epochMs) {
        prefs.edit().putLong("sync_index_server_time", epochMs).apply();
    }

    public long getSyncIndexServerTime() {
        // 0 when no index time has been recorded.
        return prefs.getLong("sync_index_server_time", 0L);
    }

    public String getLastIndexEnvironmentKey() {
        return prefs.getString("last_index_env_key", "");
    }

    public void setLastIndexEnvironmentKey(String key) {
        // Null is stored as "", so this key never holds null.
        prefs.edit().putString("last_index_env_key", key == null ? "" : key).apply();
    }

    /**
     * Removes only the token; username and role stay in the store.
     */
    public void clearToken() {
        if (securePrefs != null) {
            securePrefs.edit().remove("token").apply();
        }
        // Else the migration would copy the legacy token back into the new store.
        if (legacySecurePrefs != null) {
            legacySecurePrefs.edit().remove("token").apply();
        }
    }

    /**
     * Wipes the whole plain store, including the endpoint cipher and all settings, plus the new
     * encrypted store.
     */
    public void clear() {
        prefs.edit().clear().apply();
        if (securePrefs != null) {
            securePrefs.edit().clear().apply();
        }
    }

    private boolean ensureSecureWritable() {
        return secureStorageAvailable;
    }
}
