package com.meltevia.loadcell;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import timber.log.Timber;

/**
 * The application: keeps the kiosk locked to this app and reboots the tablet when asked.
 */
public class MyApplication extends Application {

    public static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (BuildConfig.LOG) {
            Timber.plant(new Timber.DebugTree());
        }
    }

    /** Pins the activity's task (lock task mode), so the user cannot leave the app. */
    public void startLock(Activity activity) {
        activity.startLockTask();
    }

    public void stopLock(Activity activity) {
        activity.stopLockTask();
    }

    public void rebootDevice() {
        Timber.d("rebooting the device");
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        powerManager.reboot(null);
    }
}
