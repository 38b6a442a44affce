/*
 * Reads a LIVE aloud. Commands arrive as intents carrying CarStore.commandToken(); the stream is
 * read by SharedStreamReader with this service as its Host. Each event is filtered, spam-checked,
 * cleaned, given a language, voice and effects, synthesized to a WAV, post-processed and played,
 * one at a time on the main thread. Every change goes to the media session (AutoMediaBridge) and
 * out as an UPDATE broadcast.
 */
package de.velnolin.translationtest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.support.v4.media.MediaBrowserCompat;
import android.widget.RemoteViews;

import androidx.media.MediaBrowserServiceCompat;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Service state is touched from two sides: the reader thread calls only the synchronized Host
 * methods, while everything else runs on the main handler. Callbacks from TTS, the translation and
 * language coordinators, the local backends and the reader are posted to main before they touch
 * state.
 */
public class LiveService extends MediaBrowserServiceCompat implements SharedStreamReader.Host {
    /**
     * Set true in onCreate and false in stop and onDestroy; current() and active() return false
     * once it is cleared, so the reader thread winds down.
     */
    static volatile boolean running;
    /**
     * Filled with the default engine's package after TTS initialises successfully; until then it
     * keeps its previous value.
     */
    static volatile String enginePackage;

    /**
     * Every state change runs on this handler, so the queue, the current item and the turn counter
     * need no locks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Live events are appended at the tail; repeats, replays, previews and queue selections are
     * pushed to the head so they are spoken next.
     */
    private final ArrayDeque<JSONObject> queue = new ArrayDeque<>();
    /**
     * Reset in commit when the committed account differs from the previous identity, so spam
     * history does not carry over between accounts.
     */
    private final TtsSpamGuard spamGuard = new TtsSpamGuard();
    /**
     * Maps a TTS utterance id to the step that continues after it. synthesized removes the entry,
     * so each id continues at most once, and cancelSpeech clears the map so late engine callbacks
     * find nothing.
     */
    private final Map<String, Consumer<Boolean>> synthesis = new HashMap<>();
    private CarStore store;
    AutoMediaBridge bridge;
    private JSONObject settings;
    private TextToSpeech tts;
    private boolean ttsReady;
    private MediaPlayer player;
    private VoiceLanguageCoordinator languages;
    private TranslationCoordinator translation;
    private File speechDir;
    /**
     * The account of the committed LIVE; empty while nothing is connected. An empty value lets a
     * refused command stop an idle service.
     */
    private String identity = "";
    /**
     * generation is bumped by each connect attempt, stop and destroy, and a reader attempt is
     * current only while its number matches. activeId is -1 when no stream is committed; nextId
     * only grows, so an old stream's id never matches again.
     */
    private int generation, activeId = -1, nextId;
    /**
     * pendingSocket is the connection the reader reported before commit; activeSocket is the one
     * adopted by commit. disconnect closes both.
     */
    private HttpURLConnection pendingSocket, activeSocket;
    /**
     * current is the item in progress, last is the most recent item that was fully heard (used by
     * repeat), and livePlayback is the latest status payload passed to the bridge.
     */
    private JSONObject current, last, livePlayback;
    /**
     * hearing is true only while a MediaPlayer has been started for this item; paused stops new
     * items from starting and stops the player from being started.
     */
    private boolean paused, hearing;
    /**
     * turn is incremented by speakNext and cancelSpeech; each asynchronous step captures it as
     * mine and returns when it no longer matches. utterances numbers the utterance ids, the local
     * ids and the fallback event ids.
     */
    private int turn, utterances;

    /** An explicit intent to this service, carrying the command token. */
    static Intent commandIntent(Context context, String action) {
        // The token comes from the store; onStartCommand compares it with the stored token and
        // refuses any intent that lacks it or carries a different one.
        return new Intent(context, LiveService.class).setAction(action)
                .putExtra("token", new CarStore(context).commandToken());
    }

