/*
 * Initializes InputReports with the application context in Application.onCreate, before any
 * service starts.
 */
package com.soldalia.ime;

import android.app.Application;

public final class GlassApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        InputReports.initialize(this);
    }
}
