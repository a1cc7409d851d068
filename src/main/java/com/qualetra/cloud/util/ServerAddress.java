/*
 * Converts addresses that users type into a separate host and port, and builds URL and display
 * strings back from them. parse strips an http or https scheme and any path, splits off a port and
 * unwraps bracketed IPv6 literals, while normalizeHost and parsePort each clean a single part. The
 * TextInputEditText helpers move these values between a host field, a port field and PrefsManager.
 */
package com.qualetra.cloud.util;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Parses and formats server addresses as discrete host and port fields.
 */
public final class ServerAddress {

    /**
     * Used whenever a port is missing or invalid.
     */
    public static final int DEFAULT_PORT = 8080;

    private ServerAddress() {
    }

    /**
     * Result of parse: a host with no scheme, path or brackets, possibly empty, and a port from
     * parsePort or the default.
     */
    public static final class Parsed {
        public final String host;
        public final int port;

        public Parsed(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    public static Parsed parse(String raw) {
        if (raw == null) {
            return new Parsed("", DEFAULT_PORT);
        }
        String value = raw.trim();
        if (value.isEmpty()) {
            return new Parsed("", DEFAULT_PORT);
        }

        if (value.regionMatches(true, 0, "http://", 0, 7)) {
            value = value.substring(7);
        } else if (value.regionMatches(true, 0, "https://", 0, 8)) {
            value = value.substring(8);
        }

        int pathIndex = value.indexOf('/');
        if (pathIndex >= 0) {
            value = value.substring(0, pathIndex);
        }

        String host;
        int port = DEFAULT_PORT;

        // Bracketed form: "[fe80::1]:8443" gives host "fe80::1" and port 8443; without a ']' the
        // whole value goes to normalizeHost.
        if (value.startsWith("[")) {
            int closeBracket = value.indexOf(']');
            if (closeBracket > 0) {
                host = value.substring(1, closeBracket);
                // The port is read only when a colon directly follows ']'; "[fe80::1]x" keeps
                // 8080.
                if (closeBracket + 1 < value.length() && value.charAt(closeBracket + 1) == ':') {
                    port = parsePort(value.substring(closeBracket + 2), DEFAULT_PORT);
                }
            } else {
                host = normalizeHost(value);
            }
        } else {
            int lastColon = value.lastIndexOf(':');
            // Splits only on exactly one colon that is not first: "nas:9000" gives "nas" and 9000,
            // while an unbracketed IPv6 literal such as "fe80::1" stays whole with port 8080.
            if (lastColon > 0 && value.indexOf(':') == lastColon) {
                host = value.substring(0, lastColon);
                port = parsePort(value.substring(lastColon + 1), DEFAULT_PORT);
            } else {
                host = normalizeHost(value);
            }
        }

        // A second pass trims the split-off host and removes any leftover scheme, brackets or
        // port.
        host = normalizeHost(host);
        return new Parsed(host, port);
    }

    public static String normalizeHost(String host) {
        if (host == null) {
            return "";
        }
        String value = host.trim();
        if (value.regionMatches(true, 0, "http://", 0, 7)) {
            value = value.substring(7);
        } else if (value.regionMatches(true, 0, "https://", 0, 8)) {
            value = value.substring(8);
        }
        // The length check leaves a bare "[]" unchanged.
        if (value.startsWith("[") && value.endsWith("]") && value.length() > 2) {
            value = value.substring(1, value.length() - 1);
        }
        int pathIndex = value.indexOf('/');
        if (pathIndex >= 0) {
            value = value.substring(0, pathIndex);
        }
        int colon = value.lastIndexOf(':');
        if (colon > 0 && value.indexOf(':') == colon && value.indexOf('.') >= 0) {
            value = value.substring(0, colon);
        }
        return value.trim();
    }

    /**
     * Surrounding spaces are trimmed, so " 443 " is accepted; "0", "70000" and "abc" all give the
     * fallback.
     */
    public static int parsePort(String raw, int fallback) {
        if (raw == null || raw.trim().isEmpty()) {
            return fallback;
        }
        try {
            int port = Integer.parseInt(raw.trim());
            if (port >= 1 && port <= 65535) {
                return port;
            }
        } catch (NumberFormatException ignored) {
        }
        return fallback;
    }

    public static String buildUrl(String host, String portStr) {
        String normalized = normalizeHost(host);
        if (normalized.isEmpty()) {
            return "";
        }
        int port = parsePort(portStr, DEFAULT_PORT);
        // A host that still contains a colon is treated as IPv6 and bracketed; the scheme is
        // always http.
        if (normalized.contains(":")) {
            return "http://[" + normalized + "]:" + port;
        }
        return "http://" + normalized + ":" + port;
    }

    public static String formatDisplay(String host, int port) {
        String normalized = normalizeHost(host);
        if (normalized.isEmpty()) {
            return "";
        }
        if (normalized.contains(":")) {
            return "[" + normalized + "]:" + port;
        }
        return normalized + ":" + port;
    }

    public static void loadInto(PrefsManager prefs, TextInputEditText etHost, TextInputEditText etPort) {
        etHost.setText(prefs.getServerHost());
        int port = prefs.getServerPort();
        // The port field is left blank only when nothing is stored (default port and empty host),
        // so a saved 8080 still shows.
        etPort.setText(port == DEFAULT_PORT && prefs.getServerHost().isEmpty() ? "" : String.valueOf(port));
    }

    public static void loadFromUrl(TextInputEditText etHost, TextInputEditText etPort, String url) {
        Parsed parsed = parse(url);
        etHost.setText(parsed.host);
        // The port field is filled even when the URL had no port, showing 8080.
        etPort.setText(String.valueOf(parsed.port));
    }

    public static boolean saveFrom(PrefsManager prefs, TextInputEditText etHost, TextInputEditText etPort) {
        String hostRaw = etHost.getText() != null ? etHost.getText().toString() : "";
        String portRaw = etPort.getText() != null ? etPort.getText().toString() : "";

        Parsed parsed = parse(hostRaw);
        if (parsed.host.isEmpty()) {
            return false;
        }

        int port;
        if (portRaw.trim().isEmpty()) {
            port = parsed.port;
        } else {
            port = parsePort(portRaw, parsed.port);
        }

        if (!prefs.setServerAddress(parsed.host, String.valueOf(port))) {
            return false;
        }

        // The fields are rewritten with the normalized values only after the store succeeds, so a
        // failed save leaves the user's text as typed.
        applyParsed(etHost, etPort, new Parsed(parsed.host, port));
        return true;
    }

    public static void applyParsed(TextInputEditText etHost, TextInputEditText etPort, Parsed parsed) {
        etHost.setText(parsed.host);
        etPort.setText(String.valueOf(parsed.port));
    }
}
