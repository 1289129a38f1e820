/*
 * Holds process-wide state for the app and reacts to activity lifecycle events. onCreate stores
 * the application context, the default SharedPreferences and the version code in static fields
 * that the static helpers read. Those helpers therefore return null or fallback values until
 * onCreate has run. Registered as its own ActivityLifecycleCallbacks, it counts started activities
 * to detect moving between foreground and background, records a last-active timestamp while a user
 * is logged in, and signs the user out when that timestamp is older than the configured limit.
 * Logout ends Waze navigation, stops the managers and clears user data. It also owns the Waze SDK
 * session, whose handler, messenger and listener change only under wazeLock.
 */
package com.talleto.shiptrack.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.talleto.shiptrack.Handlers.WazeHandler;
import com.talleto.shiptrack.Handlers.WazeUpdateListener;
import com.talleto.shiptrack.R;
import com.talleto.shiptrack.STSplash;
import com.talleto.shiptrack.managers.GPSManager;
import com.talleto.shiptrack.managers.STDispatchManager;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STSQLManager;
import com.talleto.shiptrack.managers.STSecurityManager;
import com.talleto.shiptrack.managers.STSyncManager;
import com.talleto.shiptrack.object_daos.AddressDAO;
import com.talleto.shiptrack.object_daos.ScanDAO;
import com.talleto.shiptrack.object_models.NavigableAddress;
import com.talleto.shiptrack.services.web.enums.DefaultAPI;
import com.waze.sdk.WazeSDKManager;
import com.waze.sdk.WazeSDKSettings;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ShiptrackApp extends Application implements Application.ActivityLifecycleCallbacks {

    public static final String DEFAULT_APPLICATION_PREFERENCES_NAME = "ShipTrack";
    public static final String USER_HAS_ACCEPTED_EULA_PREFERENCE_KEY = "UserHasAcceptedEULA";
    public static final String SHIPTRACK_ENDPOINT_PREFERENCE_KEY = "ShipTrackEndpointPreferenceKey";
    public static final String IS_APP_ONLINE_PREFERENCE_KEY = "IsAppOnline";
    public static final String USER_IS_LOGGED_IN_PREFERENCE_KEY = "IsUserLoggedIn";
    /**
     * Stores epoch milliseconds, written while a logged-in user leaves the app or moves between
     * screens, and compared against the auto sign-off limit.
     */
    public static final String LAST_ACTIVE_DATE_TIME_PREFERENCE_KEY = "LastTimeInForeground";

    private static final String TRACK_AND_TRACE_PATH = "/view.aspx";
    private static final String LOG_TAG = "ShiptrackApp";
    public static final String NOTIFICATION_CHANNEL_ID_JOB_LIST = "com.talleto.shiptrack.NOTIFICATION_CHANNEL_ID_JOB_LIST";

    public static final String SHARED_PREF_KEY_CURRENT_MAP_NAVIGATION = "current_navigable_address";
    public static final String SHARED_PREF_KEY_CURRENT_NAVIGATION_SETTING = "current_navigation_setting";
    public static final String SHARED_PREF_DEFAULT_NAVIGATION = "default_navigation";
    public static final String SHARED_PREF_WAZE_NAVIGATION = "waze_navigation";
    public static final String SHARED_PREF_KEY_PRIVATE_KEY_ACCESS_STATE = "private_key_access_state";

    private boolean inForeground = false;

    /**
     * Set in onCreate to the application context, which is this object, so getAppContext can be
     * cast back to ShiptrackApp.
     */
    private static Context context;
    private static SharedPreferences sharedPreferences;
    private static String version;


    private boolean runningOnSonimDevice;

    /**
     * Counts activities started and not yet stopped: going from 0 to 1 means the app came to the
     * foreground, and dropping to 0 means it went to the background.
     */
    private AtomicInteger numberOfActivitiesRunning;
    /**
     * True while a forced logout started by auto sign-off is running.
     */
    private AtomicBoolean forciblyLoggingOut;

    /**
     * Created on the first Waze request and kept afterwards, so the end toast can still be posted
     * on it after a session ends.
     */
    private WazeHandler wazeHandler;
    /**
     * Non-null only while a Waze session set up by requestWazeNavigation is live; null makes the
     * next request set up the SDK again.
     */
    private Messenger wazeMessenger;
    /**
     * Guards wazeHandler, wazeMessenger and the SDK calls that start, retarget or end a
     * navigation.
     */
    private final Object wazeLock = new Object();
    private static final long WAZE_NAVIGATION_END_NOTIFICATION_DELAY_MILLIS = 1000L;
    /**
     * Attached to the delayed end toast so that it alone can be removed from the handler's queue.
     */
    private static final String WAZE_NAVIGATION_END_NOTIFICATION_TOKEN = "WAZE_NAVIGATION_END_NOTIFICATION_TOKEN";

    /**
     * @return a SharedPreferences from the application context using the default name and mode
     */
    public static SharedPreferences getSharedPreferences() {
        // Returns null until onCreate has called setPreferences.
        return sharedPreferences;
    }

    /**
     * @return A shared preference that was loaded with the default name.
     */
    public static SharedPreferences getSharedPrefs(Context context) {
        // Opens the same preferences file as setPreferences through the given context, without
        // relying on the static field.
        return context.getApplicationContext().getSharedPreferences(DEFAULT_APPLICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     *
     * @return The shared preferences editor to the default application preferences
     */
    public static SharedPreferences.Editor getSharedPreferencesEditor() {
        return sharedPreferences.edit();
    }

    /**
     * Returns the current devices ISO 639-1 language code
     */
    public static String getDeviceLocale() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns the first 2 characters of the the ISO 639-1 code,
     */
    public static String getDeviceLocaleSimplifiedLanguageCode() {
        // Takes the first two characters of the language code and lowercases them.
        return getDeviceLocale().substring(0, 2).toLowerCase();
    }

    public static String getApplicationVersion(boolean shouldFormat) {
        if (version == null)
            version = "0000";

        if (shouldFormat) {
            String build = "";
            for (int i = 0; i < version.length(); ) {
                build = build + version.charAt(i);

                i++;
                if (i < version.length()) {
                    if (i < 4)
                        build = build + ".";
                }
            }

            return build;
        } else
            return version;
    }

    public static Context getAppContext() {
        return ShiptrackApp.context;
    }

    public boolean isRunningOnSonimDevice() {
        return runningOnSonimDevice;
    }

    public boolean isForciblyLoggingOut() {
        return forciblyLoggingOut.get();
    }

    public static boolean isAppOnline(){
        // Defaults to true when the flag has never been saved.
        return getSharedPreferences().getBoolean(IS_APP_ONLINE_PREFERENCE_KEY, true);
    }

    public static void setAppOnline(boolean isOnline){
        // commit writes synchronously, so the new value is stored by the time this returns.
        getSharedPreferencesEditor().putBoolean(IS_APP_ONLINE_PREFERENCE_KEY, isOnline).commit();
    }

    public static String getTrackAndTraceUrl(Context context) {
        return DefaultAPI.PORTAL.formatUrl(context) + TRACK_AND_TRACE_PATH;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(LOG_TAG, "onCreate");

        ShiptrackApp.context = getApplicationContext();

        // Preferences and version are loaded before anything else, because the static helpers and
        // later lifecycle callbacks read them.
        setPreferences();
        setVersion();

        numberOfActivitiesRunning = new AtomicInteger(0);
        forciblyLoggingOut = new AtomicBoolean(false);

        setRunningOnSonimDevice();

        registerActivityLifecycleCallbacks(this);
    }

    private void onEnteringForeground() {
        Log.i(LOG_TAG, "onEnteringForeground");
    }

    private void onEnteringBackground() {
        Log.i(LOG_TAG, "onEnteringBackground");

        STSecurityManager securityManager = STSecurityManager.getInstance();
        // Only a logged-in session gets a timestamp, since only such a session is checked for
        // sign-off later.
        if (securityManager.hasLoggedInUser()) {
            // Save when the user was last in the app.
            getSharedPreferencesEditor()
                    .putLong(LAST_ACTIVE_DATE_TIME_PREFERENCE_KEY, Calendar.getInstance().getTimeInMillis())
                    .commit();
        }
    }

    private void onDestroy(){
        Log.i(LOG_TAG, "onDestroy");

        // Ends any Waze session when the app's screens are gone.
        terminateWazeNavigation();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        onDestroy();
    }

    public static void logout() {

        ((ShiptrackApp) getAppContext()).terminateWazeNavigation();
        // Runs after Waze is ended and before the user, database and web service files are
        // deleted, so the GPS, dispatch and sync managers are already stopped when their data is
        // removed.
        stopManagers();
        clearUserData();
    }

    /**
     * This should be called and checked before navigating away from the login or splash view.
     * @return
     *          True if there were no unsynced scans and the logout was started
     *          False if there are unsynced scans and nothing happened
     */
    public static boolean attemptToLogout(final Activity activity, final Class<?> nextActivity) {
        return attemptToLogout(activity, nextActivity, false);
    }

    /**
     * Does nothing and returns false while any scan is unsynced. Otherwise logout runs on a new
     * thread, which then starts the next activity in a new task and finishes the current one with
     * a fade. The forcibly flag is raised before the thread is created and lowered only at the end
     * of its run.
     */
    private static boolean attemptToLogout(final Activity activity, final Class<?> nextActivity, boolean forcibly) {

        final ShiptrackApp self = (ShiptrackApp) activity.getApplicationContext();

        ScanDAO scanDAO = new ScanDAO(self);
        if (!scanDAO.hasUnsyncedScans()) {
            if (forcibly) {
                self.setForciblyLoggingOut(true);
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    logout();
                    Intent finalIntent = new Intent(activity, nextActivity);
                    finalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(finalIntent);
                    activity.finish();
                    activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);

                    if (forcibly) {
                        self.setForciblyLoggingOut(false);
                    }
                }
            });

            // With the local address book enabled, the thread is handed to
            // AddressDAO.synchronizeServerWithLocalData instead of being started here.
            if (getSharedPreferences().getBoolean("UseLocalAddressBook", false)) {
                AddressDAO addressDAO = new AddressDAO(self);
                addressDAO.synchronizeServerWithLocalData(thread);
            } else {
                thread.start();
            }

            // True means the logout has been started, not that it has finished.
            return true;
        }

        return false;
    }

    public static void startManagers() {
        GPSManager.getInstance().start();
        STSyncManager.getInstance().startSyncManager();
        STDispatchManager.getInstance().startDispatchManager();
    }

    public static void stopManagers() {
        // Stops dispatch before sync, which is the reverse of the order in which startManagers
        // starts them.
        GPSManager.getInstance().stop();
        STDispatchManager.getInstance().stopDispatchManager();
        STSyncManager.getInstance().stopSyncManager();
    }

    public static void clearUserData() {
        STSecurityManager.getInstance().removeUser();
        STSQLManager.getInstance().onDelete();
        STLogger.getInstance().deleteWebServiceFiles();
    }

    protected void setRunningOnSonimDevice() {
        // A case-sensitive check on the manufacturer name.
        runningOnSonimDevice = Build.MANUFACTURER.contains("Sonim");
    }

    protected void setVersion() {
        try {
            // The integer versionCode is kept as a string, with "0000" when the package cannot be
            // found.
            version = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            version = "0000";
        }
    }

    protected void setPreferences() {
        sharedPreferences = getSharedPreferences(DEFAULT_APPLICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // If savedInstanceState isn't null, something went wrong, so restart from the splash screen.
        if (savedInstanceState != null) {
            Log.i(LOG_TAG, "Something went wrong, restarting app");
            // The recreated activity is finished and the splash screen is started in a new task
            // instead.
            Intent startIntent = new Intent(activity, STSplash.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);
            activity.finish();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Opening screen A makes the count 1 and enters the foreground. When A opens B, B starts
        // before A stops, so the count reaches 2 and falls back to 1 with no background step in
        // between.
        if (numberOfActivitiesRunning.incrementAndGet() == 1) {
            onEnteringForeground();
        }
        setInForeground(true);

        STSecurityManager securityManager = STSecurityManager.getInstance();
        if (securityManager.hasLoggedInUser()) {
            // Restarted up the app, and we have no saved timestamp of when we were last in the app,
            // or moving between screens while in the app, which counts as being active now.
            if (getSharedPreferences().getLong(LAST_ACTIVE_DATE_TIME_PREFERENCE_KEY, 0) == 0 || numberOfActivitiesRunning.get() > 1) {
                getSharedPreferencesEditor()
                        .putLong(LAST_ACTIVE_DATE_TIME_PREFERENCE_KEY, Calendar.getInstance().getTimeInMillis())
                        .commit();
            }
        }

        // Runs on every activity start, after the timestamp above may have been set to now. A
        // missing timestamp, or a start while another screen is running, therefore never triggers
        // sign-off here; a return from the background does.
        checkLoginStatus(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {

        // Refills the static fields in case they are null when an activity resumes.
        if (getSharedPreferences() == null)
            setPreferences();

        if (version == null)
            setVersion();

        String wazebuildnumber = WazeSDKManager.getInstance().getWazebuildnumber(context);

        // When the SDK reports no Waze build number while Waze is the saved navigation setting,
        // the setting is cleared to empty so Waze is no longer selected.
        if (wazebuildnumber == null && SHARED_PREF_WAZE_NAVIGATION.equals(sharedPreferences.getString(SHARED_PREF_KEY_CURRENT_NAVIGATION_SETTING, ""))) {
            sharedPreferences.edit().putString(SHARED_PREF_KEY_CURRENT_NAVIGATION_SETTING, "").apply();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // numberOfActivitiesRunning should never be less than 0, but sometimes it does.
        if (numberOfActivitiesRunning.decrementAndGet() <= 0) {
            // Resetting to 0 makes the next start count as 1 and run the foreground step.
            numberOfActivitiesRunning.set(0);
            setInForeground(false);
            onEnteringBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // When no activity is started, destroying an activity also ends the Waze session.
        if (numberOfActivitiesRunning.get() <= 0){
            onDestroy();
        }
    }

    /**
     * Synchronized so that the flag written from lifecycle callbacks is seen by other threads.
     */
    public synchronized boolean isInForeground() {
        return this.inForeground;
    }

    public synchronized void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    private void checkLoginStatus(Activity currentActivity) {
        // Runs only when auto sign-off is enabled, and never on the splash screen.
        if (getSharedPreferences().getBoolean("AutoSignOff_Mobile_Enabled", false)) {
            if (!(currentActivity instanceof STSplash)) {
                ScanDAO scanDAO = new ScanDAO(currentActivity);

                long nowTimeMillis = Calendar.getInstance().getTimeInMillis();
                long lastActiveTimeMillis = getSharedPreferences().getLong(LAST_ACTIVE_DATE_TIME_PREFERENCE_KEY, 0);

                STSecurityManager securityManager = STSecurityManager.getInstance();
                // Signs off when a user is logged in, a timestamp exists and it is older than now
                // minus the configured minutes. With 15 minutes the cut-off is 900000 ms ago, and
                // with the default of 0 any earlier timestamp qualifies.
                if (securityManager.hasLoggedInUser() && (lastActiveTimeMillis != 0) && (lastActiveTimeMillis < (nowTimeMillis - getSharedPreferences().getInt("AutoSignOff_Mobile_Minutes", 0) * 60000L))) {
                    // Unsynced scans block sign-off: the user only sees a dialog and stays logged
                    // in.
                    if (scanDAO.hasUnsyncedScans()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setTitle(getResources().getString(R.string.alert_msg__title_login));
                        builder.setMessage(getResources().getString(R.string.alert_msg_message_offlineproblem));
                        builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_ok), null);
                        builder.show();
                    } else {
                        // A non-cancelable progress dialog stays up while the forced logout runs,
                        // and that logout ends by starting the splash screen.
                        final ProgressDialog progressDialog = new ProgressDialog(currentActivity);
                        progressDialog.setMessage(getResources().getString(R.string.auto_logout_message));
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        attemptToLogout(currentActivity, STSplash.class, true);
                    }
                }
            }
        }
    }

    private void setForciblyLoggingOut(boolean forciblyLoggingOut) {
        this.forciblyLoggingOut.set(forciblyLoggingOut);
    }

    /**Main method for calling a Waze Navigation. This should be called from a service or activity
     * and you should provide a listener with callbacks for how complicated the flow you
     * want ranges from:
     *  simple, where you just want to start a Waze navigation and come 'back' to ShipTrack at the end
     *  moderate, where you want to notify a user when navigation has stopped
     *  complex, where you want to be constantly updating a map, ETA and distance display
     *
     * @param address address object for waze to navigate to
     * @param returnToApplicationIntent intent Waze uses to return to this application
     * @param wazeUpdateListener listener to handle asynchronous messages coming from Waze
     * @return true if navigation request was sent to Waze
     */
    public boolean requestWazeNavigation(NavigableAddress address, PendingIntent returnToApplicationIntent, ShipTrackWazeUpdateListener wazeUpdateListener) {
        synchronized (wazeLock) {
            WazeSDKManager wazeSDKManager = WazeSDKManager.getInstance();
            String addressString = address.toString();
            // Coordinates stay 0 and are passed on only when the address has them.
            double longitude = 0;
            double latitude = 0;
            if (address.hasCoordinates()) {
                longitude = address.getLongitude();
                latitude = address.getLatitude();
            }
            // A null listener is replaced by the default one, which clears the saved address and
            // shows the end toast.
            if (wazeUpdateListener == null) {
                wazeUpdateListener = new ShipTrackWazeUpdateListener(this);
            }
            if (wazeHandler == null) {
                wazeHandler = new WazeHandler();
            }
            // A new session is set up when none was created here or the SDK service is not
            // connected.
            if (wazeMessenger == null || !wazeSDKManager.isServiceConnected()) {
                // Ensure everything set to clean state
                terminateWazeNavigation();
                wazeHandler.setListener(wazeUpdateListener);
                wazeMessenger = new Messenger(wazeHandler);
                WazeSDKSettings wazeSettings = new WazeSDKSettings.Builder()
                        // Keep the Waze app icon visible
                        .setHideAppIcon(false)
                        // Intent to launch to come back into this application
                        .setOpenMeIntent(returnToApplicationIntent)
                        .build();
                // Returns what initSDK reports, navigating by coordinates when present and by
                // address text otherwise.
                if (address.hasCoordinates()) {
                    return wazeSDKManager.initSDK(this, wazeMessenger, wazeSettings, longitude, latitude);
                } else {
                    return wazeSDKManager.initSDK(this, wazeMessenger, wazeSettings, addressString);
                }
            } else {
                // Already connected to Waze
                wazeHandler.setListener(wazeUpdateListener);
                if (address.hasCoordinates()) {
                    wazeSDKManager.searchAndDriveRequest(addressString, longitude, latitude);
                } else {
                    wazeSDKManager.searchRequest(addressString);
                }
                // Returns true here without any result from the SDK for the request.
                return true;
            }
        }
    }

    /**
     * Replaces the {@link WazeUpdateListener} on the {@link WazeHandler}
     * @return true if a Waze navigation was in progress and the listener was successfully updated, otherwise false
     */
    public boolean setWazeNavigationListener(WazeUpdateListener newListener) {
        synchronized (wazeLock) {
            WazeSDKManager wazeSDKManager = WazeSDKManager.getInstance();
            // Only a connected, navigating session with an existing handler can be retargeted, and
            // a null new listener falls back to the default one.
            if (wazeSDKManager.isServiceConnected() && wazeSDKManager.isNavigating() && wazeHandler != null)
            {
                if (newListener == null) {
                    newListener = new ShipTrackWazeUpdateListener(this);
                }
                wazeHandler.setListener(newListener);
                return true;
            }
            return false;
        }
    }

    /**
     * Kills any existing Waze navigation and clears the
     * {@link WazeUpdateListener} on the {@link WazeHandler}
     */
    public void terminateWazeNavigation() {
        synchronized (wazeLock) {
            WazeSDKManager wazeSDKManager = WazeSDKManager.getInstance();
            // terminateSDK is called whether or not a session exists.
            wazeSDKManager.terminateSDK();
            if (wazeHandler != null) {
                wazeHandler.setListener(null);
            }
            // The handler is kept but the messenger is dropped, so the next request sets up the
            // SDK again.
            wazeMessenger = null;
        }
    }

    private void postWazeNavigationEndNotification() {
        synchronized (wazeLock) {
            if (wazeHandler != null) {
                Runnable notificationRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ShiptrackApp.this, getString(R.string.navigation_ended_with_waze), Toast.LENGTH_SHORT).show();
                    }
                };
                // From API 28, postDelayed accepts a token; before that, postAtTime with a token
                // and the current uptime plus the 1000 ms delay schedules the same thing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    wazeHandler.postDelayed(notificationRunnable, WAZE_NAVIGATION_END_NOTIFICATION_TOKEN, WAZE_NAVIGATION_END_NOTIFICATION_DELAY_MILLIS);
                } else {
                    wazeHandler.postAtTime(notificationRunnable, WAZE_NAVIGATION_END_NOTIFICATION_TOKEN, SystemClock.uptimeMillis() + WAZE_NAVIGATION_END_NOTIFICATION_DELAY_MILLIS);
                }
            }
        }
    }

    private void cancelWazeNavigationEndNotification() {
        synchronized (wazeLock) {
            if (wazeHandler != null) {
                // Removes only the pending end toast, for example when navigation resumes within
                // the 1000 ms delay.
                wazeHandler.removeCallbacksAndMessages(WAZE_NAVIGATION_END_NOTIFICATION_TOKEN);
            }
        }
    }
    /**
     * Listener that handles SharedPref removal on Waze Navigation End
     */
    public static class ShipTrackWazeUpdateListener implements WazeUpdateListener {

        protected final WazeSDKManager wazeSDKManager;
        protected final AtomicBoolean navigating;
        protected final SharedPreferences sharedPrefs;
        protected final ShiptrackApp applicationContext;

        public ShipTrackWazeUpdateListener(Context context)
        {
            wazeSDKManager = WazeSDKManager.getInstance();
            applicationContext = (ShiptrackApp) context.getApplicationContext();
            sharedPrefs = applicationContext.getSharedPreferences(ShiptrackApp.DEFAULT_APPLICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // Starts from the SDK's current state, so the first status message after a listener
            // swap is compared with the real previous state.
            navigating = new AtomicBoolean(wazeSDKManager.isServiceConnected() && wazeSDKManager.isNavigating());
        }

        @Override
        public void onWazeNavigationConnectionChange(boolean connected) {
            if (!connected) {
                // terminateWazeNavigation also clears this listener from the handler, so no
                // further callbacks reach it.
                applicationContext.terminateWazeNavigation();
            }
        }
        @Override
        public void onWazeNavigationStatusChange(boolean isNavigating) {
            // Compares with the previous state. Previously navigating and now not removes the
            // saved address and shows the end toast after 1000 ms; not navigating twice only
            // removes the address; not navigating and then navigating cancels a pending toast.
            boolean wasNavigating = navigating.getAndSet(isNavigating);
            if (isNavigating) {
                applicationContext.cancelWazeNavigationEndNotification();
            } else {
                sharedPrefs.edit().remove(SHARED_PREF_KEY_CURRENT_MAP_NAVIGATION).apply();
                if (wasNavigating) {
                    applicationContext.postWazeNavigationEndNotification();
                }
            }
        }
        @Override
        public void onWazeNavigationETAUpdate(int type, Integer value) {
            // ETA updates are ignored by the default listener
        }
    }

}
