package com.talleto.shiptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STSecurityManager;
import com.talleto.shiptrack.managers.STSyncManager;
import com.talleto.shiptrack.object_daos.LastUsedScreenDAO;
import com.talleto.shiptrack.object_daos.ScanDAO;
import com.talleto.shiptrack.object_models.Scan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void loginFromTheLauncherOpensTheMainScreenAndTheNextStartGoesStraightThere() throws Exception {
        STMain main = AppDriver.logInAsDriver();
        assertTrue(STSecurityManager.getInstance().hasLoggedInUser());
        assertTrue(STSecurityManager.getInstance().userHasAcceptedEULA());
        // A successful login lands on the main screen, titled with the third section's title.
        assertEquals(main.getString(R.string.title_section3), main.getActionBar().getTitle());

        // Launching again while the user is still stored skips the login and opens STMain with the
        // Silent extra set.
        Activity again = AppDriver.launch();
        assertTrue(again instanceof STMain);
        assertTrue(again.getIntent().getBooleanExtra("Silent", false));
    }

    @Test
    public void loginAnswersAWrongPasswordAnEmptyFieldAndAnUnreachableServerWithAnAlert() throws Exception {
        StandInServer.start();
        Activity login = AppDriver.launch();
        // A failed login returns null and leaves its reason in an alert: first a wrong password,
        // then an empty one, then no server.
        assertNull(AppDriver.logIn(login, "driver1", "wrong"));
        assertEquals(login.getString(R.string.alert_msg_message_login_failed), AppDriver.alertMessage());

        assertNull(AppDriver.logIn(login, "driver1", ""));
        assertEquals(login.getString(R.string.alert_msg_message_login_empty), AppDriver.alertMessage());

        StandInServer.stop();
        try {
            // Clears Robolectric's record of earlier dialogs, so the message checked next can only
            // come from this attempt.
            ShadowAlertDialog.reset();
            assertNull(AppDriver.logIn(login, "driver1", "Pass-1"));
            assertEquals(login.getString(R.string.alert_msg_message_login_network), AppDriver.alertMessage());
        } finally {
            // Restarting the server in finally keeps it up even when an assertion above fails.
            StandInServer.start();
        }
        // None of the three attempts left a user logged in.
        assertFalse(STSecurityManager.getInstance().hasLoggedInUser());
    }

    @Test
    public void logoutIsRefusedWhileAScanIsUnsentAndOtherwiseReturnsToLoginWithTheUserCleared() throws Exception {
        STMain main = AppDriver.logInAsDriver();
        // Navigation item 3 shows the settings list. Idling the main looper lets the tab switch
        // finish before the list is looked up.
        main.getActionBar().setSelectedNavigationItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView settings = (ExpandableListView) main.findViewById(R.id.settings_listView);
        settings.expandGroup(0);

        ScanDAO scanDAO = new ScanDAO(main);
        // This scan is the one getUnsyncedScan returns below. While it waits, the logout entry at
        // position 1 answers with the can't-logout alert.
        scanDAO.save(new Scan(0, "SHP1001", "{}", new Date(), false, "ScanV15"));
        settings.performItemClick(null, 1, 0);
        assertEquals(main.getString(R.string.alert_msg_message_cantlogout), AppDriver.alertMessage());

        scanDAO.markScanAsSynced(scanDAO.getUnsyncedScan(), () -> { });
        // Stores a last-used screen, so the final checks can show that logout resets it to -1.
        new LastUsedScreenDAO().save(1);
        settings.performItemClick(null, 1, 0);
        // With nothing pending, logout asks for confirmation. Accepting it returns to STLogin,
        // clears the user and stops the sync manager.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.follow(main) instanceof STLogin);
        assertFalse(STSecurityManager.getInstance().hasLoggedInUser());
        assertEquals(-1, new LastUsedScreenDAO().getLastUsedScreenID());
        assertFalse(STSyncManager.getInstance().isRunning());
    }

    @Test
    public void autoSignOffLogsOutAfterTheCompanyLimitUnlessScansWait() throws Exception {
        STMain main = AppDriver.logInAsDriver();
        SharedPreferences prefs = ShiptrackApp.getSharedPreferences();
        // The company limit is 30 minutes, so 31 minutes idle is past it and 29 minutes is within
        // it.
        assertEquals(30, prefs.getInt("AutoSignOff_Mobile_Minutes", 0));
        long now = System.currentTimeMillis();

        // In use: a screen opened on top of another keeps the session.
        prefs.edit().putLong(ShiptrackApp.LAST_ACTIVE_DATE_TIME_PREFERENCE_KEY, now - 31 * 60000L).commit();
        // Another screen starting and stopping while STMain still counts as running is treated as
        // continued use, so the stale timestamp does not sign the user off.
        Robolectric.buildActivity(STAbout.class).setup().pause().stop();
        assertNull(AppDriver.alertMessage());
        assertTrue(STSecurityManager.getInstance().hasLoggedInUser());

        // Back from the background, where every screen had stopped.
        ReflectionHelpers.<AtomicInteger>getField(main.getApplication(), "numberOfActivitiesRunning").set(0);
        prefs.edit().putLong(ShiptrackApp.LAST_ACTIVE_DATE_TIME_PREFERENCE_KEY, now - 29 * 60000L).commit();
        Robolectric.buildActivity(STAbout.class).setup().pause().stop();
        assertNull(AppDriver.alertMessage());

        // With an unsent scan waiting, passing the limit gives the offline-problem alert instead
        // of logging out.
        new ScanDAO(main).save(new Scan(0, "SHP1001", "{}", new Date(), false, "ScanV15"));
        prefs.edit().putLong(ShiptrackApp.LAST_ACTIVE_DATE_TIME_PREFERENCE_KEY, now - 31 * 60000L).commit();
        Robolectric.buildActivity(STAbout.class).setup().pause().stop();
        assertEquals(main.getString(R.string.alert_msg_message_offlineproblem), AppDriver.alertMessage());

        new ScanDAO(main).markScanAsSynced(new ScanDAO(main).getUnsyncedScan(), () -> { });
        prefs.edit().putLong(ShiptrackApp.LAST_ACTIVE_DATE_TIME_PREFERENCE_KEY, now - 31 * 60000L).commit();
        // Once the scan is synced, the same overrun signs the user off and leads to the splash
        // screen.
        Activity about = Robolectric.buildActivity(STAbout.class).setup().get();
        assertTrue(AppDriver.follow(about) instanceof STSplash);
        assertFalse(STSecurityManager.getInstance().hasLoggedInUser());
    }
}
