/*
 * Does the system's part for services under Robolectric: startService calls are only recorded by
 * Robolectric, and bindService calls are kept in pendingBinds by BindRecorder. runStartedServices
 * drains the recorded starts, building each service class once through controller and, for an
 * IntentService, calling onHandleIntent on the test's thread; bindServices then connects each
 * pending bind to that class's cached binder. All state lives in static maps tied to one
 * Application: each public method and each BindRecorder call first runs sync, which empties the
 * maps when Robolectric has a new application. reset destroys the services and empties the maps at
 * the end of a test.
 */
package com.mivorio.dev883951.app1030207;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Does the system's part for services in tests and in Launch: Robolectric records startService
 * but runs no service, and binds (see BindRecorder) are only recorded until bindServices.
 */
public final class ServiceRunner {
    /**
     * The application the maps belong to, compared by identity in sync.
     */
    private static Application application;
    /**
     * One controller per service class, in creation order, so reset destroys them in that order.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> controllers = new LinkedHashMap<>();
    /**
     * onBind's result per class, so every later bind to the same class gets the same binder.
     */
    private static final Map<Class<?>, IBinder> binders = new HashMap<>();
    /**
     * The last start id per class; merge adds 1 each time, so three starts of one class get 1, 2
     * and 3.
     */
    private static final Map<Class<?>, Integer> startIds = new HashMap<>();
    /**
     * Binds waiting for bindServices, keyed by connection, so a second bind with the same
     * connection replaces the first intent.
     */
    private static final Map<ServiceConnection, Intent> pendingBinds = new LinkedHashMap<>();

    private ServiceRunner() {
    }

    /**
     * Delivers every intent started so far (and any that the deliveries start) to its service,
     * created once per class; an IntentService's work runs here, on the test's thread.
     */
    public static int runStartedServices(Context context) {
        sync();
        int delivered = 0;
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop also picks up services
        // started during a delivery and ends when none are left.
        while ((intent = Shadows.shadowOf((Application) context.getApplicationContext()).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = controller(intent);
            Class<?> cls = controller.get().getClass();
            int startId = startIds.merge(cls, 1, Integer::sum);
            // onStartCommand receives flags 0 and the class's next start id.
            controller.withIntent(intent).startCommand(0, startId);
            // The IntentService's worker looper was quit in controller, so its work is done here
            // by calling onHandleIntent directly.
            if (controller.get() instanceof IntentService) {
                handleIntent((IntentService) controller.get(), intent);
            }
            // Idling after each delivery runs broadcasts and posts the service made before the
            // next intent is taken.
            idle();
            delivered++;
        }
        return delivered;
    }

    /** Connects each recorded bind to its service's binder, creating the service if needed. */
    public static void bindServices(Activity activity) {
        sync();
        // A copy is iterated because each entry is removed here and the connection callbacks may
        // bind or unbind, changing pendingBinds.
        for (Map.Entry<ServiceConnection, Intent> bind : new ArrayList<>(pendingBinds.entrySet())) {
            pendingBinds.remove(bind.getKey());
            Intent intent = bind.getValue();
            Service service = controller(intent).get();
            IBinder binder = binders.get(service.getClass());
            // onBind is called once per class; later connections to that class reuse the cached
            // binder.
            if (binder == null) {
                binder = service.onBind(intent);
                binders.put(service.getClass(), binder);
            }
            // The component name comes from the intent, which controller also requires.
            bind.getKey().onServiceConnected(intent.getComponent(), binder);
            idle();
        }
    }

    /**
     * Returns the instance of that class built for the current application, or null when none was
     * built.
     */
    public static <T extends Service> T service(Class<T> cls) {
        sync();
        ServiceController<? extends Service> controller = controllers.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    public static void reset() {
        sync();
        for (ServiceController<? extends Service> controller : controllers.values()) {
            // destroy runs each created service's onDestroy before the maps are emptied.
            controller.destroy();
        }
        clear();
    }

    private static ServiceController<? extends Service> controller(Intent intent) {
        Class<? extends Service> cls;
        try {
            // The intent must name its component; the class is loaded by that name, and a class
            // that cannot be found becomes an IllegalStateException.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<? extends Service> controller = controllers.get(cls);
        if (controller == null) {
            // create runs onCreate once, when the class is first started or bound.
            controller = Robolectric.buildService(cls, intent).create();
            if (controller.get() instanceof IntentService) {
                // The work runs in handleIntent, so the service's own worker thread is stopped.
                ReflectionHelpers.<Looper>getField(controller.get(), "mServiceLooper").quit();
            }
            controllers.put(cls, controller);
        }
        return controller;
    }

    private static void handleIntent(IntentService service, Intent intent) {
        try {
            // onHandleIntent is protected, so it is reached by reflection.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (InvocationTargetException e) {
            // A runtime exception thrown by the service is rethrown unwrapped, so the test sees
            // the real failure; other throwables are wrapped.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** State belongs to one test's application; a new application starts with none. */
    private static void sync() {
        // A different application instance means a new test, so the old controllers are dropped
        // without being destroyed.
        if (application != RuntimeEnvironment.getApplication()) {
            clear();
            application = RuntimeEnvironment.getApplication();
        }
    }

    private static void clear() {
        controllers.clear();
        binders.clear();
        startIds.clear();
        pendingBinds.clear();
    }

    /**
     * Robolectric's ContextImpl shadow, named in robolectric.properties, except that a bind is
     * only recorded (Robolectric's own would connect at once with a null binder).
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class BindRecorder extends ShadowContextImpl {
        /**
         * Returns true as a successful bind would; the connection is only called later, from
         * bindServices.
         */
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            sync();
            pendingBinds.put(connection, intent);
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            sync();
            // A bind that was never connected is dropped from the queue, and the shadow's own
            // unbind still runs.
            pendingBinds.remove(connection);
            super.unbindService(connection);
        }
    }
}
