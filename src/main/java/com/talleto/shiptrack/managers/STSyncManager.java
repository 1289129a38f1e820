/*
 * Pushes locally stored scans to a remote server one at a time through a singleton that owns a
 * background HandlerThread. startSyncManager posts a one-off sync after ten seconds and a
 * repeating poll that reschedules itself every 60 seconds when nothing is pending, or every 5
 * seconds otherwise. Each performSync takes the next unsynced scan from ScanDAO, claims the
 * isSyncing flag and uploads the scan's JSON through DispatchClient or ShiptrackClient, depending
 * on the scan type. From the web callback it marks the scan synced on a reply judged successful,
 * broadcasts "Scan Synced", clears the flag and in most outcomes calls performSync again, so a
 * backlog drains as a chain of calls.
 */
package com.talleto.shiptrack.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.object_daos.ScanDAO;
import com.talleto.shiptrack.object_models.Scan;
import com.talleto.shiptrack.object_models.ServerResponse;
import com.talleto.shiptrack.services.web.DispatchClient;
import com.talleto.shiptrack.services.web.ShiptrackClient;
import com.talleto.shiptrack.services.web.listeners.WebServiceCallback;
import com.talleto.shiptrack.utilities.StringUtilities;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Contains methods for the Remote Sync manager. Local scans will be pushed to the Shiptrack server to ensure that scans have been persisted.
 */

public class STSyncManager {

    /**
     * Used as the console log tag for the repeating poll and for the logged server replies.
     */
    private static final String LOG_TAG = "STSyncManager";
    /**
     * Compared with the ServerResponse body from ShiptrackClient; together with "Failed" it marks
     * a reply as unsuccessful.
     */
    private final String SERVER_RESPONSE_EXCEPTION = "Exception";
    private final String SERVER_RESPONSE_FAILED = "Failed";
    private final String SERVER_RESPONSE_SAVED = "Saved";
    private SharedPreferences pref;

    /**
     * Flipped by startSyncManager and stopSyncManager, so it tracks whether the repeating poll has
     * been posted.
     */
    private boolean isRunning = false;

    /**
     * Sleeps inside performSync block this thread, not the thread that calls startSyncManager.
     */
    private HandlerThread handlerThread;
    private Handler performSyncTimer;
    private Runnable performSyncProcess;

    /**
     * Initialised before the constructor body runs, so ScanDAO and the local broadcasts both use
     * the application context.
     */
    private Context currentContext = ShiptrackApp.getAppContext();

    private ScanDAO scanDAO;

    /**
     * Published through double-checked locking in getInstance; volatile makes the fully built
     * object visible to other threads.
     */
    private static volatile STSyncManager instance;
    private static volatile STSyncManager stSyncManager;

    /**
     * Milliseconds before the first one-off sync after startSyncManager, that is ten seconds.
     */
    private static final int STARTUP_DELAY = 10000;
    /**
     * Volatile because it is read and written from the handler thread and from web callbacks; true
     * while one upload is in flight.
     */
    private volatile boolean isSyncing;

    /**
     * Private so that getInstance is the only way to create the manager, which keeps a single
     * HandlerThread and a single sync chain.
     */
    private STSyncManager() {
        super();
        pref = ShiptrackApp.getSharedPreferences();
        scanDAO = new ScanDAO(currentContext);
        isSyncing = false;

        handlerThread = new HandlerThread("SyncHandler");
        handlerThread.start();
        performSyncTimer = new Handler(handlerThread.getLooper());

        // A self-rescheduling poll: each run calls performSync and then posts itself again, so it
        // keeps going until stopSyncManager removes it.
        performSyncProcess = new Runnable() {
            @Override
            public void run() {
                STLogger.getInstance().logToConsole(LOG_TAG, "performSync()    001");
                performSync();
                // if there are no scans which need to be synced then only run this once a minute
                if (scanDAO.getUnsyncedScan() == null) {
                    performSyncTimer.postDelayed(performSyncProcess, 60000);
                }
                // if there are unsynced scans then check every 5 seconds that the sync is still running
                else {
                    performSyncTimer.postDelayed(performSyncProcess, 5000);
                }
            }
        };
    }

    /**
     * Lazily creates the singleton on the first call; later calls return the same instance without
     * taking the lock.
     */
    public static final STSyncManager getInstance() {
        if (instance == null) {
            synchronized (STSyncManager.class) {
                if (instance == null) {
                    instance = new STSyncManager();
                }
            }
        }
        return instance;
    }

