/*
 * Simulates a monthly rental of the translation perk with no real payment, keeping all state in
 * one SharedPreferences file. Paid periods end at UTC month boundaries: until holds the
 * paid-through time, renew lets owns() extend an expired period, and active only counts while the
 * perk is owned. now() adds a stored offset to the clock so simulateNextMonth can move time
 * forward, and every check and price uses that shifted time.
 */
package de.velnolin.translationtest;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DemoShop {
    interface Clock { long now(); }
    static final String PRODUCT = "translation", CONTRACT = "velnolin-perks-v1";
    static final int MONTHLY_CENTS = 200;
    private final SharedPreferences prefs;
    private final Clock clock;
    DemoShop(Context context) { this(context, System::currentTimeMillis); }
    DemoShop(Context context, Clock clock) {
        this.clock = clock;
        prefs = context.getSharedPreferences("velnolin-demo-shop-v1", Context.MODE_PRIVATE);
        // Runs once per preferences file. An enabled flag in the older file becomes an owned,
        // non-renewing period to the end of the current month, marked legacy. reset keeps schema,
        // so this never reruns.
        if (!prefs.contains("schema")) {
            SharedPreferences old = context.getSharedPreferences("translation-perk-v1", Context.MODE_PRIVATE);
            boolean active = old.getBoolean("enabled", false);
            prefs.edit().putInt("schema", 1).putBoolean("active", active).putBoolean("renew", false)
                    .putLong("until", active ? end(now()) : 0).putBoolean("legacy", active).apply();
        }
    }
    static long start(long now) { return Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(); }
    /**
     * Start of the next UTC month; together with start it bounds the calendar month that dueNow
     * prorates over.
     */
    static long end(long now) { return Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate().plusMonths(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(); }
    long now() { return clock.now() + prefs.getLong("offset", 0); }
    boolean owns() {
        long until = prefs.getLong("until", 0);
        // However many months have passed, one renewal moves until to the end of the current month
        // and records a single MONTHLY_CENTS charge.
        if (until > 0 && until <= now() && prefs.getBoolean("renew", false)) {
            prefs.edit().putLong("until", end(now())).putInt("lastCents", MONTHLY_CENTS).putLong("receiptAt", now()).apply();
            until = prefs.getLong("until", 0);
        }
        return until > now();
    }
    boolean active() { return owns() && prefs.getBoolean("active", false); }
    /**
     * Prorates the monthly price over what is left of the UTC month and charges nothing while
     * owned: halfway through a 30-day month, 200 * 15 / 30 gives 100 cents.
     */
    int dueNow() { long now = now(), remaining = end(now) - now; return owns() ? 0 : (int) Math.round(MONTHLY_CENTS * (double) remaining / (end(now) - start(now))); }
    /**
     * dueNow runs before until is written, so buying while already owned records 0 cents; the
     * period still ends with the current month and renewal is switched on.
     */
    void purchase() { long now = now(); int cents = dueNow(); prefs.edit().putLong("until", end(now)).putBoolean("renew", true).putBoolean("legacy", false).putInt("lastCents", cents).putLong("receiptAt", now).putString("receiptId", UUID.randomUUID().toString()).apply(); }
    /**
     * Returns false without changing the flag when the perk is not owned or enabled is false.
     */
    boolean activate(boolean enabled) { if (!owns() || !enabled) return false; prefs.edit().putBoolean("active", true).apply(); return true; }
    void deactivate() { prefs.edit().putBoolean("active", false).apply(); }
    void note(String message) { prefs.edit().putString("message", message).apply(); }
    void cancelRenewal() { prefs.edit().putBoolean("renew", false).apply(); }
    void reset() { prefs.edit().clear().putInt("schema", 1).apply(); }
    void simulateNextMonth() {
        // Jumps 1 ms past the later of the current month's end and the paid-through time, so the
        // next now() lands in a new period.
        long target = Math.max(end(now()), prefs.getLong("until", 0)) + 1;
        boolean renew = prefs.getBoolean("renew", false);
        prefs.edit().putLong("offset", target - clock.now()).apply();
        // apply updates the in-memory values at once, so this now() already includes the new
        // offset and renewal covers the month of the jumped-to time.
        if (renew) prefs.edit().putLong("until", end(now())).putInt("lastCents", MONTHLY_CENTS).putLong("receiptAt", now()).apply();
    }
    JSONObject info() {
        JSONObject json = new JSONObject(); CarStore.put(json, "kind", "shop"); CarStore.put(json, "message", prefs.getString("message", ""));
        CarStore.put(json, "schemaVersion", 1); CarStore.put(json, "contract", CONTRACT); CarStore.put(json, "app", "velnolin"); CarStore.put(json, "hostApp", "velnolin");
        CarStore.put(json, "productId", PRODUCT); CarStore.put(json, "capability", "live-translation.v1"); CarStore.put(json, "delivery", "mlkit-managed-models"); CarStore.put(json, "packSha256", JSONObject.NULL); CarStore.put(json, "demoOnly", true);
        CarStore.put(json, "owned", owns()); CarStore.put(json, "active", active()); CarStore.put(json, "renew", prefs.getBoolean("renew", false)); CarStore.put(json, "legacy", prefs.getBoolean("legacy", false));
        CarStore.put(json, "until", prefs.getLong("until", 0)); CarStore.put(json, "now", now()); CarStore.put(json, "periodEnd", end(now())); CarStore.put(json, "nowCents", dueNow());
        CarStore.put(json, "monthlyCents", MONTHLY_CENTS); CarStore.put(json, "nextMonthlyCents", prefs.getBoolean("renew", false) ? MONTHLY_CENTS : 0); CarStore.put(json, "lastCents", prefs.getInt("lastCents", 0)); CarStore.put(json, "receiptAt", prefs.getLong("receiptAt", 0));
        JSONObject receipt = new JSONObject(); CarStore.put(receipt, "schemaVersion", 2); CarStore.put(receipt, "kind", "demo-rental"); CarStore.put(receipt, "hostApp", "velnolin");
        // Falls back to legacy-private-test for a migrated perk with no purchase, and to none
        // otherwise.
        CarStore.put(receipt, "productIds", owns() ? new JSONArray().put(PRODUCT) : new JSONArray()); CarStore.put(receipt, "receiptId", prefs.getString("receiptId", prefs.getBoolean("legacy", false) ? "legacy-private-test" : "none"));
        CarStore.put(receipt, "issuedAt", prefs.getLong("receiptAt", 0)); CarStore.put(receipt, "expiresAt", prefs.getLong("until", 0)); CarStore.put(receipt, "simulated", true); CarStore.put(receipt, "noRealPayment", true);
        CarStore.put(json, "receipt", receipt); return json;
    }
}
