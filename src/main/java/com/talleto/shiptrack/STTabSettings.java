/*
 * Builds the settings tab as an expandable list of four groups (user, application, debug, devices)
 * and acts on each child tap according to its group and child position. Taps lead to logout, help,
 * the About screen, preference toggles, emailing the log, or changing the scanner connections. The
 * list model lives in the groups SparseArray, which onCreateView fills and which the click
 * listener, onResume and the navigation dialog all edit; each edit changes a child's text and then
 * calls notifyDataSetChanged on the shared adapter. Bluetooth permission handling spans
 * requestBluetoothPermissions, onRequestPermissionsResult and onStart, which share the
 * bluetoothPermissionRequested field, request code 1 and a stored denied flag.
 */
package com.talleto.shiptrack;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STDevicesManager;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STSecurityManager;
import com.talleto.shiptrack.managers.STSonimKDCManager;
import com.talleto.shiptrack.object_daos.ScanDAO;
import com.talleto.shiptrack.utilities.StringUtilities;
import com.talleto.shiptrack.utilities.btDevice.SPPScanner;
import com.talleto.shiptrack.utilities.btDevice.SPPScannerException;
import com.talleto.shiptrack.views.ExpandableListAdapter;
import com.talleto.shiptrack.views.ExpandableListChild;
import com.talleto.shiptrack.views.ExpandableListGroup;
import com.talleto.shiptrack.views.FragmentWithBadge;
import com.waze.sdk.WazeSDKManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class STTabSettings extends FragmentWithBadge
{
    /**
     * Preference key for the last recorded outcome of the Bluetooth permission check.
     * requestBluetoothPermissions reads it to decide whether to show the rationale dialog and
     * whether that dialog offers a Grant button. onStart and onRequestPermissionsResult write it.
     */
    private static final String SHARED_PREF_KEY_BLUETOOTH_PERMISSIONS_DENIED = "bluetoothPermissionsDenied";

    /**
     * A single scanner instance is used to connect, to disconnect and to report the connected
     * device name that appears in the devices group.
     */
    private final SPPScanner sppScanner = SPPScanner.getInstance();
    /**
     * Keys 0 to 3 are the group positions the adapter shows. The click listener, onResume and the
     * navigation dialog use hardcoded groups.get indexes and position checks, so reordering the
     * groups means changing all of them.
     */
    private final SparseArray<ExpandableListGroup> groups = new SparseArray<ExpandableListGroup>();
    private ExpandableListAdapter adapter;
    private ExpandableListView listView;
    private ProgressBar progressBar;
    /**
     * Created in onCreate, which runs before onCreateView, so the logout handler can ask it for
     * unsynced scans.
     */
    private ScanDAO scanDAO;
    /**
     * Set to true just before a permission prompt or the app settings screen is opened. onStart
     * uses it to tell a return from that prompt apart from an ordinary start. Both onStart and
     * onRequestPermissionsResult clear it afterwards.
     */
    private boolean bluetoothPermissionRequested;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Read once each time the view is created and captured by the click listener, so the rows
        // and handling for the Sonim device stay fixed for the life of this view.
        final boolean isOnSonimDevice = ((ShiptrackApp)this.getActivity().getApplicationContext()).isRunningOnSonimDevice();
        View rootView = inflater.inflate(R.layout.fragment_sttabsettings, container, false);
        this.progressBar = rootView.findViewById(R.id.settings_progress_bar);
        // Stays hidden until a log upload begins; turnProgressBarOn and turnProgressBarOff switch
        // it together with the list's enabled state.
        this.progressBar.setVisibility(View.INVISIBLE);

        // prepare the list data
        ExpandableListGroup userGroup = new ExpandableListGroup(this.getResources().getString(R.string.listgroup_setting_name_user) + " " + STSecurityManager.getInstance().getUsername(), false);
        // Logout is always child 0 of group 0, and the click listener relies on that fixed
        // position.
        userGroup.addChild(new ExpandableListChild(this.getResources().getString(R.string.listgroup_setting_name_logout), true));
        this.groups.append(0, userGroup);
        // The help row is added only when this value is non-empty, which moves the About row from
        // index 1 to index 2. The click listener reads the same captured value to map tap
        // positions to rows, so both stay consistent.
        final String helpPageUrl = ShiptrackApp.getSharedPreferences().getString("SupportURL", null);
        // only offer the help option when a SupportURL is stored
        if (helpPageUrl != null && !"".equals(helpPageUrl))
        {
            userGroup.addChild(new ExpandableListChild(this.getResources().getString(R.string.listgroup_setting_name_help), true));
        }
        userGroup.addChild(new ExpandableListChild(this.getResources().getString(R.string.title_activity_about), true));

        ExpandableListGroup applicationGroup = new ExpandableListGroup(this.getString(R.string.listgroup_setting_name_app), false);
        boolean skipJobDetails = ShiptrackApp.getSharedPreferences().getBoolean("skipjobdetails", false);
        // The label names the action a tap will perform. When skipping is on, the row offers to
        // show job details, and when it is off, it offers to skip them.
        String skipJobDetailsString = this.getString(skipJobDetails ? R.string.listchild_setting_name_show_job_details : R.string.listchild_setting_name_skip_job_details);
        applicationGroup.addChild(new ExpandableListChild(skipJobDetailsString, true));

        String currentSetting = ShiptrackApp.getSharedPreferences().getString("current_navigation_setting", "");
        // Any stored value other than "waze_navigation", including the empty default, is displayed
        // as default navigation.
        String wazeSetting = this.getString("waze_navigation".equals(currentSetting) ? R.string.listchild_setting_name_waze_navigation : R.string.listchild_setting_name_default_navigation);
        applicationGroup.addChild(new ExpandableListChild(wazeSetting, true));
        this.groups.append(1, applicationGroup);

        ExpandableListGroup debugGroup = new ExpandableListGroup(this.getResources().getString(R.string.listgroup_setting_name_debug), false);
        debugGroup.addChild(new ExpandableListChild(this.getResources().getString(R.string.listgroup_setting_name_sendlogs), true));
        this.groups.append(2, debugGroup);

        ExpandableListGroup devicesGroup = new ExpandableListGroup(this.getResources().getString(R.string.listgroup_setting_name_devices), false);
        if (!STDevicesManager.getInstance().getUseBTScanner())
        {
            devicesGroup.addChild(new ExpandableListChild(this.getResources().getString(R.string.listgroup_setting_name_usespp), true));
        }
        else
        {
            // The label embeds HTML bold and font tags around the connected device name, so it
            // depends on the adapter rendering child text as HTML. The same string is rebuilt
            // after a successful connect.
            devicesGroup.addChild(new ExpandableListChild(this.getResources().getString(R.string.listgroup_setting_name_stopspp) + " <b><font color=\"#EF6934\">(" + this.sppScanner.getConnectedDeviceName() + ")</font></b>", true));
        }
        // When not on a Sonim device, no second child is added, so group 3 holds only the SPP row
        // and the position-1 handler can never be reached.
        if (!STDevicesManager.getInstance().getConnectSonimKDC() && isOnSonimDevice)
        {
            devicesGroup.addChild(new ExpandableListChild(this.getResources().getString(R.string.listgroup_setting_name_usesonim), true));
        }
        else if (isOnSonimDevice)
        {
            devicesGroup.addChild(new ExpandableListChild(this.getResources().getString(R.string.listgroup_setting_name_stopsonim), true));
        }
        this.groups.append(3, devicesGroup);

        this.listView = rootView.findViewById(R.id.settings_listView);
        // The adapter wraps this same groups instance, so later setString calls on children appear
        // once notifyDataSetChanged runs, without rebuilding the list.
        this.adapter = new ExpandableListAdapter(this.getActivity(), this.groups);
        this.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                // The handlers below are separate if statements rather than a single chain, but
                // their group and child positions never overlap, so at most one of them acts on a
                // given tap.
                if (groupPosition == 0 && childPosition == 0)
                {
                    AlertDialog.Builder adb = new AlertDialog.Builder(STTabSettings.this.getActivity());
                    // Logout is refused while unsynced scans remain; in that case only a dialog
                    // with an OK button is shown, and no logout path is offered.
                    if(STTabSettings.this.scanDAO.hasUnsyncedScans())
                    {
                        adb.setTitle(STTabSettings.this.getResources().getString(R.string.alert_msg_title_cantlogout));
                        adb.setMessage(STTabSettings.this.getResources().getString(R.string.alert_msg_message_cantlogout));
                        adb.setPositiveButton(STTabSettings.this.getResources().getString(R.string.alert_msg_option_ok), null);
                        adb.show();
                    }
                    else
                    {
                        adb.setTitle(STTabSettings.this.getResources().getString(R.string.alert_msg_title_logout));
                        adb.setMessage(STTabSettings.this.getResources().getString(R.string.alert_msg_message_logout));
                        adb.setPositiveButton(STTabSettings.this.getResources().getString(R.string.alert_msg_title_logout), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Logout starts only from the positive button.
                                // ShiptrackApp.attemptToLogout receives the activity and the login
                                // activity class to go to.
                                ShiptrackApp.attemptToLogout(STTabSettings.this.getActivity(), STLogin.class);
                            }
                        });

                        //make the Cancel button do nothing and just close the dialog
                        adb.setNegativeButton(STTabSettings.this.getResources().getString(R.string.alert_msg_option_cancel), null);
                        adb.show();
                    }
                }

                // with a help page URL the second index is the help option,
                // otherwise the About screen is the second index
                if (helpPageUrl != null && !"".equals(helpPageUrl))
                {
                    // show help page
                    if (groupPosition == 0 && childPosition == 1)
                    {
                        // Reads the preference again at tap time instead of using the captured
                        // helpPageUrl. If it has since become empty, the address from
                        // getSupportUrl is used with the username appended as a uname query
                        // parameter.
                        String supportUrl = ShiptrackApp.getSharedPreferences().getString("SupportURL", null);
                        if (supportUrl == null || "".equals(supportUrl))
                        {
                            supportUrl = getSupportUrl() + "?uname=" + STSecurityManager.getInstance().getUsername();
                        }

                        Intent webViewIntent = new Intent(STTabSettings.this.getActivity(), BasicWebViewActivity.class);
                        webViewIntent.putExtra("webViewURLExtra", supportUrl);
                        // These extras tell BasicWebViewActivity which address to load and to
                        // enable JavaScript in its web view.
                        webViewIntent.putExtra("webViewEnableJavaScriptExtra", true);
                        STTabSettings.this.startActivity(webViewIntent);
                    }
                    else if (groupPosition == 0 && childPosition == 2)
                    {
                        Intent aboutintent = new Intent(STTabSettings.this.getActivity(), STAbout.class);
                        STTabSettings.this.startActivity(aboutintent);
                    }
                }
                else
                {
                    if (groupPosition == 0 && childPosition == 1)
                    {
                        // no help page, so go to about screen
                        Intent aboutintent = new Intent(STTabSettings.this.getActivity(), STAbout.class);
                        STTabSettings.this.startActivity(aboutintent);
                    }
                }

                if (groupPosition == 1)
                {
                    if(childPosition == 0)
                    {
                        //If this boolean is true, the job details screen is skipped
                        boolean skip = ShiptrackApp.getSharedPreferences().getBoolean("skipjobdetails", false);
                        //flip whatever it was
                        ShiptrackApp.getSharedPreferencesEditor().putBoolean("skipjobdetails", !skip).commit();

                        //change the text from what was there to the opposite
                        ExpandableListChild child = groups.get(groupPosition).getChildren().get(childPosition);
                        // skip still holds the old value. For example, an old value of false means
                        // skipping is now on, so the row switches to the show-details label,
                        // matching how onCreateView picks labels.
                        String childString = skip ? STTabSettings.this.getResources().getString(R.string.listchild_setting_name_skip_job_details) : STTabSettings.this.getResources().getString(R.string.listchild_setting_name_show_job_details);
                        child.setString(childString);

                        //update the view
                        adapter.notifyDataSetChanged();
                    }
                    else if(childPosition == 1)  // Navigation Setting option
                    {
                        // The list has one entry unless the Waze SDK reports a build number. The
                        // selected index is 1 only for a stored "waze_navigation", which assumes
                        // that the second entry exists.
                        String[] navigationList = getNavigationList();
                        int selectedNavigationOption = getSelectedNavigationIndex();
                        promptNavigationSettingAlert(navigationList,selectedNavigationOption);
                    }
                }

                // handle debug button press
                if (groupPosition == 2 && childPosition == 0)
                {
                    // turn on progress bar
                    turnProgressBarOn();

                    // start thread for sending log file
                    Thread emailSendingThread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // get log for sending
                            final File logToSend = STLogger.getInstance().getWebServiceLog();

                            // Run this on the UI thread, unless the tab has left its activity
                            if (STTabSettings.this.getActivity() == null)
                                return;
                            // The log is fetched on a background thread, so the activity may be
                            // gone when it finishes. The null check just above returns in that
                            // case, and the intent and view work happen back on the UI thread.
                            STTabSettings.this.getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    final Intent emailIntentOnly = new Intent(Intent.ACTION_SENDTO);
                                    emailIntentOnly.setData(Uri.parse("mailto:"));

                                    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@parcelwatch.example"});
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Debug");
                                    // Lets the app that receives the intent read the content URI
                                    // attached below.
                                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                                    {
                                        // The SEND intent carries the recipient, subject and
                                        // attachment. The mailto SENDTO selector, set only on API
                                        // levels that support it, limits the chooser to email
                                        // apps.
                                        emailIntent.setSelector(emailIntentOnly);
                                    }
                                    // The log file is shared through this app's FileProvider
                                    // authority as a content URI rather than as a raw file path,
                                    // which the read-grant flag above depends on.
                                    emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(STTabSettings.this.getActivity(), "com.talleto.shiptrack.fileprovider", logToSend));

                                    // turn off progress bar
                                    STTabSettings.this.turnProgressBarOff();
                                    
                                    // If no app can handle the chooser, the
                                    // ActivityNotFoundException is only logged to the console, and
                                    // the progress bar has already been turned off.
                                    try
                                    {
                                        // start email intent and chooser
                                        STTabSettings.this.startActivityForResult(Intent.createChooser(emailIntent, STTabSettings.this.getResources().getString(R.string.title_debugslog)), 0);
                                    }
                                    catch (ActivityNotFoundException e)
                                    {
                                        STLogger.getInstance().logToConsole("Activity not found", e.toString());
                                    }
                                    
                                    // reset listview data
                                    STTabSettings.this.adapter.notifyDataSetChanged();
                                    // Re-attaches the adapter after notifying it, which rebinds
                                    // the list once the progress bar is hidden again.
                                    STTabSettings.this.listView.setAdapter(adapter);
                                }
                            });
                        }
                    });

                    // start thread
                    emailSendingThread.start();
                }

                // handle devices button press
                else if (groupPosition == 3 && childPosition == 0)
                {
                    // Starts as false so that a failed connect, a missing permission, or a tap
                    // while already connected all fall through to the disconnect block below. So
                    // the same row turns SPP on when it is off and off when it is on.
                    boolean useSPP = false;

                    // if not currently using SPP we will use it
                    if (!STDevicesManager.getInstance().getUseBTScanner())
                    {
                        // If the permission is missing, a request is started instead and useSPP
                        // stays false. The row is then reset, and the user must tap again after
                        // granting.
                        if (getMissingBluetoothPermissions().isEmpty())
                        {
                            // attempt to connect to the first bonded device
                            try
                            {
                                // Throws SPPScannerException on failure, which skips the label
                                // change and leaves useSPP false, so the disconnect block runs.
                                STTabSettings.this.sppScanner.connectToFirstBondedDevice();

                                // if successful we will set the bool to true and set the text for the button
                                useSPP = true;

                                // set up child
                                ExpandableListGroup group = STTabSettings.this.groups.get(groupPosition);
                                ExpandableListChild child = group.getChildren().get(childPosition);
                                // Builds the same HTML label as onCreateView, using the name of
                                // the device that was just connected.
                                child.setString(STTabSettings.this.getResources().getString(R.string.listgroup_setting_name_stopspp) + " <b><font color=\"#EF6934\">(" + STTabSettings.this.sppScanner.getConnectedDeviceName() + ")</font></b>");

                                // update the view
                                STTabSettings.this.adapter.notifyDataSetChanged();
                            }
                            catch (SPPScannerException e)
                            {
                                // something went wrong connecting to the device so we will not use SPP
                                useSPP = false;
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            STTabSettings.this.requestBluetoothPermissions();
                        }
                    }

                    // if not attempting to use SPP (based on the truth of the prior logic) then we will disable it
                    if (!useSPP)
                    {
                        // turn off SPP
                        STTabSettings.this.sppScanner.disconnectFromDevice();

                        // set up child
                        ExpandableListGroup group = STTabSettings.this.groups.get(groupPosition);
                        ExpandableListChild child = group.getChildren().get(childPosition);
                        // Reached whenever useSPP is false, so the connection is dropped and the
                        // row goes back to offering SPP, even after a failed or refused attempt.
                        // The manager flag is then set to match.
                        child.setString(STTabSettings.this.getResources().getString(R.string.listgroup_setting_name_usespp));

                        // update the view
                        STTabSettings.this.adapter.notifyDataSetChanged();
                    }

                    // finally reset the manager bool
                    STDevicesManager.getInstance().setUseBTScanner(useSPP);
                }

                else if (groupPosition == 3 && childPosition == 1)
                {
                    // handle Sonim button press
                    if (isOnSonimDevice)
                    {
                        // if not currently using Sonim KDC, we will use it
                        if (!STDevicesManager.getInstance().getConnectSonimKDC())
                        {
                            // Turning this on first asks for confirmation; the flag and label
                            // change only in the Yes callback. Turning it off in the else branch
                            // happens at once and also stops STSonimKDCManager.
                            AlertDialog.Builder adb = new AlertDialog.Builder(STTabSettings.this.getActivity());
                            adb.setTitle(STTabSettings.this.getResources().getString(R.string.title_sonim));
                            adb.setMessage(STTabSettings.this.getResources().getString(R.string.alert_msg_sonim_1));
                            adb.setPositiveButton(STTabSettings.this.getResources().getString(R.string.alert_msg_option_yes), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // enable the Sonim KDC connection
                                    STDevicesManager.getInstance().setConnectSonimKDC(true);

                                    // set up child
                                    ExpandableListGroup group = STTabSettings.this.groups.get(3);
                                    // Group 3 child 1 exists here because this path runs only when
                                    // isOnSonimDevice added that child in onCreateView.
                                    ExpandableListChild child = group.getChildren().get(1);
                                    child.setString(STTabSettings.this.getResources().getString(R.string.listgroup_setting_name_stopsonim));

                                    // update the view
                                    STTabSettings.this.adapter.notifyDataSetChanged();
                                }
                            });
                            adb.setNegativeButton(STTabSettings.this.getResources().getString(R.string.alert_msg_option_cancel), null);
                            adb.show();
                        }

                        // if currently using Sonim KDC, turn it off
                        else
                        {
                            // just toggle Sonim KDC use
                            STDevicesManager.getInstance().setConnectSonimKDC(false);

                            // stop Sonim KDC
                            STSonimKDCManager.getInstance().stop();

                            // set up child
                            ExpandableListGroup group = STTabSettings.this.groups.get(3);
                            ExpandableListChild child = group.getChildren().get(1);
                            child.setString(STTabSettings.this.getResources().getString(R.string.listgroup_setting_name_usesonim));

                            // update the view
                            STTabSettings.this.adapter.notifyDataSetChanged();
                        }
                    }
                }

                // Returning true marks every child click as handled, including positions that
                // match no branch.
                return true;
            }
        });
        this.listView.setAdapter(this.adapter);

        return rootView;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // create DAOs
        this.scanDAO = new ScanDAO(this.getActivity());
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // preload the bluetoothPermissionsDenied flag with the current state of bluetooth permissions
        final List<String> deniedBluetoothPermissions = getMissingBluetoothPermissions();
        // An empty list means the permission is granted, or that the device runs below API S,
        // where nothing is checked.
        final boolean bluetoothPermissionsDenied = !deniedBluetoothPermissions.isEmpty();

        // A granted state is always stored. A denied state is stored only when this tab started
        // the request, so a denial seen on an ordinary start leaves any earlier stored value
        // unchanged.
        if (!bluetoothPermissionsDenied || this.bluetoothPermissionRequested)
        {
            ShiptrackApp.getSharedPreferencesEditor().putBoolean(SHARED_PREF_KEY_BLUETOOTH_PERMISSIONS_DENIED, bluetoothPermissionsDenied).apply();
        }

        // Cleared so that a later start without a new request does not record a denial as if the
        // user had answered a prompt.
        this.bluetoothPermissionRequested = false;
    }

    @Override
    public void onResume()
    {
        // Refreshes the navigation label on each resume so that a value changed elsewhere is
        // shown; group 1 child 1 was created in onCreateView.
        String currentSetting = ShiptrackApp.getSharedPreferences().getString("current_navigation_setting", "");
        String wazeSetting = this.getString("waze_navigation".equals(currentSetting) ? R.string.listchild_setting_name_waze_navigation : R.string.listchild_setting_name_default_navigation);

        ExpandableListGroup group = this.groups.get(1);
        ExpandableListChild child = group.getChildren().get(1);
        child.setString(wazeSetting);
        this.adapter.notifyDataSetChanged();

        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 matches the code used in requestPermissions below. The outcome is read from the
        // live permission state rather than from grantResults.
        if (requestCode == 1)
        {
            final List<String> deniedPermissions = this.getMissingBluetoothPermissions();
            final boolean denied = !deniedPermissions.isEmpty();

            ShiptrackApp.getSharedPreferencesEditor().putBoolean(SHARED_PREF_KEY_BLUETOOTH_PERMISSIONS_DENIED, denied).apply();
            this.bluetoothPermissionRequested = false;
        }
    }

    private String[] getNavigationList()
    {
        String[] navigationList;
        // A non-null build number from the Waze SDK is treated as Waze being available, which adds
        // the second option at index 1.
        if(WazeSDKManager.getInstance().getWazebuildnumber(this.getActivity().getApplicationContext()) != null)
        {
            navigationList = new String[]{getString(R.string.listchild_setting_name_default_navigation), getString(R.string.listchild_setting_name_waze_navigation)};
        }
        else
        {
            navigationList = new String[]{getString(R.string.listchild_setting_name_default_navigation)};
        }

        return navigationList;
    }

    private int getSelectedNavigationIndex()
    {
        String currentNavigationSetting = ShiptrackApp.getSharedPreferences().getString("current_navigation_setting", "");
        int selectedNavigationIndex = 0;
        // Only an exact "waze_navigation" selects index 1; any other value, including empty,
        // selects the default option at 0.
        if(!StringUtilities.isNullOrEmptyString(currentNavigationSetting) && currentNavigationSetting.equals("waze_navigation")){selectedNavigationIndex = 1;}
        return selectedNavigationIndex;
    }

    private void promptNavigationSettingAlert(final String[] navigation, int selected)
    {
        final AlertDialog.Builder promptBuilder = new AlertDialog.Builder(this.getActivity());
        promptBuilder.setTitle(getResources().getString(R.string.setting_navigation_prompt_title));
        promptBuilder.setSingleChoiceItems(navigation, selected, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                // Maps the chosen label back to a stored value by comparing text, so any label
                // except the Waze string is saved as "default_navigation".
                String selectedNavigationSetting = STTabSettings.this.getString(R.string.listchild_setting_name_waze_navigation).equals(navigation[item]) ? "waze_navigation" : "default_navigation";
                // commit writes synchronously, so the preference is saved before the label updates
                // and the dialog closes.
                ShiptrackApp.getSharedPreferencesEditor().putString("current_navigation_setting", selectedNavigationSetting).commit();

                ExpandableListGroup group = STTabSettings.this.groups.get(1);
                ExpandableListChild child = group.getChildren().get(1);
                child.setString(navigation[item]);
                STTabSettings.this.adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        AlertDialog alert = promptBuilder.create();
        alert.show();
    }

    /**
     * Lists the runtime permissions still missing. On API S and above only BLUETOOTH_CONNECT is
     * checked; below that the list is always empty.
     */
    private List<String> getMissingBluetoothPermissions()
    {
        final List<String> permissions = new ArrayList<>();
        final Activity activity = this.getActivity();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        return permissions;
    }

    private void requestBluetoothPermissions()
    {
        final List<String> deniedPermissions = this.getMissingBluetoothPermissions();
        final Activity activity = this.getActivity();

        if (!deniedPermissions.isEmpty())
        {
            // Only the first missing permission is requested; with the current check it is the
            // only one there can be.
            final String permission = deniedPermissions.get(0);
            final String[] permissionsArray = new String[]{ permission };
            final boolean previouslyDenied = ShiptrackApp.getSharedPreferences().getBoolean(SHARED_PREF_KEY_BLUETOOTH_PERMISSIONS_DENIED, false);
            // A stored denial forces the rationale dialog even when the platform would not ask for
            // one, for example after the user chose not to be asked again.
            boolean shouldShowRationale = previouslyDenied || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

            if (shouldShowRationale)
            {
                final String message;
                final String title;

                // Only BLUETOOTH_CONNECT has its own title and message; any other permission gets
                // the generic text with the permission name formatted into it.
                if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission))
                {
                    title = this.getString(R.string.bluetooth);
                    message = this.getString(R.string.shiptrack_needs_bluetooth_permissions_to_pair_with_and_read_from_bluetooth_barcode_scanners);
                }
                else
                {
                    title = this.getString(R.string.alert_msg_title_permission_generic);
                    message = String.format(this.getString(R.string.alert_msg_message_permission_generic), permission);
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false);

                // After a recorded denial the Grant button is left out, leaving only opening app
                // settings or ignoring the request.
                if (!previouslyDenied)
                {
                    builder.setPositiveButton(R.string.grant, (dialog, which) -> {
                        STTabSettings.this.bluetoothPermissionRequested = true;
                        STTabSettings.this.requestPermissions(permissionsArray);
                    });
                }

                final AlertDialog dialog = builder
                    .setNeutralButton(R.string.open_app_settings, (dialogInterface, which) -> {
                        STTabSettings.this.bluetoothPermissionRequested = true;

                        // Send user to app settings so that disabled permissions can be granted
                        final Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package name is a fixed literal, so it must match the application id
                        // for the system details screen to open this app's page.
                        final Uri uri = Uri.fromParts("package", "com.talleto.shiptrack", null);
                        intent.setData(uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // On return, onStart runs with bluetoothPermissionRequested set to true,
                        // so it records the current permission state whatever the user changed
                        // there.
                        STTabSettings.this.startActivityForResult(intent, 1);
                    })
                    .setNegativeButton(R.string.ignore, null)
                    .create();

                // Together with setCancelable(false), this means the dialog can be closed only
                // through one of its buttons.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            else
            {
                // No rationale is needed, so the system prompt is shown directly and its result
                // arrives in onRequestPermissionsResult.
                this.bluetoothPermissionRequested = true;
                this.requestPermissions(permissionsArray);
            }
        }
    }

    private void requestPermissions(final @NonNull String[] permissions)
    {
        // Request code 1 is the code that onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(this.getActivity(), permissions, 1);
    }

    /**
     * Enables the progress bar
     */
    private void turnProgressBarOn()
    {
        // The visibility check makes repeated calls harmless. Disabling the list stops further
        // taps, such as a second log send, while the work is running.
        if (this.progressBar.getVisibility() != View.VISIBLE)
        {
            this.progressBar.setVisibility(View.VISIBLE);
            this.listView.setEnabled(false);
        }
    }

    /**
     * Disables the progress bar
     */
    private void turnProgressBarOff()
    {
        // Does nothing unless the bar is visible, so it is safe to call when no upload is in
        // progress; it also re-enables the list.
        if (this.progressBar.getVisibility() == View.VISIBLE)
        {
            this.progressBar.setVisibility(View.INVISIBLE);
            this.listView.setEnabled(true);
        }
    }

    /**
     * Sets the locale and restarts STMain activity
     */
    public void setLocale(String lang)
    {
        // The language code becomes the configuration locale of the Resources object returned by
        // getResources, and updateConfiguration applies it together with the current display
        // metrics.
        Locale myLocale = new Locale(lang);

        Resources res = this.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        conf.locale = myLocale;

        res.updateConfiguration(conf, dm);

        // STMain is started with NEW_TASK and CLEAR_TOP after the current activity is finished, so
        // the restarted screens load their strings for the new locale.
        Intent refresh = new Intent(this.getActivity(), STMain.class);
        refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // close the current activity
        this.getActivity().finish();

        // refresh page, all locale should be adjusted to new language
        this.startActivity(refresh);
    }

    public String getSupportUrl()
    {
        // Built from fixed parts. The help handler uses it only when SupportURL is empty, and
        // appends the username as a uname query parameter.
        return "http://" + "parcelwatch.example/" + "/support/SUPPORT_PAGE_ID";
    }
}