    @Override public void onCreate() {
        super.onCreate();
        store = new CarStore(this);
        settings = store.settings();
        speechDir = new File(getCacheDir(), "speech");
        speechDir.mkdirs();
        bridge = new AutoMediaBridge(this, store);
        // Both coordinators get the main handler, so their results arrive on the same thread as
        // the rest of the state.
        languages = new VoiceLanguageCoordinator(new CompactVoiceLanguageBackend(this), main, 1500);
        translation = new TranslationCoordinator(new MlKitTranslationBackend(), main, 8000);
        running = true;
        // The init status is posted to main. On success speakNext drains anything queued in the
        // meantime, because speakNext returns early while ttsReady is false.
        tts = new TextToSpeech(this, status -> main.post(() -> {
            ttsReady = status == TextToSpeech.SUCCESS;
            if (!ttsReady) { audioError("Sprachausgabe konnte nicht gestartet werden."); return; }
            enginePackage = tts.getDefaultEngine();
            speakNext();
        }));
        // The engine calls these on its own thread. Each call is posted to main and routed by
        // utterance id to the continuation stored in synthesis.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { main.post(() -> synthesized(id, true)); }
            @Override public void onError(String id) { main.post(() -> synthesized(id, false)); }
        });
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the token check, so even a refused command puts up the foreground
        // notification before the service can stop.
        foreground();
        if (intent == null || !store.commandToken().equals(intent.getStringExtra("token"))) {
            AutoDiagnostics.record(this, "command", "refused without token");
            // A refused intent stops the service only when it is idle: no identity, no current
            // item and an empty queue. A running LIVE is left alone.
            if (identity.isEmpty() && current == null && queue.isEmpty()) stop();
            return START_NOT_STICKY;
        }
        // String.valueOf turns a missing action into "null", which reaches the default branch and
        // is recorded as unknown.
        String action = String.valueOf(intent.getAction());
        switch (action) {
            case "start": {
                String settingsText = intent.getStringExtra("settings");
                // The new settings are adopted before connecting, so the first events are filtered
                // with them.
                if (settingsText != null) adopt(CarStore.parse(settingsText));
                autoConnect(intent.getStringExtra("identity"));
                break;
            }
            case "hold": autoPause(false); break;
            case "resume": autoPlay(); break;
            case "skip": autoSkip(); break;
            case "stop": autoStop(); break;
            case "repeat": autoRepeat(); break;
            case "settings": adopt(CarStore.parse(intent.getStringExtra("settings"))); break;
            case "replayHistory": {
                // String.valueOf makes a missing id the string "null"; if no history entry
                // matches, nothing is replayed.
                JSONObject item = store.findHistory(String.valueOf(intent.getStringExtra("historyId")));
                if (item != null) autoReplay(item);
                break;
            }
            case "playSearch": bridge.callbacks.onPlayFromSearch(intent.getStringExtra("query"), null); break;
            case "preview": preview(intent.getStringExtra("language"), intent.getStringExtra("voice"),
                    CarStore.parse(intent.getStringExtra("previewEffects"))); break;
            case "volumeUp": case "volumeDown": {
                JSONObject changed = store.settings();
                // Reads the stored settings rather than the adopted ones and steps their volume.
                // autoSettings then persists the result and adopts it, and the next foreground()
                // shows the new percentage.
                CarStore.put(changed, "volume", VolumePolicy.step(changed.optDouble("volume", 1), action.equals("volumeUp")));
                autoSettings(changed);
                break;
            }
            default: AutoDiagnostics.record(this, "command", "unknown " + action);
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        // Bumping generation and clearing activeId makes current() and active() false for any
        // reader still running and drops events that are already posted.
        generation++;
        activeId = -1;
        disconnect();
        releasePlayer();
        if (tts != null) tts.shutdown();
        languages.close();
        translation.close();
        OptionalSpeechBackend.supertonic(this).release();
        OptionalSpeechBackend.piper(this).release();
        bridge.session.release();
        super.onDestroy();
    }

    // ---- media browser host, answered by the bridge ----

    @Override public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Browse queries are answered entirely by the bridge; this service only forwards them.
        return bridge.root(clientPackageName, clientUid, rootHints);
    }

    @Override public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(bridge.children(parentId));
    }

    @Override public void onLoadItem(String itemId, Result<MediaBrowserCompat.MediaItem> result) {
        result.sendResult(bridge.item(itemId));
    }

    @Override public void onSearch(String query, Bundle extras, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(bridge.search(query));
    }

    @Override public void onCustomAction(String action, Bundle extras, Result<Bundle> result) {
        // A null result reports success; an action the bridge does not handle is reported as an
        // error.
        if (bridge.browseAction(action, extras)) result.sendResult(null); else result.sendError(null);
    }

    // ---- commands shared by intents, the session and the car ----

    void autoPlay() {
        // When paused, resumes the prepared player and lets speakNext start queued work. When not
        // paused, it reconnects to the last stored account only if nothing is connected; otherwise
        // it does nothing.
        if (paused) {
            paused = false;
            if (player != null) { player.start(); hearing = true; }
            changed();
            speakNext();
        } else if (identity.isEmpty() && !store.last().isEmpty()) autoConnect(store.last());
    }

    /**
     * Returns at once if already paused. Synthesis already in progress continues, but play()
     * prepares without starting while paused and speakNext starts nothing new.
     */
    void autoPause(boolean fromHost) {
        if (paused) return;
        paused = true;
        if (player != null && player.isPlaying()) player.pause();
        hearing = false;
        if (fromHost) AutoDiagnostics.record(this, "reader", "paused by host");
        changed();
    }

    void autoStop() {
        // status() is built before stop() clears identity, so the stopped message still names the
        // account.
        send(status("stopped", "Getrennt."));
        stop();
    }

    void autoSkip() {
        // With nothing in progress, a skip only tries to start the next queued item.
        if (current == null) { speakNext(); return; }
        // cancelSpeech bumps turn, so every pending language, translation, synthesis or playback
        // callback for the skipped item drops out.
        cancelSpeech();
        current = null;
        changed();
        speakNext();
    }

    void autoRepeat() {
        JSONObject item = current != null ? current : last;
        if (item == null) return;
        // The item is copied through its JSON text, so the queued repeat is a separate object. It
        // keeps the stored "language", so language() does not detect again.
        JSONObject again = CarStore.parse(item.toString());
        // Only a repeat of the last heard item is flagged as a replay; repeating the item in
        // progress is not.
        if (item == last) CarStore.put(again, "_replay", true);
        queue.addFirst(again);
        // If something is speaking, autoSkip cancels it and the copy at the head starts next;
        // otherwise speakNext starts it directly.
        if (current != null) autoSkip(); else { changed(); speakNext(); }
    }

    void autoConnect(String name) {
        // Trims the name and removes one leading @, so " @name " becomes "name"; null becomes an
        // empty account that store.add may refuse.
        String account = name == null ? "" : name.trim().replaceFirst("^@", "");
        try {
            // A refused account raises IllegalArgumentException, whose message is sent both as an
            // error status and to the bridge.
            store.add(account, true);
        } catch (IllegalArgumentException refused) {
            send(status("error", refused.getMessage()));
            bridge.error(refused.getMessage());
            return;
        }
        // Each connect claims a new generation, so any earlier reader thread sees current(attempt)
        // false and stops reporting.
        int attempt = ++generation;
        bridge.connecting(account);
        send(status("connecting", "@" + account + " · LIVE prüfen"));
        sendSharedData();
        // The reader gets the attempt number and this service as Host; it reports back through
        // socket, commit, event, reconnect and rejected.
        Thread reader = new Thread(() -> SharedStreamReader.run(AppConfig.BASE_URL, attempt, account, ProfileHandle.valid(account), this), "live-reader");
        reader.setDaemon(true);
        reader.start();
    }

    void autoReplay(JSONObject item) {
        if (item == null) { bridge.error("Beitrag nicht mehr im Verlauf."); return; }
        // The history object itself is marked and queued, not a copy.
        CarStore.put(item, "_replay", true);
        queue.addFirst(item);
        changed();
        speakNext();
    }

    void autoSelectQueue(JSONObject item) {
        // Selecting the item already in progress does nothing; otherwise the item moves to the
        // head and autoSkip drops what is playing, so it is spoken next.
        if (item == current) return;
        queue.remove(item);
        queue.addFirst(item);
        autoSkip();
    }

    void autoSettings(JSONObject value) {
        store.settings(value);
        adopt(value);
    }

    void refreshMediaControls() {
        bridge.update(current, queue, paused, hearing, identity, livePlayback);
    }

    void sendSharedData() {
        send(SharedAppData.snapshot(this));
    }

    /**
     * The given object becomes the settings and is filled in place with every stored key it lacks,
     * so the caller's object changes too.
     */
    private void adopt(JSONObject value) {
        settings = value;
        // Merges the stored defaults so a partial settings object still has filters and language.
        JSONObject defaults = store.settings();
        for (Iterator<String> keys = defaults.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!settings.has(key)) CarStore.put(settings, key, defaults.opt(key));
        }
        changed();
        sendSharedData();
    }

    private void preview(String language, String voice, JSONObject effects) {
        // A tag that is not a supported locale is reduced by LanguagePolicy.canonical before the
        // sample text is chosen.
        String tag = LanguagePolicy.supportedLocale(language) ? language : LanguagePolicy.canonical(language);
        JSONObject item = new JSONObject();
        // elapsedRealtime keeps preview ids distinct between calls.
        CarStore.put(item, "id", "preview-" + SystemClock.elapsedRealtime());
        CarStore.put(item, "type", "preview");
        CarStore.put(item, "user", "");
        CarStore.put(item, "text", LanguageCatalogSample.sample(tag));
        CarStore.put(item, "language", tag);
        CarStore.put(item, "preview", true);
        if (voice != null) CarStore.put(item, "voice", voice);
        CarStore.put(item, "previewEffects", effects);
        // The predicate marks which queued items count as previews for PreviewQueue.
        PreviewQueue.prepend(queue, item, queued -> queued.optBoolean("preview"));
        // Only a preview in progress is cut short; a live item keeps playing and the new preview
        // waits at the head of the queue.
        if (current != null && current.optBoolean("preview")) autoSkip();
        else { changed(); speakNext(); }
    }

    private void stop() {
        // The generation bump and activeId reset come first, so reader callbacks and already
        // posted events are ignored while the rest is torn down.
        generation++;
        activeId = -1;
        identity = "";
        livePlayback = null;
        disconnect();
        queue.clear();
        cancelSpeech();
        current = null;
        paused = false;
        // Runs while running is still true, so the session, broadcast and notification show the
        // cleared state before the notification is removed.
        changed();
        running = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    // ---- SharedStreamReader.Host: called on the reader thread ----

    @Override public synchronized boolean current(int attempt) { return running && attempt == generation; }

    /**
     * True only for the stream id that commit last returned.
     */
    @Override public synchronized boolean active(int id) { return running && id == activeId; }

    @Override public synchronized void socket(int attempt, HttpURLConnection connection) {
        // Only the current attempt may register its connection, so disconnect can close a
        // connection that has not been committed yet.
        if (attempt == generation) pendingSocket = connection;
    }

    /**
     * Returns -1 for a stale attempt. Otherwise the new connection replaces the previous active
     * one, which is closed on a separate thread, and a fresh id is returned for the reader to pass
     * to event and reconnect.
     */
    @Override public synchronized int commit(int attempt, String account, String handle, HttpURLConnection connection, JSONObject status) {
        if (!running || attempt != generation) return -1;
        HttpURLConnection old = activeSocket;
        if (old != null && old != connection) new Thread(old::disconnect, "live-disconnect").start();
        activeSocket = connection;
        pendingSocket = null;
        activeId = ++nextId;
        main.post(() -> {
            // A different account clears the queue and the spam guard. A reconnect to the same
            // account keeps the queued events.
            if (!account.equals(identity)) { queue.clear(); spamGuard.reset(); }
            identity = account;
            livePlayback = status;
            send(status("live", "@" + account + " ist LIVE."));
            changed();
        });
        return activeId;
    }

    @Override public void event(int id, JSONObject payload) {
        // No lock is taken here; the id is compared on main, so events from a superseded stream
        // are dropped there.
        main.post(() -> { if (id == activeId) accept(payload); });
    }

    @Override public void reconnect(int id, String account) {
        main.post(() -> send(status("reconnecting", "Verbindung zu @" + account + " wird erneuert.")));
        // After 2000 ms it reconnects only if this stream is still the active one and the service
        // still runs; a stop or a newer connect in between cancels it.
        main.postDelayed(() -> { if (id == activeId && running) autoConnect(account); }, 2000);
    }

    /**
     * The attempt number is not compared, so a rejection is shown whichever attempt reported it.
     */
    @Override public void rejected(int attempt, String message) {
        main.post(() -> {
            send(status("error", message));
            bridge.error(message);
        });
    }

    private synchronized void disconnect() {
        for (HttpURLConnection connection : new HttpURLConnection[] {pendingSocket, activeSocket}) {
            if (connection == null) continue;
            // Each disconnect runs on its own thread, off the caller's thread.
            new Thread(connection::disconnect, "live-disconnect").start();
        }
        pendingSocket = activeSocket = null;
    }

    // ---- events ----

    private void accept(JSONObject payload) {
        // Payloads other than events only update livePlayback, and only when they carry a "status"
        // object; anything else is ignored.
        if (!"event".equals(payload.optString("kind"))) {
            if (payload.optJSONObject("status") != null) { livePlayback = payload; changed(); }
            return;
        }
        // The event can come nested under "event" or be the payload itself.
        JSONObject event = payload.optJSONObject("event") == null ? payload : payload.optJSONObject("event");
        String type = event.optString("type");
        JSONObject filters = settings.optJSONObject("filters");
        // The type must be a known event type and its filter must be on; a settings object without
        // filters drops every event.
        if (!CarStore.EVENTS.contains(type) || filters == null || !filters.optBoolean(type)) return;
        JSONObject profile = event.optJSONObject("user") == null ? new JSONObject() : event.optJSONObject("user");
        String handle = ProfileHandle.from(profile);
        String raw = event.optString("text");
        if (new SpamPreferences(this).enabled()) {
            // The guard gets the raw text, the handle and the current time; a non-empty reason
            // means the event is skipped, and the reason is logged.
            String reason = spamGuard.check(raw, handle, System.currentTimeMillis());
            if (!reason.isEmpty()) {
                JSONObject row = new JSONObject();
                CarStore.put(row, "operation", reason);
                SpeechDiagnostics.record(this, "spam-skipped", row);
                return;
            }
        }
        JSONObject item = new JSONObject();
        // Without an event id, a local "event-N" id is drawn from the counter that also numbers
        // utterances.
        CarStore.put(item, "id", event.optString("id", "event-" + (++utterances)));
        CarStore.put(item, "type", type);
        CarStore.put(item, "user", handle.isEmpty() ? profile.optString("displayName") : "@" + handle);
        CarStore.put(item, "name", SpeechPolicy.spokenUsername(handle, profile.optString("displayName"), "Unknown",
                settings.optString("namePrivacy", "account")));
        CarStore.put(item, "text", raw);
        // Saved so play() can log how long the item waited between being queued and the start of
        // synthesis.
        CarStore.put(item, "_queuedAt", SystemClock.elapsedRealtime());
        queue.add(item);
        changed();
        speakNext();
    }

    private void speakNext() {
        // Only one item is in progress at a time. Each finish, skip, resume or new event calls
        // this again to take the next item.
        if (!ttsReady || paused || current != null || queue.isEmpty()) return;
        current = queue.poll();
        // The turn captured here lets every asynchronous step below tell whether the item was
        // skipped or cancelled in the meantime.
        int mine = ++turn;
        changed();
        language(current, language -> {
            if (mine != turn) return;
            translate(current, language, (text, spokenLanguage) -> {
                if (mine != turn) return;
                // Null text means translation asked for the event to be dropped, so it ends
                // unheard.
                if (text == null) { finish(mine, false); return; }
                speak(mine, current, text, spokenLanguage);
            });
        });
    }

    /** The stored, fixed or detected language of an item. */
    private void language(JSONObject item, Consumer<String> done) {
        // A stored language wins, which covers previews, repeats and translated items. Detection
        // is used only when autoDetect is on and the text is not blank; otherwise the fixed
        // settings language is used.
        String fixed = LanguagePolicy.canonical(settings.optString("language", "en-US"));
        if (item.has("language")) { done.accept(item.optString("language")); return; }
        String text = item.optString("text");
        if (!settings.optBoolean("autoDetect") || text.trim().isEmpty()) { done.accept(fixed); return; }
        List<String> candidates = new ArrayList<>();
        JSONObject voices = settings.optJSONObject("voices");
        // Candidates are the languages that have a configured voice, with the fixed language put
        // first if missing; for example voices for de-DE and fr-FR with fixed en-US give [en-US,
        // de-DE, fr-FR].
        if (voices != null) for (Iterator<String> keys = voices.keys(); keys.hasNext(); ) candidates.add(keys.next());
        if (!candidates.contains(fixed)) candidates.add(0, fixed);
        if ("hybrid".equals(VoiceLanguagePreferences.mode(this))) {
            // Hybrid mode asks the coordinator asynchronously; otherwise the policy resolves
            // synchronously.
            languages.run(text, candidates, fixed, decision -> done.accept(decision.locale));
        } else {
            done.accept(LanguagePolicy.resolve(text, fixed, true, candidates, null));
        }
    }

    /**
     * A null text tells speakNext to end the item without speaking.
     */
    interface Spoken { void accept(String text, String language); }

    /**
     * Translation to the chosen target when it is on; a failed translation keeps the original or,
     * when the fallback says skip, drops the event (null text).
     */
    private void translate(JSONObject item, String language, Spoken done) {
        // The chosen language is stored first, so a repeat of this item reuses it instead of
        // detecting again.
        CarStore.put(item, "language", language);
        String text = item.optString("text");
        TranslationPreferences preferences = new TranslationPreferences(this);
        // Translation is skipped when it is off, for previews and for blank text; the text is then
        // spoken in the detected language.
        if (!preferences.enabled() || item.optBoolean("preview") || text.trim().isEmpty()) { done.accept(text, language); return; }
        String target = preferences.target(settings.optString("language", "en-US"));
        translation.run(text, target, preferences.source(), preferences.skip(), new TranslationCoordinator.Done<TranslationCoordinator.Result>() {
            @Override public void success(TranslationCoordinator.Result result) {
                CarStore.put(item, "translationStatus", result.status);
                JSONObject row = new JSONObject();
                CarStore.put(row, "operation", result.status);
                CarStore.put(row, "locale", target);
                CarStore.put(row, "ms", result.millis);
                SpeechDiagnostics.record(LiveService.this, "translation", row);
                // The skip fallback drops the event.
                if (result.skip) { done.accept(null, language); return; }
                // Only the translated, same_main and notation statuses use the result text and
                // switch the language to the target. Any other status, and a failure, speaks the
                // original in the detected language.
                if (!java.util.Arrays.asList("translated", "same_main", "notation").contains(result.status)) { done.accept(text, language); return; }
                CarStore.put(item, "translation", result.text);
                CarStore.put(item, "language", target);
                done.accept(result.text, target);
            }

            @Override public void failure(String reason) { done.accept(text, language); }
        });
    }

    /**
     * The name is spoken in the base settings language and the message in the item's language. For
     * a join with no text, JoinSpeech provides the message, given whether a name will be spoken.
     */
    private void speak(int mine, JSONObject item, String text, String language) {
        String type = item.optString("type");
        boolean names = settings.optBoolean("includeUsername");
        String base = LanguagePolicy.canonical(settings.optString("language", "en-US"));
        String name = names ? item.optString("name") : "";
        String message = SpeechPolicy.message(text, language);
        if (type.equals("join") && message.isEmpty()) message = JoinSpeech.text(language, name.isEmpty());
        // Nothing to say ends the item as unheard, so it does not become last and is not stored as
        // completed.
        if (message.isEmpty() && name.isEmpty()) { finish(mine, false); return; }
        List<SpeechSegment> segments = new ArrayList<>();
        if (!name.isEmpty()) segments.add(segment(type, name, base, item));
        if (!message.isEmpty()) segments.add(segment(type, message, language, item));
        // Neighbouring parts that sound the same are read as one.
        for (int i = segments.size() - 1; i > 0; i--) {
            if (segments.get(i).sameSound(segments.get(i - 1))) {
                segments.set(i - 1, segments.get(i - 1).text(segments.get(i - 1).text + " " + segments.get(i).text));
                segments.remove(i);
            }
        }
        // The spoken form is what the broadcast and the notification show instead of the raw text.
        CarStore.put(item, "spoken", String.join(" ", segmentTexts(segments)));
        if (item.optString("text").isEmpty()) CarStore.put(item, "text", message);
        String voiceId = voiceId(language, item);
        // A local preset picks the backend: a LocalVoicePolicy preset uses the Supertonic backend,
        // otherwise a Piper preset uses Piper. The effect comes from the first segment only.
        if (!LocalVoicePolicy.preset(voiceId, language).isEmpty() || !PiperVoicePolicy.preset(voiceId, language).isEmpty()) {
            OptionalSpeechBackend backend = LocalVoicePolicy.preset(voiceId, language).isEmpty()
                    ? OptionalSpeechBackend.piper(this) : OptionalSpeechBackend.supertonic(this);
            JSONObject request = new JSONObject();
            CarStore.put(request, "voice", voiceId);
            CarStore.put(request, "language", language);
            CarStore.put(request, "rate", settings.optDouble("rate", 1));
            CarStore.put(request, "turn", mine);
            CarStore.put(request, "effect", segments.get(0).effect.texture);
            CarStore.put(request, "amount", segments.get(0).effect.amount);
            // If the backend is not accepted or the voice is not ready, the code falls through to
            // system TTS with the same segments.
            if (backend.accepted() && backend.ready(voiceId)) {
                String utterance = "local-" + (++utterances);
                // Supertonic's generated voice says so first.
                String disclosure = LocalVoicePolicy.preset(voiceId, language).isEmpty() ? "" : LocalVoicePolicy.disclosure(language);
                // The local voice gets all segment texts joined into one string, with the
                // disclosure in front for Supertonic. The request carries the turn so later stages
                // can drop a stale result.
                main.post(new LocalSpeechStart(this, disclosure + String.join(" ", segmentTexts(segments)), request, backend, speechDir, utterance));
                return;
            }
        }
        synthesize(mine, segments, 0, new ArrayList<>(), SystemClock.elapsedRealtime());
    }

    private static List<String> segmentTexts(List<SpeechSegment> segments) {
        List<String> texts = new ArrayList<>();
        for (SpeechSegment segment : segments) texts.add(segment.text);
        return texts;
    }

    private String voiceId(String language, JSONObject item) {
        // An item's own voice wins (previews, and the fallback copy set to "auto"); otherwise the
        // per-language entry, then "auto".
        if (item.has("voice")) return item.optString("voice");
        JSONObject voices = settings.optJSONObject("voices");
        return voices == null ? "auto" : voices.optString(language, "auto");
    }

    private SpeechSegment segment(String type, String text, String language, JSONObject item) {
        VoiceEffects.Config effect = VoiceEffects.resolve(settings, language, item);
        Voice voice = null;
        String wanted = voiceId(language, item);
        Locale locale = Locale.forLanguageTag(language);
        Set<Voice> voices = tts.getVoices();
        if (voices != null) {
            // An exact voice name match is tried first.
            for (Voice candidate : voices) if (candidate.getName().equals(wanted)) voice = candidate;
            if (voice == null) for (Voice candidate : voices)
                if (candidate.getLocale().getLanguage().equals(locale.getLanguage()) && (voice == null || candidate.getLocale().equals(locale))) voice = candidate;
        }
        // Rate comes from the settings and pitch from the resolved effect.
        return new SpeechSegment(type, text, language, voice, effect, (float) settings.optDouble("rate", 1), (float) effect.pitch);
    }

    /** Synthesizes the segments one after another, then post-processes and plays them. */
    private void synthesize(int mine, List<SpeechSegment> segments, int index, List<File> files, long start) {
        // Each segment is written to its own WAV file. The next segment starts only from the
        // previous one's continuation, so the shared engine's voice, pitch and rate settings are
        // not overlapped.
        if (mine != turn) return;
        if (index == segments.size()) { play(mine, files, 0, start); return; }
        SpeechSegment segment = segments.get(index);
        String utterance = "tts-" + (++utterances);
        File file = new File(speechDir, utterance + ".wav");
        // The engine is configured per segment, because voice, pitch and rate are engine-wide
        // settings.
        if (segment.voice != null) tts.setVoice(segment.voice); else tts.setLanguage(Locale.forLanguageTag(segment.language));
        tts.setPitch(segment.pitch);
        tts.setSpeechRate(segment.rate);
        synthesis.put(utterance, ok -> {
            // A stale turn deletes the file it just received and stops the chain.
            if (mine != turn) { file.delete(); return; }
            if (!ok || !file.isFile()) { audioError("Sprachausgabe konnte den Beitrag nicht erzeugen."); finish(mine, false); return; }
            try {
                // Volume and texture are applied to the file in place before playback; the header
                // read afterwards supplies the logged length, frames and bytes.
                WavGain.apply(file, settings.optDouble("volume", 1));
                WavTexture.apply(file, segment.effect.texture, segment.effect.amount);
                WavInfo info = WavInfo.read(file);
                JSONObject row = new JSONObject();
                CarStore.put(row, "operation", utterance);
                CarStore.put(row, "part", index);
                CarStore.put(row, "locale", segment.language);
                CarStore.put(row, "ms", SystemClock.elapsedRealtime() - start);
                CarStore.put(row, "audioMs", info.millis());
                CarStore.put(row, "frames", info.frames);
                CarStore.put(row, "bytes", info.bytes);
                CarStore.put(row, "gain", settings.optDouble("volume", 1));
                CarStore.put(row, "rate", segment.rate);
                CarStore.put(row, "segments", segments.size());
                SpeechDiagnostics.record(this, "system-tts", row);
            } catch (Exception error) {
                file.delete();
                audioError("Audio nicht lesbar: " + error.getMessage());
                finish(mine, false);
                return;
            }
            files.add(file);
            synthesize(mine, segments, index + 1, files, start);
        });
        // When the engine refuses the request, the stored continuation is run at once as a
        // failure, which ends the item.
        if (tts.synthesizeToFile(segment.text, new Bundle(), file, utterance) != TextToSpeech.SUCCESS) synthesized(utterance, false);
    }

    private void synthesized(String utterance, boolean ok) {
        // Removing the entry makes a second callback for the same id, or one arriving after
        // cancelSpeech cleared the map, do nothing.
        Consumer<Boolean> next = synthesis.remove(utterance);
        if (next != null) next.accept(ok);
    }

    private void play(int mine, List<File> files, int index, long start) {
        // A stale turn deletes every file of the item and stops.
        if (mine != turn) { for (File file : files) file.delete(); return; }
        if (index == files.size()) { finish(mine, true); return; }
        File file = files.get(index);
        // Only one player exists at a time; the previous one is released before each file.
        releasePlayer();
        try {
            player = new MediaPlayer();
            player.setDataSource(file.getPath());
            // Each file is deleted when it has played, and the next file follows only if the turn
            // is unchanged; after the last file, finish marks the item heard.
            player.setOnCompletionListener(done -> {
                file.delete();
                if (mine == turn) play(mine, files, index + 1, start);
            });
            // Returning true marks the error as handled, so the completion listener does not run
            // as well; the item ends unheard.
            player.setOnErrorListener((failed, what, extra) -> {
                audioError("Wiedergabe fehlgeschlagen (" + what + ").");
                finish(mine, false);
                return true;
            });
            player.prepare();
            // When paused, the player is prepared but not started; autoPlay starts it later.
            if (!paused) { player.start(); hearing = true; }
            JSONObject row = new JSONObject();
            CarStore.put(row, "operation", file.getName().replace(".wav", ""));
            CarStore.put(row, "playerMs", SystemClock.elapsedRealtime() - start);
            // queueMs is the time from queueing to the start of synthesis; queued at 10000 ms and
            // started at 12500 ms gives 2500. Items without _queuedAt log 0.
            CarStore.put(row, "queueMs", start - current.optLong("_queuedAt", start));
            SpeechDiagnostics.record(this, "player-start", row);
            changed();
        } catch (Exception error) {
            file.delete();
            audioError("Wiedergabe fehlgeschlagen: " + error.getMessage());
            finish(mine, false);
        }
    }

    /** Plays a WAV that a local voice wrote, after the same volume and texture steps. */
    private void playLocal(int mine, File file, JSONObject request) {
        // WavInfo.read only checks that the processed file can still be read; its result is not
        // used.
        if (mine != turn) { file.delete(); return; }
        try {
            WavGain.apply(file, settings.optDouble("volume", 1));
            WavTexture.apply(file, request.optString("effect", "neutral"), request.optDouble("amount"));
            WavInfo.read(file);
        } catch (Exception error) {
            file.delete();
            audioError("Audio nicht lesbar: " + error.getMessage());
            finish(mine, false);
            return;
        }
        // Timing for the player diagnostics starts here, not when the item began.
        play(mine, Collections.singletonList(file), 0, SystemClock.elapsedRealtime());
    }

    /** Runs the local voice on its backend; its answer comes back through LocalSpeechDone. */
    static void speakLocally(LiveService service, String instructions, JSONObject request, OptionalSpeechBackend backend, File dir, String id) {
        // The turn is checked before the backend runs, so a skipped item starts no local
        // synthesis.
        if (request.optInt("turn") != service.turn) return;
        // The backend's success flag is not passed on; localSpeechDone decides only by whether the
        // output file exists.
        backend.speak(request.optString("voice"), request.optString("language"), instructions, request.optDouble("rate", 1),
                new File(dir, id + ".wav"), ok -> service.main.post(new LocalSpeechDone(service, instructions, request, backend, dir, id)));
    }

    /** The local voice's WAV is played when it was written; otherwise system TTS reads instead. */
    static void localSpeechDone(LiveService service, String instructions, JSONObject request, OptionalSpeechBackend backend, File dir, String id) {
        int mine = request.optInt("turn");
        File output = new File(dir, id + ".wav");
        // A stale turn, or an item already finished, discards whatever the backend wrote.
        if (mine != service.turn || service.current == null) { output.delete(); return; }
        if (output.isFile()) { service.playLocal(mine, output, request); return; }
        // The fallback speaks the whole local text, disclosure included, as one system TTS
        // segment. The item copy has voice "auto", so segment() chooses by locale instead of
        // looking for the local voice name.
        SpeechSegment fallback = service.segment(service.current.optString("type"), instructions, request.optString("language"), service.withoutVoice(service.current));
        service.synthesize(mine, new ArrayList<>(Collections.singletonList(fallback)), 0, new ArrayList<>(), SystemClock.elapsedRealtime());
    }

    private JSONObject withoutVoice(JSONObject item) {
        // The copy keeps the voice setting of the item in progress as it was.
        JSONObject copy = CarStore.parse(item.toString());
        CarStore.put(copy, "voice", "auto");
        return copy;
    }

    private void finish(int mine, boolean heard) {
        // A stale turn or an item already finished is ignored, so an item ends only once.
        if (mine != turn || current == null) return;
        JSONObject item = current;
        releasePlayer();
        hearing = false;
        current = null;
        if (heard) {
            // Only heard items become last and are stored as completed.
            last = item;
            store.completed(item);
            sendSharedData();
        }
        changed();
        // The queue continues with the next item whether this one was heard or not.
        speakNext();
    }

    private void cancelSpeech() {
        // Bumping the turn invalidates every pending step; the other calls stop work already
        // running. current is not cleared here; callers do that.
        turn++;
        synthesis.clear();
        if (tts != null) tts.stop();
        languages.cancel();
        translation.cancel();
        OptionalSpeechBackend.supertonic(this).cancel();
        OptionalSpeechBackend.piper(this).cancel();
        releasePlayer();
        hearing = false;
    }

    private void releasePlayer() {
        if (player != null) { player.release(); player = null; }
    }

    // ---- state out: session, notification, broadcasts ----

    private void changed() {
        // Each change goes to the session, to the UPDATE broadcast and, while running, to the
        // notification.
        refreshMediaControls();
        JSONObject playback = new JSONObject();
        CarStore.put(playback, "kind", "playback");
        CarStore.put(playback, "identity", identity);
        CarStore.put(playback, "paused", paused);
        CarStore.put(playback, "hearing", hearing);
        CarStore.put(playback, "queue", queue.size());
        // The spoken form is preferred, falling back to the raw text.
        CarStore.put(playback, "text", current == null ? "" : current.optString("spoken", current.optString("text")));
        CarStore.put(playback, "user", current == null ? "" : current.optString("user"));
        CarStore.put(playback, "type", current == null ? "" : current.optString("type"));
        send(playback);
        if (running) foreground();
    }

    private JSONObject status(String state, String message) {
        JSONObject value = new JSONObject();
        CarStore.put(value, "kind", "status");
        CarStore.put(value, "state", state);
        // identity is read when the status is built, so the message names the account at that
        // moment.
        CarStore.put(value, "identity", identity);
        CarStore.put(value, "message", message);
        return value;
    }

    private void audioError(String message) {
        JSONObject value = new JSONObject();
        CarStore.put(value, "kind", "audioError");
        CarStore.put(value, "message", message);
        send(value);
    }

    private void send(JSONObject payload) {
        // The broadcast is limited to this app's package and carries the JSON as a string extra.
        sendBroadcast(new Intent("de.velnolin.translationtest.UPDATE").setPackage(getPackageName()).putExtra("payload", payload.toString()));
    }

    private void foreground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists changes nothing except its name and importance
        // rules allow, so calling this on every update is harmless.
        manager.createNotificationChannel(new NotificationChannel("live", "LIVE vorlesen", NotificationManager.IMPORTANCE_LOW));
        double volume = settings == null ? 1 : settings.optDouble("volume", 1);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_volume);
        // settings can still be null during the first command before onCreate finished loading, so
        // the volume falls back to 1.
        views.setTextViewText(R.id.notification_volume, "Lautstärke " + VolumePolicy.percent(volume) + " %");
        views.setOnClickPendingIntent(R.id.volume_down, command("volumeDown", 1));
        views.setOnClickPendingIntent(R.id.volume_up, command("volumeUp", 2));
        Notification notification = new Notification.Builder(this, "live")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(identity.isEmpty() ? "VelnoLin Translation Test" : "@" + identity)
                .setContentText(current == null ? (paused ? "Pausiert" : "Warten auf Beiträge") : current.optString("spoken", current.optString("text")))
                .setCustomContentView(views)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .addAction(new Notification.Action.Builder(null, paused ? "Fortsetzen" : "Pause", command(paused ? "resume" : "hold", 3)).build())
                .addAction(new Notification.Action.Builder(null, "Überspringen", command("skip", 4)).build())
                .addAction(new Notification.Action.Builder(null, "Trennen", command("stop", 5)).build())
                .build();
        // The same notification id is reused, so each call updates the one notification instead of
        // adding another.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    private PendingIntent command(String action, int request) {
        // Distinct request codes keep the five buttons apart, and FLAG_UPDATE_CURRENT refreshes
        // the token extra in an existing PendingIntent.
        return PendingIntent.getService(this, request, commandIntent(this, action), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
