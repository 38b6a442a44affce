package de.velnolin.translationtest;

import java.util.Locale;

import org.json.JSONObject;

/** Handles compare case-insensitively; one display value is kept and one canonical key compared. */
final class ProfileHandle {
    /** Accepts a handle or an @handle and returns it without @, or an empty value if invalid. */
    static String valid(String value) {
        if (value == null) return "";
        if (value.startsWith("@")) value = value.substring(1);
        // 1 to 24 characters; dots only inside, never trailing or doubled. "@a.b" gives "a.b",
        // "a..b" gives "".
        return value.matches("[A-Za-z0-9_][A-Za-z0-9_.]{0,23}")
                && !value.endsWith(".") && !value.contains("..") ? value : "";
    }

    /** The handle from accountName and uniqueId, or an empty value if they are invalid or disagree. */
    static String from(JSONObject profile) {
        Object rawAccountName = profile.opt("accountName");
        Object rawUniqueId = profile.opt("uniqueId");
        // A non-string value such as a number rejects the profile; a missing value or JSON null
        // counts as empty.
        if ((rawAccountName != null && rawAccountName != JSONObject.NULL
                && !(rawAccountName instanceof String))
                || (rawUniqueId != null && rawUniqueId != JSONObject.NULL
                && !(rawUniqueId instanceof String))) return "";
        String rawName = rawAccountName instanceof String ? (String) rawAccountName : "";
        String rawId = rawUniqueId instanceof String ? (String) rawUniqueId : "";
        String accountName = valid(rawName);
        String uniqueId = valid(rawId);
        // A present but invalid value rejects the profile even if the other is valid; two values
        // must match ignoring case.
        if (!rawName.isEmpty() && accountName.isEmpty()
                || !rawId.isEmpty() && uniqueId.isEmpty()
                || !accountName.isEmpty() && !uniqueId.isEmpty()
                && !accountName.equalsIgnoreCase(uniqueId)) return "";
        // accountName is kept for display: "Foo" and "foo" give "Foo".
        return accountName.isEmpty() ? uniqueId : accountName;
    }

    /** Canonical comparison key. */
    static String key(JSONObject profile) {
        // Locale.ROOT keeps the key the same whatever the device locale.
        return from(profile).toLowerCase(Locale.ROOT);
    }
}
