/*
 * Stores the running Application in a static field so CTPL.init can be handed it from outside any
 * Context.
 */
package com.fendevio.agri_cloud;

import android.app.Application;

public class App extends Application {
    public static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
