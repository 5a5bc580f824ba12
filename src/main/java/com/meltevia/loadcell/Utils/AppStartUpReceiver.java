/*
 * Responds to any broadcast it receives by appending a log entry with the stored IMEI and the
 * current timestamp, then starting SplashActivity as a fresh task.
 */
package com.meltevia.loadcell.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltevia.loadcell.Activities.SplashActivity;
import com.meltevia.nueecore.Utils.services.FileHandler;

public class AppStartUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        SharedPreferenceHelper sp = new SharedPreferenceHelper("Load_cell_data", context);

        FileHandler fileHandler = new FileHandler();


        // Entries are key^value pairs joined by "|", giving
        // "IMEI^<imei>|APP_RECEIVER_CALLED_AT^<time>".
        String dataToStore = "IMEI" + "^" + sp.getString("imei") +
                "|" +
                "APP_RECEIVER_CALLED_AT" + "^" + CommonUtil.Companion.getTimeStampinString();
        fileHandler.appendLogs("APP_REBOOT", dataToStore);

        Intent newIntent = new Intent(context, SplashActivity.class);
        // NEW_TASK is required when starting an activity from a receiver's non-activity context;
        // CLEAR_TASK makes the splash screen the task's only activity.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(newIntent);


    }
}
