/*
 * Tracks requests to get a local text-to-speech voice ready for a language and reports each step
 * as JSON objects through the emit consumer. Public entry points reach the provider through
 * ensure, which creates one TextToSpeech client lazily and queues work until its init callback
 * arrives; every engine callback is posted to the main-looper handler. request reads the voice
 * inventory and then finishes at once, probes downloadable voices with silent synthesis, or opens
 * the provider's install screen. refresh polls every 1.5 s while some pending request is not
 * parked on a provider screen, and recheck must follow a return from that screen to rebuild the
 * client and inventory.
 */
package de.velnolin.translationtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Initiates provider voice-data inspection/preparation. It cannot bypass Android
 * speech-provider ownership; unsupported languages remain unsupported without
 * another installed engine.
 */
final class VoiceInstaller {
    private final Activity activity;
    private final Consumer<JSONObject> emit;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Language to elapsedRealtime at request start; a key's presence means the request is in
     * flight, and the value drives the 60-second timeout in refresh.
     */
    private final Map<String, Long> pending = new LinkedHashMap<>();
    // Voice names that must become locally installed before a request counts as complete.
    // Only voices from the requested language family are considered.
    private final Map<String, Set<String>> targetVoices = new LinkedHashMap<>();
    /**
     * Probe utterance id to the temporary WAV file it writes; the file is deleted when the
     * callback arrives, on finish, in recheck or on close.
     */
    private final Map<String, File> probeFiles = new LinkedHashMap<>();
    private final Map<String, String> probeLanguages = new LinkedHashMap<>();
    /**
     * Last probe outcome per language, appended to the timeout message so the user sees what the
     * provider last reported.
     */
    private final Map<String, String> probeNotes = new LinkedHashMap<>();
    /**
     * Languages whose provider screen was opened; refresh neither finishes nor times them out, and
     * they stay pending until recheck or finish.
     */
    private final Set<String> providerScreens = new LinkedHashSet<>();
    /**
     * Languages with a search in flight; Set.add rejects a duplicate search for the same language.
     */
    private final Set<String> searches = new LinkedHashSet<>();
    /**
     * Last search result per language; refresh recomputes each one that has no search in flight.
     */
    private final Map<String, JSONObject> searchStatuses = new LinkedHashMap<>();
    /**
     * Last install status per language, emitted again on every successful refresh.
     */
    private final Map<String, JSONObject> statuses = new LinkedHashMap<>();
    private final List<Runnable> waiting = new ArrayList<>();
    /**
     * One shared Runnable so removeCallbacks(poll) can cancel the previously scheduled refresh
     * before a new one is posted.
     */
    private final Runnable poll = this::refresh;
    private TextToSpeech client;
    private String engine;
    private boolean ready;
    /**
     * Generation of the current client; init and watchdog callbacks compare their captured value
     * so a superseded client's callbacks do nothing.
     */
    private int initialization;
    private int probeSequence;
    private boolean closed;

    VoiceInstaller(Activity activity, Consumer<JSONObject> emit) {
        this.activity = activity;
        this.emit = emit;
    }

    /**
     * Stores the status before emitting it, so refresh can later re-emit it or promote it to
     * ready; JSON failures are swallowed and nothing is stored or emitted.
     */
    private void state(String language, String state, String message) {
        try {
            JSONObject status = new JSONObject().put("kind", "voiceInstall")
                .put("language", language).put("state", state).put("message", message);
            statuses.put(language, status);
            emit.accept(status);
        } catch (Exception ignored) {}
    }

    void prepare(String language, boolean openInstaller) {
        prepare(language, openInstaller, false);
    }

    /**
     * Only emits actionRequired; the language is not made pending and no screen is opened.
     */
    void offerInstaller(String language) {
        if (closed || !LanguagePolicy.supportedLocale(language)) return;
        state(language, "actionRequired",
            "Open device voice settings, select the chosen language and download a voice there.");
    }

