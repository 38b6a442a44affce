/*
 * Sends JSON requests to the shared account service and checks billing URLs that the service
 * returns. Transport is the call interface that AccountClient uses. Http implements it against one
 * fixed origin, with an optional bearer token. A bad route, a non-200 status, a wrong content type
 * or an oversized body each raise a Failure, whose code string the caller turns into user-facing
 * state. stripeUrl is a separate static check that billing replies must pass before their URL is
 * opened.
 */
package de.velnolin.translationtest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

final class AccountApi {
    /**
     * Returns true only for an https URI whose host exactly matches the billing host (portal true)
     * or the checkout host (portal false), with no user-info and either no port or 443. For
     * example, a checkout URL with port 8443 fails on the port check.
     */
    static boolean stripeUrl(String value, boolean portal) {
        try {
            URI uri = new URI(value);
            String host = portal ? "billing.stripe.com" : "checkout.stripe.com";
            return "https".equals(uri.getScheme())
                    && host.equals(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception e) {
            // A null or unparsable value makes the URI constructor throw, so it is rejected here
            // instead of propagating.
            return false;
        }
    }

    /**
     * One request/response exchange. A null body means no request body is sent, and the parsed
     * JSON reply is returned. AccountClient takes it in its constructor, so another implementation
     * can be passed in.
     */
    interface Transport {
        JSONObject call(String method, String path, JSONObject body, String bearer)
                throws Exception;
    }

    /**
     * The code is used both as the exception message and as the code field. AccountClient.failure
     * copies it into its state and treats session-invalid as a reason to drop the session.
     */
    static final class Failure extends IOException {
        final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    static final class Http implements Transport {
        /**
         * A bare origin with no path; call appends the route directly to it.
         */
        private final String base;

        Http() {
            this(AccountConfig.BASE);
        }

        /**
         * Accepts exactly AccountConfig.BASE or a plain http origin on 127.0.0.1. Either way it
         * rejects user-info, a query, a fragment or any path, so base + path is origin plus route.
         */
        Http(String base) {
            URI value = URI.create(base);
            boolean loopback = "http".equals(value.getScheme())
                    && "127.0.0.1".equals(value.getHost());
            // This is a raw string comparison, so a trailing slash or a different letter case does
            // not count as the pinned origin.
            boolean pinned = AccountConfig.BASE.equals(base);
            if ((!loopback && !pinned) || value.getUserInfo() != null
                    || value.getQuery() != null || value.getFragment() != null
                    || (value.getPath() != null && !value.getPath().isEmpty())) {
                throw new IllegalArgumentException(
                        "Pinned shared HTTPS origin or injected loopback fixture required");
            }
            this.base = base;
        }

        @Override
        public JSONObject call(String method, String path, JSONObject body, String bearer)
                throws Exception {
            // Rejects routes outside /v1/ and any containing .. or #. For example,
            // /v1/me/entitlements passes, while /v1/../x throws invalid-route before any
            // connection is made.
            if (!path.startsWith("/v1/") || path.contains("..") || path.contains("#")) {
                throw new Failure("invalid-route");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path)
                    .openConnection(Proxy.NO_PROXY);
            // A 3xx reply is not followed; it falls through to the non-200 branch and becomes
            // http-3xx.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            // The status request passes null here, so it goes out without Authorization.
            if (bearer != null && !bearer.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            try {
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream stream = connection.getOutputStream()) {
                        stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                // Only 401, 503 and 409 get named codes; every other non-200 status becomes
                // http-<status>, for example http-500.
                if (code != 200) {
                    if (code == 401) throw new Failure("session-invalid");
                    if (code == 503) throw new Failure("service-unconfigured-or-unavailable");
                    if (code == 409) throw new Failure("checkout-already-exists");
                    throw new Failure("http-" + code);
                }
                String type = connection.getContentType();
                // Uses a case-insensitive substring test, so a header such as application/json;
                // charset=utf-8 passes.
                if (type == null || !type.toLowerCase(Locale.ROOT)
                        .contains("application/json")) {
                    throw new Failure("invalid-response");
                }
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // The 512 KiB limit (524288 bytes) is checked before each write. For
                        // example, 522000 bytes already buffered plus a 4096-byte read exceeds it
                        // and throws.
                        if (output.size() + read > 512 * 1024) {
                            throw new Failure("response-too-large");
                        }
                        output.write(buffer, 0, read);
                    }
                    // Malformed JSON throws a JSONException here, not a Failure.
                    return new JSONObject(output.toString("UTF-8"));
                }
            } finally {
                // Runs on success and on every exception path, releasing the connection.
                connection.disconnect();
            }
        }
    }
}
