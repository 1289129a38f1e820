/*
 * Runnable posted to the UI thread that finishes the splash activity of its startup.
 */
package com.talleto.shiptrack;

class STSplashStartupFinishRunnable implements Runnable {

    final STSplashStartup startup;

    STSplashStartupFinishRunnable(STSplashStartup startup) {
        this.startup = startup;
    }

    @Override
    public void run() {
        startup.activity.finish();
    }

}
