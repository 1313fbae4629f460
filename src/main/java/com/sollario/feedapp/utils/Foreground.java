package com.sollario.feedapp.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Process-wide foreground/background tracker: the app is in the foreground while at least one of
 * its activities is started.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;

    private final Application application;
    /**
     * Started rather than resumed activities are counted. When one activity opens another, the new
     * one starts before the old one stops, so the count never drops to 0 in between.
     */
    private int startedActivities;

    private Foreground(Application application) {
        this.application = application;
    }

    /** Registers a tracker once per application; later calls with it return the same instance. */
    public static Foreground init(Application application) {
        // Calling it with a different application replaces the instance and registers the new
        // tracker with that application.
        if (instance == null || instance.application != application) {
            instance = new Foreground(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /** The tracker made by init; null before init. */
    public static Foreground get() {
        return instance;
    }

    public boolean isForeground() {
        return startedActivities > 0;
    }

    public boolean isBackground() {
        return !isForeground();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stays at 0 when an activity started before registration stops, so the count is never
        // negative.
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
