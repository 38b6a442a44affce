/*
 * Stores settings, saved streams and spoken history as JSON text in the "translation-car-v1"
 * preferences, falling back to "speech-controls" for volume. Every read parses a fresh copy, so
 * callers change the whole object and write it back. Stored JSON that does not parse reads as an
 * empty object or list instead of throwing. Lists are cut to 40 entries on save. importData checks
 * all input before it writes anything.
 */
package de.velnolin.translationtest;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CarStore {
  static final List<String> EVENTS = Arrays.asList("chat","gift","follow","share","join","like","subscribe");
  private final SharedPreferences prefs;
  private final SharedPreferences speech;

  CarStore(Context context) {
    prefs = context.getSharedPreferences("translation-car-v1", Context.MODE_PRIVATE);
    speech = context.getSharedPreferences("speech-controls", Context.MODE_PRIVATE);
  }

  /**
   * Returns true once migration is done. Data is imported only when neither settings nor streams
   * are stored yet and the export has one of them, and the flag is set even when nothing was
   * imported. Bad input returns false without setting the flag, so a later call retries.
   */
  synchronized boolean migratePhoneData(String exported) {
    if (prefs.getBoolean("phoneMigrated", false)) return true;
    try {
      JSONObject data = new JSONObject(exported);
      boolean empty = !prefs.contains("settings") && !prefs.contains("streams");
      boolean hadPhoneData = data.has("settings") || data.has("streams");
      if (empty && hadPhoneData) {
        importData(exported);
        if (speech.contains("volume")) {
          JSONObject settings = settings();
          put(settings, "volume", VolumePolicy.clamp(speech.getFloat("volume", 1f)));
          settings(settings);
        }
      }
      prefs.edit().putBoolean("phoneMigrated", true).apply();
      return true;
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * A random token is made on first use and persisted, so later calls return the same value.
   */
  String commandToken() {
    String token = prefs.getString("commandToken", null);
    if (token == null) {
      token = UUID.randomUUID().toString();
      prefs.edit().putString("commandToken", token).apply();
    }
    return token;
  }

  /**
   * Defaults are added only to the returned copy, not stored. On a fresh store this gives the
   * speech volume (or 1), en-US, and only chat and follow enabled.
   */
  JSONObject settings() {
    JSONObject settings = parse(prefs.getString("settings", "{}"));
    if (!settings.has("volume")) put(settings, "volume", speech.getFloat("volume", 1f));
    if (!settings.has("language")) put(settings, "language", "en-US");
    if (!settings.has("filters")) {
      JSONObject filters = new JSONObject();
      for (String event : EVENTS) put(filters, event, event.equals("chat") || event.equals("follow"));
      put(settings, "filters", filters);
    }
    return settings;
  }

  void settings(JSONObject value) { prefs.edit().putString("settings", value.toString()).apply(); }

  List<JSONObject> streams() {
    List<JSONObject> values = objects(prefs.getString("streams", "[]"));
    // Favorites come first, then the newest connectedAt (a missing value counts as 0), then the
    // name. A favorite with connectedAt 0 sorts before a non-favorite with 100.
    values.sort(Comparator.<JSONObject>comparingInt(item -> item.optBoolean("favorite") ? 0 : 1)
        .thenComparing(Comparator.comparingLong((JSONObject item) -> item.optLong("connectedAt")).reversed())
        .thenComparing(item -> item.optString("username")));
    return values;
  }

  /**
   * An existing entry is found case-insensitively and keeps its stored spelling. A new entry is
   * put in front of the sorted list, so it survives the cut on save.
   */
  void add(String username, boolean markCurrent) {
    if (!ShareInputPolicy.username(username)) {
      throw new IllegalArgumentException("Nur TikTok-Accountnamen, ohne @ oder URL.");
    }
    List<JSONObject> streams = streams();
    JSONObject item = streams.stream()
        .filter(value -> value.optString("username").equalsIgnoreCase(username))
        .findFirst()
        .orElse(null);
    if (item == null) {
      item = new JSONObject();
      put(item, "username", username);
      streams.add(0, item);
    }
    if (markCurrent) {
      put(item, "connectedAt", System.currentTimeMillis());
      prefs.edit().putString("last", username).apply();
    }
    saveStreams(streams);
  }

  String last() { return prefs.getString("last", ""); }
  /**
   * contains and remove compare case-sensitively, while add, favorite and toggleFavorite ignore
   * case.
   */
  boolean contains(String username) { return streams().stream().anyMatch(item -> item.optString("username").equals(username)); }
  boolean favorite(String username) { return streams().stream().anyMatch(item -> item.optString("username").equalsIgnoreCase(username) && item.optBoolean("favorite")); }
  void toggleFavorite(String username) {
    List<JSONObject> streams = streams();
    for (JSONObject item : streams) {
      if (item.optString("username").equalsIgnoreCase(username)) put(item, "favorite", !item.optBoolean("favorite"));
    }
    saveStreams(streams);
  }
  void remove(String username) { List<JSONObject> streams = streams(); streams.removeIf(item -> item.optString("username").equals(username)); saveStreams(streams); }

  private void saveStreams(List<JSONObject> values) {
    // The first 40 entries in list order are kept. With 40 saved, add's new entry in front
    // drops the last one of the sorted list.
    prefs.edit().putString("streams", new JSONArray(values.subList(0, Math.min(40, values.size()))).toString()).apply();
  }

  List<JSONObject> history() { return objects(prefs.getString("spoken", "[]")); }
  /**
   * Preview and replay items are skipped. Others are copied with a new id and timestamp, put at
   * the front, and only the newest 40 are kept.
   */
  void completed(JSONObject item) {
    if (item.optBoolean("preview") || item.optBoolean("_replay")) return;
    JSONObject value = parse(item.toString());
    put(value, "_historyId", UUID.randomUUID().toString());
    put(value, "_heardAt", System.currentTimeMillis());
    List<JSONObject> values = history();
    values.add(0, value);
    prefs.edit().putString("spoken", new JSONArray(values.subList(0, Math.min(40, values.size()))).toString()).apply();
  }
  JSONObject findHistory(String id) {
    // Returns a copy, so a caller changing it does not alter the stored history.
    for (JSONObject item : history()) if (id.equals(item.optString("_historyId"))) return parse(item.toString());
    return null;
  }
  void clearHistory() { prefs.edit().remove("spoken").apply(); }

  /**
   * Reads either key name for each section. More than 40 streams or a rejected name throws. A
   * leading @ is removed, case-insensitive duplicates keep the first, and a negative connectedAt
   * becomes 0. Both sections are checked before writing, and imported streams replace the saved
   * list.
   */
  void importData(String raw) throws JSONException {
    JSONObject data = new JSONObject(raw);
    JSONArray imported = data.optJSONArray("streams");
    if (imported == null) imported = data.optJSONArray("velnolin-successful-connections");
    List<JSONObject> streams = new ArrayList<>();
    Set<String> names = new HashSet<>();
    if (imported != null) {
      if (imported.length() > 40) throw new JSONException("Maximal 40 Streams");
      for (int index = 0; index < imported.length(); index++) {
        JSONObject source = imported.getJSONObject(index);
        String username = source.getString("username").replaceFirst("^@", "");
        if (!ShareInputPolicy.username(username)) throw new JSONException("Ungültiger Account");
        if (!names.add(username.toLowerCase(Locale.ROOT))) continue;
        JSONObject item = new JSONObject();
        put(item, "username", username);
        put(item, "connectedAt", Math.max(0, source.optLong("connectedAt")));
        put(item, "favorite", source.optBoolean("favorite"));
        streams.add(item);
      }
    }
    JSONObject settings = data.optJSONObject("settings");
    if (settings == null) settings = data.optJSONObject("live-reader-preferences");
    if (settings != null) {
      settings = parse(settings.toString());
      // fallbackLanguage overrides language before the language check.
      if (settings.has("fallbackLanguage")) put(settings, "language", settings.optString("fallbackLanguage"));
      if (!LanguagePolicy.supportedLocale(settings.optString("language", "en-US"))) {
        throw new JSONException("Ungültige Sprache");
      }
    }
    if (imported == null && settings == null) throw new JSONException("streams/settings fehlen");
    if (imported != null) saveStreams(streams);
    if (settings != null) this.settings(settings);
  }

  /**
   * Returns an empty object for null or unparsable text instead of throwing.
   */
  static JSONObject parse(String value) { try { return new JSONObject(value); } catch (Exception ignored) { return new JSONObject(); } }
  /**
   * Turns the checked JSONException into an unchecked one, so callers need no try block.
   */
  static void put(JSONObject object, String key, Object value) { try { object.put(key, value); } catch (JSONException error) { throw new IllegalArgumentException(error); } }
  /**
   * Entries that are not objects are dropped, and unparsable text gives an empty list.
   */
  private static List<JSONObject> objects(String raw) { List<JSONObject> values = new ArrayList<>(); try { JSONArray array = new JSONArray(raw); for (int index = 0; index < array.length(); index++) if (array.optJSONObject(index) != null) values.add(array.optJSONObject(index)); } catch (Exception ignored) { } return values; }
}
