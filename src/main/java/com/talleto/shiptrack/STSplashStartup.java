/*
 * Startup work for the splash screen that closes a duplicate launcher start or else creates the
 * singleton managers, hands them the shared preferences, and picks the next screen from login and
 * EULA state. Work that touches the UI, namely location setup, finishing and launching, is posted
 * to the UI thread as separate runnables, so run may execute on another thread. A start from a
 * notification also sets a Dispatch flag and cancels that notification.
 */
package com.talleto.shiptrack;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STBarcodeManager;
import com.talleto.shiptrack.managers.STDevicesManager;
import com.talleto.shiptrack.managers.STDispatchManager;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STSQLManager;
import com.talleto.shiptrack.managers.STSecurityManager;
import com.talleto.shiptrack.managers.STSyncManager;

class STSplashStartup implements Runnable {

    final STSplash activity;
    final Intent startingIntent;

    STSplashStartup(STSplash activity, Intent startIntent) {
        this.activity = activity;
        startingIntent = startIntent;
    }

    @Override
    public void run() {
        if (!activity.isTaskRoot()) {
            // A launcher start on top of an existing task is a duplicate; just close it.
            final String intentAction = startingIntent.getAction();
            if (startingIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null
                    && intentAction.equals(Intent.ACTION_MAIN)) {
                activity.runOnUiThread(new STSplashStartupFinishRunnable(this));
                return;
            }
        }

        SharedPreferences settings = ShiptrackApp.getSharedPrefs(activity);

        // These calls only create the singletons; their results are not kept.
        STSQLManager.getInstance();
        STDispatchManager.getInstance();
        STSyncManager.getInstance();

        // The security manager gets its preferences before hasLoggedInUser and userHasAcceptedEULA
        // are asked below.
        STSecurityManager.getInstance().setSharedPreferences(settings);
        STBarcodeManager.getInstance().setSharedPreferences(settings);
        STDevicesManager.getInstance().setSharedPreferences(settings);

        activity.runOnUiThread(new STSplashStartupLocationRunnable(this));

        Class<?> destinationClass;
        Bundle toSend = new Bundle();
        // No user goes to login; a user who has not accepted the EULA goes to login with
        // PromptForEULAAcceptance; otherwise the main screen opens with Silent.
        if (!STSecurityManager.getInstance().hasLoggedInUser()) {
            destinationClass = STLogin.class;
        } else {
            if (STSecurityManager.getInstance().userHasAcceptedEULA()) {
                destinationClass = STMain.class;
                toSend.putBoolean("Silent", true);
            } else {
                destinationClass = STLogin.class;
                toSend.putBoolean("PromptForEULAAcceptance", true);
            }
        }

        String logMessage;
        if (destinationClass.equals(STLogin.class)) {
            logMessage = "Going to login screen";
        } else {
            logMessage = "Going to main screen";
        }
        STLogger.getInstance().logToConsole("STSplash", logMessage);
        Intent launchIntent = new Intent(activity, destinationClass);
        launchIntent.putExtras(toSend);

        // The extra must be present and also true; 999 is the notification id cancelled here.
        if (startingIntent.hasExtra("fromNotification") && startingIntent.getBooleanExtra("fromNotification", false)) {
            launchIntent.putExtra("Dispatch", true);
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(999);
        }

        activity.runOnUiThread(new STSplashStartupLaunchRunnable(this, launchIntent));
    }

}
