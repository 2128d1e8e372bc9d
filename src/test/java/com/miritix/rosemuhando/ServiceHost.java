/*
 * Connects the screens under test to real services under Robolectric. One instance per service
 * class is kept in services, and the AudioService instance is handed to every bind. Each recorded
 * startService intent is delivered to the matching instance with a rising start id. run alternates
 * idling the main looper with taking the next recorded intent, so work that main-thread code
 * starts is picked up, and after each start it drains the worker looper of an IntentService.
 * Create a host before registering local receivers or opening screens, because the constructor
 * resets the broadcast manager.
 */
package com.miritix.rosemuhando;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running services under Robolectric, which records started services and binds
 * without running them: it binds the screens to a real AudioService and hands every started
 * service intent to the real service, as Android would.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    ServiceHost() {
        // Each test is a fresh process: the receivers of earlier tests' screens are gone.
        try {
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            // Clearing the static singleton makes the next getInstance build a new manager for the
            // current application.
            broadcastManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The binder from onBind(null) is what every bindService to the AudioService component
        // receives. Creating the service here stores it in the map, so later
        // service(AudioService.class) calls return that same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // setupService creates the service and runs its onCreate. The instance is then kept
            // for the life of this host.
            service = Robolectric.setupService(type);
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Runs the main looper and the started services until no work is left.
     */
    void run() {
        // The loop ends only when a main-looper idle leaves no recorded start behind, so chains of
        // services started by other services are followed to the end.
        for (Intent intent = next(); intent != null; intent = next()) {
            idle(start(intent));
        }
    }

    /**
     * Hands the started service intents over without waiting for IntentService workers, as
     * Android's main thread does not wait for them: so that a cancel can reach a running download.
     */
    void start() {
        for (Intent intent = next(); intent != null; intent = next()) {
            start(intent);
        }
    }

    private Service start(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            // Start ids count from 1 across all services of this host, and the flags are always 0.
            service.onStartCommand(intent, 0, ++startId);
            return service;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until an IntentService's worker has handled every intent it was given.
     */
    void idle(Service service) {
        if (service instanceof IntentService) {
            try {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                // The worker looper is private in IntentService and is read by reflection. Idling
                // it runs every queued intent before returning, while services that are not
                // IntentServices are left alone.
                shadowOf((Looper) looper.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Runs the host until the condition holds, for work on other threads such as fetches.
     */
    void runUntil(BooleanSupplier condition) {
        // The deadline is 10 s. The condition is checked after each full run, and the thread
        // sleeps 10 ms between tries so that work on other threads can progress.
        long end = System.currentTimeMillis() + 10000;
        for (run(); !condition.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
