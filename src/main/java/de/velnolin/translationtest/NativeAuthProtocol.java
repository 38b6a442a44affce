/*
 * Builds and checks the messages of the native sign-in exchange. These are a random verifier and
 * its SHA-256 challenge, and the proof body sent to redeem and cancel. Validators throw
 * AccountApi.Failure with a specific code when a status, begin or session response does not match
 * the fixed protocol, environment and app id. NativeAccountLogin calls status and begin when an
 * attempt starts, then envelope and session while polling.
 */
package de.velnolin.translationtest;

import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeAuthProtocol {
    static final String PROTOCOL = "example-native-pkce-v1";
    static final String APP_ID = "YOUR_APP_ID";

    static String verifier() {
        // 48 random bytes encode to 64 URL-safe characters without padding.
        byte[] value = new byte[48];
        new SecureRandom().nextBytes(value);
        return Base64.encodeToString(value,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    static String challenge(String verifier) throws Exception {
        // The 32-byte digest encodes to 43 characters, the same length the transaction id and
        // query values must have.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.encodeToString(digest,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    static JSONObject proof(String transactionId, String verifier) throws JSONException {
        return new JSONObject()
                .put("protocol", PROTOCOL)
                .put("appId", APP_ID)
                .put("transactionId", transactionId)
                .put("verifier", verifier);
    }

    static void status(JSONObject status) throws AccountApi.Failure {
        JSONObject nativeAuth = status.optJSONObject("nativeAuth");
        boolean supportsApp = false;
        if (nativeAuth != null) {
            JSONArray appIds = nativeAuth.optJSONArray("appIds");
            // A missing nativeAuth object or appIds list leaves supportsApp false, so the check
            // below fails.
            if (appIds != null)
                for (int index = 0; index < appIds.length(); index++)
                    supportsApp = supportsApp || APP_ID.equals(appIds.optString(index));
        }
        // optString returns an empty string for missing keys, so an absent field fails its
        // comparison.
        if (!"stripe-test".equals(status.optString("environment"))
                || !"https://app.example".equals(status.optString("baseUrl"))
                || nativeAuth == null || !PROTOCOL.equals(nativeAuth.optString("protocol"))
                || !nativeAuth.optBoolean("available") || !supportsApp)
            throw new AccountApi.Failure("shared-native-auth-unavailable");
    }

    static void envelope(JSONObject response) throws AccountApi.Failure {
        if (!PROTOCOL.equals(response.optString("protocol"))
                || !"stripe-test".equals(response.optString("environment"))
                || !APP_ID.equals(response.optString("appId")))
            throw new AccountApi.Failure("invalid-native-response");
    }

    static String begin(JSONObject response, long now) throws Exception {
        envelope(response);
        String transactionId = response.optString("transactionId");
        String authorizationUrl = response.optString("authorizationUrl");
        long expires = AccountGrant.time(response.opt("expiresAt"));
        // The expiry must lie in the future and at most 330,000 ms ahead, which is five minutes
        // plus 30 seconds of slack.
        if (!transactionId.matches("[A-Za-z0-9_-]{43}")
                || expires <= now || expires - now > 5 * 60_000L + 30_000L)
            throw new AccountApi.Failure("invalid-native-transaction");
        URI expected = URI.create("https://app.example");
        URI received = new URI(authorizationUrl);
        // Requires the expected scheme and host, no explicit port, user info or fragment, the
        // exact start path, and a query.
        if (!expected.getScheme().equals(received.getScheme())
                || !expected.getHost().equals(received.getHost())
                || received.getPort() != -1
                || received.getRawUserInfo() != null
                || received.getRawFragment() != null
                || !"/auth/native/start".equals(received.getRawPath())
                || received.getRawQuery() == null)
            throw new AccountApi.Failure("invalid-native-browser-url");
        Map<String, String> parameters = new HashMap<>();
        // The -1 limit keeps empty terms, so a trailing & or an empty value fails the pair check.
        // A value with a second = also fails, and put returning a prior value rejects duplicate
        // names.
        for (String term : received.getRawQuery().split("&", -1)) {
            String[] pair = term.split("=", -1);
            if (pair.length != 2 || !pair[1].matches("[A-Za-z0-9_-]{43}")
                    || parameters.put(pair[0], pair[1]) != null)
                throw new AccountApi.Failure("invalid-native-browser-url");
        }
        // Exactly two names are allowed: transactionId set to the response's id plus a ticket
        // passes, while any extra or missing parameter fails.
        if (parameters.size() != 2 || !transactionId.equals(parameters.get("transactionId"))
                || parameters.get("ticket") == null)
            throw new AccountApi.Failure("invalid-native-browser-url");
        return authorizationUrl;
    }

    static void session(JSONObject response, long now) throws AccountApi.Failure {
        envelope(response);
        JSONObject user = response.optJSONObject("user");
        String token = response.optString("token");
        long expires = AccountGrant.time(response.opt("expiresAt"));
        // Requires a token of 24 to 8192 characters, a user id of 1 to 128 characters, and an
        // expiry no more than 43,230,000 ms away, which is twelve hours plus 30 seconds.
        if (!"complete".equals(response.optString("status"))
                || token.length() < 24 || token.length() > 8192
                || user == null || user.optString("id").isEmpty()
                || user.optString("id").length() > 128
                || expires <= now || expires - now > 12 * 60 * 60_000L + 30_000L)
            throw new AccountApi.Failure("invalid-native-session");
    }
}
