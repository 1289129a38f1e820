/*
 * Turns a scanned barcode string into the value the app should use. It runs the scan through a
 * list of format extractors, and the list is chosen once from a bit mask stored in shared
 * preferences. The constructor builds the list. processBarcode trims and uppercases the scan and
 * offers it to each extractor in list order. It keeps the result of the last extractor that
 * accepts the scan and otherwise returns the untouched input. FedEx is driven through its own
 * parse method rather than the interface, and a Purolator NGB match may also notify the batch
 * shipment manager.
 */
package com.talleto.shiptrack.barcode_decoders;

import android.content.SharedPreferences;

import com.talleto.shiptrack.barcode_decoders.CanadaPost.CanadaPost;
import com.talleto.shiptrack.barcode_decoders.FedEx.FedExBarcodeExtractor;
import com.talleto.shiptrack.barcode_decoders.Purolator.PurolatorManualWaybill;
import com.talleto.shiptrack.barcode_decoders.Purolator.PurolatorNGB;
import com.talleto.shiptrack.barcode_decoders.Siemens.MasterProbill;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.object_models.Barcode;

import java.util.ArrayList;

public class BarcodeProcessor {
    /**
     * Bits of the CustomProcID preference; each set bit appends extractors and bits combine, e.g.
     * 0x12 enables master probill and FedEx.
     */
    public final static int FLAG_MASTER_PROBILL_PARSING_ENABLED = 0x02;
    public final static int FLAG_PUROLATOR_MANUAL_WAYBILL_PARSING_ENABLED = 0x04;
    public final static int FLAG_PUROLATOR_NGB_PARSING_ENABLED = 0x08;
    public static final int FLAG_FEDEX_PARSING_ENABLED = 0x10;
    public static final int FLAG_CANADA_POST_PARSING_ENABLED = 0x20;

    public final static int RESERVED_LEGACY = 0x01; // Enables the Purolator, FedEx and Canada Post extractors together

    private SharedPreferences pref;
    private ArrayList<BarcodeExtractor> barcodeExtractors = new ArrayList<>();

    public BarcodeProcessor(SharedPreferences preferences) {
        pref = preferences;
        // A missing preference reads as 0, which leaves the list empty, so processBarcode returns
        // its input unchanged.
        int flags = pref.getInt("CustomProcID", 0);

        // CustomProcID 0x01 is the legacy combined behaviour
        if ((flags & RESERVED_LEGACY) == RESERVED_LEGACY) {
            // Combining the legacy bit with an individual bit, e.g. 0x05, adds that extractor
            // twice, so it runs twice per scan.
            barcodeExtractors.add(new PurolatorManualWaybill());
            barcodeExtractors.add(new PurolatorNGB());
            barcodeExtractors.add(new FedExBarcodeExtractor());
            barcodeExtractors.add(new CanadaPost());
        }

        // The order of these additions decides which extractor wins when several accept a scan,
        // since later matches overwrite earlier ones.
        if ((flags & FLAG_MASTER_PROBILL_PARSING_ENABLED) == FLAG_MASTER_PROBILL_PARSING_ENABLED)
            barcodeExtractors.add(new MasterProbill());
        if ((flags & FLAG_PUROLATOR_MANUAL_WAYBILL_PARSING_ENABLED) == FLAG_PUROLATOR_MANUAL_WAYBILL_PARSING_ENABLED)
            barcodeExtractors.add(new PurolatorManualWaybill());
        if ((flags & FLAG_PUROLATOR_NGB_PARSING_ENABLED) == FLAG_PUROLATOR_NGB_PARSING_ENABLED)
            barcodeExtractors.add(new PurolatorNGB());
        if ((flags & FLAG_FEDEX_PARSING_ENABLED) == FLAG_FEDEX_PARSING_ENABLED)
            barcodeExtractors.add(new FedExBarcodeExtractor());
        if ((flags & FLAG_CANADA_POST_PARSING_ENABLED) == FLAG_CANADA_POST_PARSING_ENABLED)
            barcodeExtractors.add(new CanadaPost());
    }

    public String processBarcode(String input, boolean shouldPerformOCR)
    {
        String processedBarcode;

        String barcodeScanValue;

        if (input != null)
        {
            // Extractors see the trimmed, uppercased value; a null input becomes an empty string,
            // so no extractor is handed null.
            barcodeScanValue = input.trim().toUpperCase();
        } else {
            barcodeScanValue = "";
        }

        // The fallback is the raw input, not the normalised one, so an unrecognised scan or null
        // comes back exactly as given.
        processedBarcode = input;

        for (int i = 0; i < barcodeExtractors.size(); i++) {
            BarcodeExtractor extractor = barcodeExtractors.get(i);

            // FedEx isValid and extractPin throw, so the result comes from parse; a null Barcode
            // means no match and keeps the current value.
            if(extractor instanceof FedExBarcodeExtractor){
                Barcode code39 = ((FedExBarcodeExtractor)extractor).parse(barcodeScanValue);
                if(code39 != null)
                {
                    processedBarcode = code39.getProcessedValue();
                }
            }
            else {
                if (extractor.isValid(barcodeScanValue)) {
                    processedBarcode = barcodeExtractors.get(i).extractPin(barcodeScanValue);

                    if (extractor.getClass().equals(PurolatorNGB.class)) {
                        // Only reached after PurolatorNGB.isValid, which requires 34 characters,
                        // so index 28 exists; a 3 or 4 there also passes the PIN to addASRItem.
                        String srNumber = barcodeScanValue.substring(28, 29);
                        if (srNumber.equals("3") || srNumber.equals("4")) {
                                STBatchShipmentManager.getInstance().addASRItem(processedBarcode);
                        }
                    }
                }
            }
        }

        return processedBarcode;
    }
}
