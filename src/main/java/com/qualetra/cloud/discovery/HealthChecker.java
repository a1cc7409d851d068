/*
 * Decides whether a base URL answers a GET on its api/health path with a JSON object whose service
 * field equals HEALTH_SERVICE. Every failure returns false instead of throwing. One shared OkHttp
 * client carries the default timeout, and any other timeout gets a client derived from it.
 */
package com.qualetra.cloud.discovery;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Probes whether a base URL is a running YYBA Cloud Server (GET /api/health).
 */
public final class HealthChecker {

    /**
     * Applied separately as the connect timeout and the read timeout, both in the shared client
     * and in the saved-address probe.
     */
    public static final long SAVED_ADDRESS_TIMEOUT_MS = 2000L;

    private static final String HEALTH_SERVICE = "yyba-cloud";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(SAVED_ADDRESS_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(SAVED_ADDRESS_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();

    private HealthChecker() {
    }

    public static boolean probe(String baseUrl) {
        return probe(baseUrl, SAVED_ADDRESS_TIMEOUT_MS);
    }

    public static boolean probe(String baseUrl, long timeoutMs) {
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            return false;
        }
        // Only a timeout that differs from the default builds a new client, and newBuilder keeps
        // the connection pool and dispatcher of CLIENT.
        OkHttpClient client = timeoutMs == SAVED_ADDRESS_TIMEOUT_MS
                ? CLIENT
                : CLIENT.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        String url = baseUrl.endsWith("/") ? baseUrl + "api/health" : baseUrl + "/api/health";
        try (Response response = client.newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            String body = response.body().string();
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            // A JSON body that is not an object, or a service value that is not a primitive,
            // throws a runtime exception that the catch below turns into false.
            return json.has("service") && HEALTH_SERVICE.equals(json.get("service").getAsString());
        } catch (IOException | RuntimeException e) {
            // Network failure, a URL OkHttp rejects, or a response that is not the expected JSON
            return false;
        }
    }
}
