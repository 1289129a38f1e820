package com.talleto.shiptrack.utilities;

public class STConstants {
    /** How many synced scans the Scans table keeps. */
    public static final int kMaxScans = 100;

    /** JobScanningModeID of a company whose drivers work one shipment at a time. */
    public static final String SINGLE_ONLY = "SingleOnly";
}
