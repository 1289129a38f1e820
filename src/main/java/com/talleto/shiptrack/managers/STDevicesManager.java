/*
 * Holds scanner settings and scan-screen flags in one process-wide instance. Some flags live only
 * in memory, and others are persisted in shared preferences. The preference-backed settings
 * (Bluetooth scanner, the KDC connection and the selected language) return false or the device
 * locale when no preferences object is set, and their setters then do nothing. The COS and COD
 * checks read the current batch items from STBatchShipmentManager. reset clears that manager, the
 * dispatch and address managers and this class's own screen flags together.
 */
package com.talleto.shiptrack.managers;

import android.content.SharedPreferences;

import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.STScanCode;
import com.talleto.shiptrack.object_models.ShipmentOptions;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * DevicesManager keeps device related settings and scan screen state.
 */
public class STDevicesManager {

    // Manager instance
    private static volatile STDevicesManager stDevicesManager;   // Manager
    private String selectedBTScannerName = "";
    /**
     * BatchScanScreenOpen and COSProceeded are boxed Booleans that start false. reset sets both
     * back to false, along with isOpenedFromTabScan.
     */
    private Boolean BatchScanScreenOpen = false;
    private boolean isOpenedFromDelivery;
    private Boolean COSProceeded = false;
    private boolean bulkScanModeOn = false;
    private boolean isCreateJobAllEventCalled;
    private boolean isSpeedScanMode;
    private boolean isAddressBookOpened;
    private boolean isOpenedFromTabScan;
    /**
     * Captured when the singleton is built, and setSharedPreferences can replace it. Every
     * preference-backed getter and setter treats a null value here as having no storage.
     */
    private SharedPreferences sharedPreferences = ShiptrackApp.getSharedPreferences();

    /**
     * Private constructor
     */
    private STDevicesManager() {

    }

