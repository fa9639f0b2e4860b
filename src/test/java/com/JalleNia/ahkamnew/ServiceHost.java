/*
 * Delivers every service intent the Robolectric application has started to its service class and
 * repeats until the queue is empty. runStartedServices takes intents one at a time and passes each
 * to run. run creates an IntentService afresh for each intent and destroys it afterwards. Other
 * services reuse a controller cached in LIVE, which is cleared whenever the application instance
 * changes.
 */
package com.JalleNia.ahkamnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part under Robolectric, where a started service does not run by itself: hands
 * each service intent that the app started to its service, as Android would.
 */
final class ServiceHost {
    /** Services that are not IntentServices stay alive between intents, as on a device. */
    private static final Map<Class<?>, ServiceController<? extends Service>> LIVE = new HashMap<>();
    /**
     * The application that LIVE's controllers belong to, compared by identity.
     */
    private static Application application;

    private ServiceHost() {
    }

    /** Runs each started service intent, and those that they start, until none is left. */
    static List<Intent> runStartedServices() throws Exception {
        List<Intent> handled = new ArrayList<>();
        // Idling first lets main-looper work that starts services run before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services started during run join the queue, so the loop keeps going until none are
        // pending.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            run(intent);
            handled.add(intent);
        }
        return handled;
    }

    /** Hands one intent to its service; an IntentService's work runs here, on the calling thread. */
    static Service run(Intent intent) throws Exception {
        // The intent must name an explicit component; a null component throws
        // NullPointerException, and a non-Service class fails asSubclass.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service;
        if (IntentService.class.isAssignableFrom(type)) {
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            service = controller.get();
            // onHandleIntent is protected, so reflection is needed; invoking the base declaration
            // dispatches to the subclass override.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            controller.destroy();
        } else {
            if (application != RuntimeEnvironment.getApplication()) {
                // A new test: the services of the last one are gone with its application.
                LIVE.clear();
                application = RuntimeEnvironment.getApplication();
            }
            ServiceController<? extends Service> controller = LIVE.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                LIVE.put(type, controller);
            }
            // Every start is delivered with flags 0 and startId 1.
            service = controller.withIntent(intent).startCommand(0, 1).get();
        }
        // Lets anything the service posted finish before the next intent is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
}
