/*
 * Checks that launching the app with nobody logged in lands on the login screen, with its username
 * field, password field and login button all visible.
 */
package com.talleto.shiptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class STSplashTest {

    @Test
    public void launcherOpensTheLoginFormWhenNobodyIsLoggedIn() throws Exception {
        Activity screen = AppDriver.launch();
        assertTrue(screen instanceof STLogin);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_txt_username).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_txt_password).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_btn_login).getVisibility());
    }
}
