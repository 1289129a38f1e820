package com.talleto.shiptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class STSplashTest {

    /** Starts the launcher activity and returns the screen it opens, once its startup thread posted it. */
    static Intent launch(Intent intent) throws InterruptedException {
        ActivityController<STSplash> splash = Robolectric.buildActivity(STSplash.class, intent).setup();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(25);
        }
        return null;
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void launcherOpensTheLoginFormWhenNobodyIsLoggedIn() throws Exception {
        Intent next = launch(launcherIntent());
        assertNotNull(next);
        assertEquals(STLogin.class.getName(), next.getComponent().getClassName());

        STLogin login = Robolectric.buildActivity(STLogin.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_txt_username).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_txt_password).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_btn_login).getVisibility());
    }
}
