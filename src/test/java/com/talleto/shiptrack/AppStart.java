package com.talleto.shiptrack;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/**
 * The README's start command: starts the stand-in back-end and the app from its launcher, logs in
 * when -Dlogin.user and -Dlogin.password are given, and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Activity screen = AppDriver.launch();
        String user = System.getProperty("login.user");
        if (screen instanceof STLogin && user != null && !user.isEmpty()) {
            Activity next = AppDriver.logIn(screen, user, System.getProperty("login.password", ""));
            if (next == null && screen.getString(R.string.eula_text).equals(AppDriver.alertMessage())) {
                next = AppDriver.acceptEula(screen);
            }
            if (next == null) {
                System.out.println("Alert: " + AppDriver.alertMessage());
            } else {
                screen = next;
            }
        }
        System.out.println(AppDriver.describe(screen));
    }
}
