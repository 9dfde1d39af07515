package com.mivorio.dev883951.app1030207;

import android.app.Application;

/** Hands the application's context to NetworkChecker, which screens and services call without one. */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any screen or service is created, so NetworkChecker has its context
        // before the first call.
        NetworkChecker.init(this);
    }
}
