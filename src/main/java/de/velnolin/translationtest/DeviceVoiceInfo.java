/*
 * Describes a text-to-speech provider for display: its package, a readable label, and whether the
 * device has an activity to install voice data and a TTS settings screen.
 */
package de.velnolin.translationtest;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

final class DeviceVoiceInfo {
    static JSONObject snapshot(Context context, String providerPackage) {
        JSONObject json = new JSONObject(); String label = providerPackage;
        // If the package can't be looked up, the label stays the package name; with no package it
        // stays null and the placeholder text is shown.
        if (providerPackage != null) try { label = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(providerPackage, 0)).toString(); } catch (Exception unused) {}
        Intent install = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");
        // Limiting the intent to the provider checks that this engine itself offers voice-data
        // installation.
        if (providerPackage != null) install.setPackage(providerPackage);
        CarStore.put(json, "providerPackage", providerPackage == null ? "" : providerPackage);
        CarStore.put(json, "providerLabel", label == null ? "Active Android TTS provider (not identified yet)" : label);
        CarStore.put(json, "installerSupported", install.resolveActivity(context.getPackageManager()) != null);
        CarStore.put(json, "settingsSupported", new Intent("com.android.settings.TTS_SETTINGS").resolveActivity(context.getPackageManager()) != null);
        return json;
    }
}
