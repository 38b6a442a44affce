/*
 * Opens an event stream for a shared identity and checks it before switching over. Lines before
 * the switch are validation input, and lines after it go straight to the host. Host callbacks are
 * keyed by a generation number until commit returns a stream id, then by that id.
 */
package de.velnolin.translationtest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

import org.json.JSONObject;

final class SharedStreamReader {
    /**
     * generation identifies the validation attempt, and the id returned by commit identifies the
     * stream once it is taken over.
     */
    interface Host {
        boolean current(int generation);
        boolean active(int currentId);
        void socket(int generation, HttpURLConnection connection);
        int commit(int generation, String identity, String handle, HttpURLConnection connection, JSONObject status);
        void event(int currentId, JSONObject event);
        void reconnect(int currentId, String identity);
        void rejected(int generation, String message);
    }

    static void run(String baseUrl, int generation, String identity, String handle, Host host) {
        int currentId = -1;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + "/api/events?identity=" + URLEncoder.encode(identity, "UTF-8")).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(35000);
            // The connection goes to the host before any blocking call. The staleness check right
            // after it stops an attempt that was replaced during setup.
            host.socket(generation, connection);
            if (!host.current(generation)) return;
            if (connection.getResponseCode() != 200) throw new IOException("TikTok could not validate this shared LIVE.");
            ArrayDeque<JSONObject> pending = new ArrayDeque<>();
            // The 60 second limit applies only before commit. It is checked only when a line
            // arrives, and each read can block for up to the 35 second read timeout.
            long deadline = System.currentTimeMillis() + 60000;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // The loop condition switches from generation staleness to stream activity once an
                // id has been committed.
                while ((currentId >= 0 ? host.active(currentId) : host.current(generation)) && (line = reader.readLine()) != null) {
                    if (currentId < 0 && System.currentTimeMillis() > deadline) throw new IOException("Shared LIVE validation timed out.");
                    if (!line.startsWith("data: ")) continue;
                    JSONObject payload = new JSONObject(line.substring(6));
                    String kind = payload.optString("kind");
                    String state = payload.optJSONObject("status") == null ? "" : payload.optJSONObject("status").optString("mode");
                    // After commit every data payload is forwarded, including error and retry
                    // payloads.
                    if (currentId >= 0) {
                        host.event(currentId, payload);
                        continue;
                    }
                    if ("error".equals(state)) throw new IOException(payload.optJSONObject("status").optString("error", "This account is not LIVE."));
                    // Before commit, an error status or a retry or rotate message ends validation.
                    // The exception is reported through rejected in the catch.
                    if ("retry".equals(kind) || "rotate".equals(kind)) throw new IOException("This shared LIVE did not become available.");
                    if ("event".equals(kind)) {
                        // Events are kept in order before commit, at most 60 of them, with the
                        // oldest dropped first. A payload that is both an event and the "live"
                        // status is queued, so it is replayed as well.
                        pending.addLast(payload);
                        if (pending.size() > 60) pending.removeFirst();
                    }
                    if ("live".equals(state)) {
                        currentId = host.commit(generation, identity, handle, connection, payload);
                        // A negative id means the host declined. The return still runs finally,
                        // which only disconnects.
                        if (currentId < 0) return;
                        for (JSONObject queued : pending) host.event(currentId, queued);
                        pending.clear();
                    }
                }
            }
            // The stream ended before any "live" status arrived.
            if (currentId < 0 && host.current(generation)) host.rejected(generation, "The shared account is not LIVE. Your current stream is unchanged.");
        } catch (Exception error) {
            // Failures are reported only if nothing was committed and this attempt is still
            // current. Later failures lead to a reconnect instead.
            if (currentId < 0 && host.current(generation)) host.rejected(generation, error.getMessage() == null
                    ? "The shared LIVE could not be validated. Your current stream is unchanged." : error.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
            // Once committed, any end of the stream, whether normal or through an exception, asks
            // the host to reconnect while that stream is still active.
            if (currentId >= 0 && host.active(currentId)) host.reconnect(currentId, identity);
        }
    }
}
