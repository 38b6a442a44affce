/*
 * Turns one JSON account-status entry into a short-lived access decision. parse checks the
 * environment, app, status, user id and server time in order, and returns a denial with a status
 * word at the first failure. It then scans the entitlements and grants access on the first
 * matching active subscription. permits measures that grant against the local clock from the
 * moment it was received. time turns numeric or text timestamps into epoch milliseconds, and gives
 * 0 when it cannot.
 */
package de.velnolin.translationtest;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountGrant {
    /**
     * Upper limit on how long a grant stays usable after it is received, here one minute.
     */
    static final long FRESH_MS = 60000L;

    final boolean allowed;
    /**
     * Length of the usable window, counted from receivedAt on the local clock and not from server
     * time.
     */
    final long remainingMs;
    final long receivedAt;
    final String status;
    final long validUntil;

    AccountGrant(boolean allowed, long remainingMs, long receivedAt, String status, long validUntil) {
        this.allowed = allowed;
        this.remainingMs = remainingMs;
        this.receivedAt = receivedAt;
        this.status = status;
        this.validUntil = validUntil;
    }

    static AccountGrant denied(long now, String status) {
        return new AccountGrant(false, 0, now, status, 0);
    }

    /**
     * Text must parse as an ISO-8601 instant. A null value becomes the text "null" and yields 0,
     * as does any parse failure or a number at or below the threshold.
     */
    static long time(Object value) {
        try {
            if (value instanceof Number) {
                // Only values large enough to be epoch milliseconds are accepted.
                long result = ((Number) value).longValue();
                return result > 100000000000L ? result : 0;
            }
            return Instant.parse(String.valueOf(value)).toEpochMilli();
        } catch (Exception ignored) {
            return 0;
        }
    }

    static AccountGrant parse(JSONObject entry, String expectedUserId, long now) {
        // The checks run in a fixed order, so the returned status names only the first rule that
        // failed.
        if (!"stripe-test".equals(entry.optString("environment")) || !"velnolin-translation".equals(entry.optString("appId"))) return denied(now, "invalid-environment");
        String status = entry.optString("status");
        if (!"verified".equals(status)) return denied(now, "unconfigured".equals(status) ? "unconfigured" : "unavailable");
        JSONObject user = entry.optJSONObject("user");
        // A missing user object compares as an empty id. Because an empty expected id is rejected
        // first, a missing user always denies.
        if (expectedUserId == null || expectedUserId.isEmpty() || !expectedUserId.equals(user == null ? "" : user.optString("id"))) return denied(now, "invalid-account");
        long serverTime = time(entry.opt("serverTime"));
        if (serverTime <= 0) return denied(now, "invalid-time");
        JSONArray entitlements = entry.optJSONArray("entitlements");
        if (entitlements != null) {
            for (int index = 0; index < entitlements.length(); index++) {
                JSONObject item = entitlements.optJSONObject(index);
                // Non-object array items are skipped rather than failing the whole entry.
                if (item == null) continue;
                long validUntil = time(item.opt("validUntil"));
                // active must be a real JSON boolean, so the string "true" does not match. With
                // validUntil 30000 ms after serverTime the window is 30000 ms, and with 300000 ms
                // after it the window is capped at 60000 ms.
                if ("velnolin.translation".equals(item.optString("key"))
                        && "translation".equals(item.optString("productId"))
                        && "velnolin-translation".equals(item.optString("appId"))
                        && "stripe-test".equals(item.optString("source"))
                        && item.optString("subscriptionId").startsWith("sub_")
                        && Boolean.TRUE.equals(item.opt("active")) && validUntil > serverTime)
                    return new AccountGrant(true, Math.min(FRESH_MS, validUntil - serverTime), now, "verified", validUntil);
            }
        }
        // Reached when entitlements is absent or no item matched.
        return denied(now, "verified-no-right");
    }

    boolean permits(long now) {
        // The first comparison rejects a clock that moved backwards. With receivedAt 1000 and
        // remainingMs 60000, now values 1000 through 60999 pass.
        return allowed && now >= receivedAt && now - receivedAt < remainingMs;
    }
}
