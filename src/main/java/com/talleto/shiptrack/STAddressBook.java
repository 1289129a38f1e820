/*
 * Keeps the address book in the local AddressDAO and lists every row not marked for deletion.
 * Editing, deleting and picking only change local rows and their sync state ("toUpdate" or
 * "toDelete"), leaving the remote side to a later sync. When the local store is empty at start,
 * every DynamoDB item is saved locally on a background thread and the list is then refreshed on
 * the UI thread. A pick also hands the address to STAddressManager and closes the screen with a
 * result.
 */
package com.talleto.shiptrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.talleto.shiptrack.managers.STAWSManager;
import com.talleto.shiptrack.managers.STAddressManager;
import com.talleto.shiptrack.object_daos.AddressDAO;
import com.talleto.shiptrack.object_models.Address;

import java.util.ArrayList;

/**
 * The saved addresses: add, edit and delete (sent to DynamoDB at logout), pick one for the delivery
 * screen. An empty book is filled from DynamoDB. A pick returns the speed-scan keyword as the scan
 * tab's "barcode", so the scan tab opens the batch screen for the parcels going to that address.
 */
public class STAddressBook extends Activity {

    /**
     * The order matches the values and texts arrays in edit: index 0 is the company and index 5
     * the country.
     */
    private static final int[] FIELDS = {R.id.address_company, R.id.address_street, R.id.address_city,
            R.id.address_province, R.id.address_postal, R.id.address_country};

    private AddressDAO addressDAO;
    /**
     * This is the adapter's backing list; refresh empties and refills it in place, so the adapter
     * never needs a new list.
     */
    private final ArrayList<Address> addresses = new ArrayList<>();
    private ArrayAdapter<Address> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staddressbook);
        setTitle(R.string.title_activity_address_book);

        addressDAO = new AddressDAO(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, addresses);
        ListView list = findViewById(R.id.address_book_list);
        list.setAdapter(adapter);
        // Click positions index addresses directly, because that list is the adapter's own.
        list.setOnItemClickListener((parent, view, position, id) -> pick(addresses.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            final Address address = addresses.get(position);
            new AlertDialog.Builder(this).setTitle(address.toString())
                    .setItems(new CharSequence[]{getString(R.string.address_book_edit), getString(R.string.address_book_delete)},
                            (dialog, which) -> {
                                // 'which' follows the order of the two items above: 0 is edit, and
                                // any other value is delete.
                                if (which == 0) {
                                    edit(address);
                                } else {
                                    delete(address);
                                }
                            })
                    .show();
            return true;
        });
        findViewById(R.id.address_book_add).setOnClickListener(v -> edit(new Address()));

        refresh();
        // This asks getAll, not the filtered list, so rows waiting for deletion still count: only
        // a truly empty local store triggers the remote load.
        if (addressDAO.getAll().isEmpty()) {
            new Thread(() -> {
                for (Object address : STAWSManager.getInstance().getAddressBookDDBService().loadAllItems()) {
                    addressDAO.save(address);
                }
                // refresh changes the adapter, so it is posted back to the UI thread.
                runOnUiThread(this::refresh);
            }).start();
        }
    }

    private void refresh() {
        addresses.clear();
        for (Address address : addressDAO.getAll()) {
            // Putting the constant first means a row with no sync state is listed rather than
            // throwing.
            if (!"toDelete".equals(address.getSyncState())) {
                addresses.add(address);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void edit(final Address address) {
        final View form = getLayoutInflater().inflate(R.layout.dialog_address, null);
        String[] values = {address.getCompanyName(), address.getAddress(), address.getCity(),
                address.getProvince(), address.getPostal(), address.getCountry()};
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) form.findViewById(FIELDS[i])).setText(values[i]);
        }
        // The given Address is changed in place. For a new Address from the add button, nothing is
        // stored unless Save is pressed, so Cancel leaves no row behind.
        new AlertDialog.Builder(this).setTitle(R.string.title_activity_address_book).setView(form)
                .setPositiveButton(R.string.address_book_save, (dialog, which) -> {
                    String[] texts = new String[FIELDS.length];
                    for (int i = 0; i < FIELDS.length; i++) {
                        texts[i] = ((EditText) form.findViewById(FIELDS[i])).getText().toString().trim();
                    }
                    address.setCompanyName(texts[0]);
                    address.setAddress(texts[1]);
                    address.setCity(texts[2]);
                    address.setProvince(texts[3]);
                    address.setPostal(texts[4]);
                    address.setCountry(texts[5]);
                    if (address.getLastTimeUsed() == null) {
                        // DynamoDB rows need a last use; a new address counts as used now.
                        address.setLastTimeUsedToNow();
                    }
                    // Every save marks the row "toUpdate", new or not, so it is sent at the next
                    // sync.
                    address.setSyncState("toUpdate");
                    addressDAO.save(address);
                    refresh();
                })
                .setNegativeButton(R.string.alert_msg_option_cancel, null)
                .show();
    }

    private void delete(Address address) {
        // A row DynamoDB never got is simply dropped; others wait for the next sync.
        if (address.getRemoteId().isEmpty()) {
            addressDAO.delete(address);
        } else {
            address.setSyncState("toDelete");
            addressDAO.save(address);
        }
        refresh();
    }

    private void pick(Address address) {
        // A pick is itself a change: the new last-use time is marked "toUpdate" so it is synced
        // too.
        address.setLastTimeUsedToNow();
        address.setSyncState("toUpdate");
        addressDAO.save(address);
        STAddressManager.getInstance().setAddressByObject(address);
        // The result carries the speed-scan keyword string under "barcode" rather than a scanned
        // code.
        setResult(RESULT_OK, new Intent().putExtra("barcode", getString(R.string.title_speedscanmondeon)));
        finish();
    }
}
