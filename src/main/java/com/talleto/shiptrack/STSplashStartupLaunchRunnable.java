/*
 * Runnable posted to the UI thread that starts the chosen screen with a fade transition, then
 * finishes the splash so it leaves the back stack.
 */
package com.talleto.shiptrack;

import android.content.Intent;

class STSplashStartupLaunchRunnable implements Runnable {

    final STSplashStartup startup;
    final Intent intent;

    STSplashStartupLaunchRunnable(STSplashStartup startup, Intent splashIntent) {
        this.startup = startup;
        intent = splashIntent;
    }

    @Override
    public void run() {
        startup.activity.startActivity(intent);
        startup.activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        startup.activity.finish();
    }

}
