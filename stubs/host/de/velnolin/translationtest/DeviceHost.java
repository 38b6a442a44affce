/*
 * Stand-in for the parts of an Android device that Robolectric leaves out: the media player
 * learns each WAV's real length, the network is online, the keystore is DeviceKeyStore, and intents sent with startService reach LiveService the way the
 * system would deliver them, and media browsers bind it.
 */
package de.velnolin.translationtest;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;


import androidx.media.MediaBrowserServiceCompat;

import java.io.RandomAccessFile;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

public final class DeviceHost {
    private static ServiceController<LiveService> service;

    private DeviceHost() {}

    /** Fresh device for a new run: a service left from an earlier run is destroyed first. */
    public static void install() {
        if (service != null) try { service.destroy(); } catch (RuntimeException gone) { }
        service = null;
        LiveService.running = false;
        if (java.security.Security.getProvider("AndroidKeyStore") == null) java.security.Security.addProvider(new DeviceKeyStore());
        // A new run is a new process: the app's singletons start again with the new Application.
        for (Class<?> type : new Class<?>[] {LocalVoices.class, PiperVoices.class, TranslationModels.class, AccountClient.class}) {
            try {
                java.lang.reflect.Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException missing) { throw new IllegalStateException(missing); }
        }
        // ... on a new device, with no translation model downloaded yet.
        try {
            java.lang.reflect.Field models = com.google.mlkit.common.model.RemoteModelManager.class.getDeclaredField("downloaded");
            models.setAccessible(true);
            ((java.util.Set<?>) models.get(com.google.mlkit.common.model.RemoteModelManager.getInstance())).clear();
        } catch (ReflectiveOperationException missing) { throw new IllegalStateException(missing); }
        ShadowMediaPlayer.setMediaInfoProvider(DeviceHost::media);
        online(true);
    }

    /** The device's network: online means an active network with internet access. */
    public static void online(boolean value) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (value) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    private static ShadowMediaPlayer.MediaInfo media(DataSource source) {
        try {
            java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            try (RandomAccessFile wav = new RandomAccessFile((String) field.get(source), "r")) {
                wav.seek(24);
                int rate = Integer.reverseBytes(wav.readInt());
                long millis = (wav.length() - 44) * 1000 / (rate * 2L);
                return new ShadowMediaPlayer.MediaInfo((int) Math.max(1, millis), 0);
            }
        } catch (Exception error) {
            return new ShadowMediaPlayer.MediaInfo(1, 0);
        }
    }

    /** The running service, started on first use. */
    public static LiveService service() {
        if (service == null) service = Robolectric.buildService(LiveService.class).create();
        return service.get();
    }

    /** Lets media browsers bind LiveService, as the system does for its exported browser service. */
    public static LiveService bindable() {
        LiveService running = service();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LiveService.class),
                running.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return running;
    }

    /** Hands every intent started for LiveService to it, as the system does. */
    public static void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists bind intents among started ones; binding is bindable()'s part.
            if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(LiveService.class.getName())
                    || MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction())) continue;
            service();
            service.withIntent(intent).startCommand(0, 1);
        }
        if (service != null && !LiveService.running) { service.destroy(); service = null; }
    }

    /**
     * Lets time pass on the main looper in small steps, delivering service intents between; the
     * looper's clock advances by the real time that passed, so the app's deadlines keep their length.
     */
    public static void run(long millis) {
        long start = System.nanoTime();
        for (long spent = 0; spent < millis; ) {
            deliver();
            try { Thread.sleep(10); } catch (InterruptedException stop) { return; }
            long now = (System.nanoTime() - start) / 1_000_000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - spent));
            spent = now;
        }
        deliver();
    }
}
