/*
 * Exposes the live service to Android media hosts through a media session and a media browser
 * tree: saved streams and read-back history entries can be browsed, searched, played and marked as
 * favorites. The constructor creates the session, forwards its transport callbacks to LiveService,
 * publishes the token and renders an idle state. The service then calls update() to rebuild
 * metadata, queue and playback state, and connecting() or error() to show transient states. Custom
 * actions and browse actions change CarStore settings or favorites and pass them back to the
 * service. Queue ids and the current page of control buttons persist between update() calls.
 */
package de.velnolin.translationtest;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class AutoMediaBridge {
    /**
     * The callbacks turn every host or controller command into a LiveService call; skip-to-next
     * maps to autoSkip and skip-to-previous to autoRepeat.
     */
    final MediaSessionCompat session; final MediaSessionCompat.Callback callbacks;
    private final LiveService service; private final CarStore store;
    /**
     * Index of the page of control buttons shown in the playback state; update() and the
     * "controls:next" action both reduce it modulo the page count.
     */
    private int controlPage;
    // Queue-IDs bleiben je Ereignisobjekt (Identitätsvergleich) über mehrere Aktualisierungen hinweg gleich.
    private String identity = "";
    private JSONObject current;
    /**
     * Queue id to event for the most recent update() only; it is cleared and refilled on each
     * update so onSkipToQueueItem can turn an id back into its event.
     */
    private final LinkedHashMap<Long, JSONObject> queueItems = new LinkedHashMap<>();
    /**
     * After each update, entries whose event is no longer shown are dropped, so an event that
     * leaves the queue and later returns gets a new id.
     */
    private final Map<JSONObject, Long> queueIds = new IdentityHashMap<>();
    /**
     * Counter for new queue ids, starting at 1; ids are never handed out twice.
     */
    private long nextQueueId = 1L;
    AutoMediaBridge(LiveService service, CarStore store) {
        this.service = service; this.store = store;
        session = new MediaSessionCompat(service, "VelnoLin Translation Test");
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Tapping the session opens MainActivity; the immutable flag is needed on current Android
        // versions, which reject PendingIntents that lack a mutability flag.
        session.setSessionActivity(PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        callbacks = new MediaSessionCompat.Callback() {
            @Override public void onPlay() { AutoDiagnostics.record(service, "session-command", "play"); service.autoPlay(); }
            @Override public void onPause() { AutoDiagnostics.record(service, "session-command", "pause (host or controller)"); service.autoPause(true); }
            @Override public void onStop() { AutoDiagnostics.record(service, "session-command", "stop"); service.autoStop(); }
            @Override public void onSkipToNext() { service.autoSkip(); }
            @Override public void onSkipToPrevious() { service.autoRepeat(); }
            @Override public void onPlayFromMediaId(String mediaId, Bundle extras) { play(mediaId); }
            // A voice search plays the first stream match in store order; an empty or null query
            // matches every stream, so it plays the first saved stream.
            @Override public void onPlayFromSearch(String query, Bundle extras) { List<MediaBrowserCompat.MediaItem> hits = search(query); if (!hits.isEmpty()) play(hits.get(0).getMediaId()); else error("Kein gespeicherter Stream gefunden."); }
            // Ids that are not in the latest queue, for example from a host that still shows an
            // older queue, are ignored.
            @Override public void onSkipToQueueItem(long id) { JSONObject item = queueItems.get(id); if (item != null) service.autoSelectQueue(item); }
            @Override public void onCustomAction(String action, Bundle extras) { custom(action); }
        };
        // The callback is set before the token is published and the session activated, so commands
        // can be handled from the start. The empty initial update yields the app title and
        // STOPPED, because launchedFrom is empty.
        session.setCallback(callbacks); service.setSessionToken(session.getSessionToken()); session.setActive(true); update(null, Collections.emptyList(), false, false, "", null);
    }
    /**
     * Logs every host decision; a package name that is null or does not match 1 to 180 letters,
     * digits, underscores or dots is logged as "invalid-package".
     */
    boolean trusted(String packageName, int uid) {
        HostValidator.Decision decision = new HostValidator(service).check(packageName, uid);
        String safePackage = packageName != null && packageName.matches("[A-Za-z0-9_.]{1,180}") ? packageName : "invalid-package";
        AutoDiagnostics.record(service, "browser-root", safePackage + ": " + decision.reason + "; allowed=" + decision.allowed);
        return decision.allowed;
    }

    /**
     * Untrusted clients get a null root. Trusted ones get a root id of "root" with extras
     * announcing search support and content style hints.
     */
    MediaBrowserServiceCompat.BrowserRoot root(String clientPackage, int uid, Bundle hints) {
        if (!trusted(clientPackage, uid)) return null;
        Bundle extras = new Bundle();
        extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
        // Favoriten-Aktionen nur anmelden, wenn der Host Browser-Aktionen unterstützt.
        ArrayList<Bundle> rootActions = new ArrayList<>();
        // The limit hint shows whether the host supports custom browser actions. The ids
        // registered here must match those that leaf() attaches and browseAction() accepts.
        if (hints != null && hints.getInt("androidx.media.utils.MediaBrowserCompat.extras.CUSTOM_BROWSER_ACTION_LIMIT", 0) > 0) {
            for (boolean add : new boolean[] { true, false }) {
                Bundle action = new Bundle();
                action.putString("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_ID", add ? "favorite:add" : "favorite:remove");
                action.putString("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_LABEL", add ? "Favorit hinzufügen" : "Favorit entfernen");
                action.putString("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_ICON_URI", icon(add ? R.drawable.ic_star_on : R.drawable.ic_star_off));
                rootActions.add(action);
            }
            extras.putParcelableArrayList("androidx.media.utils.extras.CUSTOM_BROWSER_ACTION_ROOT_LIST", rootActions);
        }
        return new MediaBrowserServiceCompat.BrowserRoot("root", extras);
    }
    /**
     * Builds an android.resource URI from the package name and the numeric resource id.
     */
    private String icon(int resource) { return "android.resource://" + service.getPackageName() + "/" + resource; }
    private MediaBrowserCompat.MediaItem leaf(String id, String title, String subtitle, int flags) {
        Bundle extras = new Bundle();
        // Only stream entries get an action, and exactly one: remove when the user is already a
        // favorite, add otherwise.
        if (id.startsWith("stream:")) {
            Bundle actions = null;
            try {
                // getBrowserRootHints throws IllegalStateException when called outside a browser
                // request; the catch leaves the entry without an action.
                actions = service.getBrowserRootHints();
            } catch (IllegalStateException starting) {
                // Ohne verfügbare Root-Hinweise wird der Eintrag ohne Favoriten-Aktion angezeigt.
            }
            if (actions != null && actions.getInt("androidx.media.utils.MediaBrowserCompat.extras.CUSTOM_BROWSER_ACTION_LIMIT", 0) > 0) {
                extras.putStringArrayList("androidx.media.utils.extras.CUSTOM_BROWSER_ACTION_ID_LIST",
                    new ArrayList<>(Collections.singletonList(
                        store.favorite(id.substring("stream:".length())) ? "favorite:remove" : "favorite:add")));
            }
        }
        return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(id).setTitle(title).setSubtitle(subtitle).setExtras(extras).build(), flags);
    }
    /**
     * Builds the browse tree: the root holds the two folders, "streams" lists saved streams in
     * store order with a star for favorites, "history" lists read-back entries. Any other parent
     * id yields an empty list.
     */
    List<MediaBrowserCompat.MediaItem> children(String parent) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        if ("root".equals(parent)) {
            items.add(leaf("streams", "Streams", "Favoriten zuerst, danach zuletzt genutzt", MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            items.add(leaf("history", "Vorgelesene Beiträge", "Antippen liest den Beitrag erneut vor", MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        } else if ("streams".equals(parent)) {
            for (JSONObject s: store.streams()) { String user=s.optString("username"); items.add(leaf("stream:"+user, (s.optBoolean("favorite")?"★ ":"")+"@"+user, "LIVE-Audio verbinden", MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)); }
        } else if ("history".equals(parent)) for (JSONObject e: store.history()) items.add(leaf("heard:"+e.optString("_historyId"), shortText(e.optString("text")), e.optString("user")+" · "+e.optString("type"), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        return items;
    }
    /**
     * Rebuilds all three lists and scans them for the id, returning null when none matches.
     */
    MediaBrowserCompat.MediaItem item(String id) { for (String p: Arrays.asList("root","streams","history")) for (MediaBrowserCompat.MediaItem m: children(p)) if (m.getMediaId().equals(id)) return m; return null; }
    List<MediaBrowserCompat.MediaItem> search(String query) {
        // The query is trimmed, stripped of one leading "@" and lowercased, then matched as a
        // substring of the username after "stream:" (7 characters). Example: " @Anna " becomes
        // "anna" and matches "stream:annabelle".
        String q = query == null ? "" : query.trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT); List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item: children("streams")) if (q.isEmpty() || item.getMediaId().substring(7).toLowerCase(Locale.ROOT).contains(q)) result.add(item);
        return result;
    }
    /**
     * Dispatches by prefix: "stream:" connects to that user, "heard:" replays the stored history
     * entry, and any other id shows an error state. A null id is ignored.
     */
    private void play(String id) {
        if (id == null) return;
        if (id.startsWith("stream:")) service.autoConnect(id.substring(7));
        else if (id.startsWith("heard:")) service.autoReplay(store.findHistory(id.substring(6)));
        else error("Unbekannter Audioeintrag.");
    }
    /**
     * Returns false for missing extras, ids that are not saved streams, or unknown actions. The
     * favorite is toggled only when its state differs from the requested one, so a repeated add or
     * remove leaves it unchanged but still triggers a refresh.
     */
    boolean browseAction(String action, Bundle extras) {
        if (extras == null) return false;
        String id = extras.getString("androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_MEDIA_ITEM_ID", "");
        if (!id.startsWith("stream:") || !store.contains(id.substring(7))) return false;
        String user = id.substring("stream:".length());
        boolean add = "favorite:add".equals(action);
        if (!Arrays.asList("favorite:add", "favorite:remove").contains(action)) return false;
        if (store.favorite(user) != add) store.toggleFavorite(user);
        changed();
        return true;
    }
    /**
     * "controls:next" advances the page and wraps. With two supported languages there are 10
     * controls, giving 5 pages, so page index 4 returns to 0.
     */
    void custom(String action) {
        // Blättert zur nächsten Seite der Schalter in der Wiedergabeleiste.
        if ("controls:next".equals(action)) { controlPage = (controlPage + 1) % controlPageCount(); service.refreshMediaControls(); return; }
        // The settings object is changed in place and handed to autoSettings. "event:" toggles one
        // filter from CarStore.EVENTS and creates the filters object if it is missing; "language:"
        // is applied only when that voice exists and the locale is supported, and it also turns
        // auto-detect off.
        JSONObject s = store.settings();
        // Toggles the favorite of the stream set by the last update(); nothing happens while no
        // stream is set.
        if ("favorite".equals(action)) {
            if (!identity.isEmpty()) { store.toggleFavorite(identity); changed(); }
        }
        else if ("names".equals(action)) { CarStore.put(s, "includeUsername", !s.optBoolean("includeUsername")); service.autoSettings(s); }
        else if (action != null && action.startsWith("event:") && CarStore.EVENTS.contains(action.substring(6))) { JSONObject filters = s.optJSONObject("filters"); if (filters == null) filters = new JSONObject(); String event = action.substring(6); CarStore.put(filters, event, !filters.optBoolean(event)); CarStore.put(s, "filters", filters); service.autoSettings(s); }
        else if (action != null && action.startsWith("language:")) { String language = action.substring(9); JSONObject voices = s.optJSONObject("voices"); if (voices != null && voices.has(language) && LanguagePolicy.supportedLocale(language)) { CarStore.put(s, "language", language); CarStore.put(s, "autoDetect", false); service.autoSettings(s); } }
    }
    /**
     * Refreshes the streams folder so stars and favorite actions match the store, then shares the
     * data through the service.
     */
    void changed() { service.notifyChildrenChanged("streams"); service.sendSharedData(); }
    /**
     * Replaces the metadata with only a title and sets CONNECTING with an unknown position (-1).
     */
    void connecting(String broadcaster) { session.setMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, "@"+broadcaster+" · LIVE prüfen").build()); session.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions()).setState(PlaybackStateCompat.STATE_CONNECTING,-1,0).build()); }
    /**
     * Only the playback state changes; the current metadata and queue remain as they are.
     */
    void error(String message) { session.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions()).setState(PlaybackStateCompat.STATE_ERROR,-1,0).setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, message).build()); }
    /**
     * launchedFrom and queue must be non-null, because isEmpty is called on both.
     */
    void update(JSONObject contentCurrent, Collection<JSONObject> queue, boolean paused, boolean hearing, String launchedFrom, JSONObject livePlayback) {
        // Title cases: no content and no stream gives the app name, a stream without content gives
        // a waiting title, otherwise the shortened content text. The next item is the first
        // element of the queue.
        session.setActive(true); identity = launchedFrom; current = contentCurrent; String title = contentCurrent == null ? (launchedFrom.isEmpty() ? "VelnoLin Translation Test" : "@"+launchedFrom+" · Warten auf Beiträge") : shortText(contentCurrent.optString("text")); JSONObject next = queue.isEmpty() ? null : queue.iterator().next();
        // The media id is "stream:" plus the user while waiting and "event:" plus the event id
        // while content is shown; the description links to the history folder.
        session.setMetadata(new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, contentCurrent == null ? "stream:"+launchedFrom : "event:"+contentCurrent.optString("id"))
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, contentCurrent == null ? "" : contentCurrent.optString("user")+" · "+contentCurrent.optString("type"))
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, next == null ? "Keine weiteren Beiträge" : "Danach: "+shortText(next.optString("text")))
            .putString("android.media.metadata.DESCRIPTION_LINK_MEDIA_ID", "history").build());
        // The current item always goes first, so it is queue entry 0 whenever it is present.
        queueItems.clear(); List<MediaSessionCompat.QueueItem> visibleQueue = new ArrayList<>();
        if (contentCurrent != null) addQueue(visibleQueue, contentCurrent);
        // Pruning the identity map here keeps it from growing with events that have already
        // passed.
        for (JSONObject event: queue) addQueue(visibleQueue, event); queueIds.keySet().retainAll(queueItems.values()); session.setQueue(visibleQueue); session.setQueueTitle("Now & Next · TTS-Audio");
        // Priority is paused, then hearing, then STOPPED when there is neither content nor a
        // stream, otherwise BUFFERING. Example: not paused, not hearing, launchedFrom "anna", no
        // content gives BUFFERING.
        int state = paused ? PlaybackStateCompat.STATE_PAUSED : hearing ? PlaybackStateCompat.STATE_PLAYING : contentCurrent == null && launchedFrom.isEmpty() ? PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_BUFFERING;
        // The speed is 1 only while hearing; the position is reported as unknown.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setActions(actions()).setState(state, -1, hearing ? 1f : 0f);
        if (contentCurrent != null && !visibleQueue.isEmpty()) builder.setActiveQueueItemId(visibleQueue.get(0).getQueueId());
        // A server status with mode "error" overrides whichever state was chosen above and shows
        // the server's message.
        if (livePlayback != null) {
            JSONObject serverStatus = livePlayback.optJSONObject("status");
            if (serverStatus != null && "error".equals(serverStatus.optString("mode"))) builder.setState(PlaybackStateCompat.STATE_ERROR, -1, 0f).setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, serverStatus.optString("error"));
        }
        // The favorite button appears only while a stream is set, and its label and icon follow
        // the stored favorite state.
        if (!launchedFrom.isEmpty()) builder.addCustomAction("favorite", store.favorite(launchedFrom) ? "Favorit entfernen" : "Favorit hinzufügen", store.favorite(launchedFrom) ? R.drawable.ic_star_on : R.drawable.ic_star_off);
        // Je Seite zwei Schalter, dazu der Schalter zum Weiterblättern.
        List<PlaybackStateCompat.CustomAction> directControls = controls(); int pages = controlPageCount(); controlPage = controlPage % pages;
        for (int i = controlPage * 2; i < Math.min(directControls.size(), controlPage * 2 + 2); i++) builder.addCustomAction(directControls.get(i));
        builder.addCustomAction("controls:next", "Weitere Schalter · Seite " + (controlPage + 1) + " von " + pages, R.drawable.ic_auto_controls_on);
        session.setPlaybackState(builder.build());
    }
    /**
     * Rounds up half the control count, with at least one page.
     */
    private int controlPageCount() { return Math.max(1, (controls().size() + 1) / 2); }
    /**
     * Order: event filters in CarStore.EVENTS order, then the name toggle, then the supported
     * languages sorted. The names and eventIcons arrays are indexed in parallel with EVENTS and
     * hold 7 entries each.
     */
    private List<PlaybackStateCompat.CustomAction> controls() {
        JSONObject settings = store.settings(); JSONObject filters = settings.optJSONObject("filters"); List<PlaybackStateCompat.CustomAction> actions = new ArrayList<>();
        String[] names = {"Chatnachrichten", "Geschenke", "Neue Follower", "Geteilte LIVE-Streams", "Beitritte", "Likes", "Abonnements"};
        int[][] eventIcons = {{R.drawable.ic_auto_chat_on, R.drawable.ic_auto_chat_off}, {R.drawable.ic_auto_gift_on, R.drawable.ic_auto_gift_off}, {R.drawable.ic_auto_follow_on, R.drawable.ic_auto_follow_off}, {R.drawable.ic_auto_share_on, R.drawable.ic_auto_share_off}, {R.drawable.ic_auto_join_on, R.drawable.ic_auto_join_off}, {R.drawable.ic_auto_like_on, R.drawable.ic_auto_like_off}, {R.drawable.ic_auto_subscribe_on, R.drawable.ic_auto_subscribe_off}};
        for (int i = 0; i < CarStore.EVENTS.size(); i++) { String event = CarStore.EVENTS.get(i); boolean enabled = filters != null && filters.optBoolean(event); actions.add(toggle("event:"+event, names[i], enabled, eventIcons[i][enabled ? 0 : 1])); }
        boolean nameEnabled = settings.optBoolean("includeUsername");
        actions.add(toggle("names", "Namen vorlesen", nameEnabled, nameEnabled ? R.drawable.ic_auto_names_on : R.drawable.ic_auto_names_off));
        JSONObject voices = settings.optJSONObject("voices"); List<String> languages = new ArrayList<>();
        if (voices != null) for (Iterator<String> keys = voices.keys(); keys.hasNext(); ) { String language = keys.next(); if (LanguagePolicy.supportedLocale(language)) languages.add(language); }
        Collections.sort(languages);
        for (String language: languages) {
            // A language counts as selected only while auto-detect is off and it equals the stored
            // language.
            boolean selected = !settings.optBoolean("autoDetect") && language.equals(settings.optString("language"));
            actions.add(new PlaybackStateCompat.CustomAction.Builder("language:"+language, "Sprache " + language + ": " + (selected ? "ausgewählt" : "auswählen"), selected ? R.drawable.ic_auto_language_on : R.drawable.ic_auto_language_off).build());
        }
        return actions;
    }
    /**
     * The label shows the current state together with what tapping will do.
     */
    private PlaybackStateCompat.CustomAction toggle(String action, String name, boolean enabled, int icon) {
        return new PlaybackStateCompat.CustomAction.Builder(action, name + ": " + (enabled ? "AN · ausschalten" : "AUS · einschalten"), icon).build();
    }
    private void addQueue(List<MediaSessionCompat.QueueItem> output, JSONObject event) {
        // computeIfAbsent gives the same event object the same id across updates, while a new
        // object takes the next counter value.
        long id = queueIds.computeIfAbsent(event, ignored -> nextQueueId++); queueItems.put(id, event);
        output.add(new MediaSessionCompat.QueueItem(new MediaDescriptionCompat.Builder().setMediaId("queue:" + id).setTitle(shortText(event.optString("text"))).setSubtitle(event.optString("user")).build(), id));
    }
    /**
     * Texts over 100 characters become their first 97 characters plus an ellipsis, so 150
     * characters shrink to 98.
     */
    private static String shortText(String text) { return text.length() > 100 ? text.substring(0, 97) + "…" : text; }
    /**
     * The same set of actions is advertised in every state, including the error and connecting
     * states.
     */
    private long actions() { return PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM; }
}
