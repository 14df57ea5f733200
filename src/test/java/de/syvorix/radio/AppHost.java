package de.syvorix.radio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import de.syvorix.radio.gui.ActMain;
import de.syvorix.stubs.SyvorixServer;
import de.syvorix.radio.stream.StreamService;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in Robolectric as Android would: the server replacement runs, every media URL
 * plays (simulated MediaPlayer), StreamService is created and its binder handed to ActMain's
 * bindService, and ActMain is set up from the launcher intent.
 */
public final class AppHost {
    public static final int PORT = 18089;
    public static final int MEDIA_DURATION_MS = 200_000;
    public static final int PREPARE_DELAY_MS = 300;

    public static ServiceController<StreamService> service;
    public static ActivityController<ActMain> activity;

    private AppHost() {
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), ActMain.class);
    }

    public static ActMain start() {
        return start(launcherIntent());
    }

    public static ActMain start(Intent intent) {
        SyvorixServer.start(PORT);
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, PREPARE_DELAY_MS));
        Application app = app();
        Intent serviceIntent = new Intent(app, StreamService.class);
        service = Robolectric.buildService(StreamService.class, serviceIntent).create();
        IBinder binder = service.get().onBind(serviceIntent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamService.class), binder);
        activity = Robolectric.buildActivity(ActMain.class, intent).setup();
        return activity.get();
    }

    /**
     * Ends the app's StreamService, as Android does once the app is gone, and runs the answers to
     * the requests still in flight, so that none reaches a later test.
     */
    public static void stop() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        do {
            idleUntil("the answers to the app's requests", () -> !requestsInFlight());
            idle(0);
        } while (requestsInFlight());
    }

    /**
     * Whether another thread runs the app's code, has just started (no frame yet), or is a Retrofit
     * thread between taking a request and posting its answer to the main looper.
     */
    private static boolean requestsInFlight() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey() != Thread.currentThread()
                && (Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("de.syvorix.radio."))
                || t.getValue().length == 0 && t.getKey().getName().startsWith("Thread-")
                || t.getKey().getName().startsWith("Retrofit-")
                && Arrays.stream(t.getValue()).noneMatch(f -> f.getMethodName().equals("getTask"))));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most ten seconds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle(50);
        }
    }

    /** Lets the main looper's clock run on by the given time, with a short real pause. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands every intent started for StreamService to it, as Android's onStartCommand would. */
    public static void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (StreamService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