    /**
     * Works as a toggle: the first call starts syncing, and a call while running stops it instead
     * of starting twice.
     */
    public void startSyncManager() {
        if(!isRunning){
            STLogger.getInstance().logToConsole("startSyncManager", "Sync Manager Started");
            performSyncTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    STLogger.getInstance().logToConsole("startSyncManager", "performSync()    002");
                    performSync();
                }
            }, STARTUP_DELAY);
            // The repeating poll first fires 60 seconds after start, so between the ten-second
            // startup sync and then only chained calls run.
            performSyncTimer.postDelayed(performSyncProcess, 60000);
            // Goes from false to true here, because this branch runs only while not running.
            isRunning = !isRunning;
        }else{
            stopSyncManager();
        }
    }

    /**
     * Only takes effect while running. It removes the repeating poll, not a still-pending startup
     * sync.
     */
    public void stopSyncManager(){
        if(isRunning) {
            STLogger.getInstance().logToConsole("startSyncManager", "Sync Manager Stopped");
            // Only the pending repeating poll is removed; callbacks already handed to a web client
            // still run and may chain into performSync.
            performSyncTimer.removeCallbacks(performSyncProcess);
            isRunning = !isRunning;
        }
    }


    /**
     * Reflects whether the repeating poll was started; it says nothing about an upload being in
     * progress.
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * True between a successful claim in performSync and the point where a callback clears the
     * flag.
     */
    public boolean isSyncing() {
        return isSyncing;
    }

    /**
     * Callers that set this to true without later clearing it stop every future upload, since
     * performSync only uploads when the flag is false.
     */
    public void setSyncing(boolean syncing) {
        isSyncing = syncing;
    }

    /**
     * Handles at most one scan per call; the rest of the backlog is reached through the
     * performSync calls made from the upload callbacks.
     */
    public void performSync() {
        // wait until the system is not busy
        try {
            // An interrupt only prints a stack trace, and the sync goes on.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        STLogger.getInstance().logToConsole("performSync", "Starting Sync");
        // A null result means nothing is waiting, and the method returns without logging anything
        // further.
        final Scan unsyncedScan = scanDAO.getUnsyncedScan();
        // if there is an unsynced scan
        if(unsyncedScan != null) {
            // wait a moment before doing anything
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A call that arrives while an upload is pending does nothing; the pending callback's
            // own performSync call resumes the chain.
            // Checked and set under one lock, so two callers at once cannot both upload the scan.
            boolean claimed;
            synchronized (this) {
                claimed = !isSyncing();
                if (claimed) setSyncing(true);
            }
            if(claimed) {
                // Any exception while reading the stored data or parsing it as JSON leaves
                // scanData null, which leads to the branch below.
                JSONObject scanData = null;
                try {
                    scanData = new JSONObject(scanDAO.getDataForScanWithID(unsyncedScan.getId()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // send the sync
                if (scanData == null) {
                    // A scan whose data cannot be turned into JSON is marked synced without an
                    // upload, so it cannot block the queue for good.
                    STLogger.getInstance().logProcess(STSyncManager.class, "performSync", "JSON data was null before the web call. Marking scan as synced and performing synchronization nonetheless");
                    scanDAO.markScanAsSynced(unsyncedScan, new ScanDAO.markScanAsSyncedListener() {
                        @Override
                        public void markScanAsSyncedComplete() {
                            // Receivers must register for this exact action string to refresh
                            // their scan counts.
                            Intent scanSyncedIntent = new Intent("Scan Synced");
                            // send the broadcast to any overlaying activities so the scan count can be updated
                            LocalBroadcastManager.getInstance(currentContext).sendBroadcast(scanSyncedIntent);
                            // The job status update happens only when dispatch is on and the type
                            // is exactly "ScanV15".
                            if (STDispatchManager.getInstance().dispatchEnabled() && unsyncedScan.getType().equals("ScanV15")) {
                                STDispatchManager.getInstance().updateJobStatus(unsyncedScan);
                            }
                            // Clearing the flag before the chained call matters: otherwise that
                            // call's claim would fail and the chain would stop.
                            setSyncing(false);
                            performSync();
                        }
                    });
                } else {
                    // The routing rule is that a type with a non-empty dispatch path goes to
                    // DispatchClient and any other type goes to ShiptrackClient.
                    if(!StringUtilities.isNullOrEmptyString(DispatchClient.getPathForType(unsyncedScan.getType()))) {
                        DispatchClient.getInstance().synchronize(scanData, unsyncedScan.getType(), new WebServiceCallback("STSyncManager") {

                            @Override
                            public void onFailure(Request request) {
                                try {
                                    // Back-off before the retry is 10 seconds when the app reports
                                    // itself online and 2 seconds when offline.
                                    Thread.sleep(ShiptrackApp.isAppOnline() ? 10000 : 2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                setSyncing(false);
                                STLogger.getInstance().logToConsole("onFailure", "performSync()    003");
                                performSync();
                            }

                            @Override
                            public void onSuccess(Response response) throws IOException {

                                // get the server response
                                String serverResponse = response.body().string();
                                // log first the response
                                STLogger.getInstance().logToConsole(LOG_TAG, "Server Response: " + serverResponse);

                                // Logs the request URL with the raw body, since this branch does
                                // not parse the reply.
                                STLogger.getInstance().logWebServiceCall(response.request().urlString(), serverResponse);

                                // mark the scan as synced if response code is 200
                                if (response.code() == 200) {
                                    // The dispatch branch judges success by HTTP status alone; for
                                    // example a 200 with any body marks the scan synced.
                                    scanDAO.markScanAsSynced(unsyncedScan, new ScanDAO.markScanAsSyncedListener() {
                                        @Override
                                        public void markScanAsSyncedComplete() {
                                            Intent scanSyncedIntent = new Intent("Scan Synced");
                                            // send the broadcast to any overlaying activities so the scan count can be updated
                                            LocalBroadcastManager.getInstance(currentContext).sendBroadcast(scanSyncedIntent);
                                            if (STDispatchManager.getInstance().dispatchEnabled() && unsyncedScan.getType().equals("ScanV15")) {
                                                STDispatchManager.getInstance().updateJobStatus(unsyncedScan);
                                            }
                                            setSyncing(false);
                                            STLogger.getInstance().logToConsole("onResponseSuccess", "performSync()    004");
                                            performSync();
                                        }
                                    });
                                } else {
                                    // For any other status the flag is cleared, the thread waits
                                    // ten seconds and the chain goes on, so a scan that stays
                                    // unmarked is offered again by getUnsyncedScan.
                                    setSyncing(false);
                                    STLogger.getInstance().logToConsole("onResponseElse", "performSync()    005");
                                    STLogger.getInstance().logToConsole("serverResponse", serverResponse);
                                    try {
                                        Thread.sleep(10000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    performSync();
                                }
                            }
                        });
                    } else {
                        ShiptrackClient.getInstance().synchronize(scanData, unsyncedScan.getType(), new WebServiceCallback("STSyncManager") {

                            @Override
                            public void onFailure(Request request) {
                                try {
                                    // The same back-off as the dispatch branch: 10 seconds online,
                                    // 2 seconds offline, then a chained retry.
                                    Thread.sleep(ShiptrackApp.isAppOnline() ? 10000 : 2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                setSyncing(false);
                                STLogger.getInstance().logToConsole("onFailure", "performSync()    003");
                                performSync();
                            }

                            @Override
                            public void onSuccess(Response response) throws IOException {

                                // get the server response
                                String serverResponse = response.body().string();
                                // log first the response
                                STLogger.getInstance().logToConsole(LOG_TAG, "Server Response: " + serverResponse);

                                // ShiptrackClient replies are judged by the ServerResponse body,
                                // not the HTTP code. An empty or unparseable reply makes parsedResponse
                                // or its body null and throws into the catch below.
                                try {
                                    // A new Gson instance is built for each reply and maps the
                                    // JSON onto ServerResponse, whose body holds the result word.
                                    Gson gson = new GsonBuilder().create();
                                    ServerResponse parsedResponse = gson.fromJson(serverResponse, ServerResponse.class);
                                    STLogger.getInstance().logWebServiceCall(response.request().urlString(), parsedResponse.getBody());
                                    STLogger.getInstance().logToConsole(LOG_TAG, "Server Response: " + parsedResponse.getBody());
                                    // mark the scan as synced unless the server reported a failure or an exception
                                    if (!(parsedResponse.getBody().equals(SERVER_RESPONSE_FAILED) || parsedResponse.getBody().equals(SERVER_RESPONSE_EXCEPTION))) {
                                        // Any body other than the failure words counts as success;
                                        // for example "Saved", or an unexpected word, marks the
                                        // scan synced.
                                        scanDAO.markScanAsSynced(unsyncedScan, new ScanDAO.markScanAsSyncedListener() {
                                            @Override
                                            public void markScanAsSyncedComplete() {
                                                Intent scanSyncedIntent = new Intent("Scan Synced");
                                                // send the broadcast to any overlaying activities so the scan count can be updated
                                                LocalBroadcastManager.getInstance(currentContext).sendBroadcast(scanSyncedIntent);
                                                if (STDispatchManager.getInstance().dispatchEnabled() && unsyncedScan.getType().equals("ScanV15")) {
                                                    STDispatchManager.getInstance().updateJobStatus(unsyncedScan);
                                                }
                                                setSyncing(false);
                                                STLogger.getInstance().logToConsole("onResponseSuccess", "performSync()    004");
                                                performSync();
                                            }
                                        });
                                    }else{
                                        if(!(parsedResponse.getBody().equals(SERVER_RESPONSE_EXCEPTION) || parsedResponse.getBody().equals(SERVER_RESPONSE_FAILED))){
                                            setSyncing(false);
                                            STLogger.getInstance().logToConsole("onResponseElse", "performSync()    005");
                                            STLogger.getInstance().logToConsole("serverResponse", parsedResponse.getBody());
                                            Thread.sleep(10000);
                                            performSync();
                                        }else{
                                            // On "Failed" or "Exception" a login is started and
                                            // the thread waits ten seconds; no performSync is
                                            // called here, so the next try comes from the
                                            // repeating poll.
                                            setSyncing(false);
                                            ShiptrackClient.getInstance().login();
                                            try {
                                                Thread.sleep(10000);
                                            } catch (Exception ex) {
                                                STLogger.getInstance().logToConsole("Exception Login", ex.toString());
                                            }
                                        }


                                    }
                                }catch (Exception ex){

                                    // The catch gets parse failures and also any exception thrown
                                    // while handling a parsed reply.
                                    STLogger.getInstance().logWebServiceCall(response.request().urlString(), ex.toString());
                                    STLogger.getInstance().logToConsole(LOG_TAG, "Server Response Parse Error " + ex.toString());
                                    // A 500 reply carrying that exact error text is taken as
                                    // final: the scan is marked synced so it leaves the queue.
                                    if (response.code() == 500 && serverResponse.contains("There was an error processing the request.") ) {
                                        scanDAO.markScanAsSynced(unsyncedScan, new ScanDAO.markScanAsSyncedListener() {
                                            @Override
                                            public void markScanAsSyncedComplete() {
                                                Intent scanSyncedIntent = new Intent("Scan Synced");
                                                // send the broadcast to any overlaying activities so the scan count can be updated
                                                LocalBroadcastManager.getInstance(currentContext).sendBroadcast(scanSyncedIntent);
                                                if (STDispatchManager.getInstance().dispatchEnabled() && unsyncedScan.getType().equals("ScanV15")) {
                                                    STDispatchManager.getInstance().updateJobStatus(unsyncedScan);
                                                }
                                                setSyncing(false);
                                                STLogger.getInstance().logToConsole("onResponseSuccess", "performSync()    004");
                                                performSync();
                                            }
                                        });
                                    }else{
                                        // Any other unparsed reply clears the flag, waits ten
                                        // seconds and retries through a chained performSync.
                                        setSyncing(false);
                                        STLogger.getInstance().logToConsole("onResponseException", "performSync()    006");
                                        try {
                                            Thread.sleep(10000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        performSync();
                                    }


                                }
                            }
                        });
                    }
                }

            } else {
                // Reached when another upload already holds the isSyncing flag; this call only
                // logs and returns.
                STLogger.getInstance().logToConsole("NotOnline-NotSyncing","performSync()    009");
            }
        }
    }

    /**
     * Estimates a base64 image's decoded size in whole kilobytes after removing the PNG data URI
     * prefix: four base64 characters carry three bytes. For example 4096 characters give 4096 × 3
     * / 4 = 3072 bytes, then 3072 / 1024 = 3. Null or empty input returns -1, and the integer
     * divisions round down.
     */
    private long getImageFileSize(String imgString) {
        return imgString == null || imgString.isEmpty() ? -1 : (((imgString.replace("data:image/png;base64,", "").length() * 3L) / 4L)) / 1024L;
    }



}