    /**
     * A language already pending is not restarted; a second call with openInstaller only reopens
     * the provider screen. With openInstaller the client is skipped and the provider screen opens
     * directly.
     */
    void prepare(String language, boolean openInstaller, boolean forceAdditional) {
        if (closed || !LanguagePolicy.supportedLocale(language)) return;
        if (pending.containsKey(language)) {
            if (openInstaller) openProvider(language);
            return;
        }
        // Start time for the 60-second limit checked in refresh.
        pending.put(language, SystemClock.elapsedRealtime());
        // Drops the previous attempt's probe note so a timeout message reports only this attempt.
        probeNotes.remove(language);
        // Either flag makes the request fresh; request replaces the placeholder with real names
        // when downloadable voices exist, and finishes noMore (dropping targets) when none do.
        if (forceAdditional || openInstaller) {
            // Placeholder name that no real voice carries, so completion waits for a recheck.
            targetVoices.put(language, Set.of("__waiting_for_additional_voice__"));
        }
        state(language, "checking", "Checking the active speech provider …");
        if (openInstaller) {
            if (engine == null) engine = LiveService.enginePackage;
            openProvider(language);
        } else {
            // openInstaller is false here, so request runs its inventory path with forceAdditional
            // as the fresh flag.
            ensure(() -> request(language, openInstaller, forceAdditional));
        }
    }

