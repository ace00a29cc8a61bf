/*
 * Shared setup for the library's tests. startServer clears the library's static singletons and the
 * Firebase app list, then starts a push server holding the app's secret and CONFIG. It sets up
 * WorkManager again and points the preferences at the server's three URLs. It must run before
 * startPushwize, which builds the library's instance from a configuration made in code. Subclasses
 * get a fresh server per test through the @Before and @After pair. await and waitFor turn a
 * listener callback or a condition into a blocking wait.
 */
package com.welvelin.pushwize.client.android;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import server.PushServer;

/**
 * Test plumbing, and the base of the library's tests: a fresh push server for each test, the
 * library's singletons dropped between tests (Robolectric keeps static fields across tests), the
 * custom servers set before the app starts the library, and waits for a background task or a
 * condition.
 */
abstract class PushwizeTestSupport {
    static final String SECRET = "app-secret";
    /**
     * maximumPropertyCountPerDevice of 3 is the limit the property test goes over.
     */
    static final String CONFIG = "{\"location\":{\"enabled\":true},\"deliveryStatistics\":{\"enabled\":true},"
            + "\"inApp\":{\"enabled\":true},\"localNotifications\":{\"enabled\":true},"
            + "\"encryption\":{\"enabled\":false},\"maximumPropertyCountPerDevice\":3}";

    PushServer server;

    @Before
    public void startPushServer() throws Exception {
        server = startServer();
    }

    @After
    public void stopPushServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for about 30 s at the most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static PushServer startServer() throws Exception {
        reset();
        PushServer server = new PushServer().start();
        server.addApp(SECRET, CONFIG);
        Context context = RuntimeEnvironment.getApplication();
        // WorkManager keeps its instance in static fields. Clearing both lets initialize run again
        // in each test instead of refusing a second initialisation.
        clear(WorkManagerImpl.class, "sDefaultInstance");
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        WorkManager.initialize(context, new Configuration.Builder() // the startup's part
                .setDefaultProcessName(Application.getProcessName()).build());
        // The preferences are fetched after reset cleared their singleton, so this is a new
        // instance, and the custom URLs land in the one the library will read.
        PushwizePreferences preferences = PushwizePreferences.getInstance(context);
        preferences.setCustomConfigServer(server.configUrl());
        preferences.setCustomServer(server.clientUrl());
        preferences.setCustomPingServer(server.pingUrl());
        return server;
    }

    /** The app's own start: a configuration built in code. */
    static Pushwize startPushwize(String secret, String sender) throws Exception {
        PushwizeConfiguration configuration = new PushwizeConfiguration();
        configuration.setPushwizeSecret(secret);
        configuration.setFcmSender(sender);
        configuration.setDebug(true);
        return Pushwize.getInstance(RuntimeEnvironment.getApplication(), configuration);
    }

    static PushwizePreferences preferences() {
        return PushwizePreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    interface Call {
        void run(PushwizeTaskListener listener) throws Exception;
    }

    /** Waits for the listener; returns the failure, or null on success. */
    static Throwable await(Call call) throws Exception {
        // The listener may be called on another thread; the latch and the AtomicReference carry
        // its outcome back to the test thread.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        call.run(new PushwizeTaskListener() {
            @Override
            public void onSuccess() {
                done.countDown();
            }

            @Override
            public void onFailure(Throwable cause) {
                failure.set(cause);
                done.countDown();
            }
        });
        // Twenty seconds without a callback fails the test rather than returning null, which would
        // read as success.
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the task did not finish");
        }
        return failure.get();
    }

    private static void reset() throws Exception {
        // a fresh worker thread: a task of an earlier test may still wait on a host that never answers
        java.lang.reflect.Constructor<PushwizeExecutor> executor = PushwizeExecutor.class.getDeclaredConstructor();
        executor.setAccessible(true);
        Field executorInstance = PushwizeExecutor.class.getDeclaredField("sInstance");
        executorInstance.setAccessible(true);
        // The private constructor is called by reflection, and the new executor replaces
        // sInstance, so later tasks never queue behind the old executor's work.
        executorInstance.set(null, executor.newInstance());
        clear(Pushwize.class, "instance");
        clear(PushwizePreferences.class, "sInstance");
        clear(PushwizeInboxPreferences.class, "sInstance");
        clear(PushwizeLocationPreferences.class, "sInstance");
        clear(PushwizeApiHelper.class, "sInstance");
        clear(PushwizeInboxManagerEngine.class, "instance");
        clear(PushwizeLocationManager.class, "instance");
        clear(PushwizeLocalNotificationsManager.class, "sInstance");
        clear(PushwizeLifecycleCallbackManager.class, "sInstance");
        // Clearing FirebaseApp's static APPS map lets Firebase be initialised again without a
        // duplicate default-app error.
        Field apps = FirebaseApp.class.getDeclaredField("APPS");
        apps.setAccessible(true);
        ((Map<?, ?>) apps.get(null)).clear();
    }

    /**
     * Sets a static field to null; a wrong field name throws NoSuchFieldException and fails the
     * test during setup.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
