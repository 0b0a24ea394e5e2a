package com.nordeto.simplecast.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/**
 * Stands in for Android running the services the app starts: Robolectric only records
 * startService and startForegroundService. Each call of {@link #run()} does what Android would
 * have done since: the first intent for a service class creates one instance, every intent
 * reaches its onStartCommand, stopService or stopSelf destroys it, and
 * ActivityManager.getRunningServices lists the running ones, in the foreground while they show
 * their startForeground notification.
 */
public class StartedServices {

    private final Application mApplication;

    private final Map<String, ServiceController<? extends Service>> mRunning = new LinkedHashMap<>();

    private int mLastStartId;

    public StartedServices(Application application) {
        mApplication = application;
    }

    public void run() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent intent;
            while ((intent = shadowOf(mApplication).getNextStartedService()) != null) {
                start(intent);
                changed = true;
            }
            while ((intent = shadowOf(mApplication).getNextStoppedService()) != null) {
                changed |= intent.getComponent() != null && destroy(intent.getComponent().getClassName());
            }
            for (String name : new ArrayList<>(mRunning.keySet())) {
                if (shadowOf(mRunning.get(name).get()).isStoppedBySelf()) {
                    changed |= destroy(name);
                }
            }
        }
        report();
    }

    /**
     * The running instance of the class, or null.
     */
    public <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = mRunning.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // An intent with no component is dropped without a word here, whereas Android refuses an
        // implicit service intent with an exception from startService.
        if (intent.getComponent() == null) {
            return;
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = mRunning.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No service class " + name, e);
            }
            mRunning.put(name, controller);
        }
        // One counter numbers the starts of every service class and the flags are always 0, while
        // Android numbers start ids separately for each running service.
        controller.withIntent(intent).startCommand(0, ++mLastStartId);
        report();
    }

    private boolean destroy(String name) {
        ServiceController<? extends Service> controller = mRunning.remove(name);
        if (controller != null) {
            controller.destroy();
            report();
        }
        return controller != null;
    }

    private void report() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (ServiceController<? extends Service> controller : mRunning.values()) {
            ShadowService service = shadowOf(controller.get());
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(mApplication, controller.get().getClass());
            // Only service, started and foreground are set; Android also fills in process, pid,
            // uid and client count, which stay at their defaults here.
            info.started = true;
            info.foreground = service.getLastForegroundNotification() != null && !service.isForegroundStopped();
            infos.add(info);
        }
        ActivityManager activityManager = (ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setServices(infos);
    }
}
