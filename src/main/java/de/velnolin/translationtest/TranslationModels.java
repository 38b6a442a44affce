/*
 * Tracks which on-device ML Kit translation models are installed, queued, downloading or being
 * deleted, and reports that state as JSON. One shared instance holds the sets, the state map and
 * the FIFO queue under its own lock, and ML Kit task callbacks take that lock again before
 * touching them. refresh() rebuilds the installed set from the downloaded-model list, enqueue()
 * feeds the queue that next() drains one download at a time, and delete() removes a model. Each
 * change is broadcast as an UPDATE intent restricted to this package, carrying the info() payload.
 */
package de.velnolin.translationtest;

import android.content.Context;
import android.content.Intent;

import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class TranslationModels {
  private static TranslationModels instance;
  private final Context context;
  /**
   * Base language codes, as returned by TranslationPolicy.base, of the models ML Kit reports as
   * downloaded.
   */
  private final Set<String> installed = new HashSet<>();
  /**
   * Codes that are queued or downloading, in insertion order; delete() refuses any code still in
   * here.
   */
  private final Set<String> pending = new LinkedHashSet<>();
  /**
   * Last known status per code, such as queued, downloading, offline or download_failed; info()
   * prefers it over the plain installed flag.
   */
  private final Map<String, String> states = new HashMap<>();
  private final ArrayDeque<String> queue = new ArrayDeque<>();
  /**
   * Code of the download in flight, or null; next() starts nothing while it is set.
   */
  private String active;
  /**
   * True only after an inventory query succeeds; a failed query sets it back to false.
   */
  private boolean inventoryReady;
  private TranslationModels(Context c) { context = c; }
  /**
   * Stores the application context rather than the caller's, because the static instance lives as
   * long as the process.
   */
  static synchronized TranslationModels get(Context c) { if (instance == null) instance = new TranslationModels(c.getApplicationContext()); return instance; }
  synchronized JSONObject info() {
    JSONObject payload = new JSONObject(); JSONArray languages = new JSONArray();
    // Sorted so the language list has a stable order by code.
    for (String code : new TreeSet<>(TranslateLanguage.getAllLanguages())) {
      JSONObject language = new JSONObject(); CarStore.put(language, "code", code);
      CarStore.put(language, "name", Locale.forLanguageTag(code).getDisplayName(Locale.GERMAN));
      CarStore.put(language, "installed", installed.contains(code));
      // English is reported as the pivot and is never downloaded; for other codes a recorded state
      // wins over installed/missing, so a queued code shows queued.
      CarStore.put(language, "status", code.equals("en") ? "sdk_english_pivot" : states.getOrDefault(code, installed.contains(code) ? "installed" : "missing"));
      // Every non-English code gets the same fixed estimate; no exact size is known, so exactBytes
      // is null.
      CarStore.put(language, "approxBytes", code.equals("en") ? 0 : 30000000);
      CarStore.put(language, "exactBytes", JSONObject.NULL); languages.put(language);
    }
    TranslationPreferences preferences = new TranslationPreferences(context);
    CarStore.put(payload, "kind", "translationModels");
    CarStore.put(payload, "enabled", preferences.enabled());
    CarStore.put(payload, "fallback", preferences.skip() ? "skip" : "original");
    CarStore.put(payload, "target", preferences.target(new CarStore(context).settings().optString("language", "en-US")));
    CarStore.put(payload, "independentTarget", true);
    CarStore.put(payload, "languages", languages); CarStore.put(payload, "capability", "live-translation.v1");
    CarStore.put(payload, "free", true); CarStore.put(payload, "experimental", true);
    CarStore.put(payload, "requiresAccount", false); CarStore.put(payload, "requiresPurchase", false);
    CarStore.put(payload, "engine", "Google ML Kit on device");
    CarStore.put(payload, "sourceMode", preferences.source().equals("auto") ? "automatic-all-supported" : "manual");
    CarStore.put(payload, "sourceChoice", preferences.source());
    CarStore.put(payload, "supportedSources", new JSONArray(new TreeSet<>(TranslateLanguage.getAllLanguages())));
    CarStore.put(payload, "inventoryReady", inventoryReady);
    CarStore.put(payload, "pendingCount", pending.size()); return payload;
  }
  /**
   * Returns at once and updates state later in a listener; a RuntimeException thrown synchronously
   * by ML Kit is handled like a failed query.
   */
  void refresh() {
    try {
    RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class)
      .addOnSuccessListener(set -> { synchronized (this) {
        installed.clear();
        for (TranslateRemoteModel m : set)
          installed.add(TranslationPolicy.base(m.getLanguage()));
        inventoryReady = true;
        // Drops stale installed states for models no longer present, so info() falls back to
        // missing for them.
        states.entrySet().removeIf(e -> e.getValue().equals("installed") && !installed.contains(e.getKey()));
        // Pending codes keep their queued or downloading state even if the model is already
        // listed.
        for (String code : installed) if (!pending.contains(code)) states.put(code, "installed");
        publish(); } })
      .addOnFailureListener(e -> inventoryFailure());
    } catch (RuntimeException e) { inventoryFailure(); }
  }
  /**
   * Publishes the current payload plus an inventoryError field, because publish() would leave the
   * error out.
   */
  private synchronized void inventoryFailure() {
    inventoryReady = false;
    JSONObject payload = info();
    CarStore.put(payload, "inventoryError", "Model inventory unavailable; retry refresh.");
    context.sendBroadcast(new Intent("de.velnolin.translationtest.UPDATE").setPackage(context.getPackageName())
      .putExtra("payload", payload.toString()));
  }
  /**
   * Every caller holds the lock; info() takes the same lock again, which Java allows.
   */
  private void publish() { context.sendBroadcast(new Intent("de.velnolin.translationtest.UPDATE").setPackage(context.getPackageName()).putExtra("payload", info().toString())); }
  /**
   * Skips English, codes ML Kit does not list, and codes already pending or installed, which also
   * drops duplicates in the input; it publishes and then tries to start a download.
   */
  synchronized void enqueue(Collection<String> codes) {
    for (String code : codes) {
      if (!code.equals("en") && TranslateLanguage.getAllLanguages().contains(code)
          && !pending.contains(code) && !installed.contains(code)) { pending.add(code); queue.add(code); states.put(code, "queued"); }
    }
    publish(); next();
  }
  // Downloads one queued model at a time; complete() starts the next one.
  private synchronized void next() {
    if (active != null || queue.isEmpty()) return; active = queue.removeFirst();
    final String code = active;
    // With no connection the code is marked offline and removed from pending, and the queue moves
    // on; it must be enqueued again to retry.
    if (!DownloadConsent.online(context)) { states.put(code, "offline"); complete(code); return; }
    states.put(code, "downloading"); publish();
    try {
      RemoteModelManager.getInstance()
        .download(new TranslateRemoteModel.Builder(code).build(), new DownloadConditions.Builder().build())
        .addOnSuccessListener(v -> { synchronized (this) { installed.add(code); states.put(code, "installed"); complete(code); } })
        .addOnFailureListener(e -> { synchronized (this) { states.put(code, "download_failed"); complete(code); } });
    } catch (RuntimeException e) { states.put(code, "download_failed"); complete(code); }
  }
  /**
   * Must run under the lock; it clears active before calling next(), so for offline entries next()
   * and complete() call each other until a download starts or the queue is empty.
   */
  private void complete(String code) { pending.remove(code); active = null; publish(); next(); }
  /**
   * Ignores unsupported codes, English and pending codes; installed state is not checked, so a
   * missing model still goes through ML Kit.
   */
  synchronized void delete(String code) {
    if (!TranslateLanguage.getAllLanguages().contains(code) || code.equals("en") || pending.contains(code)) return;
    states.put(code, "deleting"); publish();
    try {
      RemoteModelManager.getInstance().deleteDownloadedModel(new TranslateRemoteModel.Builder(code).build())
        .addOnSuccessListener(v -> { synchronized (this) { installed.remove(code); states.put(code, "missing"); publish(); } })
        .addOnFailureListener(e -> { synchronized (this) { states.put(code, "delete_failed"); publish(); } });
    } catch (RuntimeException e) { states.put(code, "delete_failed"); publish(); }
  }
}
