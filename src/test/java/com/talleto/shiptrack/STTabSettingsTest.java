/*
 * Tests of the main screen's settings tab after driver1 logs in. The static click helper opens a
 * setting by group and child, and each test checks what the app starts, shows or stores in
 * response. PairedDevice is installed as a Robolectric shadow so a paired Bluetooth scanner can be
 * faked, while the package manager and permission shadows fake an installed Waze and a denied or
 * granted Bluetooth permission. ScanJobsTest reuses click to switch on the built-in reader.
 */
package com.talleto.shiptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STDevicesManager;
import com.talleto.shiptrack.views.ExpandableListChild;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pelvatia.kdc.sdk.PairedDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairedDevice.class)
public class STTabSettingsTest {

    static void click(STMain main, int group, int child) {
        // Navigation item 3 is the tab that shows the settings list.
        main.getActionBar().setSelectedNavigationItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView settings = (ExpandableListView) main.findViewById(R.id.settings_listView);
        // Every group is expanded first because getFlatListPosition counts only visible rows, so a
        // collapsed group ahead of the target would shift its flat position.
        for (int i = 0; i < settings.getExpandableListAdapter().getGroupCount(); i++) {
            settings.expandGroup(i);
        }
        // The (group, child) pair is packed, turned into a flat row and clicked with no view and
        // id 0.
        settings.performItemClick(null, settings.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    @Test
    public void helpOpensTheCompanySupportPageAndAboutShowsTheVersion() throws Exception {
        STMain main = AppDriver.logInAsDriver();
        // Group 0, child 1 must start the web view on the support page with JavaScript on; child 2
        // must show the version.
        click(main, 0, 1);
        Activity help = AppDriver.follow(main);
        assertTrue(help instanceof BasicWebViewActivity);
        assertEquals("https://portal.vendorapp.example/support", help.getIntent().getStringExtra("webViewURLExtra"));
        assertTrue(help.getIntent().getBooleanExtra("webViewEnableJavaScriptExtra", false));

        click(main, 0, 2);
        Activity about = AppDriver.follow(main);
        assertTrue(AppDriver.describe(about).contains("Version 1.0.0.0"));
    }

    @Test
    public void sendLogsOffersTheLogFileThroughTheFileProvider() throws Exception {
        STMain main = AppDriver.logInAsDriver();
        click(main, 2, 0);
        // The lambda returns the started intent only when it is a chooser; any other started
        // intent is taken off the queue and yields null, so the wait goes on past it.
        Intent chooser = AppDriver.waitFor(() -> {
            Intent started = shadowOf(main).getNextStartedActivity();
            return started == null || Intent.ACTION_CHOOSER.equals(started.getAction()) ? started : null;
        });
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        assertEquals("com.talleto.shiptrack.fileprovider", log.getAuthority());
        // The file provider must open the shared log and yield at least one byte, so an empty or
        // unreadable log fails the test.
        assertTrue(main.getContentResolver().openInputStream(log).read() >= 0);
    }

    @Test
    public void navigationOffersWazeOnlyWhenItIsInstalled() throws Exception {
        STMain main = AppDriver.logInAsDriver();
        click(main, 1, 1);
        // With no Waze package installed the navigation choice offers one entry.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

        PackageInfo waze = new PackageInfo();
        waze.packageName = "com.waze";
        waze.versionName = "4.9";
        // Once a package named com.waze is installed, the same setting offers two entries, and
        // picking the second stores waze_navigation.
        shadowOf(main.getPackageManager()).installPackage(waze);
        click(main, 1, 1);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(1);
        assertEquals("waze_navigation", ShiptrackApp.getSharedPreferences().getString("current_navigation_setting", ""));
    }

    @Test
    public void useSppAsksForBluetoothThenConnectsToThePairedScanner() throws Exception {
        PairedDevice.pair("KDC-SPP 0815");
        // The permission is denied first, so the first click must only request BLUETOOTH_CONNECT.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        STMain main = AppDriver.logInAsDriver();
        click(main, 3, 0);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Once the permission is granted, the same click turns the Bluetooth scanner on and the
        // setting's label names the paired device in parentheses.
        click(main, 3, 0);
        assertTrue(STDevicesManager.getInstance().getUseBTScanner());
        ExpandableListView settings = (ExpandableListView) main.findViewById(R.id.settings_listView);
        assertTrue(((ExpandableListChild) settings.getExpandableListAdapter().getChild(3, 0)).getString().contains("(KDC-SPP 0815)"));
    }
}
