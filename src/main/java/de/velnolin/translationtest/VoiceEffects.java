/*
 * Picks voice effects for speech, either from request preview data or from stored settings, and
 * clamps them into a Config.
 */
package de.velnolin.translationtest;

import org.json.JSONObject;

final class VoiceEffects {
  static final class Config {
    final double pitch;
    final String texture;
    final double amount;
    Config(double pitch, String texture, double amount) {
      // Non-finite values get defaults, then pitch is clamped to 0.1–2 and amount to 0–0.7; any
      // other texture becomes neutral.
      this.pitch = Math.max(.1, Math.min(2, !Double.isFinite(pitch) ? 1 : pitch));
      this.texture = texture.equals("soft") || texture.equals("rough") ? texture : "neutral";
      this.amount = Math.max(0, Math.min(.7, !Double.isFinite(amount) ? .35 : amount));
    }
  }

  static Config parse(JSONObject value) {
    return new Config(value != null ? value.optDouble("pitch", 1) : 1,
      value != null ? value.optString("texture", "neutral") : "neutral",
      value != null ? value.optDouble("amount", .35) : .35);
  }

  /**
   * A preview request with previewEffects wins; otherwise main is used unless the target differs
   * from the base language and its languages entry sets inherit false. For example, target de-DE
   * with base en-US and an entry of inherit false uses that entry. Missing objects give defaults.
   */
  static Config resolve(JSONObject settings, String target, JSONObject request) {
    if (request != null && request.optBoolean("preview") &&
        request.optJSONObject("previewEffects") != null)
      return parse(request.optJSONObject("previewEffects"));
    JSONObject effects = settings.optJSONObject("voiceEffects");
    if (effects == null) return parse(null);
    String voice = LanguagePolicy.canonical(target);
    String base = LanguagePolicy.canonical(settings.optString("language", "en-US"));
    JSONObject languages = effects.optJSONObject("languages");
    JSONObject language = languages == null ? null : languages.optJSONObject(voice);
    return parse(voice.equals(base) || language == null || language.optBoolean("inherit", true) ?
      effects.optJSONObject("main") : language);
  }
}
