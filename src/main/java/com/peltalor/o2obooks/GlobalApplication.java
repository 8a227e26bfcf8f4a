package com.peltalor.o2obooks;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps the application context for the classes that have none of their own
 * (the database, the REST clients and the utilities).
 */
public class GlobalApplication extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
