package com.galberia.onerefoisimenes;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context where code without a Context of its own can reach it:
 * {@link NetworkUtils} and the directory of every {@link AudioCacheMap}.
 */
public class MainApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {

        super.onCreate();
        // Set once per process; Application.onCreate runs before any activity, service or receiver
        // is created, so they see it set.
        appContext = getApplicationContext();
    }

    /**
     * The application context, or null before the application is created.
     */
    public static Context getAppContext() {

        return appContext;
    }
}
