package com.talleto.shiptrack;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher screen: shows the logo while STSplashStartup prepares the managers and picks the next
 * screen on its own thread.
 */
public class STSplash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stsplash);

        new Thread(new STSplashStartup(this, getIntent())).start();
    }
}
