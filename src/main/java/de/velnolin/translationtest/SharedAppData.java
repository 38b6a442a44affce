/*
 * Builds one JSON object for sharing, tagged "carData", from a fresh store's settings, stream list
 * and spoken history.
 */
package de.velnolin.translationtest;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class SharedAppData {
    static JSONObject snapshot(Context context) {
        CarStore store = new CarStore(context);
        JSONObject data = new JSONObject();
        CarStore.put(data, "kind", "carData");
        CarStore.put(data, "settings", store.settings());
        CarStore.put(data, "streams", new JSONArray(store.streams()));
        CarStore.put(data, "spoken", new JSONArray(store.history()));
        return data;
    }
}
