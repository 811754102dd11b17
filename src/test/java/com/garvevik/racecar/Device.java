package com.garvevik.racecar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Does the device's part under Robolectric, which runs no service by itself: one real instance of
 * each service the app starts or binds, the started intents handed to them, their worker threads
 * and the main looper run until all is quiet. Media plays for half a second; async tasks run at once.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private int startId;
    /** Robolectric lists a bind among the started services; these intents only bind. */
    private final Intent[] bindOnly = {
            new Intent("com.garvevik.racecar.soundboard.action.START", null, app, SoundboardService.class),
            new Intent(app, AudioCacheService.class)};

    Device() {
        // Every media source reports a 500 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // doInBackground runs at once on the calling thread. onPostExecute still goes through the
        // main looper, which settle() drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered before the app binds, so each bind is answered by the same instance that
        // settle() later starts.
        bindable(bindOnly[0]);
        bindable(bindOnly[1]);
        bindable(new Intent("com.garvevik.racecar.audio.action.PLAY", null, app, SoundboardService.class));
    }

    /** Lets the app bind with this intent to the one instance of its service. */
    private void bindable(Intent intent) {
        Service service = service(serviceClass(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // One instance per class, created on first use; later calls return that same instance.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /** Hands the started intents to their services and runs everything until nothing is left. */
    void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Capped at 200 rounds, so an app that keeps starting intents fails with an AssertionError
        // instead of hanging.
        for (int round = 0; round < 200; round++) {
            // Main looper, then each IntentService worker, then main again. Results posted back by
            // workers are handled before the next intent is delivered.
            main.idle();
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    shadowOf(workerLooper(service)).idle();
                }
            }
            main.idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Bind-only intents are dropped; passing them to onStartCommand would start the
            // service a second time.
            if (!intent.filterEquals(bindOnly[0]) && !intent.filterEquals(bindOnly[1])) {
                // startId counts up across all services: 1, 2, 3 and so on.
                service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
            }
        }
        throw new AssertionError("the app did not settle");
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper workerLooper(Service service) {
        try {
            // Reads IntentService's private worker looper by reflection. If the framework field is
            // missing, this throws an AssertionError.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
