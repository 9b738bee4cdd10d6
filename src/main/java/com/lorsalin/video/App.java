/*
 * Sets up process-wide state when the application starts, and tracks activities through its own
 * lifecycle callbacks. onCreate publishes the static instance first. It then registers itself and
 * ActivityCollector as lifecycle listeners, initialises WorkManager, and runs AppInitializer and
 * the Config loads, so those later steps can already read App.instance. The started-activity
 * counter backs isBackground. mainActivity follows the most recently created MainActivity until
 * that same one is destroyed.
 */
package com.lorsalin.video;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.lorsalin.video.common.ActivityCollector;
import com.lorsalin.video.common.Config;

/**
 * The application; App.instance is the running one.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {
    public static App instance;

    /** The live MainActivity, or null when none exists. */
    public MainActivity mainActivity;

    private int startedActivities = 0;

    /** True while none of the app's activities is started (the app is not on screen). */
    public boolean isBackground() {
        // Counts start and stop pairs across all activities: two started screens give 2, and only
        // after both stop does it fall back to 0.
        return startedActivities <= 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the initialisers below, so any of them that reads App.instance sees this
        // object.
        instance = this;
        registerActivityLifecycleCallbacks(this);
        registerActivityLifecycleCallbacks(ActivityCollector.INSTANCE);
        // Library manifests are not merged, so WorkManager's own initializer never runs. It can be
        // initialised once per process: a second Application in the same process (as under
        // Robolectric) keeps the first one.
        try {
            WorkManager.initialize(this, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialised) {
            // already set up in this process
        }
        AppInitializer.INSTANCE.init(this);
        Config.INSTANCE.loadConfig();
        Config.INSTANCE.fetchPaymentConfig();
        Config.INSTANCE.ip();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // A newer MainActivity replaces the field, and the identity check in onActivityDestroyed
        // keeps an older one's destruction from clearing it.
        if (activity instanceof MainActivity) mainActivity = (MainActivity) activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == mainActivity) mainActivity = null;
    }
}
