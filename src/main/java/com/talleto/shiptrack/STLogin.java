/*
 * Collects a username and password, sends them through the shared web client, and reacts to the
 * client's callbacks as this activity's LoginListener. login checks the fields and locks the form
 * with setProgress, and each of the three callbacks unlocks it again. On success the logged-in
 * flag goes into shared preferences and the security manager before either the EULA dialog or
 * goToMain runs. The EULA dialog can also open straight from onCreate when the launching intent
 * asks for it, and accepting it leads to the same goToMain.
 */
package com.talleto.shiptrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STSecurityManager;
import com.talleto.shiptrack.services.web.ShiptrackClient;
import com.talleto.shiptrack.services.web.listeners.LoginListener;

/**
 * Login form. A successful login stores the user as logged in, asks for the EULA when it has not
 * been accepted yet, then opens the main screen.
 */
public class STLogin extends Activity implements LoginListener {

    private EditText txtUsername;
    private EditText txtPassword;
    private Button btnLogin;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stlogin);

        txtUsername = findViewById(R.id.login_txt_username);
        txtPassword = findViewById(R.id.login_txt_password);
        progressBar = findViewById(R.id.login_progress_bar);
        btnLogin = findViewById(R.id.login_btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // A launch with this extra asks for the EULA right away, before any login is attempted.
        if (getIntent().getBooleanExtra("PromptForEULAAcceptance", false)) {
            showEULA();
        }
    }

    private void login() {
        // Only the username is trimmed; the password is sent exactly as typed, so surrounding
        // spaces in it count.
        String username = txtUsername.getText().toString().trim();
        String password = txtPassword.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            showAlert(R.string.alert_msg_message_login_empty);
            return;
        }

        // The form is locked before the request goes out, so a second tap cannot start a second
        // login while the first one runs.
        setProgress(true);
        ShiptrackClient.getInstance().login(username, password, this);
    }

    /**
     * Inputs and button are disabled together with the spinner shown, and all re-enabled when it
     * hides.
     */
    private void setProgress(boolean running) {
        progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!running);
        txtUsername.setEnabled(!running);
        txtPassword.setEnabled(!running);
    }

    private void showAlert(int messageId) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_msg__title_login)
                .setMessage(messageId)
                .setPositiveButton(R.string.alert_msg_option_ok, null)
                .show();
    }

    @Override
    public void onSuccess() {
        setProgress(false);
        // commit writes the flag synchronously, so it is stored before the EULA check or the
        // switch to the main screen.
        ShiptrackApp.getSharedPreferencesEditor().putBoolean(ShiptrackApp.USER_IS_LOGGED_IN_PREFERENCE_KEY, true).commit();
        STSecurityManager.getInstance().setLogged(true);

        // An already accepted EULA skips the dialog and goes straight on.
        if (STSecurityManager.getInstance().userHasAcceptedEULA()) {
            goToMain();
        } else {
            showEULA();
        }
    }

    @Override
    public void onFailure() {
        setProgress(false);
        showAlert(R.string.alert_msg_message_login_failed);
    }

    @Override
    public void onNetworkError() {
        setProgress(false);
        showAlert(R.string.alert_msg_message_login_network);
    }

    /**
     * The dialog is not cancelable, so it only closes through Accept or Decline.
     */
    private void showEULA() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.eula_title)
                .setMessage(R.string.eula_text)
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        STSecurityManager.getInstance().setUserHasAcceptedEULA(true);
                        goToMain();
                    }
                })
                .setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining logs the user out again, and this screen stays open.
                        ShiptrackApp.logout();
                    }
                })
                .show();
    }

    private void goToMain() {
        Intent intent = new Intent(this, STMain.class);
        // The Dispatch flag this screen was launched with is passed on, so the main screen can
        // open on the dispatch tab.
        intent.putExtra("Dispatch", getIntent().getBooleanExtra("Dispatch", false));
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // finish removes the login screen from the back stack, so Back from the main screen does
        // not return here.
        finish();
    }
}
