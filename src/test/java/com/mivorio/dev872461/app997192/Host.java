package com.mivorio.dev872461.app997192;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the screen, as Android would: builds Audio554185, hands the services it
 * starts and binds to one real instance of each service class and runs its background tasks.
 */
final class Host {
    /**
     * One instance per service class, valid for the current test application only.
     */
    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private static Application application;
    private static PausedExecutorService executor;
    /**
     * Grows with each delivery, so start ids run 1, 2, 3 within a test application.
     */
    private static int startId;
    private static Intent startBind;
    private static Intent cacheBind;

    private Host() {
    }

    /** Creates, starts, resumes and shows the screen, then lets it settle. */
    static ActivityController<Audio554185> open() {
        prepare();
        // setup() creates, starts, resumes and shows the screen.
        ActivityController<Audio554185> controller = Robolectric.buildActivity(Audio554185.class).setup();
        settle();
        return controller;
    }

    /** The one instance of a service class, created on first use. */
    static <T extends Service> T service(Class<T> serviceClass) {
        prepare();
        Service service = services.get(serviceClass);
        if (service == null) {
            // Created only; starts arrive through deliver().
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /** Delivers started services, runs background tasks and idles the main looper until all is quiet. */
    static void settle() {
        prepare();
        ShadowApplication shadowApplication = shadowOf(application);
        // Each round idles the looper, runs queued tasks and delivers started services. A round
        // that does nothing ends the wait; 200 busy rounds count as a hang.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = executor.runAll() > 0;
            Intent intent;
            while ((intent = shadowApplication.getNextStartedService()) != null) {
                // Robolectric lists bound intents with the started ones; a bind to start is no start.
                if (!intent.filterEquals(startBind) && !intent.filterEquals(cacheBind)) {
                    deliver(intent);
                }
                // Even a skipped intent earns another round.
                busy = true;
            }
            if (!busy) {
                return;
            }
        }
        throw new IllegalStateException("the screen and its services never settled");
    }

    /** Starts afresh, as a new test application does by itself on the first call. */
    static void reset() {
        // Forces prepare() to rebuild, even for the same application.
        application = null;
        prepare();
    }

    private static void prepare() {
        // Robolectric makes a new application for each test; that is when all state is rebuilt.
        if (application != RuntimeEnvironment.getApplication()) {
            services.clear();
            application = RuntimeEnvironment.getApplication();
            // The support library keeps one broadcast manager for the process; each test
            // application gets its own, as a new process would.
            try {
                Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // AsyncTasks queue here and run only inside settle().
            executor = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(executor);
            // Binds reach the real services: the screen binds AudioService to start and to play,
            // and binds AudioCacheService.
            startBind = bind(AudioService.class, new Intent("com.mivorio.dev872461.app997192.audio.action.START", null, application, AudioService.class));
            bind(AudioService.class, new Intent("com.mivorio.dev872461.app997192.audio.action.PLAY", null, application, AudioService.class));
            cacheBind = bind(AudioCacheService.class, new Intent(application, AudioCacheService.class));
        }
    }

    private static Intent bind(Class<? extends Service> serviceClass, Intent intent) {
        ComponentName name = new ComponentName(application, serviceClass);
        // A bind returns the real service's own binder.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(serviceClass).onBind(intent));
        return intent;
    }

    private static void deliver(Intent intent) {
        try {
            // The intent's component names the service class.
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            Service service = service(serviceClass.asSubclass(Service.class));
            if (service instanceof IntentService) {
                // The worker thread's part runs here, on the main thread, so that tests see its
                // result in order.
                Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
