package com.talleto.shiptrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import standin.server.StandInServer;

/**
 * Drives the app the way a user does, from its launcher intent, under Robolectric.
 */
public class AppDriver {

    /** Idles the main looper until the condition holds or thirty seconds pass; background threads go on meanwhile. */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(25);
        }
        return null;
    }

    /** The next screen an activity started, created and shown. */
    public static Activity follow(final Activity from) throws Exception {
        Intent next = waitFor(new Callable<Intent>() {
            public Intent call() {
                Intent intent = shadowOf(from).getNextStartedActivity();
                // Intents for other apps (permission requests, choosers) are skipped.
                while (intent != null && intent.getComponent() == null) {
                    intent = shadowOf(from).getNextStartedActivity();
                }
                return intent;
            }
        });
        if (next == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Starts the app from its launcher and returns the screen the splash opens. */
    public static Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return follow(Robolectric.buildActivity(STSplash.class, intent).setup().get());
    }

    /** Fills the login form, logs in, and returns the next screen, or null when an alert answered. */
    public static Activity logIn(Activity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_txt_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_txt_password)).setText(password);
        login.findViewById(R.id.login_btn_login).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog() != null ? null : follow(login);
    }

    /** Accepts the EULA dialog that a first login shows and returns the screen it opens. */
    public static Activity acceptEula(Activity login) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return follow(login);
    }

    /** Starts the stand-in back-end and the app afresh, logs in as its seeded driver1 and returns the main screen. */
    public static STMain logInAsDriver() throws Exception {
        StandInServer.start();
        STMain main = Drive.login();
        ShadowAlertDialog.reset();
        return main;
    }

    /** The latest alert's message, or null. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** What a person sees: the screen, its title and its visible texts. */
    public static String describe(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        CharSequence title = activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle();
        return "Screen: " + activity.getClass().getSimpleName() + "\nTitle: " + title + "\nTexts:" + texts;
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
