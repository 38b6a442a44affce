/*
 * Answers WebView requests for the app's own host with a fixed runtime description, a proxy for
 * the remote resolve endpoint, or packaged assets from the asset loader. Directory paths are
 * mapped to index.html. Requests for other hosts return null so the WebView loads them itself, and
 * each JSON reply is marked no-store.
 */
package de.velnolin.translationtest;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

final class PrivateWebAssets {
    private static WebResourceResponse json(int status, String body) {
        return new WebResourceResponse(
                "application/json",
                "UTF-8",
                status,
                status == 200 ? "OK" : "Not Found",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))
        );
    }

    static WebResourceResponse response(
            WebResourceRequest request,
            WebViewAssetLoader loader
    ) {
        Uri url = request.getUrl();
        if (!AppConfig.isAppHost(url.getHost())) return null;
        if (!"GET".equals(request.getMethod())) return json(405, "{}");
        if ("/api/runtime".equals(url.getPath())) {
            return json(
                    200,
                    "{\"cloud\":true,\"translation\":\"android-local-test\"}"
            );
        }
        if ("/api/resolve".equals(url.getPath())) {
            HttpURLConnection connection = null;
            try {
                // The incoming encoded query is forwarded unchanged to the remote resolver.
                connection = (HttpURLConnection) new URL(
                        "https://app.example/api/resolve?"
                                + url.getEncodedQuery()
                ).openConnection();
                connection.setConnectTimeout(12_000);
                connection.setReadTimeout(12_000);
                int status = connection.getResponseCode();
                // A status of 400 or above reads the error stream, so the remote error body and
                // status reach the page.
                try (InputStream input = status >= 400
                        ? connection.getErrorStream()
                        : connection.getInputStream()) {
                    if (input == null) {
                        return json(400, "{\"error\":\"Resolver unavailable\"}");
                    }
                    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[2048];
                        for (int count; (count = input.read(buffer)) != -1; ) {
                            // Bodies are capped at 32,768 bytes: sixteen full 2,048-byte reads fit
                            // exactly, and any further byte throws, which the catch turns into a
                            // 400 reply.
                            if (output.size() + count > 32_768) throw new IOException();
                            output.write(buffer, 0, count);
                        }
                        return json(status, output.toString("UTF-8"));
                    }
                }
            } catch (Exception ignored) {
                // Timeouts, connection failures and oversize bodies all end here.
                return json(400, "{\"error\":\"Cannot reach LIVE resolver\"}");
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        // A path ending in / is served as its index.html, so /app/ loads /app/index.html.
        Uri index = url.getPath() != null && url.getPath().endsWith("/")
                ? url.buildUpon().path(url.getPath() + "index.html").build()
                : url;
        WebResourceResponse asset = loader.shouldInterceptRequest(index);
        // Paths the loader does not know get a 404 rather than a network fetch.
        return asset == null ? json(404, "{}") : asset;
    }
}
