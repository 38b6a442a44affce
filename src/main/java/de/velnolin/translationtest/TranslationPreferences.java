/*
 * Keeps live-translation settings (enabled, skip fallback, target and source language) in private
 * shared preferences and checks the tags before writing.
 */
package de.velnolin.translationtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.mlkit.nl.translate.TranslateLanguage;

final class TranslationPreferences {
  private final Context context; private final SharedPreferences prefs;
  TranslationPreferences(Context c) {
    context = c.getApplicationContext(); new DemoShop(c); prefs = c.getSharedPreferences("translation-perk-v1", Context.MODE_PRIVATE);
  }
  /**
   * Returns the stored target if it is valid, otherwise the car language in canonical form,
   * otherwise en-US, and saves that choice so later calls read it back.
   */
  String target(String car) {
    String stored = prefs.getString("target", "");
    if (validTarget(stored)) return stored;
    String fallback = LanguagePolicy.canonical(car);
    if (!validTarget(fallback)) fallback = "en-US";
    prefs.edit().putString("target", fallback).apply(); return fallback;
  }
  static boolean validTarget(String tag) {
    return LanguagePolicy.supportedLocale(tag)
        && TranslateLanguage.getAllLanguages().contains(TranslationPolicy.base(tag));
  }
  /**
   * Writes nothing and returns false when the target is invalid; apply() saves asynchronously.
   */
  boolean configure(boolean enabled, boolean skipUnknown, String target) {
    if (!validTarget(target)) return false;
    prefs.edit().putBoolean("enabled", enabled).putBoolean("skip", skipUnknown).putString("target", target).apply();
    return true;
  }
  /**
   * An invalid stored value falls back to auto without being rewritten.
   */
  String source() { String source = prefs.getString("source", "auto"); return validSource(source) ? source : "auto"; }
  static boolean validSource(String source) {
    // Accepts auto, or a code already in base form that ML Kit supports; "pt-BR" fails because its
    // base is pt.
    return "auto".equals(source) || source != null && source.equals(TranslationPolicy.base(source))
        && TranslateLanguage.getAllLanguages().contains(source);
  }
  boolean configureSource(boolean enabled, boolean skipUnknown, String target, String source) {
    if (!validSource(source) || !validTarget(target)) return false;
    prefs.edit().putBoolean("enabled", enabled).putBoolean("skip", skipUnknown).putString("target", target)
      .putString("source", source).apply(); return true;
  }
  boolean enabled() { return prefs.getBoolean("enabled",false); }
  boolean skip() { return prefs.getBoolean("skip",false); }
  void set(boolean enabled, boolean skip) { prefs.edit().putBoolean("enabled",enabled).putBoolean("skip",skip).apply(); }
}
