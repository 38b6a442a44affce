/*
 * Reports shop state as JSON. Outside server mode it returns demo data marked as unverified. In
 * server mode it combines the account client's ownership flags with its remote info and fixed
 * price fields.
 */
package de.velnolin.translationtest;

import android.content.Context;

import org.json.JSONObject;

final class ShopState {
    static JSONObject info(Context context) {
        if (!AccountConfig.serverMode(context)) {
            JSONObject demo = new DemoShop(context).info();
            CarStore.put(demo, "mode", "demo");
            CarStore.put(demo, "serverVerified", false);
            return demo;
        }
        AccountClient client = AccountClient.get(context);
        JSONObject remote = client.info();
        JSONObject info = new JSONObject();
        CarStore.put(info, "kind", "shop");
        CarStore.put(info, "mode", "server-test");
        CarStore.put(info, "environment", "stripe-test");
        CarStore.put(info, "productId", "translation");
        CarStore.put(info, "hostApp", "velnolin");
        // "serverVerified" mirrors ownership, so it is true only when the client reports
        // ownership.
        CarStore.put(info, "owned", client.owns());
        CarStore.put(info, "active", client.active());
        CarStore.put(info, "serverVerified", client.owns());
        CarStore.put(info, "message", remote.optString("message"));
        // A missing "validUntil" becomes 0, and a missing message becomes an empty string.
        CarStore.put(info, "until", remote.optLong("validUntil"));
        // The price is stored in cents, so 100 is 1.00 per month.
        CarStore.put(info, "monthlyCents", 100);
        CarStore.put(info, "currency", "CHF");
        CarStore.put(info, "demoOnly", false);
        CarStore.put(info, "signedIn", remote.optBoolean("signedIn"));
        // True only when the nested "configured" object exists and its "stripe" flag is true.
        CarStore.put(info, "billingConfigured", remote.optJSONObject("configured") != null && remote.optJSONObject("configured").optBoolean("stripe"));
        return info;
    }
}
