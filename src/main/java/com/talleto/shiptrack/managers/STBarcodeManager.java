/*
 * Checks scanned barcodes and turns a server's shipment-status reply into entries in the shared
 * batch held by STBatchShipmentManager. A reply is parsed into ExistingShipment records, and each
 * record's status decides what happens: new shipments are created as items or refused, existing
 * ones are merged in, and delivered ones only raise a notice. Dialogs and feedback tones report
 * the outcome, and the IBarcodeProcessor's barcodeProcessed callback ends the exchange, sometimes
 * only once the user taps OK. The one instance keeps currentCarrierRefNumber between calls, so
 * items scanned later can attach to the last carrier reference. Static helpers also pick COD types
 * from the configured scan categories and test barcodes against configured lengths, regexes and a
 * check digit.
 */
package com.talleto.shiptrack.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.talleto.shiptrack.R;
import com.talleto.shiptrack.STTabScan;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.ExistingShipment;
import com.talleto.shiptrack.object_models.STScanCategory;
import com.talleto.shiptrack.object_models.STScanCode;
import com.talleto.shiptrack.object_models.ServerResponse;
import com.talleto.shiptrack.object_models.enums.ScanType;
import com.talleto.shiptrack.services.web.ShiptrackClient;
import com.talleto.shiptrack.utilities.STConstants;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class STBarcodeManager {
	/**
	 * instance holds the singleton and is read without a lock on the fast path of getInstance, so
	 * volatile makes a finished instance visible to other threads.
	 */
	private static volatile STBarcodeManager instance, barcodeManager;
    private SoundManager soundManager;
	/**
	 * Last carrier reference assigned to a new or existing shipment; it survives between responses
	 * and is used to attach later non-reference scans to that reference.
	 */
	public String currentCarrierRefNumber = "";
    /**
     * Read by isValidBarcode(String) and isBulkAdditionalBarcode; starts as the app-wide
     * preferences and can be replaced through setSharedPreferences.
     */
    private SharedPreferences sharedPreferences;

	/**
	 * Runs once, on the first getInstance call, and captures the SoundManager singleton and the
	 * app preferences at that moment.
	 */
	private STBarcodeManager() {
        soundManager = SoundManager.getSingleInstance();
        sharedPreferences = ShiptrackApp.getSharedPreferences();
	}

    /**
     * Get the Singleton Manager instance
     *
     * @return STBarcodeManager The Singleton Manager instance
     */
    public static final STBarcodeManager getInstance() {
        // Double-checked locking: the unlocked test avoids synchronizing on every call, and the
        // second test inside the lock stops two threads that both saw null from each building an
        // instance.
        if (instance==null) {
            synchronized (STBarcodeManager.class) {
                if (instance==null) {
                    instance = new STBarcodeManager();
                }
            }
        }
        return instance;
    }


    public static boolean isValidBarcode(String barcode, String validationRegex) {
        // Inverts validItemWaybill. A null or empty regex gives true, and otherwise the result is
        // true only when the regex is found somewhere in the barcode. For example, regex "R\d+"
        // gives true for "xR12y" and false for "P5".
        return !getInstance().validItemWaybill(barcode, validationRegex);
    }
    /**
     * Utility method to apply the COD required to a given BatchShipmentItem.
     * <p/>
     * The scan codes of each category are checked in order from first to last. A COD-enabled scan code matches
     * when its barcode validation regex is empty or matches the item number; the first match supplies the COD types.
     *
     * @param batchShipmentItem BatchShipmentItem
     */
    public static void determineCODCode(final BatchShipmentItem batchShipmentItem, final Context context) {
        // Passing null makes the three-argument form load the categories from the "ShipTrack"
        // preferences.
        determineCODCode(batchShipmentItem, context, null);
    }

    public static void determineCODCode(final BatchShipmentItem batchShipmentItem, final Context context, ArrayList<STScanCategory> scanCategories) {
        // Categories come from the "scanCategories" JSON stored in preferences when the caller
        // supplies none. An absent key gives "", which parses to null and becomes an empty list,
        // so no COD is assigned.
        if (scanCategories == null) {
            Gson gson = new GsonBuilder().create();
            SharedPreferences prefs = context.getSharedPreferences("ShipTrack", Context.MODE_PRIVATE);
            String categoriesJson = prefs.getString("scanCategories", "");
            Type collectionType = new TypeToken<List<STScanCategory>>() {}.getType();
            scanCategories = GsonInstrumentation.fromJson(gson, categoriesJson, collectionType);
            if (scanCategories == null) {
                scanCategories = new ArrayList<STScanCategory>();
            }
        }

        // Cleared first so that a COD left from an earlier call can't survive when nothing
        // matches, and so the null test below can detect a match.
        batchShipmentItem.setCODs(null);
        for (STScanCategory scanCategory : scanCategories) {
            for (STScanCode scanCode : scanCategory.getCodes()) {
                if (scanCode.isCODEnabled()) {
                    boolean scanCodeIsValid = true;
                    if (scanCode.getBarcodeValidationRegex() != null && !scanCode.getBarcodeValidationRegex().isEmpty()) {
                        Pattern validationPattern = Pattern.compile(scanCode.getBarcodeValidationRegex());
                        // matches() needs the whole item number to fit the regex, unlike the
                        // find() used by validItemWaybill.
                        Matcher matcher = validationPattern.matcher(batchShipmentItem.getItemNo());
                        scanCodeIsValid = matcher.matches();
                    }

                    if (scanCodeIsValid) {
                        batchShipmentItem.setCODs(scanCode.getCODTypes());
                        break;
                    }
                }
            }

            // Stops at the first category that set CODs. A matching code whose COD types are null
            // leaves CODs null, so the search goes on with the next category.
            if (batchShipmentItem.getCODs() != null)
                break;
        }
    }

    public void setSharedPreferences(SharedPreferences prefs) {
        sharedPreferences = prefs;
    }

    private String getScanErrorMessage(){
        // Any locale string that contains "fr" once lowercased, such as "fr_CA", selects the
        // French message. A missing key returns null, and the caller then falls back to the
        // built-in string.
        if (ShiptrackApp.getDeviceLocale().toLowerCase().contains("fr")) {
            return ShiptrackApp.getSharedPreferences().getString("JobScanningMode_Message_Fr", null);
        }else {
            return ShiptrackApp.getSharedPreferences().getString("JobScanningMode_Message_En", null);
        }
    }

    public void processBarcodeStatusResponse(ServerResponse response, Class intentClassType, IBarcodeProcessor processor, String additionalBarcode, ScanType scanType){
        // An empty scanned list makes isMultipleScan false in the full overload.
        processBarcodeStatusResponse(new ArrayList<String>(), response, intentClassType, processor, additionalBarcode, scanType);
    }

    /**
     * This function processes response from server and dispatches intents accordingly
     * @param response Response from server
     * @param intentClassType Intent to dispatch at the end of processing
     * @param processor Callback interface
     */
	public void processBarcodeStatusResponse(final List<String> scannedBarcodes, final ServerResponse response, final Class intentClassType,
                                             final IBarcodeProcessor processor, String additionalBarcode, ScanType scanType){
        boolean isMultipleScan = false;
        Context context = processor.getProcessorContext();

        // With no context, no dialog can be built, and barcodeProcessed is not called either.
        if(context == null)
            return;

        // A non-empty list means several barcodes were sent at once, which lets single-item
        // shipments found among them skip the "New" handling below.
        if ( (scannedBarcodes != null) && (scannedBarcodes.size() > 0) ) {
            isMultipleScan = true;
        }

        ArrayList<ExistingShipment> existingShipmentItems = new ArrayList<ExistingShipment>();
        try {
            Gson gson = new Gson();
            // If parsing throws, the assignment never happens and the empty list built above stays
            // in place.
            existingShipmentItems = GsonInstrumentation.fromJson(gson, response.getBody(), new TypeToken<List<ExistingShipment>>() {
            }.getType());
        } catch (Exception e) {
            STLogger.getInstance().logToConsole("processBarcodeStatusResponse", e.getMessage());
        }
        // An empty body parses to null, which counts as no shipments.
        if (existingShipmentItems == null) {
            existingShipmentItems = new ArrayList<ExistingShipment>();
        }

        SharedPreferences preferences = context.getSharedPreferences("ShipTrack", Context.MODE_PRIVATE);
        String deviceScanMode = preferences.getString("JobScanningModeID", "");
        // In single-only mode, a reply whose first shipment has a carrier reference different from
        // the first item already in the batch is refused. The batch is the container list when
        // that list is non-empty.
        if(deviceScanMode.equals(STConstants.SINGLE_ONLY) &&
            STBatchShipmentManager.getInstance().getBatchShipmentItems().size() > 0 && existingShipmentItems.size() > 0
                && !existingShipmentItems.get(0).getCarrierRef()
                        .equals(STBatchShipmentManager.getInstance().getBatchShipmentItems().get(0).getCarrierRef())){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.alert_msg_title_completecurrentjob);
            String msg = getScanErrorMessage();
            if(msg != null && !"".equals(msg)){
                builder.setMessage(msg);
            } else {
                builder.setMessage(R.string.alert_msg_message_completecurrentjob);
            }
            builder.setPositiveButton(R.string.alert_msg_option_ok, null);
            // play sound
            soundManager.playNegativeFeedbackTone();
            builder.show();
            // Called right after show(), without waiting for OK, and nothing from the reply is
            // added.
            processor.barcodeProcessed(intentClassType);
        }else {
            // server reported an exception: log in again
            if ( response.getBody().equals("Exception") ) {
                // This path logs in again, ends the scan with a negative tone, and adds nothing
                // from the body.
                ShiptrackClient.getInstance().login();
                processor.barcodeProcessed(intentClassType);
                soundManager.playNegativeFeedbackTone();
                return;
            }
            // check response for New/Existing Refnumber
            if (existingShipmentItems.size() > 0) {
                boolean isNew = false;
                boolean isDelivered = false;
                for (final ExistingShipment existingShipmentItem : existingShipmentItems) {
                    boolean multiScanFound = false;
                    // Only a shipment with exactly one item is checked against the scanned list. A
                    // hit stops it from counting as New, so it falls through to the Delivered test
                    // or the existing-shipment branch.
                    if ((isMultipleScan)&&(existingShipmentItem.getItems() != null)&&(existingShipmentItem.getItems().size() == 1)) {
                        multiScanFound = scannedBarcodes.contains(existingShipmentItem.getItems().get(0).getBarcode());
                    }
                    if (existingShipmentItem.getStatus().equals("New")&&(!multiScanFound)) {
                        isNew = true;
                        // Mode "D" refuses new shipments. The return skips the remaining shipments
                        // and the closing dialogs, while items added earlier from this same reply
                        // stay in the batch.
                        if (preferences.getString("NewShipmentModeID", "").equals("D")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getResources().getString(R.string.alert_msg_title_refnumber));
                            builder.setMessage(context.getResources().getString(R.string.alert_msg_message_refnumber_notexists));
                            builder.setPositiveButton(context.getResources().getString(R.string.alert_msg_option_ok), null);
                            // play sound
                            soundManager.playNegativeFeedbackTone();
                            processor.barcodeProcessed(intentClassType);
                            builder.show();
                            return;
                        } else {
                            // One batch item is created for each barcode the server reports as
                            // scanned for the new shipment.
                            for (String barcode : existingShipmentItem.getScannedBarcodes()) {
                                BatchShipmentItem batchShipmentItem = null;
                                // Read before addItem so that it inspects the list as it was
                                // before this barcode. It takes the carrier reference of the last
                                // item when that item was created from a scan.
                                String carrierRefOverride = checkForCarrierRefOverride();
                                String addBarcode = additionalBarcode;
                                if (preferences.getBoolean("NewShipmentsRequireRefNo", false)) {
                                    // validItemWaybill is false when the barcode contains a
                                    // carrier-reference match or the regex is empty. Such a
                                    // barcode is the reference itself, so no additional barcode is
                                    // attached.
                                    if (!validItemWaybill(barcode, preferences.getString("ValidCarrierRefBarcodeRegex", ""))) {
                                        addBarcode = null;
                                    }
                                }
                                // create item for new shipment scan
                                batchShipmentItem = STBatchShipmentManager.getInstance().addItem(barcode, barcode, -1, true, context, null, null, addBarcode, scanType);
                                // STTabScan keeps every item. For other processors,
                                // shouldCreateShipmentItemForBarcode drops a carrier-reference
                                // barcode when NewShipmentsRequireRefNo is set and
                                // CreateItemForRefNo is false. The removed object still receives a
                                // carrier reference below and updates currentCarrierRefNumber.
                                if (!(processor instanceof STTabScan ) && !STBatchShipmentManager.shouldCreateShipmentItemForBarcode(context, batchShipmentItem.getItemNo())) {
                                    STBatchShipmentManager.getInstance().getBatchShipmentItems().remove(batchShipmentItem);
                                }
                                if (carrierRefOverride != null) {
                                    batchShipmentItem.setCarrierRef(carrierRefOverride);
                                } else {
                                    batchShipmentItem.setCarrierRef(barcode);
                                }
                                if (preferences.getBoolean("NewShipmentsRequireRefNo", false)) {
                                    // A barcode that is not a carrier reference inherits the
                                    // previous one. For example, with regex "R\d+", scanning "R12"
                                    // keeps "R12" and stores it, and a following "P5" then gets
                                    // carrier reference "R12".
                                    if (validItemWaybill(barcode, preferences.getString("ValidCarrierRefBarcodeRegex", ""))) {
                                        batchShipmentItem.setCarrierRef(currentCarrierRefNumber);
                                    }
                                }
                                // Remembered for the next barcode in this loop and for later
                                // responses.
                                currentCarrierRefNumber = batchShipmentItem.getCarrierRef();
                            }
                        }
                        soundManager.playPositiveFeedbackTone();
                    } else if (existingShipmentItem.getStatus().equals("Delivered")) {
                        isDelivered = true;
                        // play sound
                        soundManager.playPositiveFeedbackTone();
                    }else{
                        // play sound
                        soundManager.playPositiveFeedbackTone();
                        //existingShipment
                        for (ExistingShipment.Items item : existingShipmentItem.getItems()) {
                            BatchShipmentItem batchShipmentItem = null;
                            // Reset for each item, because the test below nulls it for the rest of
                            // that item's loop once the item barcode is a carrier reference.
                            String addBarcode = additionalBarcode;
                            if (preferences.getBoolean("NewShipmentsRequireRefNo", false)) {
                                // An existing shipment makes its own reference the current one, so
                                // later scans attach to it.
                                currentCarrierRefNumber = existingShipmentItem.getCarrierRef();
                            }
                            // The shipment's reference item counts as scanned by adding it to the
                            // shipment's scanned-barcode list, which is changed in place.
                            if(item.getBarcode().equals(existingShipmentItem.getCarrierRef())){
                                //add it to scanned items
                                ArrayList<String> barcodes = existingShipmentItem.getScannedBarcodes();
                                barcodes.add(item.getBarcode());
                                existingShipmentItem.setScannedBarcodes(barcodes);
                            }

                            // putItem runs once per scanned barcode with overwrite on. Repeat
                            // calls merge into the entry already in the list, and the item is
                            // marked scanned on the call where its own barcode equals the scanned
                            // barcode.
                            for (String barcode : existingShipmentItem.getScannedBarcodes()) {
                                if (preferences.getBoolean("NewShipmentsRequireRefNo", false)) {
                                    if (!validItemWaybill(item.getBarcode(), preferences.getString("ValidCarrierRefBarcodeRegex", ""))) {
                                        addBarcode = null;
                                    }
                                }
                                // Integer.valueOf throws NumberFormatException if the status id is
                                // not a decimal integer.
                                batchShipmentItem = STBatchShipmentManager.getInstance().putItem(existingShipmentItem.getCarrierRef(), item.getBarcode(), Integer.valueOf(item.getItemStatusId()), (item.getBarcode().equals(barcode)), true, context, null, item.getShipmentOptions(), addBarcode, scanType, item.isContainer());
                                if (!(processor instanceof STTabScan ) && !STBatchShipmentManager.shouldCreateShipmentItemForBarcode(context, batchShipmentItem.getItemNo())) {
                                    STBatchShipmentManager.getInstance().getBatchShipmentItems().remove(batchShipmentItem);
                                }
                            }
                        }
                    }
                }

                AlertDialog.Builder builder;
                // When a reply has both New and Delivered shipments, only the New notice is shown
                // in mode "P". With either notice, barcodeProcessed waits for the OK tap.
                if (isNew && preferences.getString("NewShipmentModeID", "").equals("P")) {
                    builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getString(R.string.alert_msg_title_refnumber));
                    builder.setMessage(context.getResources().getString(R.string.alert_msg_message_refnumber_new));
                    builder.setPositiveButton(context.getResources().getString(R.string.alert_msg_option_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            processor.barcodeProcessed(intentClassType);
                        }
                    });
                    builder.show();
                }else if (isDelivered) {
                    builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getString(R.string.alert_msg_title_refnumber));
                    builder.setMessage(context.getResources().getString(R.string.alert_msg_message_refnumber_delivered));
                    builder.setPositiveButton(context.getResources().getString(R.string.alert_msg_option_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            processor.barcodeProcessed(intentClassType);
                        }
                    });
                    builder.show();
                }else{
                    // No notice is needed, so processing ends at once.
                    processor.barcodeProcessed(intentClassType);
                }
            } else {
                // An empty reply raises an error dialog, and barcodeProcessed is not called on
                // this path.
                soundManager.playNegativeFeedbackTone();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getString(R.string.alert_msg_title_refnumber));
                builder.setMessage(context.getResources().getString(R.string.alert_msg_message_refnumber_error));
                builder.setPositiveButton(context.getResources().getString(R.string.alert_msg_option_ok), null);
                builder.show();
            }
        }
    }

    private String checkForCarrierRefOverride(){
        // addItem and putItem insert at index 0, so the last element is the oldest entry in the
        // current list, whether that is the container list or the batch.
        int size = STBatchShipmentManager.getInstance().getBatchShipmentItems().size();
        if(size > 0){
            BatchShipmentItem item = STBatchShipmentManager.getInstance().getBatchShipmentItems().get(size - 1);
            if(item.getCreateItemFromScan()){
                return item.getCarrierRef();
            }
        }
        return null;
    }

    /**
     * Previous Implementation
     *
     * This method is valid when the pattern will be negative lookbehind
     * example: (?<!\s)(808\d{13})(?!\d)
     *
     * Pattern will look like \s:space 808:Lead Code \d:numeric 13:length
     *
     * @return Boolean
     */
    @Deprecated
    public Boolean validItemWaybill(String scanBarcode, String validCarrierBarcodeRegex) {
        // Returns true only when a non-empty regex is found nowhere in the barcode, since find()
        // accepts a match at any position. An invalid regex throws PatternSyntaxException to the
        // caller.
        if (validCarrierBarcodeRegex!=null && !validCarrierBarcodeRegex.isEmpty()) {
            Pattern validationPattern = Pattern.compile(validCarrierBarcodeRegex);
            if (validationPattern!=null) {
                Matcher matcher = validationPattern.matcher(scanBarcode);
                if (matcher!=null) {
                    return !matcher.find();
                }
            }
        }
        return false;
    }

    /**
     * New Implementation
     *
     * This method is valid irrespective of the lookbehind
     * Example: This can take care of both
     *      1. (\s808\d{13}\s)
     *      2. (808\d{13})
     *
     * @return Boolean: true/false
     */
    public Boolean validBarcode(String currentBarcode, String validBarcodeRegex) {
        // A null or empty regex accepts every barcode, and otherwise the whole barcode must match.
        if (validBarcodeRegex!=null && !validBarcodeRegex.isEmpty()) {
            return Pattern.compile(validBarcodeRegex).matcher(currentBarcode).matches();
        }
        return true;
    }

    /**
     * Validator to check scanned barcode against the configured length limits, regex and modulus
     *
     * @param barcode The barcode to be validated
     * @return Boolean     The barcode is valid or not
     */

	public boolean isValidBarcode(String barcode) {
		// A stored 0, which is also the default, disables that bound.
		int validationMinLength = sharedPreferences.getInt("validationMinLength", 0);
		int validationMaxLength = sharedPreferences.getInt("validationMaxLength", 0);

		String validationRegEx = "";
		String validationModulus = "";
		String validValues = sharedPreferences.getString("whiteListedRegex", "");
		// The preference holds a regex and an optional modulus joined by "|MOD|". For example,
		// "\d{4}|MOD|7" gives regex "\d{4}" and modulus 7. Without the separator the whole string
		// is the regex, and an empty preference gives one empty part, so no regex check runs.
		String[] validValuesArray = validValues.split("\\|MOD\\|");
		if (validValuesArray.length > 0 ) {
			validationRegEx = validValuesArray[0];
			if (validValuesArray.length > 1) {
				validationModulus = validValuesArray[1];
			}
		}

		// do min and max validation only if one is specified
		if (validationMinLength != 0) {
			if (barcode.length() < validationMinLength) {
				return false;
			}
		}

		if(validationMaxLength != 0) {
			if (barcode.length() > validationMaxLength) {
				return false;
			}
		}

		// if no regex defined, barcode is valid
		if (!validationRegEx.isEmpty()) {
			Pattern rPattern = Pattern.compile(validationRegEx);
			Matcher rMatcher = rPattern.matcher(barcode);
			if (!rMatcher.matches()) {
				return false;
			}
		}

		// if no modulus defined, barcode is valid
		if (!validationModulus.isEmpty()) {
			// The check digit is the first decimal digit of (barcode minus its last digit) /
			// modulus, plus one if that digit is non-zero. Example "1236" with modulus 7: 123/7 =
			// 17.57…, 5+1 = 6, which matches. "140": 14/7 = 2.0, giving 0, which matches.
			// The division is exact to one decimal, so long barcodes keep every digit.
			BigDecimal modValue = new BigDecimal(validationModulus);
			// Drops the check digit. A one-character barcode leaves "", and any non-digit leaves
			// text that the BigDecimal constructor rejects with NumberFormatException.
			String barcodeNoCheckNumberAsString = barcode.substring(0, barcode.length() - 1);
			BigDecimal barcodeAsNumber = new BigDecimal(barcodeNoCheckNumberAsString);
			// Scale 1 with RoundingMode.DOWN truncates to one decimal place instead of rounding,
			// so 17.57 becomes 17.5.
			BigDecimal divisionResult = barcodeAsNumber.divide(modValue, 1, RoundingMode.DOWN);
			int calculatedCheckSum;
			String divisionResultAsString = divisionResult.toPlainString();
			String[] divisionParts = divisionResultAsString.split("\\.");
			if (divisionParts.length > 1) {
				String checkNumber = divisionParts[1].substring(0,1);
				int checkNumberAsInt = Integer.parseInt(checkNumber);
				if(checkNumberAsInt > 0) {
					// Digits 1 to 8 become 2 to 9, while 9 becomes 10, which no single check digit
					// can equal, so such barcodes fail.
					checkNumberAsInt++;
				}
				calculatedCheckSum = checkNumberAsInt;
			} else {
				calculatedCheckSum = 0;
			}

			// The last character, parsed as one digit, is the check digit to compare.
			int actualCheckSum = Integer.parseInt(barcode.substring(barcode.length() - 1, barcode.length()));
			if (calculatedCheckSum != actualCheckSum) {
				return false;
			}
		}
		return true;
	}

    public boolean isBulkAdditionalBarcode(String barcode) {
        STDevicesManager devicesManager = STDevicesManager.getInstance();

        // Outside bulk scan mode no barcode counts as a bulk additional barcode.
        if (devicesManager.isBulkScanModeOn()) {
            String bulkScanningRegex = sharedPreferences.getString("ValidConsolidationBarcodeRegex", null);
            if (bulkScanningRegex!=null) {
                try {
                    Pattern outerPatternRegex = Pattern.compile(bulkScanningRegex);
                    if (outerPatternRegex!=null) {
                        // The whole barcode must match the consolidation regex, and a missing
                        // preference gives false.
                        return outerPatternRegex.matcher(barcode).matches();
                    }
                } catch (PatternSyntaxException e) {
                    // A malformed regex is logged, and the method falls through to false.
                    Log.wtf("Pattern", "Invalid regex syntax " + bulkScanningRegex);
                }
            }
        }
        return false;
    }
}