    /**
     * Singleton instance creation
     */
    public static final STDevicesManager getInstance() {
        // Double-checked locking: the volatile field lets this unsynchronized check see a fully
        // built instance. The second check inside the lock stops two threads that both passed this
        // check from each creating one.
        if (stDevicesManager == null) {
            synchronized (STDevicesManager.class) {
                if (stDevicesManager == null) {
                    stDevicesManager = new STDevicesManager();
                }
            }
        }
        return stDevicesManager;
    }

    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public boolean getUseBTScanner() {
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean("SPPScannerEnabled", false);
        } else {
            return false;
        }
    }

    public void setUseBTScanner(boolean enabled) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("SPPScannerEnabled", enabled);
            // apply writes to disk asynchronously, but the in-memory preferences hold the new
            // value at once, so a following getUseBTScanner already returns it.
            editor.apply();
        }
    }

    public boolean isBulkScanModeOn() {
        return this.bulkScanModeOn;
    }

    public void setBulkScanModeOn(boolean bulkScanModeOn) {
        this.bulkScanModeOn = bulkScanModeOn;
    }

    public boolean getIsSpeedScanModeOn() {
        return this.isSpeedScanMode;
    }

    /**
     * The Boolean argument is unboxed into a primitive field, so passing null throws
     * NullPointerException. The other Boolean-taking setters that store into primitive fields
     * behave the same way.
     */
    public void setIsSpeedModeOn(Boolean isSpeedScanModeOn) {
        this.isSpeedScanMode = isSpeedScanModeOn;
    }

    public boolean getIsCreateJobAllEventCalled() {
        return this.isCreateJobAllEventCalled;
    }

    public void setIsCreateJobAllEventCalled(Boolean called) {
        this.isCreateJobAllEventCalled = called;
    }

    public String getDeviceLanguage() {
        // Returns the default locale's language code, such as en, which may differ from the in-app
        // choice returned by getAppLanguage.
        return Locale.getDefault().getLanguage();
    }


    public Boolean isBatchScanScreenOpen() {
        return this.BatchScanScreenOpen;
    }

    public void setBatchScanScreenOpen(Boolean opened) {
        this.BatchScanScreenOpen = opened;
    }

    public boolean getIsOpenedFromDelivery() {
        return this.isOpenedFromDelivery;
    }

    public void setIsOpenedFromDelivery(Boolean isOpenedFromDelivery) {
        this.isOpenedFromDelivery = isOpenedFromDelivery;
    }

    public boolean getIsAddressBookOpened() {
        return this.isAddressBookOpened;
    }

    public void setIsAddressBookOpened(Boolean opened) {
        this.isAddressBookOpened = opened;
    }
    
    public boolean getIsOpenedFromTabScan(){return this.isOpenedFromTabScan;}
    
    public void setIsOpenedFromTabScan(Boolean opened){this.isOpenedFromTabScan = opened;}

    /**
     * Returns true at the first batch item whose COD value is above zero; an empty batch gives
     * false.
     */
    public Boolean hasCodsValues() {
        Boolean cod = false;
        ArrayList<BatchShipmentItem> batchShipmentItems = STBatchShipmentManager.getInstance().getBatchShipmentItems();
        for (BatchShipmentItem batchShipmentItem : batchShipmentItems
                ) {
            if (batchShipmentItem.getCodValue() > 0) {
                cod = true;
                break;
            }
        }
        return cod;
    }

    public void reset() {

        STBatchShipmentManager.getInstance().clearContainerShipmentItems();
        STBatchShipmentManager.getInstance().clear();
        STBatchShipmentManager.getInstance().clearASR();
        STDispatchManager.getInstance().clear();
        STAddressManager.getInstance().clear();
        setBatchScanScreenOpen(false);
        setIsOpenedFromTabScan(false);
        STBarcodeManager.getInstance().currentCarrierRefNumber = "";
        this.COSProceeded = false;
        STBatchShipmentManager.clearCurrentStopId(ShiptrackApp.getAppContext());
    }

    /**
     * Only scan codes that apply item options are checked. Items are walked in order, and the
     * first item whose options list is null ends the search with false, so a COS option on a later
     * item is then not seen.
     */
    public boolean isCOS(STScanCode stScanCode) {
        if (stScanCode.isApplyItemOptions()) {
            ArrayList<BatchShipmentItem> batchShipmentItems = STBatchShipmentManager.getInstance().getBatchShipmentItems();


            for (BatchShipmentItem batchShipmentItem : batchShipmentItems
                    ) {

                if (null == batchShipmentItem.getShipmentOptions()) {
                    return false;
                }

                for (ShipmentOptions shipmentOptions : batchShipmentItem.getShipmentOptions()
                        ) {
                    // Option values may arrive as Boolean or as text
                    boolean value = shipmentOptions.getValue() instanceof Boolean
                            ? (Boolean) shipmentOptions.getValue()
                            : "true".equals(shipmentOptions.getValue().toString());
                    // contains is a substring test, so any option name that includes COS counts. A
                    // text value counts only when it is exactly true in lowercase.
                    if (shipmentOptions.getOption().contains("COS") && value) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isCOSProceeded() {
        return this.COSProceeded;
    }

    public void setCOSProceeded(Boolean proceeded) {
        this.COSProceeded = proceeded;
    }

    /**
     * Returns true when COD is enabled on the scan code and either it has no validation regex, or
     * some batch item both fully matches the regex and is scanned. The loop stops at the first
     * such item. For example, with regex \d{10}, a scanned item 1234567890 gives true, while an
     * unscanned match or an item ABC does not.
     */
    public boolean checkForCOD(STScanCode stScanCode) {
        boolean COD = false;
        if (stScanCode.isCODEnabled()) {
            if (stScanCode.getBarcodeValidationRegex() == null || stScanCode.getBarcodeValidationRegex().isEmpty()) {
                COD = true;
            } else {
                // The pattern is compiled on every call, and an invalid regex throws
                // PatternSyntaxException to the caller.
                Pattern pattern = Pattern.compile(stScanCode.getBarcodeValidationRegex());

                ArrayList<BatchShipmentItem> batchShipmentItems = STBatchShipmentManager.getInstance().getBatchShipmentItems();


                for (int i = 0; i < batchShipmentItems.size() && !COD; i++) {

                    if (pattern.matcher(batchShipmentItems.get(i).getItemNo()).matches() && batchShipmentItems.get(i).getItemScanned()) {
                        COD = true;

                    } else {
                        COD = false;
                    }

                }

            }
        }
        return COD;
    }

    public boolean getConnectSonimKDC() {
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean("ConnectSonimKDC", false);
        } else {
            return false;
        }
    }

    public void setConnectSonimKDC(boolean connect) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("ConnectSonimKDC", connect);
            editor.apply();
        }
    }


    public String getAppLanguage() {
        if (sharedPreferences != null) {
            try {
                // Falls back to the device locale when no language was stored. It also falls back
                // if the key holds a non-String value, because getString then throws
                // ClassCastException.
                return sharedPreferences.getString("LanguageSelected", ShiptrackApp.getDeviceLocale());
            } catch (Exception e) {
                return ShiptrackApp.getDeviceLocale();
            }
        } else {
            return ShiptrackApp.getDeviceLocale();
        }
    }

    public void setAppLanguage(String language) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("LanguageSelected", language);
            editor.apply();
        }
    }
}
