/*
 * Robolectric test of LiveService as a media browser host. A MediaBrowserCompat connects to it,
 * browses the root, streams and history, searches, and sends custom browser actions. After that,
 * the session callbacks are called directly to drive a live reading and a replay of a history
 * line. The store is seeded through CarStore before connecting. Pushed items are awaited through
 * Updates with time limits, between StubServer.live and StubServer.end for the stream.
 */
package de.velnolin.translationtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaBrowserHostTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Subscribes, lets DeviceHost run for 300 ms, then unsubscribes and returns the last delivered
     * children. Clearing before addAll keeps only the latest delivery, and the list stays empty if
     * nothing arrived in time.
     */
    private static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parent) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        browser.subscribe(parent, new MediaBrowserCompat.SubscriptionCallback() {
            @Override public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> loaded) { items.clear(); items.addAll(loaded); }
        });
        DeviceHost.run(300);
        browser.unsubscribe(parent);
        return items;
    }

    @Test public void hostBrowsesPlaysSearchesAndControlsTheReading() throws Exception {
        Updates updates = new Updates();
        StubServer.start();
        CarStore store = new CarStore(app);
        // Seeds two streams, with beta marked favorite, plus one finished chat line in history.
        // That line's _historyId is what its heard: media id is built from.
        store.add("alpha_live", false);
        store.add("beta_live", false);
        store.toggleFavorite("beta_live");
        JSONObject heard = new JSONObject();
        CarStore.put(heard, "type", "chat");
        CarStore.put(heard, "user", "@old");
        CarStore.put(heard, "text", "Heard before");
        store.completed(heard);
        String historyId = store.history().get(0).optString("_historyId");
        LiveService service = DeviceHost.bindable();
        Bundle hints = new Bundle();
        // The client declares room for two custom browser actions, and the root extras then list
        // exactly two.
        hints.putInt("androidx.media.utils.MediaBrowserCompat.extras.CUSTOM_BROWSER_ACTION_LIMIT", 2);
        AtomicReference<Boolean> connected = new AtomicReference<>();
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, LiveService.class), new MediaBrowserCompat.ConnectionCallback() {
            @Override public void onConnected() { connected.set(true); }
            @Override public void onConnectionFailed() { connected.set(false); }
        }, hints);
        browser.connect();
        DeviceHost.run(300);
        assertTrue(connected.get());
        assertTrue(browser.getExtras().getBoolean("android.media.browse.SEARCH_SUPPORTED"));
        assertEquals(2, browser.getExtras().getParcelableArrayList("androidx.media.utils.extras.CUSTOM_BROWSER_ACTION_ROOT_LIST").size());

        assertEquals("streams", children(browser, "root").get(0).getMediaId());
        List<MediaBrowserCompat.MediaItem> streams = children(browser, "streams");
        // The favorite stream leads the list. Its title gets a star and the @ prefix, and its
        // first action offers removing the favorite.
        assertEquals("★ @beta_live", streams.get(0).getDescription().getTitle().toString());
        assertEquals("favorite:remove", streams.get(0).getDescription().getExtras().getStringArrayList("androidx.media.utils.extras.CUSTOM_BROWSER_ACTION_ID_LIST").get(0));
        assertEquals("heard:" + historyId, children(browser, "history").get(0).getMediaId());
        AtomicReference<List<MediaBrowserCompat.MediaItem>> found = new AtomicReference<>();
        // Search ignores case and the leading @, so @ALPHA finds stream:alpha_live.
        browser.search("@ALPHA", null, new MediaBrowserCompat.SearchCallback() {
            @Override public void onSearchResult(String query, Bundle extras, List<MediaBrowserCompat.MediaItem> items) { found.set(items); }
        });
        DeviceHost.run(200);
        assertEquals("stream:alpha_live", found.get().get(0).getMediaId());

        // One bundle and one callback are reused for both action calls; answer is overwritten, so
        // each assertion reads the latest result. A known stream becomes a favorite, while an
        // unknown one answers onError.
        Bundle target = new Bundle();
        target.putString("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_MEDIA_ITEM_ID", "stream:alpha_live");
        AtomicReference<String> answer = new AtomicReference<>();
        MediaBrowserCompat.CustomActionCallback reply = new MediaBrowserCompat.CustomActionCallback() {
            @Override public void onResult(String action, Bundle extras, Bundle data) { answer.set("ok"); }
            @Override public void onError(String action, Bundle extras, Bundle data) { answer.set("error"); }
        };
        browser.sendCustomAction("favorite:add", target, reply);
        DeviceHost.run(200);
        assertEquals("ok", answer.get());
        assertTrue(store.favorite("alpha_live"));
        target.putString("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_MEDIA_ITEM_ID", "stream:unknown_one");
        browser.sendCustomAction("favorite:add", target, reply);
        DeviceHost.run(200);
        assertEquals("error", answer.get());

        StubServer.live("alpha_live");
        // From here the session callbacks are called directly rather than through the browser, and
        // the test waits up to 10 s for a live status.
        service.bridge.callbacks.onPlayFromMediaId("stream:alpha_live", null);
        updates.await(Updates.kind("status", "state", "live"), 10_000);
        // Alpha became a favorite through the browser action above, so the plain favorite action
        // toggles it back off.
        service.bridge.callbacks.onCustomAction("favorite", null);
        assertFalse(store.favorite("alpha_live"));
        // event:gift, names and language:de-DE each change one stored setting, checked below as
        // the gift filter, includeUsername and the language.
        service.bridge.callbacks.onCustomAction("event:gift", null);
        service.bridge.callbacks.onCustomAction("names", null);
        JSONObject settings = store.settings();
        CarStore.put(settings, "voices", new JSONObject().put("de-DE", "auto"));
        store.settings(settings);
        service.bridge.callbacks.onCustomAction("language:de-DE", null);
        assertTrue(store.settings().getJSONObject("filters").getBoolean("gift"));
        assertTrue(store.settings().getBoolean("includeUsername"));
        assertEquals("de-DE", store.settings().getString("language"));
        PlaybackStateCompat state = service.bridge.session.getController().getPlaybackState();
        // The playback state shows a page of custom actions. After controls:next, the last
        // action's label names page 2 of 5.
        assertEquals("event:chat", state.getCustomActions().get(1).getAction());
        service.bridge.callbacks.onCustomAction("controls:next", null);
        state = service.bridge.session.getController().getPlaybackState();
        assertEquals("Weitere Schalter · Seite 2 von 5", state.getCustomActions().get(state.getCustomActions().size() - 1).getName().toString());

        // Playing a heard: id replays that history line, and the awaited item carries its text
        // with hearing set.
        service.bridge.callbacks.onPlayFromMediaId("heard:" + historyId, null);
        updates.await(item -> item.optString("text").contains("Heard before") && item.optBoolean("hearing"), 20_000);
        service.bridge.callbacks.onPause();
        updates.await(item -> item.optBoolean("paused"), 2_000);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, service.bridge.session.getController().getPlaybackState().getState());
        service.bridge.callbacks.onPlay();
        service.bridge.callbacks.onSkipToPrevious();
        // Clearing what Updates has seen makes the next await wait for a fresh replay after
        // skipping back, instead of matching the earlier one.
        updates.seen.clear();
        updates.await(item -> item.optString("text").contains("Heard before") && item.optBoolean("hearing"), 20_000);
        service.bridge.callbacks.onSkipToNext();
        service.bridge.callbacks.onStop();
        updates.await(Updates.kind("status", "state", "stopped"), 5_000);
        StubServer.end("alpha_live");
    }

    /**
     * A package that is not visible is refused a root, while the app's own package and uid get
     * one. The refusal is recorded in the diagnostics snapshot together with its reason.
     */
    @Test public void refusedClientGetsNoRoot() {
        DeviceHost.install();
        LiveService service = DeviceHost.service();
        assertNull(service.onGetRoot("com.example.other", 424242, null));
        assertNotNull(service.onGetRoot(app.getPackageName(), app.getApplicationInfo().uid, null));
        assertTrue(AutoDiagnostics.snapshot(app), AutoDiagnostics.snapshot(app).contains("com.example.other: package-not-visible; allowed=false"));
    }
}
