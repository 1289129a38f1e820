/*
 * Shows the about screen under its title and puts ShiptrackApp's application version into the
 * about_version string of the version text.
 */
package com.talleto.shiptrack;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.talleto.shiptrack.application.ShiptrackApp;

/**
 * Shows the app name and its version.
 */
public class STAbout extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stabout);
        setTitle(R.string.title_activity_about);

        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, ShiptrackApp.getApplicationVersion(true)));
    }
}