    /**
     * Runs the action at once when ready; otherwise queues it and starts at most one client. On
     * failed init every pending request ends with error and the queue is dropped; on success the
     * listener is registered, refresh runs, then queued actions run in order.
     */
    private void ensure(Runnable action) {
        if (ready) { action.run(); return; }
        waiting.add(action);
        if (client != null) return;
        // Captured generation lets both the init callback and the 15-second watchdog below detect
        // that they are stale.
        int generation = ++initialization;
        // A null package makes TextToSpeech use the default engine; the callback then records that
        // engine's name.
        engine = LiveService.enginePackage;
        client = new TextToSpeech(activity, status -> handler.post(() -> {
            // Ignores a late callback from a client that recheck, the watchdog or close has
            // already replaced or shut down.
            if (closed || generation != initialization) return;
            ready = status == TextToSpeech.SUCCESS;
            if (!ready) {
                for (String request : new ArrayList<>(pending.keySet()))
                    finish(request, "error", "Speech provider could not start. Open Android voice settings.");
                waiting.clear();
                client.shutdown();
                client = null;
                failSearches("Speech provider could not start. Try again or open voice settings.");
                return;
            }
            if (engine == null) engine = client.getDefaultEngine();
            // Probe callbacks are posted to the handler so probe bookkeeping and refresh run on
            // the main looper alongside everything else.
            client.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                public void onStart(String id) {}
                public void onDone(String id) {
                    handler.post(() -> probeFinished(id, TextToSpeech.SUCCESS));
                }
                public void onError(String id) {
                    handler.post(() -> probeFinished(id, TextToSpeech.ERROR));
                }
                public void onError(String id, int code) {
                    handler.post(() -> probeFinished(id, code));
                }
            });
            // The queue is copied and cleared first so an action that queues new work through
            // ensure cannot alter the list being iterated.
            List<Runnable> actions = new ArrayList<>(waiting);
            waiting.clear();
            // Inventory and statuses are emitted before queued actions, so searches and requests
            // act on a fresh snapshot.
            refresh();
            for (Runnable nextAction : actions) nextAction.run();
        }), engine);
        // Watchdog: if init has not succeeded within 15 s, bumping the generation makes a late
        // init callback return without effect.
        handler.postDelayed(() -> {
            if (closed || ready || generation != initialization) return;
            initialization++;
            waiting.clear();
            for (String request : new ArrayList<>(pending.keySet()))
                finish(request, "timeout",
                    "Speech provider did not respond. Try again or open voice settings.");
            if (client != null) client.shutdown();
            client = null;
            failSearches("Speech provider did not respond. Try again or open voice settings.");
        }, 15_000L);
    }

    /**
     * Keeps voices whose base language equals the request's, one per name, ordered by name through
     * the TreeMap. For example, request nb-NO and a voice tagged no-NO both reduce to nb. A null
     * inventory throws, and callers turn that into an error state.
     */
    private List<Voice> matching(String request) {
        Map<String, Voice> unique = new TreeMap<>();
        Set<Voice> voices = client.getVoices();
        if (voices == null) throw new IllegalStateException("Provider inventory unavailable");
        for (Voice voice : voices) {
            if (base(voice.getLocale().toLanguageTag()).equals(base(request))) {
                Voice previous = unique.get(voice.getName());
                // Prefer local over network voices, then installed over not-installed ones.
                if (previous == null
                    || (previous.isNetworkConnectionRequired() && !voice.isNetworkConnectionRequired())
                    || (previous.isNetworkConnectionRequired() == voice.isNetworkConnectionRequired()
                        && !installed(previous) && installed(voice)))
                    unique.put(voice.getName(), voice);
            }
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Takes the first subtag, split on hyphen or underscore and lowercased, and maps legacy codes,
     * e.g. NO_no gives no and then nb, and iw-IL gives he.
     */
    private static String base(String tag) {
        String language = tag.toLowerCase(Locale.ROOT).split("[-_]")[0];
        switch (language) {
            case "no": return "nb";
            case "tl": return "fil";
            case "iw": return "he";
            default: return language;
        }
    }

    /**
     * A voice counts as installed unless its feature set carries the not-installed flag; a null
     * feature set counts as installed.
     */
    private static boolean installed(Voice voice) {
        return voice.getFeatures() == null
            || !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
    }

    /**
     * The queued action checks membership again because failSearches may have cleared the set
     * while the client was starting.
     */
    void search(String language) {
        if (closed || !LanguagePolicy.supportedLocale(language) || !searches.add(language)) return;
        searchState(language, "checking", "Checking voices offered by the active provider …", 0, 0);
        ensure(() -> {
            if (!searches.contains(language)) return;
            try {
                updateSearch(language);
                searches.remove(language);
                // refresh runs updateSearch for this language again, now that it has left the
                // in-flight set, and also updates install statuses.
                refresh();
            } catch (Exception ignored) {
                searches.remove(language);
                searchState(language, "error", "Could not read the provider's voice inventory. This does not establish that the language is unsupported.", 0, 0);
            }
        });
    }

    /**
     * Splits matching voices into three disjoint counts and picks the first matching status: local
     * offers, then local installed, then network only; the engine's availability code is consulted
     * only when no voice is listed. Example: two local not-installed and one installed voice give
     * downloadable with counts 2 and 1. Codes of LANG_AVAILABLE or above (country and variant
     * levels included) give unlisted.
     */
    private void updateSearch(String language) {
        List<Voice> voices = matching(language);
        int localInstalled = (int) voices.stream().filter(voice ->
            installed(voice) && !voice.isNetworkConnectionRequired()).count();
        int localOffers = (int) voices.stream().filter(voice ->
            !installed(voice) && !voice.isNetworkConnectionRequired()).count();
        int networkOnly = (int) voices.stream().filter(Voice::isNetworkConnectionRequired).count();
        int availability = client.isLanguageAvailable(Locale.forLanguageTag(language));
        String message;
        String status;
        if (localOffers > 0) {
            status = "downloadable";
            message = localOffers + " local voice entries marked as needing data; "
                + localInstalled + " locally available. This is an offer, not a confirmed download.";
        } else if (localInstalled > 0) {
            status = "noMore";
            message = "No additional local voice data offers found. "
                + localInstalled + " local voice(s) available.";
        } else if (networkOnly > 0) {
            status = "networkOnly";
            message = "Only network voices are listed. These are not additional offline voice packs.";
        } else if (availability == TextToSpeech.LANG_NOT_SUPPORTED) {
            status = "unsupported";
            message = "Active provider reports this language unsupported. Another engine may offer it.";
        } else if (availability == TextToSpeech.LANG_MISSING_DATA) {
            status = "missingData";
            message = "Provider reports missing data but exposes no local voice pack. Use its installer/settings.";
        } else if (availability >= TextToSpeech.LANG_AVAILABLE) {
            status = "unlisted";
            message = "Provider reports language support but lists no local voice. Use its installer/settings.";
        } else {
            status = "error";
            message = "Provider availability could not be determined. Try refreshing or check settings.";
        }
        searchState(language, status, message + " Network voice entries: " + networkOnly + '.',
            localInstalled, localOffers);
    }

    /**
     * Voice entries are listed only while the client is ready and the state is not error; an
     * inventory failure leaves the list empty but still emits the summary.
     */
    private void searchState(String language, String status, String message, int installedCount, int offerCount) {
        try {
            JSONObject value = new JSONObject().put("kind", "voiceSearch")
                .put("language", language).put("state", status).put("message", message)
                .put("engine", engine != null ? engine : "Active Android provider")
                .put("installedCount", installedCount).put("downloadableCount", offerCount);
            JSONArray entries = new JSONArray();
            if (ready && !status.equals("error")) {
                try {
                    for (Voice voice : matching(language))
                        entries.put(new JSONObject().put("id", voice.getName())
                            .put("locale", voice.getLocale().toLanguageTag())
                            .put("network", voice.isNetworkConnectionRequired()).put("needsData", !installed(voice)));
                } catch (Exception ignored) {}
            }
            value.put("entries", entries);
            searchStatuses.put(language, value);
            emit.accept(value);
        } catch (Exception ignored) {}
    }

    /**
     * Marks both previously reported and in-flight languages as error, and clears the in-flight
     * set so queued search actions return early.
     */
    private void failSearches(String message) {
        Set<String> languages = new LinkedHashSet<>(searchStatuses.keySet());
        languages.addAll(searches);
        for (String language : languages) searchState(language, "error", message, 0, 0);
        searches.clear();
    }

    /**
     * forceOpen and freshRequest come from prepare's openInstaller and forceAdditional. A language
     * no longer pending, for example after cancel or the init watchdog, is skipped.
     */
    private void request(String language, boolean forceOpen, boolean freshRequest) {
        if (!pending.containsKey(language) || !ready || closed) return;
        if (forceOpen) { openProvider(language); return; }
        try {
            List<Voice> configuredVoices = matching(language);
            // A non-fresh request is satisfied by any local installed voice; a fresh one always
            // looks for more.
            if (!freshRequest && configuredVoices.stream().anyMatch(voice ->
                installed(voice) && !voice.isNetworkConnectionRequired())) {
                finish(language, "ready", "Installed voices are available."); return;
            }
            List<Voice> downloadable = new ArrayList<>();
            for (Voice voice : configuredVoices) {
                if (!installed(voice) && !voice.isNetworkConnectionRequired()) downloadable.add(voice);
            }
            // Every local not-installed voice becomes a target and is selected and probed; the
            // request stays pending only if at least one probe was accepted, and polling then
            // starts after 1.5 s.
            if (!forceOpen && !downloadable.isEmpty()) {
                Set<String> targets = new LinkedHashSet<>();
                for (Voice voice : downloadable) targets.add(voice.getName());
                targetVoices.put(language, targets);
                int accepted = 0;
                for (Voice voice : downloadable)
                    if (client.setVoice(voice) == TextToSpeech.SUCCESS && probe(language, voice)) accepted++;
                if (accepted > 0) {
                    state(language, "preparing", "Provider accepted " + accepted + " of " + targets.size()
                            + " local preparation checks. Silent verification requested; download progress is unavailable. "
                            + "Use provider installer if nothing becomes available.");
                    handler.removeCallbacks(poll); handler.postDelayed(poll, 1500L); return;
                }
                finish(language, "error", "Provider did not accept local voice verification. Use its installer/settings."); return;
            }
            // A fresh request with nothing downloadable ends as noMore instead of sending the user
            // to the provider.
            if (freshRequest && downloadable.isEmpty() && !forceOpen) {
                finish(language, "noMore", "No additional downloadable voices are advertised by the active provider.");
                return;
            }
            if (freshRequest && !downloadable.isEmpty()) {
                Set<String> targets = new LinkedHashSet<>();
                for (Voice voice : downloadable) targets.add(voice.getName());
                targetVoices.put(language, targets);
            }
            // Reported unsupported only when no voice is listed and the engine agrees; other
            // cases, such as network-only voices or missing data, fall through to the provider
            // screen.
            if (configuredVoices.isEmpty()
                && client.isLanguageAvailable(Locale.forLanguageTag(language))
                    == TextToSpeech.LANG_NOT_SUPPORTED) {
                finish(language, "unsupported", "This provider does not offer the language. Choose another engine in voice settings.");
                return;
            }
            openProvider(language);
        }
        catch (Exception ignored) {
            finish(language, "error", "Provider voice preparation could not be verified. Refresh voices or open Android voice settings.");
        }
    }

    /**
     * Tries the engine's install-data screen, then the system voice settings if that start throws;
     * if both fail the outer catch finishes with error. Polling stops because a parked request
     * waits for recheck.
     */
    private void openProvider(String language) {
        try {
            Intent intent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            if (engine != null) intent.setPackage(engine);
            try { activity.startActivity(intent); }
            catch (Exception ignored) { activity.startActivity(new Intent("com.android.settings.TTS_SETTINGS")); }
            providerScreens.add(language);
            state(language, "provider", "Select the chosen language in device voice settings, download a voice, then return to refresh the list.");
            handler.removeCallbacks(poll);
        } catch (Exception ignored) {
            finish(language, "error", "Provider installer is unavailable. Open Android voice settings.");
        }
    }

    /**
     * Synthesizes the locale's own language name (a German voice speaks Deutsch) into a cache
     * file. The id is registered before the call so the posted callback can resolve it, and true
     * means only that the provider accepted the job.
     */
    private boolean probe(String language, Voice voice) {
        try {
            String id = "voice-data-check-" + (++probeSequence);
            File file = File.createTempFile("voice-check-", ".wav", activity.getCacheDir());
            probeFiles.put(id, file);
            probeLanguages.put(id, language);
            String phrase = voice.getLocale().getDisplayLanguage(voice.getLocale());
            if (client.synthesizeToFile(phrase, new Bundle(), file, id) == TextToSpeech.SUCCESS) return true;
            file.delete();
            probeFiles.remove(id);
            probeLanguages.remove(id);
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * The file is deleted even when the request has already finished. No outcome finishes the
     * request here; refresh decides from the targets' install flags.
     */
    private void probeFinished(String id, int status) {
        File file = probeFiles.remove(id); if (file != null) file.delete();
        String language = probeLanguages.remove(id);
        if (closed || language == null || !pending.containsKey(language)) return;
        String note;
        if (status == TextToSpeech.ERROR_NOT_INSTALLED_YET)
            note = "Provider reports voice data not installed yet; download progress is unknown. Use its installer if needed.";
        else if (status == TextToSpeech.SUCCESS)
            note = "Silent synthesis completed; it may have used a fallback. Checking requested local voice flags …";
        else note = "Provider verification error " + status + ". Use its installer/settings; no download success is confirmed.";
        probeNotes.put(language, note);
        state(language, "preparing", note); refresh();
    }

    /**
     * Without targets any local installed voice completes the request; with targets, every named
     * target must be listed as local and installed. Example: targets A and B with B still flagged
     * not installed gives false, and the placeholder name never matches. Throws through matching
     * when the inventory is missing.
     */
    private boolean completed(String language) {
        Set<String> targets = targetVoices.get(language);
        List<Voice> voices = matching(language);
        if (targets == null) {
            return voices.stream().anyMatch(voice -> installed(voice) && !voice.isNetworkConnectionRequired());
        }
        return targets.stream().allMatch(name -> voices.stream().anyMatch(voice ->
            voice.getName().equals(name) && installed(voice) && !voice.isNetworkConnectionRequired()));
    }

    /**
     * Requests parked on a provider screen are dropped with a returned state rather than finished.
     * Other pending requests stay pending, and the client is always rebuilt so the inventory
     * reflects any download made meanwhile.
     */
    void recheck() {
        if (closed) return;
        for (String language : new ArrayList<>(providerScreens)) {
            pending.remove(language); targetVoices.remove(language);
            state(language, "returned", "Voice list will be refreshed after returning from device settings.");
        }
        providerScreens.clear();
        // The client is cleared and the generation bumped whether or not a client existed,
        // invalidating any init callback or watchdog still outstanding.
        if (client != null) client.shutdown(); client = null; ready = false; initialization++;
        // Deletes every probe, including those of requests still pending; their late callbacks
        // find no language and return.
        cleanupProbes(null);
        ensure(this::refresh);
    }

    /**
     * Reads the whole inventory, emits it as voices and keeps its string in deviceInventory, then
     * resolves pending requests, promotes settled statuses and recomputes searches. Any exception
     * marks all pending requests and searches as error.
     */
    void refresh() {
        if (closed) return;
        // If the shared engine setting no longer matches this client's engine, pending work fails
        // and the client is dropped so ensure builds one for the new engine.
        if (ready && LiveService.enginePackage != null && !LiveService.enginePackage.equals(engine)) {
            for (String request : new ArrayList<>(pending.keySet()))
                finish(request, "error", "Active speech provider changed. Check voices and try again.");
            client.shutdown(); client = null; ready = false;
        }
        if (!ready) { ensure(this::refresh); return; }
        try {
            JSONArray voices = new JSONArray();
            Set<Voice> androidVoices = client.getVoices();
            if (androidVoices == null) throw new IllegalStateException("Provider inventory unavailable");
            for (Voice voice : androidVoices)
                voices.put(new JSONObject().put("name", voice.getName()).put("voiceURI", voice.getName())
                    .put("lang", voice.getLocale().toLanguageTag()).put("installed", installed(voice))
                                    .put("localService", !voice.isNetworkConnectionRequired())
                    .put("quality", voice.getQuality()));
            deviceInventory = voices.toString();
            emit.accept(new JSONObject().put("kind", "voices").put("voices", voices));
            // Requests parked on a provider screen are neither completed nor timed out here;
            // others time out 60 s after their prepare call.
            for (String language : new ArrayList<>(pending.keySet())) {
                if (providerScreens.contains(language)) continue;
                if (completed(language)) finish(language, "ready", "Provider reports the requested local voice data available.");
                else if (SystemClock.elapsedRealtime() - pending.get(language) >= 60_000L)
                    finish(language, "timeout", "Provider did not confirm all requested local voices within 60 seconds. "
                        + probeNotes.getOrDefault(language, "No synthesis callback received.")
                        + " Open the provider installer or settings.");
            }
            // A settled status other than ready, returned or noMore, such as error, timeout,
            // cancelled or actionRequired, becomes ready once completed holds; targets kept after
            // such a finish must all be installed. Every stored status, including a newly promoted
            // one, is emitted again.
            for (String language : new ArrayList<>(statuses.keySet())) {
                if (!pending.containsKey(language) && !statuses.get(language).optString("state").equals("ready")
                    && !statuses.get(language).optString("state").equals("returned")
                    && !statuses.get(language).optString("state").equals("noMore")
                    && completed(language))
                    finish(language, "ready", "Installed voices are available.");
                emit.accept(statuses.get(language));
            }
            // An exception here, too, sends every recorded search to error through the catch
            // below.
            for (String language : new ArrayList<>(searchStatuses.keySet())) {
                if (!searches.contains(language)) updateSearch(language);
            }
        } catch (Exception ignored) {
            for (String language : new ArrayList<>(pending.keySet()))
                finish(language, "error", "Could not read provider voices. Try again or open voice settings.");
            for (String language : new ArrayList<>(searchStatuses.keySet())) {
                searchState(language, "error",
                    "Could not refresh the provider inventory. Previous offers are not verified; try again or use settings.",
                    0, 0);
            }
        }
        // Keeps at most one scheduled poll, and schedules one only while some pending request is
        // not waiting on a provider screen.
        handler.removeCallbacks(poll);
        if (pending.keySet().stream().anyMatch(language -> !providerScreens.contains(language)))
            handler.postDelayed(poll, 1500L);
    }

    /**
     * Targets survive every ending except ready and noMore, so a later refresh promotes the
     * language only when those same voices are installed.
     */
    private void finish(String language, String state, String message) {
        pending.remove(language); providerScreens.remove(language); cleanupProbes(language);
        if (state.equals("ready") || state.equals("noMore")) targetVoices.remove(language);
        state(language, state, message);
    }

    /**
     * A null language removes every probe; otherwise only that language's probes go.
     */
    private void cleanupProbes(String language) {
        for (String id : new ArrayList<>(probeFiles.keySet())) {
            if (language == null || language.equals(probeLanguages.get(id))) {
                File file = probeFiles.remove(id); file.delete(); probeLanguages.remove(id);
            }
        }
    }

    /**
     * Only in-flight requests are affected; the provider's own download is not stopped.
     */
    void cancel(String language) {
        if (pending.containsKey(language))
            finish(language, "cancelled", "Stopped waiting. The provider may continue its download; refresh voices later.");
    }

    /**
     * The closed flag makes every entry point and posted callback return, and all handler
     * callbacks, including poll and the init watchdog, are removed.
     */
    void close() {
        closed = true; handler.removeCallbacksAndMessages(null); cleanupProbes(null);
        if (client != null) client.shutdown();
    }

    /**
     * Latest inventory JSON written by refresh; volatile so a reader on another thread sees the
     * newest string.
     */
    static volatile String deviceInventory;
}
