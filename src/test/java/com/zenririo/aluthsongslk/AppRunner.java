package com.zenririo.aluthsongslk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the phone's part for the app under Robolectric, and no more: launches activities as the
 * launcher and startActivity would, creates each service the app starts or binds (one instance per
 * class, as Android keeps), hands it its start intents on the main thread, connects its binder to
 * the app's ServiceConnection, destroys it when it stopped itself and nothing is bound, and gives
 * MediaPlayer its media info (PhoneDecoder). The web is the stub server in stubs/. When the test
 * ends (Robolectric terminates the application), the app's process ends: its open screens are
 * finished and its services destroyed, so none of them lives on into the next test.
 *
 * Use: {@link #setUp()} first; {@link #launchHome()} or {@link #launch}; {@link #follow} to open
 * the screen an activity started; {@link #idle()} to let the main thread run; {@link #waitFor} for
 * work on background threads; {@link #service} for a live service instance.
 */
public final class AppRunner {

    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static final Map<String, IBinder> binders = new HashMap<>();
    private static int nextStartId;
    /** True while the process ends: what its components start or bind then is not carried out. */
    private static volatile boolean ending;

    private AppRunner() { }

    /**
     * Starts the web stub and the phone's decoder, with its storage mounted; call at the start of
     * each test. Called again within a test, it ends the running process and starts a new one.
     */
    public static void setUp() {
        endProcess();
        stubs.WebStub.start();
        PhoneDecoder.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Launches the launcher activity as Android does when the user taps the app's icon. */
    public static Activity launchHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.zenririo.aluthsongslk");
        List<android.content.pm.ResolveInfo> found = org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager().queryIntentActivities(intent, 0);
        intent.setClassName("com.zenririo.aluthsongslk", found.get(0).activityInfo.name);
        return launch(activityClass(intent), intent).get();
    }

    /** Starts an activity with an intent: created, started, resumed and visible. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        idle();
        return controller;
    }

    /** Opens the screen that {@code from} started last, as Android would; null if none. */
    public static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : launch(activityClass(intent), intent).get();
    }

    /** Turns the phone: the screen is destroyed and created again, as on a configuration change. */
    public static Activity rotate(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities)
            if (controller.get() == activity) {
                controller.recreate();
                idle();
                return controller.get();
            }
        throw new AssertionError(activity + " was not launched by AppRunner");
    }

    /** Lets the main thread run everything that is due. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main thread until the condition holds, or fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The live instance of a service, or null if it is not running. */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }

    /** The text of every visible TextView under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Finishes the screens still open, newest first, then destroys the services still running. */
    private static synchronized void endProcess() {
        ending = true;
        try {
            for (int i = activities.size() - 1; i >= 0; i--)
                activities.get(i).close();
            for (ServiceController<? extends Service> controller : services.values())
                controller.destroy();
        } finally {
            // The audio cache's map registry is static: a new process starts without it.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
            activities.clear();
            services.clear();
            lastStartIds.clear();
            binders.clear();
            ending = false;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> Class<T> activityClass(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The running service for an intent, created as Android would if it is not running. */
    @SuppressWarnings("unchecked")
    private static synchronized Service serviceFor(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller != null && !binders.containsKey(name)) {
            ShadowService shadow = shadowOf(controller.get());
            Integer last = lastStartIds.get(name);
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || last == null
                    || shadow.getStopSelfId() >= last)) {
                controller.destroy();
                services.remove(name);
                controller = null;
            }
        }
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
            // onCreate directly: ServiceController.create() would also run the main thread's
            // queue, here in the middle of the caller (e.g. an activity's bindService in onStart,
            // before it registers its receivers), which a phone never does.
            controller.get().onCreate();
        }
        return controller.get();
    }

    private static void deliver(Intent intent) {
        if (intent.getComponent() == null || ending)
            return;
        Service service = serviceFor(intent);
        int startId = ++nextStartId;
        lastStartIds.put(intent.getComponent().getClassName(), startId);
        service.onStartCommand(intent, 0, startId);
    }

    /** Stands in for the system's part of Instrumentation: services started and bound. */
    @Implements(Instrumentation.class)
    public static class Phone extends ShadowInstrumentation {

        @Override
        protected ComponentName startService(Intent intent) {
            ComponentName name = super.startService(intent);
            if (ending)
                return name;
            final Intent copy = new Intent(intent);
            new Handler(Looper.getMainLooper()).post(() -> deliver(copy));
            return name;
        }

        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            if (intent.getComponent() == null || ending)
                return super.getServiceConnectionDataWrapper(intent);
            String name = intent.getComponent().getClassName();
            synchronized (AppRunner.class) {
                IBinder binder = binders.get(name);
                if (binder == null) {
                    binder = serviceFor(intent).onBind(intent);
                    binders.put(name, binder);
                }
                return new ServiceConnectionDataWrapper(intent.getComponent(), binder);
            }
        }
    }

    /**
     * Robolectric terminates the emulated process (Application.onTerminate) at the end of each
     * test: the app's screens and services end with it.
     */
    @Implements(Application.class)
    public static class AppProcess extends ShadowApplication {

        @Implementation
        protected void onTerminate() {
            endProcess();
        }
    }
}
