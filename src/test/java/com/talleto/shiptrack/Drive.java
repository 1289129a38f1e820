/*
 * Test helpers that drive the app under Robolectric the way a user would. waitFor pumps the main
 * looper and polls until a condition holds; the other helpers build on it to start screens from
 * launched intents, hand results back, press dialog buttons, type into fields and fake camera
 * pictures. fresh resets StandInServer and the app's singletons, and signIn then takes driver1
 * through the splash and login screens. Every helper is static and runs on the test thread, and
 * each expects the alert or screen it waits for to be the latest one shown or started.
 */
package com.talleto.shiptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.GPSManager;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.managers.STDevicesManager;
import com.talleto.shiptrack.managers.STDispatchManager;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STSQLManager;
import com.talleto.shiptrack.managers.STSonimKDCManager;
import com.talleto.shiptrack.managers.STSyncManager;
import com.talleto.shiptrack.object_daos.ScanDAO;
import com.talleto.shiptrack.utilities.btDevice.SPPScanner;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.server.StandInServer;

/** Drives the app in tests: waits for its threads, follows the screens it starts, answers dialogs. */
final class Drive {

    /**
     * Polls up to 1200 times with a 25 ms sleep between tries, so a condition that never holds
     * fails after at least 30 seconds of sleeping plus idling time. Each try first runs every task
     * queued on the main looper, so work posted from background threads is handled before the
     * condition is checked.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The next screen the activity starts, built and resumed. */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        // A one-element array lets the lambda hand back the intent it saw, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        // Robolectric's getNextStartedActivity takes each intent off the started list, so intents
        // without a component, such as implicit ones, are consumed and skipped until a
        // screen-bound one appears.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        // Fails at once when the app started a different screen than the one expected.
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        // setup() runs create, start and resume with the captured intent, so the new screen sees
        // the extras the app sent.
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void back(Activity parent, Activity child) {
        // The child must already have called finish(), or its result code and data are not final.
        assertTrue(child.isFinishing());
        // The child's own intent serves as the request key, so the parent's onActivityResult gets
        // the request code it used when starting it.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for an alert and presses one of its buttons (AlertDialog.BUTTON_POSITIVE ...). */
    static AlertDialog answer(int button) {
        // Only a showing AlertDialog ends the wait; a plain Dialog, or an alert already dismissed,
        // keeps it going.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is returned after the click so callers can still read its title or message.
        return dialog;
    }

    static void type(Activity activity, int field, String text) {
        EditText editText = activity.findViewById(field);
        editText.setText(text);
        // Only a key-up Enter is dispatched, after the text is set, so a listener that acts on
        // Enter sees the full text.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Writes the picture the camera app would take: a Code 128 barcode, or a blank one for null. */
    static void takePicture(Activity activity, Intent camera, String barcode) throws Exception {
        BufferedImage image = new BufferedImage(400, 120, BufferedImage.TYPE_INT_RGB);
        // A null barcode gives an all-clear 400x120 matrix, which the loop paints entirely white;
        // otherwise ZXing renders the text as Code 128 at that size.
        BitMatrix bars = barcode == null ? new BitMatrix(400, 120) : new MultiFormatWriter().encode(barcode, BarcodeFormat.CODE_128, 400, 120);
        for (int x = 0; x < 400; x++) {
            // Set bits become black pixels (0), clear bits white (0xFFFFFF).
            for (int y = 0; y < 120; y++) image.setRGB(x, y, bars.get(x, y) ? 0 : 0xFFFFFF);
        }
        // The picture goes to the URI the activity put in the camera intent's EXTRA_OUTPUT, since
        // the result below carries no data intent and the activity has to read the file from
        // there.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            ImageIO.write(image, "png", out);
        }
        // RESULT_OK is delivered for the same camera intent, so the activity matches it to its
        // pending request.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Picks an entry of the list dialog on top (the item menu). */
    static void pick(int index) {
        // Like answer, this needs a showing AlertDialog on top; the click goes to its list at the
        // given index, with no view and id 0.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back-end data and the app's singletons as on a first start. */
    static void fresh() throws Exception {
        // Tests that change the server's company settings do so after this call and before signIn,
        // since the reset here comes first.
        StandInServer.reset();
        // The dispatch manager is stopped before its instance field is cleared below, so no old
        // running instance is left behind when the next getInstance() builds a new one.
        if (STDispatchManager.getInstance().isRunning()) STDispatchManager.getInstance().stopDispatchManager();
        if (STSyncManager.getInstance().isRunning()) STSyncManager.getInstance().stopSyncManager();
        for (Class<?> c : new Class<?>[]{STSQLManager.class, STDispatchManager.class, GPSManager.class, STLogger.class, SPPScanner.class}) {
            // Nulling each class's static "instance" field makes its next getInstance() build a
            // new object; the name must match the declared field exactly, or getDeclaredField
            // throws.
            field(c, "instance").set(null, null);
        }
        // The sync manager and its upload chains live on: point it at this test's database and app.
        field(STSyncManager.class, "scanDAO").set(STSyncManager.getInstance(), new ScanDAO(null));
        field(STSyncManager.class, "currentContext").set(STSyncManager.getInstance(), ShiptrackApp.getAppContext());
        // These two classes keep their singletons in fields with other names, so each is cleared
        // on its own.
        field(STDevicesManager.class, "stDevicesManager").set(null, null);
        field(STSonimKDCManager.class, "singleInstance").set(null, null);
        // Empties the in-memory batch list so no shipment items carry over from an earlier test.
        STBatchShipmentManager.getInstance().setBatchShipmentItems(new ArrayList<>());
    }

    /** Logs in from the launcher as driver1 on a fresh start and returns the main screen. */
    static STMain login() throws Exception {
        fresh();
        return signIn();
    }

    static STMain signIn() {
        // Starts from the launcher intent, as a tap on the app icon would, and expects the splash
        // to lead to the login form.
        Activity splash = Robolectric.buildActivity(STSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        STLogin login = open(splash, STLogin.class);
        ((EditText) login.findViewById(R.id.login_txt_username)).setText("driver1");
        ((EditText) login.findViewById(R.id.login_txt_password)).setText("Pass-1");
        // The sign-in expects one alert to be accepted before the main screen is started.
        login.findViewById(R.id.login_btn_login).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        return open(login, STMain.class);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared on that very class, not inherited ones, and
        // setAccessible lets private fields be written.
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
