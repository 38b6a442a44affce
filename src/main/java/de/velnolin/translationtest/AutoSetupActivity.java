/*
 * Builds a diagnostics screen in code as one scrolling vertical column, with controls that read
 * and write through CarStore and send command intents to LiveService. Each settings change is
 * re-read from the store, edited, saved, and then forwarded to the service only when
 * LiveService.running is set. A broadcast receiver, registered from onStart to onStop, writes
 * status and playback updates into the status label. After any change to streams or history,
 * refresh rebuilds those button lists from the store, and onDestroy closes the BrowserProbe so a
 * pending probe cannot call back.
 */
package de.velnolin.translationtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AutoSetupActivity extends Activity {
  private CarStore store;
  private LinearLayout body;
  private LinearLayout history;
  private LinearLayout streams;
  private TextView status;
  private BrowserProbe browserProbe;
  /**
   * CarStore.parse turns a missing or malformed payload into an empty object, so kind is "" and
   * nothing changes. status is assigned in onCreate, before onStart registers this receiver.
   */
  private final BroadcastReceiver updates = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      JSONObject value = CarStore.parse(intent.getStringExtra("payload"));
      String kind = value.optString("kind");
      // Status and audioError broadcasts are shown as their raw JSON text.
      if (kind.equals("status") || kind.equals("audioError")) status.setText(value.toString());
      if (kind.equals("playback")) status.setText((value.optBoolean("paused") ? "Pausiert" : "Wiedergabe") + "\n" + value.optString("text"));
    }
  };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    store = new CarStore(this);
    // While this screen is in front, the hardware volume keys change the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    ScrollView scroll = new ScrollView(this);
    body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(24, 40, 24, 24);
    scroll.addView(body);
    setContentView(scroll);

    label("VelnoLin Translation Test · diagnostics", 22);
    label("Zusätzliche Werkzeuge für VelnoLin. Diese Ansicht nutzt denselben Dienst und Speicher wie die vollständige Handyoberfläche und Android Auto.", 16);
    // Kept as a field because the probe callback, the receiver and other handlers all overwrite
    // this one label.
    status = label("Bereit. Zuerst einen Account speichern.", 16);
    browserProbe = new BrowserProbe(this);
    button(body, "Auto-Verbindung prüfen", () -> {
      status.setText("Prüfe MediaBrowser-Verbindung …");
      // The listener is called at most once per probe. It puts the message both in the status
      // label and in a dialog.
      browserProbe.start((ok, text) -> {
        status.setText(text);
        new AlertDialog.Builder(this)
            .setTitle(ok ? "Mediendienst erreichbar" : "Verbindung fehlgeschlagen")
            .setMessage(text)
            .setPositiveButton("OK", null)
            .show();
      });
    });
    button(body, "Auto-Diagnose kopieren", () -> {
      getSystemService(ClipboardManager.class)
          .setPrimaryClip(ClipData.newPlainText("VelnoLin Auto-Verbindungsdiagnose", AutoDiagnostics.snapshot(this)));
      message("Verbindungsdiagnose kopiert. Keine Chattexte oder Zugangsdaten enthalten.");
    });
    EditText account = new EditText(this);
    account.setSingleLine(true);
    account.setHint("TikTok-Account (ohne URL)");
    body.addView(account);
    button(body, "Stream speichern", () -> {
      try {
        // Whitespace and one leading @ are removed before validation, so " @name " is stored as
        // "name". add throws IllegalArgumentException for a rejected name, and its message is
        // shown as a toast. Passing false leaves connectedAt and the last account unchanged.
        store.add(account.getText().toString().trim().replaceFirst("^@", ""), false);
        refresh();
      } catch (Exception error) { message(error.getMessage()); }
    });

    // These go through command, which sends nothing unless the service is running.
    button(body, "Pause", () -> command("hold"));
    button(body, "Fortsetzen", () -> command("resume"));
    button(body, "Überspringen", () -> command("skip"));
    button(body, "Trennen", () -> command("stop"));

    label("Gespeicherte Streams · ★ zuerst", 20);
    streams = new LinearLayout(this);
    streams.setOrientation(LinearLayout.VERTICAL);
    body.addView(streams);

    label("Ereignisse", 20);
    JSONObject settings = store.settings();
    JSONObject filters = settings.optJSONObject("filters");
    // Initial states come from the settings read once above. A stored filters value that is not an
    // object reads as null and leaves every box unchecked.
    for (String event : CarStore.EVENTS) {
      CheckBox check = new CheckBox(this);
      check.setText(event);
      check.setChecked(filters != null && filters.optBoolean(event));
      body.addView(check);
      // The listener reads settings from the store again instead of reusing the captured object,
      // so changes other controls made since onCreate are not overwritten.
      check.setOnCheckedChangeListener((ignored, value) -> {
        JSONObject current = store.settings();
        JSONObject currentFilters = current.optJSONObject("filters");
        if (currentFilters == null) currentFilters = new JSONObject();
        CarStore.put(currentFilters, event, value);
        CarStore.put(current, "filters", currentFilters);
        saveSettings(current);
      });
    }
    CheckBox names = new CheckBox(this);
    names.setText("Read Names / Namen vorlesen");
    names.setChecked(settings.optBoolean("includeUsername"));
    body.addView(names);
    names.setOnCheckedChangeListener((ignored, value) -> {
      JSONObject current = store.settings();
      CarStore.put(current, "includeUsername", value);
      saveSettings(current);
    });
    label("Sprache (Telefon); vorhandene Stimmenwahl bleibt erhalten", 16);
    List<String> languageCodes = new ArrayList<>();
    for (String[] entry : LanguageCatalog.DATA) languageCodes.add(entry[0]);
    Spinner languageSpinner = new Spinner(this);
    languageSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, languageCodes));
    // indexOf gives -1 for a language not in the catalog, and Math.max then selects the first
    // entry.
    languageSpinner.setSelection(Math.max(0, languageCodes.indexOf(settings.optString("language"))));
    body.addView(languageSpinner);
    button(body, "Sprache übernehmen", () -> {
      JSONObject current = store.settings();
      // The position indexes languageCodes directly because the adapter was built from that same
      // list.
      String language = languageCodes.get(languageSpinner.getSelectedItemPosition());
      CarStore.put(current, "language", language);
      // A manual choice turns autoDetect off. A voice already set for the language is kept,
      // otherwise "auto" is added for it.
      CarStore.put(current, "autoDetect", false);
      JSONObject voices = current.optJSONObject("voices");
      if (voices == null) voices = new JSONObject();
      if (!voices.has(language)) CarStore.put(voices, language, "auto");
      CarStore.put(current, "voices", voices);
      saveSettings(current);
      message("Sprache gespeichert; im Auto als Zusatzaktion verfügbar.");
    });
    button(body, "Android-Stimmen konfigurieren", () -> {
      try {
        // Opens the system text-to-speech settings. If no activity handles the action, a toast
        // names the path instead.
        startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
      } catch (ActivityNotFoundException ignored) { message("Bitte Android-Einstellungen → Sprachen → Sprachausgabe öffnen."); }
    });
    button(body, "Einstellungen bearbeiten / importieren", () -> editor(false));
    button(body, "Stream-History und Einstellungen importieren", () -> editor(true));

    label("Vorgelesene Beiträge", 20);
    history = new LinearLayout(this);
    history.setOrientation(LinearLayout.VERTICAL);
    body.addView(history);
    button(body, "Verlauf aktualisieren", this::refresh);
    button(body, "Sprachverlauf löschen", () -> { store.clearHistory(); refresh(); });
    label("Im Android-Auto-Launcher 'VelnoLin' auswählen. Hostabhängig: Zusatzaktionen, Queue und Sprachsuche. Keine garantierte Play-Zulassung. Keine automatisch laufende Chatliste auf dem Radiodisplay.", 16);
    // The notification permission has to be requested at runtime only from API 33.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 1);
    }
    refresh();
    // When launched with the media play-from-search action, the search query is passed on to the
    // service as a playSearch command.
    if ("android.media.action.MEDIA_PLAY_FROM_SEARCH".equals(getIntent().getAction())) {
      startForegroundService(LiveService.commandIntent(this, "playSearch")
          .putExtra("query", getIntent().getStringExtra("query")));
    }
  }

  @Override public void onStart() {
    super.onStart();
    // Not exported, so other apps cannot deliver to this receiver. Registering here and
    // unregistering in onStop keeps each register matched by one unregister.
    ContextCompat.registerReceiver(this, updates, new IntentFilter("de.velnolin.translationtest.UPDATE"),
        ContextCompat.RECEIVER_NOT_EXPORTED);
  }
  @Override public void onStop() { unregisterReceiver(updates); super.onStop(); }
  @Override public void onDestroy() {
    if (browserProbe != null) browserProbe.close();
    super.onDestroy();
  }

  /**
   * Stream buttons follow the store's sort order, favorites first. The connect action reads
   * store.settings() at click time, so the service gets the current settings rather than the ones
   * from when the list was built.
   */
  private void refresh() {
    streams.removeAllViews();
    for (JSONObject item : store.streams()) {
      String id = item.optString("username");
      button(streams, (item.optBoolean("favorite") ? "★ " : "") + "@" + id + " · verbinden",
          () -> startForegroundService(LiveService.commandIntent(this, "start")
              .putExtra("identity", id)
              .putExtra("settings", store.settings().toString())));
      button(streams, "★ umschalten · @" + id, () -> { store.toggleFavorite(id); refresh(); });
    }
    history.removeAllViews();
    for (JSONObject item : store.history()) {
      // Each history button sends the entry's _historyId, the key CarStore.findHistory looks up.
      String id = item.optString("_historyId");
      button(history, item.optString("user") + ": " + item.optString("text"),
          () -> startForegroundService(LiveService.commandIntent(this, "replayHistory").putExtra("historyId", id)));
    }
  }
  /**
   * With no running service, nothing is sent and the user is asked to pick a stream.
   */
  private void command(String action) {
    if (LiveService.running) startService(LiveService.commandIntent(this, action));
    else message("Kein laufender Dienst. Stream auswählen.");
  }
  /**
   * The settings are always saved, and the same JSON text is forwarded only to a running service.
   */
  private void saveSettings(JSONObject settings) {
    store.settings(settings);
    if (LiveService.running) startService(LiveService.commandIntent(this, "settings").putExtra("settings", settings.toString()));
  }
  /**
   * Edit mode shows the current settings, and any text that parses as a JSON object replaces them
   * whole. Import mode hands the text to importData and then re-reads the stored settings. Any
   * exception shows a toast and skips saving and refresh.
   */
  private void editor(boolean importMode) {
    EditText text = new EditText(this);
    text.setMinLines(8);
    text.setMaxLines(14);
    text.setText(importMode ? "" : store.settings().toString());
    new AlertDialog.Builder(this)
        .setTitle(importMode ? "JSON importieren" : "TTS-Einstellungen (JSON)")
        .setView(text)
        .setNegativeButton("Abbrechen", null)
        .setPositiveButton("Übernehmen", (ignored, which) -> {
          try {
            JSONObject value;
            if (importMode) {
              store.importData(text.getText().toString());
              value = store.settings();
            } else value = new JSONObject(text.getText().toString());
            saveSettings(value);
            refresh();
            message("Gespeichert");
          } catch (Exception error) { message("Nicht übernommen: " + error.getMessage()); }
        })
        .show();
  }
  /**
   * Always appends to body and returns the view so the caller can keep updating it.
   */
  private TextView label(String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    body.addView(view);
    return view;
  }
  private void button(LinearLayout parent, String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    parent.addView(button);
    button.setOnClickListener(ignored -> action.run());
  }
  private void message(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
}
