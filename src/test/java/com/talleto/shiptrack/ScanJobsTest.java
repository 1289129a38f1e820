package com.talleto.shiptrack;

import static org.junit.Assert.assertEquals;

import com.talleto.shiptrack.managers.STBatchShipmentManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScanJobsTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void typedReferenceOpensTheBatchWithTheShipmentItems() {
        STMain main = Drive.login();
        Drive.type(main, R.id.scan_txt_carrierRef, "shp1001");
        STBatchScan batch = Drive.open(main, STBatchScan.class);
        assertEquals(2, STBatchShipmentManager.getInstance().getBatchShipmentItems().size());
    }
}
