/*
 * Exercises the shop and account flows through MainActivity.Bridge, whose calls return JSON
 * strings that each step parses and checks. One test runs the demo shop through purchase,
 * activation, renewal, cancellation and reset. The other signs in against StubServer, follows the
 * browser hand-off, and shows that activation needs both an installed translation model and a paid
 * right reported by the server. Both rely on Updates to wait for asynchronous state reports.
 */
package de.velnolin.translationtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AccountShopTest {
    /**
     * Queues the French model and blocks up to ten seconds until a translationModels report shows
     * nothing pending and French installed. The match is on exact JSON text, so key order and the
     * German name must match.
     */
    private static void installModel(Updates updates, MainActivity activity) {
        TranslationModels.get(activity).enqueue(Collections.singletonList("fr"));
        updates.await(item -> "translationModels".equals(item.optString("kind")) && item.optInt("pendingCount") == 0 && item.toString().contains("\"code\":\"fr\",\"name\":\"Französisch\",\"installed\":true"), 10_000);
    }

    @Test public void demoShopPurchasesActivatesOnlyWithModelsAndRenews() throws Exception {
        Updates updates = new Updates();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge bridge = activity.bridge;
        JSONObject info = new JSONObject(bridge.shopInfo());
        assertEquals("demo", info.getString("mode"));
        int due = info.getInt("nowCents");
        // Before purchase the amount due is positive and never above one monthly price, and
        // purchasing charges exactly that amount.
        assertTrue(due > 0 && due <= DemoShop.MONTHLY_CENTS);
        info = new JSONObject(bridge.shop("purchase"));
        assertTrue(info.getBoolean("owned"));
        assertEquals(due, info.getInt("lastCents"));
        assertEquals(0, info.getInt("nowCents"));
        info = new JSONObject(bridge.shop("activate"));
        // Ownership alone does not activate: without an installed model the shop refuses with this
        // message.
        assertFalse(info.getBoolean("active"));
        assertEquals("Nicht aktiviert: Übersetzungsmodelle fehlen.", info.getString("message"));
        installModel(updates, activity);
        info = new JSONObject(bridge.shop("activate"));
        assertTrue(info.getBoolean("active"));
        assertEquals("", info.getString("message"));
        // A renewal month charges the full monthly price while renew is still on.
        info = new JSONObject(bridge.shop("nextMonth"));
        assertTrue(info.getBoolean("owned"));
        assertEquals(DemoShop.MONTHLY_CENTS, info.getInt("lastCents"));
        assertFalse(new JSONObject(bridge.shop("cancel")).getBoolean("renew"));
        // After cancel, the next month ends both ownership and activation.
        info = new JSONObject(bridge.shop("nextMonth"));
        assertFalse(info.getBoolean("owned"));
        assertFalse(info.getBoolean("active"));
        assertEquals(0, new JSONObject(bridge.shop("reset")).getInt("until"));
    }

    @Test public void serverTestAccountSignsInWithPkceAndOnlyAPaidRightActivates() throws Exception {
        Updates updates = new Updates();
        StubServer.start();
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        MainActivity.Bridge bridge = activity.bridge;
        bridge.accountMode(true);
        updates.await(Updates.kind("account", "state", "server-ready-sign-in"), 10_000);
        bridge.accountLogin();
        updates.await(Updates.kind("account", "state", "login-pending"), 10_000);
        // Login hands off to a browser intent. The test opens that address itself, then pauses and
        // resumes the activity, and only after the resume awaits verified-no-right.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertTrue(browser.getDataString().startsWith("https://app.example/auth/native/start?transactionId="));
        HttpURLConnection visit = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        assertEquals(200, visit.getResponseCode());
        screen.pause().resume();
        updates.await(Updates.kind("account", "state", "verified-no-right"), 10_000);
        installModel(updates, activity);
        // Signed in with a model installed, activation is still refused and not server-verified
        // until the server grants a paid right.
        JSONObject shop = new JSONObject(bridge.shop("activate"));
        assertEquals("server-test", shop.getString("mode"));
        assertFalse(shop.getBoolean("active"));
        assertFalse(shop.getBoolean("serverVerified"));
        bridge.billing("portal");
        // Running the device host for a second lets the portal request finish before the started
        // activity is read.
        DeviceHost.run(1000);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://billing.stripe.com/"));

        String user = new JSONObject(bridge.accountInfo()).getString("userId");
        // Adding the user to the static PAID set and refreshing is what turns the account
        // entitled.
        StubServer.PAID.add(user);
        bridge.accountRefresh();
        updates.await(item -> "account".equals(item.optString("kind")) && item.optBoolean("entitled"), 10_000);
        shop = new JSONObject(bridge.shop("activate"));
        assertTrue(shop.getBoolean("active"));
        assertTrue(shop.getBoolean("serverVerified"));
        assertEquals("", shop.getString("message"));
        // Moving the clock one millisecond past AccountGrant.FRESH_MS makes the shop report not
        // owned.
        ShadowSystemClock.advanceBy(Duration.ofMillis(AccountGrant.FRESH_MS + 1));
        assertFalse(new JSONObject(bridge.shopInfo()).getBoolean("owned"));
        // Removed again because PAID is static and would otherwise carry over into later tests.
        StubServer.PAID.remove(user);
        bridge.accountLogout();
        updates.await(Updates.kind("account", "state", "signed-out"), 10_000);
        assertFalse(new JSONObject(bridge.accountInfo()).getBoolean("signedIn"));
    }
}
