/*
 * Publishes the application context through a static getter, which reads null until the system has
 * run onCreate, so code running before that gets null.
 */
package com.amazon.kindleautomatictimezone;

import android.app.Application;
import android.content.Context;

/**
 * The application named in the manifest. Keeps the application context for the classes that have
 * no context of their own to hand.
 */
public class AtzApplication extends Application {

    /**
     * Static, so it lasts as long as the process; only onCreate writes it.
     */
    private static Context sAppContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    /**
     * @return the application context, set once the application has been created
     */
    public static Context getAppContext() {
        return sAppContext;
    }
}
