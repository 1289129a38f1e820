/*
 * Hosts the four tab fragments under the framework action bar's tab navigation and routes
 * selection, permissions, keys and Back to them. onCreate adds every fragment hidden, then adds
 * the tabs, which show one fragment through onTabSelected. It then requests the missing
 * permissions and starts the app managers unless the sync manager already runs. It also logs in
 * silently when asked, and reopens a batch scan that was left open. tabFragments and TAB_TITLES
 * are both indexed by tab position, and every handler relies on that order.
 */
package com.talleto.shiptrack;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.GPSManager;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.managers.STSonimKDCManager;
import com.talleto.shiptrack.managers.STSyncManager;
import com.talleto.shiptrack.object_daos.BatchShipmentItemDAO;
import com.talleto.shiptrack.object_daos.LastUsedScreenDAO;
import com.talleto.shiptrack.services.web.ShiptrackClient;
import com.talleto.shiptrack.utilities.TabInterface;
import com.talleto.shiptrack.views.CustomActionBar;
import com.talleto.shiptrack.views.FragmentWithBadge;
import com.talleto.shiptrack.views.ICustomActionBarFragment;
import com.talleto.shiptrack.views.IHardButtonHandler;

import java.util.ArrayList;

/**
 * Main screen: the dispatch, log, scan and settings tabs in the framework action bar. The tab
 * fragments are created once and only shown or hidden, so each keeps listening while another shows.
 */
public class STMain extends Activity implements ActionBar.TabListener {

    /**
     * Position of the dispatch tab in tabFragments; the Dispatch extra selects it both at creation
     * and in onNewIntent.
     */
    private static final int DISPATCH_TAB_INDEX = 0;
    /**
     * One request code covers every permission in the batch, location and notifications alike.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 100;
    /**
     * Titles in tab order, so TAB_TITLES[i] labels the fragment at tabFragments.get(i).
     */
    private static final int[] TAB_TITLES = {R.string.title_section1, R.string.title_section2,
            R.string.title_section3, R.string.title_section4};

    /**
     * Index equals tab position; the add order in onCreate fixes which fragment each tab shows.
     */
    private final ArrayList<Fragment> tabFragments = new ArrayList<>();
    private CustomActionBar customActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stmain);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_layout_with_back);
        // The bar's own title shows the tab's title: the scan tab reads it to know it is showing.
        customActionBar = new CustomActionBar(null,
                actionBar.getCustomView().findViewById(R.id.actionbar_back),
                actionBar.getCustomView().findViewById(R.id.actionbar_next));
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        tabFragments.add(new STTabDispatch());
        tabFragments.add(new STTabLog());
        tabFragments.add(new STTabScan());
        tabFragments.add(new STTabSettings());

        // All fragments are added at once and hidden, so later tab switches only show and hide
        // them instead of recreating them.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (Fragment fragment : tabFragments) {
            transaction.add(R.id.main_container, fragment).hide(fragment);
        }
        transaction.commit();
        // Selecting a tab below calls into its fragment, which must be attached by then.
        getFragmentManager().executePendingTransactions();

        // Without the Dispatch extra the screen opens on index 2, the scan tab; with it, on index
        // 0.
        int selectedIndex = getIntent().getBooleanExtra("Dispatch", false) ? DISPATCH_TAB_INDEX : 2;
        for (int i = 0; i < tabFragments.size(); i++) {
            ActionBar.Tab tab = actionBar.newTab().setCustomView(R.layout.tab_with_badge).setTabListener(this);
            ((TextView) tab.getCustomView().findViewById(R.id.tab_title)).setText(TAB_TITLES[i]);
            // Fragments that carry a badge get the badge view inside their own tab.
            if (tabFragments.get(i) instanceof FragmentWithBadge) {
                ((FragmentWithBadge) tabFragments.get(i)).setBadge(tab.getCustomView().findViewById(R.id.tab_badge));
            }
            // Adding a tab with the selected flag set selects it at once, which runs onTabSelected
            // and shows its fragment.
            actionBar.addTab(tab, i == selectedIndex);
        }

        requestPermissions();

        // The main screen opens again from a notification or a return from navigation. The sync
        // manager's start stops it while it runs, so the managers start only when it is stopped.
        if (!STSyncManager.getInstance().isRunning()) {
            ShiptrackApp.startManagers();
        }

        if (getIntent().getBooleanExtra("Silent", false)) {
            // A launch with Silent logs in again through the web client without showing the login
            // form.
            ShiptrackClient.getInstance().login();
        }

        // A batch scan left open when the app last stopped comes back with its stored items.
        BatchShipmentItemDAO batchShipmentItemDAO = new BatchShipmentItemDAO();
        // The other condition is that the last used screen ID is 1.
        if (new LastUsedScreenDAO().getLastUsedScreenID() == 1 && batchShipmentItemDAO.hasBatchShipmentItems()) {
            STBatchShipmentManager.getInstance().setBatchShipmentItems(batchShipmentItemDAO.getAllBatchShipmentItems());
            startActivity(new Intent(this, STBatchScan.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("Dispatch", false)) {
            // The main screen can be reused for a new intent, so the dispatch request is handled
            // here as well as in onCreate.
            getActionBar().setSelectedNavigationItem(DISPATCH_TAB_INDEX);
        }
    }

    private void requestPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Notification permission exists as a runtime permission only from API 33 (TIRAMISU), so
        // older devices never request it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When every permission is already granted, no request is made and
        // onRequestPermissionsResult is not called from here.
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // GPS starts after every answer to this request, whether or not it was granted.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // GPSManager checks the location permission itself when it starts.
            GPSManager.getInstance().start();
        }
        // Each fragment gets the result too, so a fragment can react to its own request codes.
        for (Fragment fragment : tabFragments) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        Fragment fragment = tabFragments.get(tab.getPosition());
        transaction.show(fragment);

        // The bar's title is set to the tab's title on each selection.
        String title = getString(TAB_TITLES[tab.getPosition()]);
        getActionBar().setTitle(title);
        // Both bar buttons are cleared first, so a button from the previous tab never stays on a
        // tab that sets none.
        customActionBar.hideLeftButton();
        customActionBar.hideRightButton();
        if (fragment instanceof ICustomActionBarFragment) {
            ((ICustomActionBarFragment) fragment).onCreateActionBar(this, customActionBar);
        }
        if (fragment instanceof TabInterface) {
            ((TabInterface) fragment).onTabSelected();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
        // Only hidden, never removed, so the fragment keeps its state and listeners.
        transaction.hide(tabFragments.get(tab.getPosition()));
    }

    /**
     * Reselecting the current tab does nothing.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The camera key triggers the built-in reader while the scan tab, its listener, shows.
        Fragment fragment = tabFragments.get(getActionBar().getSelectedNavigationIndex());
        // The camera key starts a scan only when the scan tab is selected and its built-in reader
        // is started; the key still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_CAMERA && fragment instanceof STTabScan && ((STTabScan) fragment).isSonimKDCScannerStarted()) {
            STSonimKDCManager.getInstance().scan();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // A fragment that handles Back takes it over completely; other tabs get the default
        // behaviour, which closes the activity.
        Fragment fragment = tabFragments.get(getActionBar().getSelectedNavigationIndex());
        if (fragment instanceof IHardButtonHandler) {
            ((IHardButtonHandler) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
