/*
 * Runs dispatch through a single instance. When the DispatchEnabled preference is on, two handlers
 * on one background thread poll the server for assigned jobs and send the last known GPS location.
 * Each runs once after a startup delay and then repeats at the business-hours interval. Server job
 * lists replace the jobs stored through DispatchJobDAO. Scans mark matching jobs loaded and
 * trigger a refetch. Scanned items reach pick jobs either as a stored AddItemsToJob scan record or
 * as a barcode posted straight to the server. The selected job, group and ASR flag are in-memory
 * state reset by clear.
 */
package com.talleto.shiptrack.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.talleto.shiptrack.R;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.object_daos.DispatchJobDAO;
import com.talleto.shiptrack.object_daos.ScanDAO;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.DispatchJob;
import com.talleto.shiptrack.object_models.DispatchJobGroup;
import com.talleto.shiptrack.object_models.Scan;
import com.talleto.shiptrack.object_models.ScanData;
import com.talleto.shiptrack.services.web.DispatchClient;
import com.talleto.shiptrack.services.web.listeners.WebServiceCallback;
import com.talleto.shiptrack.utilities.DateWithOffset;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STDispatchManager {
    /**
     * Milliseconds before the one-off first job and location updates that follow a start.
     */
    private static final int STARTUP_DELAY = 10000;
    public static final String JOB_ASSIGNED_TO_ME_TAG = "JOB_ASSIGNED_TO_ME";
    private static volatile STDispatchManager instance;
    private static volatile STDispatchManager stDispatchManager;
    private DispatchJobDAO dispatchJobDAO;
    /**
     * Started in the constructor. Both timers post to its looper, so the timed job and location
     * updates run one at a time on this thread.
     */
    private HandlerThread ht = new HandlerThread("DispatchHandler");
    private Handler updateDispatchJobTimer;
    private Handler updateLocationTimer;
    private boolean isRunning = false;
    private Context currentContext;
    private SharedPreferences pref;
    private DispatchJob selectedJob;
    private DispatchJobGroup selectedDispatchJobGroup;
    private boolean isASR;
    private ScanDAO scanDAO;

    /**
     * Recurring job poll that re-posts itself after each run. It rereads businessHoursInterval
     * each time, so a changed interval takes effect from the next cycle. An unset key or 0 means
     * 300000 ms, which is five minutes.
     */
    private Runnable updateDispatchJobProcess = new Runnable() {
        public void run() {
            updateDispatchJobs();
            int interval = pref.getInt("businessHoursInterval", 0);
            if (interval == 0) {
                interval = 300000;
            }
            updateDispatchJobTimer.postDelayed(updateDispatchJobProcess, interval);
        }
    };

    /**
     * Same self-re-posting cycle as the job poll, on its own handler, but sending the device
     * location instead.
     */
    private Runnable updateLocationProcess = new Runnable() {
        public void run() {
            updateDispatchLocation();
            int interval = pref.getInt("businessHoursInterval", 0);
            if (interval == 0) {
                interval = 300000;
            }
            updateLocationTimer.postDelayed(updateLocationProcess, interval);
        }
    };

    /**
     * Private constructor
     */
    private STDispatchManager() {

        // The DAOs and preferences are built once here and shared by every method. The thread must
        // be started before getLooper, which returns null for a thread that is not alive and would
        // leave the handlers without a looper.
        this.currentContext = ShiptrackApp.getAppContext();
        this.pref = ShiptrackApp.getSharedPreferences();

        this.dispatchJobDAO = new DispatchJobDAO(this.currentContext);
        this.scanDAO = new ScanDAO(this.currentContext);
        this.ht.start();
        this.updateDispatchJobTimer = new Handler(ht.getLooper());
        this.updateLocationTimer = new Handler(ht.getLooper());
        this.selectedJob = null;
        this.selectedDispatchJobGroup = null;
        this.isASR = false;
    }

    /**
     * Singleton instance creation
     */
    public static final STDispatchManager getInstance() {
        // Double-checked locking on the volatile field, so that concurrent first calls still build
        // only one instance.
        if (instance == null) {
            synchronized (STDispatchManager.class) {
                if (instance == null) {
                    instance = new STDispatchManager();
                }
            }
        }
        return instance;
    }

    public static boolean isDispatchEnabled() {
        SharedPreferences pref = ShiptrackApp.getSharedPreferences();
        if (pref != null) {
            return pref.getBoolean("DispatchEnabled", false);
        }
        return false;
    }

    /**
     * Unlike the static isDispatchEnabled, this reads the preferences captured at construction,
     * and it returns false if the read throws.
     */
    public boolean dispatchEnabled() {
        boolean enabled = false;
        try {
            enabled = pref.getBoolean("DispatchEnabled", false);
        } catch (Exception exception) {
            // Unable to get preference, wont start dispatch manager
        }
        return enabled;
    }

    /**
     * Starts both timers only on the change from stopped to running, so repeated calls do not
     * stack extra callbacks. If dispatch has been switched off, the call stops a running manager
     * instead. isRunning is flipped rather than assigned, so the isRunning checks here and in
     * stopDispatchManager keep it in step.
     */
    public void startDispatchManager() {
        if (dispatchEnabled() && !this.isRunning) {
            STLogger.getInstance().logToConsole("startDispatchManager", "Dispatch Manager Started");
            this.startUpdatingDispatchJobs();
            this.startUpdatingLocation();
            this.isRunning = !this.isRunning;
        } else if (!dispatchEnabled()) {
            this.stopDispatchManager();
        }
    }

    public void stopDispatchManager() {
        if (this.isRunning) {
            STLogger.getInstance().logToConsole("stopDispatchManager", "Dispatch Manager Stopped");
            this.stopUpdatingDispatchJobs();
            this.stopUpdatingLocation();
            this.isRunning = !this.isRunning;
        }
    }

    public boolean isRunning() {
        return this.isRunning;
    }

    /**
     * Updates a job status based on a scan
     *
     * @param scan the scan whose items are checked against the dispatch jobs
     */
    public void updateJobStatus(Scan scan) {
        try {
            // The stored scan JSON must hold an ItemsParams array whose entries each carry a
            // Barcode. A missing key throws JSONException, which is logged below; items already
            // handled stay saved, but the rest and the refetch are skipped.
            JSONObject scanJson = new JSONObject(this.scanDAO.getDataForScanWithID(scan.getId()));
            JSONArray items = scanJson.getJSONArray("ItemsParams");
            if (items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String barcode = item.getString("Barcode");
                    DispatchJob thisJob = this.dispatchJobDAO.getDispatchJobByItemBarcode(barcode);
                    // The DAO returns an empty DispatchJob rather than null when no job has this
                    // barcode. A found job is therefore one that differs from a freshly built
                    // DispatchJob.
                    if (!thisJob.equals(new DispatchJob())) {
                        // Not a nullable so job was found. Currently only update loaded status
                        if (thisJob.getJobMode().equals("DL")) {
                            thisJob.setLoaded(true);
                            this.dispatchJobDAO.save(thisJob);
                        }
                    }
                }
                // Refetches the job list after any scan with items, whether or not a job was
                // changed.
                this.updateDispatchJobs();
            }
        } catch (JSONException e) {
            STLogger.getInstance().logToConsole("updateJobStatus", "Unable to create JSON Object: " + e.toString());
        }
    }

    /**
     * Builds a local pick-mode job for a carrier reference, with blank text fields, job ID 0,
     * status 7, no items and loaded set. It then rewrites the whole stored list with this job
     * appended. The second setCompany call replaces the blank company with the carrier reference.
     */
    public void addJob(String carrierRef) {
        DispatchJob job = new DispatchJob();
        job.setCarrierRef(carrierRef);
        job.setCompany("");
        job.setLastModifiedDatetime(new Date());
        job.setParcelDescription("");
        job.setAddress1("");
        job.setAddress2("");
        job.setAddress3("");
        job.setCity("");
        job.setCompany(carrierRef);
        job.setCountry("");
        job.setJobDescription("");
        job.setEmail("");
        job.setPhone("");
        job.setPostalZip("");
        job.setProvState("");
        job.setPickupRequested(new Date());
        job.setSortOrder(0);
        job.setPurchaseOrderNo("");
        job.setSalesOrderNo("");
        job.setJobMode("PK");
        job.setReference1("");
        job.setReference2("");
        job.setJobStatus(7);
        job.setLoaded(true);
        job.setGroupName("");
        job.setJobId(0);
        job.setItems(new ArrayList<>());
        ArrayList<DispatchJob> jobs = this.dispatchJobDAO.getAll();
        jobs.add(job);
        this.dispatchJobDAO.updateDispatchJobList(jobs);
    }

    //-----
    //Job Processing
    //-----
    private void startUpdatingDispatchJobs() {
        // One-off update after STARTUP_DELAY, separate from the recurring runnable, whose first
        // post waits the full interval. With the defaults, updates run at 10 s, 5 min, 10 min and
        // so on.
        this.updateDispatchJobTimer.postDelayed(new Runnable() {
            public void run() {
                updateDispatchJobs();
            }
        }, STARTUP_DELAY);
        int interval = this.pref.getInt("businessHoursInterval", 0);
        if (interval == 0) {
            interval = 300000;
        }
        this.updateDispatchJobTimer.postDelayed(this.updateDispatchJobProcess, interval);
    }

    private void stopUpdatingDispatchJobs() {
        // Removes only pending posts of the recurring runnable.
        this.updateDispatchJobTimer.removeCallbacks(this.updateDispatchJobProcess);
    }

    public void updateDispatchJobs() {
        STLogger.getInstance().logWebServiceCall("GetAssignedJobList", "Request");
        STLogger.getInstance().logToConsole("updateDispatchJobs", "Request: GetAssignedJobList");
        DispatchClient.getInstance().updateDispatchJobs(new WebServiceCallback("GetAssignedJobList") {
            @Override
            public void onSuccess(Response response) throws IOException {
                String result = OkHttp2Instrumentation.body(response).string();
                STLogger.getInstance().logWebServiceCall("GetAssignedJobList", result);
                STLogger.getInstance().logToConsole("updateDispatchJobs", "Server Response: " + result);
                try {
                    // Dates are read with the pattern yyyy-MM-dd'T'HH:mm:ss, which carries no
                    // zone, so they are interpreted in the default time zone.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    Type listType = new TypeToken<ArrayList<DispatchJob>>() {}.getType();
                    ArrayList<DispatchJob> jobs = GsonInstrumentation.fromJson(gson, result, listType);
                    // The parsed list replaces the stored jobs. On a parse error the exception is
                    // only logged and the stored list is not replaced.
                    STDispatchManager.this.dispatchJobDAO.updateDispatchJobList(jobs);
                } catch (Exception e) {
                    STLogger.getInstance().logWebServiceCall("GetAssignedJobList", e.toString());
                    STLogger.getInstance().logToConsole("updateDispatchJobs", "Server Response Parse Error: " + e.toString());
                }
            }

            // Nothing is logged or retried here; if the timers are running, the next scheduled
            // poll requests the list again.
            @Override
            public void onFailure(Request request) {

            }
        });
    }

    //-----
    //Location Processing
    //-----
    public void startUpdatingLocation() {
        this.updateLocationTimer.postDelayed(new Runnable() {
            public void run() {
                updateDispatchLocation();
            }
        }, STARTUP_DELAY);
        int interval = this.pref.getInt("businessHoursInterval", 0);
        if (interval == 0) {
            interval = 300000;
        }
        this.updateLocationTimer.postDelayed(this.updateLocationProcess, interval);
    }

    public void stopUpdatingLocation() {
        this.updateLocationTimer.removeCallbacks(this.updateLocationProcess);
    }

    public void updateDispatchLocation() {
        // Only a last known fix is sent. With none, the send is skipped and logged, and the next
        // cycle tries again.
        Location location = GPSManager.getInstance().getLastKnownLocation();
        if (location != null) {
            DispatchClient.getInstance().updateLocation(location, new WebServiceCallback("UpdateLocation") {
                @Override
                public void onSuccess(Response response) throws IOException {
                    String result = OkHttp2Instrumentation.body(response).string();
                    STLogger.getInstance().logWebServiceCall("UpdateLocation", result);
                    STLogger.getInstance().logToConsole("updateDispatchLocation", "Response: " + result);
                }

                @Override
                public void onFailure(Request request) {

                }
            });
        } else {
            STLogger.getInstance().logWebServiceCall("UpdateLocation", "GPS location unavailable");
            STLogger.getInstance().logToConsole("updateDispatchLocation", "GPS location not available");
        }
    }

    //-----
    //Adding scanned items to a pick job
    //-----
    public void addBatchShipmentItemsToDispatchJob(Context context, List<BatchShipmentItem> batchShipmentItems, DispatchJob job) {
        // A null list is treated as empty, which later leads to a single placeholder item for the
        // job.
        if (batchShipmentItems == null) {
            batchShipmentItems = new ArrayList<>();
        }
        DispatchJob jobToUse = null;
        int jobItemNoOffset = 0;
        SharedPreferences pref = ShiptrackApp.getSharedPreferences();
        // If not a pick, use DAO to try to figure out if the item belongs to a pick job.
        if (job == null || !job.getJobMode().equals("PK")) {
            DispatchJobDAO dispatchJobDAO = new DispatchJobDAO(context);
            List<DispatchJob> existingDispatchJobs = dispatchJobDAO.getDispatchJobsForBatchShipmentItems(batchShipmentItems, "PK", true);
            if (existingDispatchJobs != null && existingDispatchJobs.size() > 0) {
                jobToUse = existingDispatchJobs.get(0);
            }
        } else {
            jobToUse = job;
        }
        // Only need to add items if there is a job that matches.

        if (jobToUse != null) {
            // Nothing is queued unless the EnableAddItemsToJob preference is on.
            if (pref.getBoolean("EnableAddItemsToJob", false)) {
                ArrayList<BatchShipmentItem> itemsToAdd = new ArrayList<>(batchShipmentItems);
                // With no items, a placeholder carrying the job's carrier reference as item number
                // and reference, with status 5, stands in. The job therefore still receives an
                // AddItemsToJob record.
                if(itemsToAdd.size() <= 0) {
                    BatchShipmentItem bsi = new BatchShipmentItem();
                    bsi.setItemNo(jobToUse.getCarrierRef());
                    bsi.setCarrierRef(jobToUse.getCarrierRef());
                    bsi.setItemStatus(5);
                    itemsToAdd.add(bsi);
                }

                ScanData savedScanDataForOffline = new ScanData();
                savedScanDataForOffline.setCarrier(context.getString(R.string.add_items_to_job));
                savedScanDataForOffline.setType("AddItemsToJob");
                savedScanDataForOffline.setJobId(jobToUse.getJobId());

                // Only items with status -1, 0, 4 or 5 are added. Each gets the next job item
                // number after the job's existing items: with 3 items on the job and two eligible
                // scans, they get 4 and 5. The copied list holds the caller's item objects, so the
                // numbers are set on those same objects.
                for (BatchShipmentItem batchShipmentItem : itemsToAdd) {
                    if (batchShipmentItem.getItemStatus() == -1 ||
                            batchShipmentItem.getItemStatus() == 5 ||
                            batchShipmentItem.getItemStatus() == 4 ||
                            batchShipmentItem.getItemStatus() == 0) {
                        // Get the correct job item number
                        batchShipmentItem.setJobItemNo(jobToUse.getItems().size() + (++jobItemNoOffset));
                        savedScanDataForOffline.addItemToAdd(batchShipmentItem);
                    }
                }

                ScanDAO savedScanDataDAOForOffline = new ScanDAO(context);
                DateWithOffset dwo = new DateWithOffset();
                savedScanDataForOffline.setRecordedOn(dwo.dateWithOffset());
                // Written synchronously, so the AddItemsToJob record is stored, with its recorded
                // time, by the time the method returns.
                savedScanDataDAOForOffline.addScanSynchronously(context, savedScanDataForOffline);
            }
        }
    }

    public void addItemToSelectedJobUsingBarcode(String barcode) {
        // Only a selected pick job takes the barcode. It is posted to the server as item number
        // current item count plus one, with the remaining arguments fixed.
        if (selectedJob != null && selectedJob.getJobMode().equals("PK")) {
            DispatchClient.getInstance().addItemsToJob(selectedJob.getJobId(),
                    barcode,
                    selectedJob
                    .getItems().size() + 1,
                    0.0,
                    "K",
                    0.0,
                    0.0,
                    0.0,
                    "C",
                    null,
                    new WebServiceCallback("AddItemsToJob") {
                @Override
                public void onSuccess(Response response) throws IOException {
                    STLogger.getInstance().logWebServiceCall("AddItemsToJob", "post new item to job");
                    STLogger.getInstance().logToConsole("AddItemsToJob", "post new item to job");
                }

                @Override
                public void onFailure(Request request) {

                }
            });
        }
    }

    public DispatchJob getSelectedJob() {
        return selectedJob;
    }

    public void setSelectedJob(DispatchJob job) {
        selectedJob = job;
    }

    public DispatchJobGroup getSelectedDispatchJobGroup() {
        return this.selectedDispatchJobGroup;
    }

    public void setSelectedDispatchJobGroup(DispatchJobGroup selectedDispatchJobGroup) {
        this.selectedDispatchJobGroup = selectedDispatchJobGroup;
    }

    public boolean isASR() {
        return this.isASR;
    }

    public void setASR(boolean ASR) {
        isASR = ASR;
    }

    /**
     * Resets only the in-memory selection and ASR flag; stored jobs and running timers are
     * untouched. STDevicesManager.reset calls this.
     */
    public void clear() {
        this.selectedJob = null;
        this.selectedDispatchJobGroup = null;
        this.isASR = false;
    }

}
