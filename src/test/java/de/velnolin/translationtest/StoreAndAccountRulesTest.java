/*
 * Each test builds its subject directly, either on the test application or from plain objects, and
 * checks exact answers, statuses or thrown failures. The shop gets an injected clock that the test
 * moves forward. The coordinator gets a fake backend whose translate call only stores its
 * callback, so the test decides when, and whether, an answer arrives.
 */
package de.velnolin.translationtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Rules the stores, shares, shop, account and translation runs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndAccountRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void storeImportsAllOrNothingAndKeepsItsLimits() throws Exception {
        CarStore store = new CarStore(app);
        store.add("keep_me", false);
        JSONArray many = new JSONArray();
        for (int i = 0; i < 41; i++) many.put(new JSONObject().put("username", "user" + i));
        // A list of 41 streams, a list with one invalid name and an empty object each throw
        // JSONException and leave the stored keep_me in place.
        for (String bad : new String[] {new JSONObject().put("streams", many).toString(), "{\"streams\":[{\"username\":\"ok_one\"},{\"username\":\"not ok\"}]}", "{}"}) {
            try { store.importData(bad); throw new AssertionError(bad); } catch (org.json.JSONException expected) { }
        }
        assertTrue(store.contains("keep_me"));
        // A valid import replaces the list: @Dup and dup merge into one stream, the negative
        // connectedAt is raised to 0, and old sorts ahead of it.
        store.importData("{\"streams\":[{\"username\":\"@Dup\",\"connectedAt\":-5},{\"username\":\"dup\",\"favorite\":true},{\"username\":\"old\",\"connectedAt\":9}]}");
        List<JSONObject> streams = store.streams();
        assertEquals(2, streams.size());
        assertEquals("old", streams.get(0).getString("username"));
        assertEquals(0, streams.get(1).getLong("connectedAt"));
        // Toggling with another letter case makes Dup the favorite and moves it first, and the
        // stored spelling stays Dup.
        store.toggleFavorite("DUP");
        assertEquals("Dup", store.streams().get(0).getString("username"));
        // Migration answers true here, yet the language stays en-US.
        assertTrue(store.migratePhoneData("{\"settings\":{\"language\":\"fr-FR\"}}"));
        assertEquals("en-US", store.settings().getString("language"));
        // History keeps the newest 40 of the 45 lines, newest first, and the preview line is not
        // recorded.
        for (int i = 0; i < 45; i++) store.completed(new JSONObject().put("text", "m" + i));
        store.completed(new JSONObject().put("text", "preview").put("preview", true));
        assertEquals(40, store.history().size());
        assertEquals("m44", store.history().get(0).getString("text"));
        // A second store on the same application reads the same command token, so the token
        // persists between instances.
        assertEquals(store.commandToken(), new CarStore(app).commandToken());
        // Adding past 40 streams still admits the new one, while the count stays at 40.
        for (int i = 0; i < 40; i++) store.add("user" + i, false);
        store.add("newest", false);
        assertTrue(store.contains("newest"));
        assertEquals(40, store.streams().size());
    }

    @Test public void sharesNeedExactlyOneTikTokLink() {
        // http with port 80 becomes https without a port. Host case is ignored, so both spellings
        // count as one link, and trailing punctuation is cut.
        assertEquals("https://www.tiktok.com/@a/live", ShareInputPolicy.extract("http://www.tiktok.com:80/@a/live and https://WWW.tiktok.com/@a/live)."));
        // Two different links give null, and so do a look-alike host and a URL with user info.
        assertNull(ShareInputPolicy.extract("https://vm.tiktok.com/x1 https://vm.tiktok.com/x2"));
        assertNull(ShareInputPolicy.extract("https://tiktok.com.evil.example/@a https://user@tiktok.com/@a"));
        ShareDeliveryState state = new ShareDeliveryState();
        // take answers true only when all four flags hold, and only once per offer; calling offer
        // makes the link deliverable again.
        assertFalse(state.take(true, true, true, false));
        assertTrue(state.take(true, true, true, true));
        assertFalse(state.take(true, true, true, true));
        state.offer();
        assertTrue(state.take(true, true, true, true));
    }

    @Test public void demoShopProratesRenewsAndExpires() throws Exception {
        // now is an array, so the lambda handed to DemoShop reads whatever value the test moves
        // forward.
        long[] now = {Instant.parse("2026-04-16T00:00:00Z").toEpochMilli()};
        DemoShop shop = new DemoShop(app, () -> now[0]);
        assertEquals(100, shop.dueNow());
        shop.purchase();
        assertTrue(shop.activate(true));
        assertFalse(new DemoShop(app, () -> now[0]).activate(false));
        // After the clock passes the first period, the purchase has renewed at MONTHLY_CENTS. Once
        // renewal is cancelled and the clock moves on again, the shop is no longer active.
        now[0] = Instant.parse("2026-05-02T00:00:00Z").toEpochMilli();
        assertTrue(shop.owns());
        assertEquals(DemoShop.MONTHLY_CENTS, shop.info().getInt("lastCents"));
        shop.cancelRenewal();
        now[0] = Instant.parse("2026-06-01T00:00:00Z").toEpochMilli();
        assertFalse(shop.active());
    }

    @Test public void accountGrantsAndNativeLoginAnswersAreChecked() throws Exception {
        JSONObject right = new JSONObject().put("key", "velnolin.translation").put("productId", "translation").put("appId", "velnolin-translation")
                .put("source", "stripe-test").put("subscriptionId", "sub_1").put("active", true).put("validUntil", "2030-01-01T00:00:30Z");
        JSONObject entry = new JSONObject().put("environment", "stripe-test").put("appId", "velnolin-translation").put("status", "verified")
                .put("user", new JSONObject().put("id", "u1")).put("serverTime", "2030-01-01T00:00:00Z").put("entitlements", new JSONArray().put(right));
        // validUntil lies 30 s after serverTime, and the grant measures that span from the local
        // time 1000 at parsing. So 1000 + 29_999 is permitted, while 1000 + 30_000 and 999 are
        // not.
        AccountGrant grant = AccountGrant.parse(entry, "u1", 1000);
        assertTrue(grant.permits(1000 + 29_999));
        assertFalse(grant.permits(1000 + 30_000));
        assertFalse(grant.permits(999));
        // Each broken entry maps to its own status: another user id, no entitlements, an
        // unconfigured status, and a numeric server time.
        assertEquals("invalid-account", AccountGrant.parse(entry, "u2", 0).status);
        assertEquals("verified-no-right", AccountGrant.parse(new JSONObject(entry.toString()).put("entitlements", new JSONArray()), "u1", 0).status);
        assertEquals("unconfigured", AccountGrant.parse(new JSONObject(entry.toString()).put("status", "unconfigured"), "u1", 0).status);
        assertEquals("invalid-time", AccountGrant.parse(new JSONObject(entry.toString()).put("serverTime", 5), "u1", 0).status);
        String id = "a".repeat(43);
        JSONObject begin = new JSONObject().put("protocol", NativeAuthProtocol.PROTOCOL).put("environment", "stripe-test").put("appId", NativeAuthProtocol.APP_ID)
                .put("transactionId", id).put("expiresAt", 1_800_000_000_000L + 300_000L).put("authorizationUrl", "https://app.example/auth/native/start?transactionId=" + id + "&ticket=" + "b".repeat(43));
        // begin hands back the authorization URL when the transaction expires 300_000 ms after
        // now.
        assertEquals(begin.getString("authorizationUrl"), NativeAuthProtocol.begin(begin, 1_800_000_000_000L));
        // Another host, a missing ticket or a non-default port each fail with
        // invalid-native-browser-url; an expiry 400_000 ms away fails as
        // invalid-native-transaction.
        for (String url : new String[] {"https://evil.example/auth/native/start?transactionId=" + id + "&ticket=" + "b".repeat(43),
                "https://app.example/auth/native/start?transactionId=" + id, "https://app.example:8443/auth/native/start?transactionId=" + id + "&ticket=" + "b".repeat(43)}) {
            try { NativeAuthProtocol.begin(new JSONObject(begin.toString()).put("authorizationUrl", url), 1_800_000_000_000L); throw new AssertionError(url); }
            catch (AccountApi.Failure expected) { assertEquals("invalid-native-browser-url", expected.code); }
        }
        try { NativeAuthProtocol.begin(new JSONObject(begin.toString()).put("expiresAt", 1_800_000_000_000L + 400_000L), 1_800_000_000_000L); throw new AssertionError(); }
        catch (AccountApi.Failure expected) { assertEquals("invalid-native-transaction", expected.code); }
        // The challenge derived from a fresh verifier is 43 characters long.
        assertEquals(43, NativeAuthProtocol.challenge(NativeAuthProtocol.verifier()).length());
        // A host that merely starts with the billing host name is refused.
        assertTrue(AccountApi.stripeUrl("https://billing.stripe.com/p/x", true));
        assertFalse(AccountApi.stripeUrl("https://billing.stripe.com.evil.example/p/x", true));
    }

    @Test public void translationRunsEndOnceWithTimeoutsAndStaleAnswersDropped() {
        AtomicReference<TranslationCoordinator.Done<String>> pending = new AtomicReference<>();
        // The backend always identifies French at 0.99, and its translate call only stores the
        // callback in pending.
        TranslationCoordinator.Backend backend = new TranslationCoordinator.Backend() {
            public Set<String> supported() { return Set.of("de", "fr", "en"); }
            public void identify(String text, TranslationCoordinator.Done<List<TranslationPolicy.Candidate>> done) { done.success(Collections.singletonList(new TranslationPolicy.Candidate("fr", 0.99f))); }
            public void translate(String text, String source, String target, TranslationCoordinator.Done<String> done) { pending.set(done); }
            public void cancel() { }
            public void close() { }
        };
        // 1000 is the timeout in milliseconds, reached below by idling the main looper past it.
        TranslationCoordinator coordinator = new TranslationCoordinator(backend, new Handler(Looper.getMainLooper()), 1000);
        List<TranslationCoordinator.Result> results = new java.util.ArrayList<>();
        TranslationCoordinator.Done<TranslationCoordinator.Result> collect = new TranslationCoordinator.Done<TranslationCoordinator.Result>() {
            public void success(TranslationCoordinator.Result value) { results.add(value); }
            public void failure(String reason) { throw new AssertionError(reason); }
        };
        coordinator.run("bonjour mes amis, 1,5 + 2 = 3,5", "de-DE", true, collect);
        TranslationCoordinator.Done<String> first = pending.get();
        // A second run supersedes the first. The first run's late answer, Hallo, adds no result,
        // so the first result is unsupported_target for xx-XX.
        coordinator.run("bonjour tout le monde ici", "xx-XX", false, collect);
        first.success("Hallo");
        assertEquals("unsupported_target", results.get(0).status);
        coordinator.run("bonjour mes amis, 1,5 + 2 = 3,5", "de-DE", true, collect);
        // The answer drops the protected sum, so the result is notation_not_preserved and is
        // marked skip.
        pending.get().success("Hallo meine Freunde");
        assertEquals("notation_not_preserved", results.get(1).status);
        assertTrue(results.get(1).skip);
        coordinator.run("bonjour tout le monde ici", "de-DE", false, collect);
        // Idling for 1001 ms ends the pending run as timeout. The answer that arrives afterwards
        // is dropped, leaving three results.
        ShadowLooper.idleMainLooper(1001, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("timeout", results.get(2).status);
        pending.get().success("zu spät");
        assertEquals(3, results.size());
        // Text made only of notation ends with status notation.
        coordinator.run("1 + 2 = 3", "de-DE", false, collect);
        assertEquals("notation", results.get(3).status);
        // 1_234_567 bytes are shown as 1,2 MB with a decimal comma, with the exact count in
        // brackets.
        assertEquals("Paketgröße: bis zu 1,2 MB (1234567 Bytes). Bereits geprüfte Dateien werden wiederverwendet; der tatsächliche Transfer kann kleiner sein.", DownloadConsent.size(1_234_567));
    }
}
