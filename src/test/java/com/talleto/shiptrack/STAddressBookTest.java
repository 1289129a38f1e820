/*
 * End-to-end tests of the address book screen against StandInServer. Each test logs driver1 in,
 * opens the address book from the scan tab, and adds, edits, deletes or picks addresses through
 * the screen's list and form dialogs. Results are checked in the local table through AddressDAO
 * and, after logout, in the DynamoDB items AwsStandIn recorded. The server runs once for the whole
 * class, while each test starts from an emptied database and an emptied table; the main field
 * keeps the screen that opened the book so its result can be handed back to it.
 */
package com.talleto.shiptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STAWSManager;
import com.talleto.shiptrack.managers.STAddressManager;
import com.talleto.shiptrack.managers.STDevicesManager;
import com.talleto.shiptrack.managers.STSQLManager;
import com.talleto.shiptrack.managers.STSecurityManager;
import com.talleto.shiptrack.object_daos.AddressDAO;
import com.talleto.shiptrack.object_models.Address;
import com.talleto.shiptrack.utilities.AWS.AWSMobileClient;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.AwsStandIn;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
// The stand-in serves TLS from inside the sandbox; Robolectric's Conscrypt provider breaks its EC set-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class STAddressBookTest {

    private Activity main;

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void freshInstall() {
        // Wiping the local database and the recorded DynamoDB items before each test keeps
        // addresses from an earlier test out of the list and out of companies().
        STSQLManager.getInstance().onDelete();
        AwsStandIn.clear();
    }

    @Test
    public void pickedAddressGoesToTheDeliveryScreenAndTheScanTabOpensTheBatchScreen() throws Exception {
        STAddressBook book = openAddressBook();
        add(book, "Acme", "h2x 1y4");
        add(book, "Beta", "h7n 1a1");
        // Acme is edited (option 0) to Verdun h4g 1a1 and Beta is deleted (option 1), which leaves
        // one row in the local table.
        choose(book, "Acme", 0);
        fill("Acme", "Verdun", "h4g 1a1");
        choose(book, "Beta", 1);
        assertEquals(1, new AddressDAO(book).getAll().size());

        // Tapping the first row, now the edited Acme, makes it the manager's current address; its
        // postal code comes back upper-cased ("h4g 1a1" as typed becomes "H4G 1A1"), and its
        // last-used time must match the stored row, so the pick was written to the table.
        list(book).performItemClick(null, 0, 0);
        Address picked = STAddressManager.getInstance().getAddress();
        assertEquals("Verdun H4G 1A1", picked.getCity() + " " + picked.getPostal());
        assertEquals(picked.getLastTimeUsed(), new AddressDAO(book).getAll().get(0).getLastTimeUsed());
        // The book's result is handed to main by hand; the next screen main starts must be the
        // batch screen, with speed scan mode on.
        shadowOf(main).receiveResult(book.getIntent(), shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        assertTrue(AppDriver.follow(main) instanceof STBatchScan);
        assertTrue(STDevicesManager.getInstance().getIsSpeedScanModeOn());
    }

    @Test
    public void logoutSendsNewAndDeletedAddressesToDynamoDB() throws Exception {
        STAddressBook book = openAddressBook();
        add(book, "Acme", "h2x 1y4");
        // Logging out must push the new address, so the table holds exactly Acme.
        logOut(book);
        assertEquals("[Acme]", companies().toString());

        final STAddressBook book2 = openAddressBook();
        // The second login's list must show Acme again before Beta is added, so the delete below
        // hits a row that exists.
        waitFor(() -> list(book2).getCount() == 1);
        add(book2, "Beta", "h7n 1a1");
        choose(book2, "Acme", 1);
        assertEquals(1, list(book2).getCount());
        // After Acme is deleted and the user logs out, only Beta remains, so deletions reach the
        // table too.
        logOut(book2);
        assertEquals("[Beta]", companies().toString());
    }

    @Test
    public void logoutGoesOnWhenDynamoDBCannotBeReached() throws Exception {
        STAddressBook book = openAddressBook();
        add(book, "Acme", "h2x 1y4");
        // As on a fresh start offline: no cached Cognito credentials (DynamoDB alone retries for ~30 s).
        STAWSManager.getInstance();
        AWSMobileClient.defaultMobileClient().getIdentityManager().getCredentialsProvider().clearCredentials();
        // With the server down every back-end call fails; the finally block restarts it even when
        // logout fails, since the rest of the class shares it.
        StandInServer.stop();
        try {
            logOut(book);
        } finally {
            StandInServer.start();
        }
        // Logout still succeeds and reaches the login form, while nothing reached the table and no
        // user stays logged in.
        assertTrue(companies().isEmpty());
        assertFalse(STSecurityManager.getInstance().hasLoggedInUser());
    }

    /** Logs driver1 in from the launcher and opens the address book from the scan tab. */
    private STAddressBook openAddressBook() throws Exception {
        // The company's UseLocalAddressBook setting is set on the server before every login, so
        // the app reads it at sign-in.
        StandInServer.company().addProperty("UseLocalAddressBook", true);
        // Clears earlier alerts so getLatestAlertDialog in the helpers sees only this screen's
        // dialogs.
        ShadowAlertDialog.reset();
        Activity login = AppDriver.launch();
        Activity next = AppDriver.logIn(login, "driver1", "Pass-1");
        // When logIn returns null, main comes from acceptEula on the login screen instead.
        main = next != null ? next : AppDriver.acceptEula(login);
        main.findViewById(R.id.imgbtn_Address_Book).performClick();
        return (STAddressBook) AppDriver.follow(main);
    }

    private static void logOut(Activity activity) throws Exception {
        // attemptToLogout must accept the request, and the next screen started must be the login
        // form.
        assertTrue(ShiptrackApp.attemptToLogout(activity, STLogin.class));
        assertTrue(AppDriver.follow(activity) instanceof STLogin);
    }

    private static void add(STAddressBook book, String company, String postal) {
        book.findViewById(R.id.address_book_add).performClick();
        fill(company, "Montreal", postal);
    }

    /** Long-clicks the company's row and picks Edit (0) or Delete (1). */
    private static void choose(STAddressBook book, String company, int option) {
        ListView list = list(book);
        // Every row whose company matches is long-clicked, with a null view and its position as
        // id; with no match nothing is long-clicked and the click below goes to whichever alert
        // was latest.
        for (int i = 0; i < list.getCount(); i++) {
            if (((Address) list.getItemAtPosition(i)).getCompanyName().equals(company)) {
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
            }
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(String company, String city, String postal) {
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Values line up by index with the ids below: company, street, city, province, postal
        // code, country.
        String[] values = {company, "1 Main St", city, "QC", postal, "CA"};
        int[] ids = {R.id.address_company, R.id.address_street, R.id.address_city, R.id.address_province,
                R.id.address_postal, R.id.address_country};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        // The positive button saves the form; idling lets the updates it posts reach the list.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Activity book) {
        return (ListView) book.findViewById(R.id.address_book_list);
    }

    /** The company names in the stand-in's DynamoDB table, all of driver1's. */
    private static List<String> companies() {
        List<String> companies = new ArrayList<>();
        for (JsonObject item : AwsStandIn.items()) {
            // Each item must belong to driver1; names come back in the order AwsStandIn lists
            // them.
            assertEquals("driver1", item.getAsJsonObject("userId").get("S").getAsString());
            companies.add(item.getAsJsonObject("companyname").get("S").getAsString());
        }
        return companies;
    }

    private static <T> T waitFor(Callable<T> condition) throws Exception {
        // Fails the test when AppDriver.waitFor hands back null, and returns the value otherwise.
        T value = AppDriver.waitFor(condition);
        assertNotNull(value);
        return value;
    }
}
