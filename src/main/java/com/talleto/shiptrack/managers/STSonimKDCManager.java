package com.talleto.shiptrack.managers;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import pelvatia.kdc.sdk.KDCBarcodeDataReceivedListener;
import pelvatia.kdc.sdk.KDCConnectionListenerEx;
import pelvatia.kdc.sdk.KDCData;
import pelvatia.kdc.sdk.KDCReader;

public class STSonimKDCManager
{
    private static volatile STSonimKDCManager singleInstance;
    private KDCReader kdcReader;
    private boolean started;

    private ToneGenerator toneGenerator;

    private final int DEFAULT_SCAN_TIMEOUT = 2000;

    private boolean scanning = false;

    private STSonimKDCManager()
    {
        this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
    }

    public static STSonimKDCManager getInstance()
    {
        if (singleInstance == null)
        {
            synchronized (STSonimKDCManager.class)
            {
                if (singleInstance == null)
                {
                    singleInstance = new STSonimKDCManager();
                }
            }
        }
        return singleInstance;
    }

    public boolean isConnected()
    {
        if (kdcReader != null)
        {
            return kdcReader.IsConnected();
        }

        return false;
    }

    public synchronized boolean start(final KDCBarcodeDataReceivedListener barcodeDataReceivedListener, KDCConnectionListenerEx kdcConnectionStateListener)
    {
        try
        {
            // ensure scan state set to not scanning.
            setScanning(false);

            // create the barcode data receive listener used here.
            // this provides us with the opportunity to override data received event to
            // provide feedback on successful scan, etc.
            KDCBarcodeDataReceivedListener kdcDataReceivedListener = new KDCBarcodeDataReceivedListener()
            {
                @Override
                public void BarcodeDataReceived(KDCData kdcData)
                {
                    // check if kdc scan restriction has timed-out...
                    // if so, discard the scan.
                    boolean scanRestrictionTimedOut = kdcData.GetData() == null;

                    // update the scan state.
                    setScanning(false);

                    if (!scanRestrictionTimedOut)
                    {
                        // play audio tone.
                        playScanFeedbackTone();
                    }

                    // pass delegation of barcode data received event to registered listener.
                    if (barcodeDataReceivedListener != null && !scanRestrictionTimedOut)
                    {
                        // response delivered to scan handler.
                        barcodeDataReceivedListener.BarcodeDataReceived(kdcData);
                    }
                }
            };

            if (kdcReader == null)
            {
                // initialise reader.
                kdcReader = new KDCReader("XP67", kdcDataReceivedListener, kdcConnectionStateListener);

                // set framework configuration, etc.
                configureKDCReader();
            }
            else
            {
                //register callbacks.
                kdcReader.SetBarcodeDataReceivedListener(kdcDataReceivedListener);
                kdcReader.SetKDCConnectionListenerEx(kdcConnectionStateListener);
            }

            // A failed configuration has already stopped and dropped the reader.
            started = kdcReader != null;

            //return connection status.
            return started && kdcReader.IsConnected();
        }
        catch (Exception ex)
        {
            STLogger.getInstance().logToConsole("SonimKDCScanner", "Exception:" + ex.toString());
        }

        return false;
    }

    public void stop()
    {
        if (started)
        {
            kdcReader.Disconnect();

            while (kdcReader.IsConnected())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                    STLogger.getInstance().logToConsole("SonimKDCScanner", "Exception:" + ex.toString());
                }
            }
        }

        // update scan state.
        setScanning(false);

        kdcReader = null;
        started = false;
    }

    public void scan()
    {
        if (kdcReader != null && !isScanning())
        {
           try {
               // update scan state first, as the data may arrive before the trigger returns.
               setScanning(true);

               // perform software scan trigger.
               kdcReader.SoftwareTrigger();

           } catch(Exception ex) {
               setScanning(false);
               STLogger.getInstance().logToConsole("STSonimKDCManager", "Exception: " + ex.toString());
           }
        }
    }

    public synchronized boolean isScanning()
    {
        return scanning;
    }
    private synchronized void setScanning(boolean scanning)
    {
        this.scanning = scanning;
    }

    private void playScanFeedbackTone()
    {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 50);
    }

    private void configureKDCReader()
    {
        try
        {
            // set scan restriction amount.
            kdcReader.SetScanTimeout(DEFAULT_SCAN_TIMEOUT);

            // disable unnecessary data attachments.
            kdcReader.EnableAttachType(false);
            kdcReader.EnableAttachSerialNumber(false);
            kdcReader.EnableAttachTimestamp(false);
            kdcReader.EnableAttachLocation(false);
        }
        catch (Exception e)
        {
            stop();

            Log.wtf("KDC_CONFIG", e.getMessage());
        }
    }
}
