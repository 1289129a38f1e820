/*
 * Packs barcode types into ints: the top 16 bits pick the carrier, PRIORITY_MASK selects bits 8–15
 * and the low byte is the sub-type. For example, Purolator.NGB is 0x40102: carrier 0x40000,
 * priority byte 0x01, sub-type 0x02.
 */
package com.talleto.shiptrack.object_models;

public interface BarcodeType {
    int TYPE_MASK = 0xFFFF0000;
    int PRIORITY_MASK = 0x0000FF00;
    int SUB_TYPE_MASK = 0x000000FF;

    int NONE = 0x0;

    int FEDEX = (0x2 << 16);

    // Purolator Barcodes
    int PUROLATOR = (0x4 << 16);
    interface Purolator {
        int MANUAL_WAYBILL  = PUROLATOR | 0x1;
        int NGB             = PUROLATOR | 0x102;
        int PDF_417         = PUROLATOR | 0x204;
    }

    // Canada Post Barcodes
    int CANADA_POST = (0x1 << 16);
    interface CanadaPost {
        int PIN             = CANADA_POST | 0x1;
        int NGB             = CANADA_POST | 0x2;
    }

    // Trans-Force Barcodes
    int TRANS_FORCE = (0x8 << 16);
    interface TransForce {
        int ATS                             = TRANS_FORCE | 0x1;
        int CANPAR_POSTAL_CODE_BARCODE      = TRANS_FORCE | 0x2;
        int CANPAR                          = TRANS_FORCE | 0x4;
    }

    // DHL Barcodes
    int DHL = (0x10 << 16);
}
