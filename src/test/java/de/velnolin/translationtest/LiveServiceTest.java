/*
 * Runs LiveService through its command intents against StubServer streams and checks what it
 * stores in CarStore, the updates it reports, its notification and its speech diagnostics. Events
 * are queued for an account before start. Updates.await blocks until a matching report or
 * condition holds, so the order of await calls follows the service's own order of reports. Several
 * tests end their streams so StubServer state does not reach the next test.
 */
package de.velnolin.translationtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest {
    private Application app;
    private CarStore store;
    private Updates updates;

    /**
     * Each test gets a fresh store view, update recorder and running StubServer.
     */
    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = new CarStore(app);
        updates = new Updates();
        StubServer.start();
    }

    /**
     * Uses commandIntent, which the service accepts, and passes the current settings as a JSON
     * string.
     */
    private void start(String identity) {
        app.startForegroundService(LiveService.commandIntent(app, "start").putExtra("identity", identity).putExtra("settings", store.settings().toString()));
    }

    @Test public void readsEnabledEventsIntoHistoryAndReconnects() throws Exception {
        StubServer.live("reader_one");
        StubServer.event("reader_one", Updates.event("a", "chat", "anna", "Hello everyone, nice to see you"));
        StubServer.event("reader_one", Updates.event("b", "gift", "ben", "sent a rose"));
        StubServer.event("reader_one", Updates.event("c", "follow", "carla", "follows now"));
        // Ending the stream after three events makes the service report reconnecting after live.
        StubServer.end("reader_one");
        start("reader_one");
        updates.await(Updates.kind("status", "state", "live"), 10_000);
        updates.await(Updates.kind("status", "state", "reconnecting"), 10_000);
        // Only two of the three events reach history; the gift is not read with the stored
        // settings.
        updates.await(item -> new CarStore(app).history().size() == 2, 30_000);
        List<JSONObject> history = store.history();
        // History is newest first: the follow is at index 0 and anna's chat at index 1.
        assertEquals("follows now", history.get(0).optString("text"));
        assertEquals("@anna", history.get(1).optString("user"));
        assertEquals("reader_one", store.last());
        JSONObject rows = new JSONObject(SpeechDiagnostics.snapshot(app));
        assertTrue(rows.toString().contains("\"stage\":\"system-tts\""));
        // Diagnostics show that system TTS was used and that the first row spoke more than 1000
        // frames.
        assertTrue(rows.getJSONArray("rows").getJSONObject(0).optLong("frames") > 1000);
    }

    @Test public void refusesCommandsWithoutToken() {
        // A plain intent lacks what commandIntent adds, so nothing starts and the name is never
        // stored.
        app.startForegroundService(new android.content.Intent(app, LiveService.class).setAction("start").putExtra("identity", "nobody_here"));
        DeviceHost.run(500);
        assertFalse(store.contains("nobody_here"));
        assertFalse(LiveService.running);
    }

    @Test public void holdResumeSkipAndStopAct() throws Exception {
        StubServer.live("reader_two");
        for (int i = 0; i < 3; i++) StubServer.event("reader_two", Updates.event("m" + i, "chat", "u" + i, "This is message number " + i + " for the test"));
        start("reader_two");
        updates.await(item -> "playback".equals(item.optString("kind")) && item.optBoolean("hearing"), 20_000);
        // Hold is confirmed by a paused report before skip and resume are sent.
        app.startService(LiveService.commandIntent(app, "hold"));
        updates.await(item -> "playback".equals(item.optString("kind")) && item.optBoolean("paused"), 5_000);
        app.startService(LiveService.commandIntent(app, "skip"));
        app.startService(LiveService.commandIntent(app, "resume"));
        // Playback text reads number one, while the stored history text keeps number 1.
        updates.await(item -> "playback".equals(item.optString("kind")) && item.optString("text").contains("number one") && item.optBoolean("hearing"), 20_000);
        app.startService(LiveService.commandIntent(app, "repeat"));
        updates.await(item -> store.history().size() == 2, 30_000);
        assertTrue(store.history().get(1).optString("text").contains("number 1"));
        // Clearing seen stops await from matching reports recorded earlier.
        updates.seen.clear();
        app.startService(LiveService.commandIntent(app, "repeat"));
        updates.await(item -> "playback".equals(item.optString("kind")) && item.optString("text").contains("number two") && item.optBoolean("hearing"), 20_000);
        updates.seen.clear();
        // An empty playback text marks the queue as drained, and history still holds two items.
        updates.await(item -> "playback".equals(item.optString("kind")) && item.optString("text").isEmpty(), 20_000);
        assertEquals(2, store.history().size());
        app.startService(LiveService.commandIntent(app, "stop"));
        updates.await(Updates.kind("status", "state", "stopped"), 5_000);
        DeviceHost.run(500);
        assertFalse(LiveService.running);
        // After stop, history is either empty or does not start with message 0.
        assertTrue(store.history().isEmpty() || !store.history().get(0).optString("text").contains("number 0"));
        StubServer.end("reader_two");
    }

    @Test public void notStreamingAccountIsRejectedAndBadNameRefused() {
        start("offline_account");
        JSONObject error = updates.await(Updates.kind("status", "state", "error"), 10_000);
        // An account that StubServer does not list as live ends in an error state.
        assertTrue(error.optString("message").contains("not LIVE"));
        start("bad name!");
        // A name with a space and ! is refused with the same message the setup screen shows.
        assertEquals("Nur TikTok-Accountnamen, ohne @ oder URL.", updates.await(item -> item.optString("message").startsWith("Nur"), 5_000).optString("message"));
    }

    @Test public void notificationButtonsStepTheVolume() {
        app.startService(LiveService.commandIntent(app, "volumeUp"));
        DeviceHost.run(300);
        // Each volume step is 0.05: one step up from 1.0 gives 1.05, and two steps down then give
        // 0.95.
        assertEquals(1.05, store.settings().optDouble("volume"), 1e-9);
        Notification notification = shadowOf(DeviceHost.service()).getLastForegroundNotification();
        FrameLayout parent = new FrameLayout(app);
        // The volume text is read by inflating the notification's remote view into a throwaway
        // parent.
        TextView text = notification.contentView.apply(app, parent).findViewById(R.id.notification_volume);
        assertEquals("Lautstärke 105 %", text.getText().toString());
        app.startService(LiveService.commandIntent(app, "volumeDown"));
        app.startService(LiveService.commandIntent(app, "volumeDown"));
        DeviceHost.run(300);
        assertEquals(0.95, store.settings().optDouble("volume"), 1e-9);
    }

    @Test public void replaysHistoryAndPreviewsWithoutNewHistory() {
        JSONObject item = new JSONObject();
        CarStore.put(item, "type", "chat");
        CarStore.put(item, "user", "@old");
        CarStore.put(item, "text", "An older message");
        // completed stores the item with the _historyId that replay is then asked for.
        store.completed(item);
        String id = store.history().get(0).optString("_historyId");
        app.startForegroundService(LiveService.commandIntent(app, "replayHistory").putExtra("historyId", id));
        updates.await(value -> value.optString("text").contains("older message") && value.optBoolean("hearing"), 20_000);
        app.startService(LiveService.commandIntent(app, "preview").putExtra("language", "de-DE"));
        updates.await(value -> value.optString("text").equals(LanguageCatalogSample.sample("de-DE")), 20_000);
        updates.await(value -> "playback".equals(value.optString("kind")) && value.optString("text").isEmpty() && value.optInt("queue") == 0, 20_000);
        // Replay and preview both speak without adding history, so one item remains, and an
        // unknown id finds nothing.
        assertEquals(1, store.history().size());
        assertNull(store.findHistory("missing"));
    }

    @Test public void voiceSearchFromTheDiagnosticsScreenConnectsFirstMatchingStream() throws Exception {
        store.add("zeta_cast", false);
        store.add("music_zone", false);
        StubServer.live("zeta_cast");
        StubServer.live("music_zone");
        start("zeta_cast");
        updates.await(Updates.kind("status", "message", "@zeta_cast ist LIVE."), 10_000);
        org.robolectric.Robolectric.buildActivity(AutoSetupActivity.class,
                new android.content.Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH").putExtra("query", "@MUSIC")).setup();
        // A search query of @MUSIC switches from zeta_cast to music_zone, so matching ignores case
        // and the @.
        updates.await(Updates.kind("status", "message", "@music_zone ist LIVE."), 5_000);
        assertEquals("music_zone", store.last());
        StubServer.end("music_zone");
        StubServer.end("zeta_cast");
    }

    @Test public void spamFilterSkipsRepeatsAndHybridModeDetectsTheLanguage() throws Exception {
        new SpamPreferences(app).enabled(true);
        VoiceLanguagePreferences.set(app, "hybrid");
        JSONObject settings = store.settings();
        CarStore.put(settings, "autoDetect", true);
        CarStore.put(settings, "voices", new JSONObject().put("de-DE", "auto").put("en-US", "auto"));
        store.settings(settings);
        StubServer.live("reader_three");
        // Four identical chats from one user and one German chat give five events but only three
        // history items.
        for (int i = 0; i < 4; i++) StubServer.event("reader_three", Updates.event("r" + i, "chat", "spammer", "Follow me now for free coins"));
        StubServer.event("reader_three", Updates.event("g", "chat", "greta", "Heute ist ein wunderschöner Tag im Park mit euch allen"));
        start("reader_three");
        updates.await(item -> store.history().size() == 3, 30_000);
        // One more second of host time confirms that no further items arrive.
        DeviceHost.run(1000);
        assertEquals(3, store.history().size());
        // In hybrid mode with auto-detect on, the newest item, greta's, is stored as de-DE.
        assertEquals("de-DE", store.history().get(0).optString("language"));
        assertEquals("de", new CompactLanguageModel(app.getAssets().open("lid/lid.176.ftz")).predict("heute ist ein schöner tag", 1).get(0).language);
        assertTrue(SpeechDiagnostics.snapshot(app).contains("spam_duplicate_comment"));
        StubServer.end("reader_three");
    }
}
