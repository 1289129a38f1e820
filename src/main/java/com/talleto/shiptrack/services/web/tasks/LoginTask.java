/*
 * Runs a login chain on a background thread. It gets credentials and logs in through
 * ShiptrackClient, then fetches the profile, the company details and, when the DispatchEnabled
 * preference is on, the dispatch configuration. Each step runs only if the one before returned
 * "Success", and the first other string becomes the result. The outcome is mapped to a
 * CallResponseCode and posted to the listener on the main looper.
 */
package com.talleto.shiptrack.services.web.tasks;

import android.os.Handler;
import android.os.Looper;

import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STSecurityManager;
import com.talleto.shiptrack.services.web.DispatchClient;
import com.talleto.shiptrack.services.web.EndpointManagerClient;
import com.talleto.shiptrack.services.web.ProfileClient;
import com.talleto.shiptrack.services.web.ShiptrackClient;
import com.talleto.shiptrack.services.web.enums.CallResponseCode;
import com.talleto.shiptrack.services.web.listeners.LoginListener;

import org.json.JSONObject;

/**
 * Logs in off the UI thread: with a user name and password typed by the user, or silently with the
 * stored ones. After the login it fetches the profile, the company details and, with dispatch on,
 * the dispatch configuration; the listener hears the outcome on the UI thread.
 */
public class LoginTask {

    private final String username;
    private final String password;
    private final LoginListener listener;

    /**
     * No user name means a silent login with the stored credentials.
     */
    public LoginTask() {
        this(null, null, null);
    }

    public LoginTask(LoginListener listener) {
        this(null, null, listener);
    }

    public LoginTask(String username, String password) {
        this(username, password, null);
    }

    public LoginTask(String username, String password, LoginListener listener) {
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                report(login());
            }
        }).start();
    }

    private CallResponseCode login() {
        STSecurityManager securityManager = STSecurityManager.getInstance();
        // A null user name alone decides silent mode; the password is then ignored.
        boolean silently = username == null;
        JSONObject credentials;
        if (silently) {
            credentials = securityManager.getCredentials();
        } else {
            // "PREFIX/user" asks the endpoint manager which back-end serves that account.
            new EndpointManagerClient(ShiptrackApp.getAppContext(), username).getEndpointPrefix();
            credentials = securityManager.getCredentials(username, password);
        }

        String result = ShiptrackClient.getInstance().login(credentials, silently);
        if (result.equals("Success")) {
            // The profile call takes the name and password from the credentials object, not from
            // the fields, so it also works in silent mode.
            result = new ProfileClient(ShiptrackApp.getAppContext()).getProfile(credentials.optString("name"), credentials.optString("pass"));
        }
        if (result.equals("Success")) {
            result = ShiptrackClient.getInstance().getCompanyDetails();
        }
        if (result.equals("Success") && ShiptrackApp.getSharedPreferences().getBoolean("DispatchEnabled", false)) {
            result = DispatchClient.getInstance().getConfiguration();
        }
        // Logs the last result, flagged as an error unless it is Success.
        STLogger.getInstance().logLoginProgression("Login", "LoginTask", result, !result.equals("Success"));

        if (result.equals("Success")) {
            return CallResponseCode.SUCCESS;
        }
        // "Exception" maps to a network error and any other non-success string to failure. For
        // example, a login reply of "Exception" gives NETWORK_ERROR and the later steps never run.
        return result.equals("Exception") ? CallResponseCode.NETWORK_ERROR : CallResponseCode.FAILURE;
    }

    private void report(final CallResponseCode code) {
        // Without a listener the outcome is dropped, though every call above has already run.
        if (listener == null) {
            return;
        }
        // Posting to the main looper makes the listener run on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (code == CallResponseCode.SUCCESS) {
                    listener.onSuccess();
                } else if (code == CallResponseCode.NETWORK_ERROR) {
                    listener.onNetworkError();
                } else {
                    listener.onFailure();
                }
            }
        });
    }
}
