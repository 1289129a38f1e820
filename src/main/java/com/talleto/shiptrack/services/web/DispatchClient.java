package com.talleto.shiptrack.services.web;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STSecurityManager;
import com.talleto.shiptrack.object_daos.HubDAO;
import com.talleto.shiptrack.object_daos.RouteDAO;
import com.talleto.shiptrack.object_models.DispatchConfiguration;
import com.talleto.shiptrack.object_models.RouteDrivers;
import com.talleto.shiptrack.services.web.enums.DefaultAPI;
import com.talleto.shiptrack.services.web.listeners.WebServiceCallback;
import com.talleto.shiptrack.utilities.DateDotNetWithOffset;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request path is relative to the dispatch URL plus DISPATCH_CLIENT_PATH. Each request
 * carries the Authorization and TranDateTime headers added in prepare.
 */
public final class DispatchClient extends WebClient {


    //region Definitions
    /**
     * Path of the dispatch API on the dispatch host.
     */
    private static final String DISPATCH_CLIENT_PATH = "/api/dispatch/mobilev5/";
    //endregion

    //region Initialization

    /**
     * Lazily created singleton instances, guarded by double-checked locking.
     */
    private static volatile DispatchClient instance;
    /**
     * A second client with the shorter timeout. It has its own instance but the same endpoint.
     */
    private static volatile DispatchClient betaInstance;

    public DispatchClient(Context context, int requestTimeout) {
        super(context, new Endpoint() {
            @Override
            public String getUrl() {
                // Evaluated on every getUrl call rather than captured once when the client is
                // built.
                return DefaultAPI.DISPATCH.formatUrl(context) + DISPATCH_CLIENT_PATH;
            }
        }, requestTimeout);
    }

    /**
     * The singleton instance, for use anywhere.
     *
     * @return the singleton instance, created on first access.
     */
    public static final DispatchClient getInstance() {
        // The volatile field is read into a local once so the fast path costs one volatile read.
        // The re-check inside the lock keeps two threads from each creating a client.
        DispatchClient result = instance;
        if (result == null) {
            synchronized (DispatchClient.class) {
                result = instance;
                if (result == null) {
                    instance = result = new DispatchClient(ShiptrackApp.getAppContext(), WEB_CLIENT_TIMEOUT);
                }
            }
        }
        return result;
    }
    /**
     * The singleton instance with a short request timeout, for use anywhere.
     *
     * @return the singleton instance, created on first access.
     */
    public static final DispatchClient getBetaInstance() {
        DispatchClient result = betaInstance;
        if (result == null) {
            synchronized (DispatchClient.class) {
                result = betaInstance;
                if (result == null) {
                    // 2 * 1000 against 30 * 1000 for the main instance. Only the timeout differs
                    // between the two.
                    betaInstance = result = new DispatchClient(ShiptrackApp.getAppContext(), 2 * 1000);
                }
            }
        }
        return result;
    }

    /**
    * Clears the singleton instances so that new ones are created on next access.
    */
    public static final void initialize() {

        // Callers already holding a client keep using it. Only later getInstance or
        // getBetaInstance calls build new ones.
        synchronized (DispatchClient.class) {
            instance = null;
            betaInstance = null;
        }
    }
    //endregion

    //region Web Service Methods

    //region Request Setup
    /**
     * This method asks the security manager for the basic authentication header and appends the required authentication to the incoming request
     * before calling the super on it and returning it.
     *
     * @param path the path to access for this instance of the web methods
     * @return a request builder containing the prepared header
     */
    @Override
    public Request.Builder prepare(String path) {
        STSecurityManager securityManager = STSecurityManager.getInstance();
        String authHeader = securityManager.getBasicAuthHeader();
        // A fresh timestamp is taken for each request when it is built. For enqueued requests this
        // is earlier than when it is actually sent.
        DateDotNetWithOffset dateDotNetWithOffset = new DateDotNetWithOffset();
        String dateHeader = dateDotNetWithOffset.dateWithDotNetOffset();
        return super.prepare(path).header(BASIC_AUTH_HEADER, authHeader).header(TRANSACTION_DATE_TIME_HEADER, dateHeader);
    }

    //endregion

    public void isJobAssignedToMe(String carrierRefOrBarcode, WebServiceCallback callback) {
        String path = null;
        try
        {
            // Encoded so a barcode containing &, = or spaces stays one query value. A null
            // argument throws NullPointerException from URLEncoder.
            path = "JobIsAssignedToMe?CarrierRefOrBarcode="+ URLEncoder.encode(carrierRefOrBarcode, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            STLogger.getInstance().logToConsole("jobAssignedToMe",ex.toString());
            // The JVM always supports UTF-8, so this unencoded fallback is not expected to run.
            path = "JobIsAssignedToMe?CarrierRefOrBarcode="+ carrierRefOrBarcode;
        }
        STLogger.getInstance().logWebServiceCall("JobIsAssignedToMe", "Request: " + path);
        STLogger.getInstance().logToConsole("jobAssignedToMe", "Request: " + path);

        Request request = prepare(path)
                .get()
                .tag(CANCELABLE_REQUEST_TAG)
                .build();

        enqueue(request, callback);

    }

    /**
     * Blocking variant. It returns null only when the call throws IOException. A non-2xx response
     * is returned as is for the caller to inspect.
     */
    public Response  isJobAssignedToMe(String carrierRefOrBarcode) {

        String path = null;
        try
        {
            path = "JobIsAssignedToMe?CarrierRefOrBarcode="+ URLEncoder.encode(carrierRefOrBarcode, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            STLogger.getInstance().logToConsole("jobAssignedToMe",ex.toString());
            path = "JobIsAssignedToMe?CarrierRefOrBarcode="+ carrierRefOrBarcode;
        }
        STLogger.getInstance().logWebServiceCall("JobIsAssignedToMe","Request: "+path);
        STLogger.getInstance().logToConsole("jobAssignedToMe", "Request: " + path);

        Response response = null;

        try {
            Request request = prepare(path).get().tag(CANCELABLE_REQUEST_TAG).build();
            response = call(request);
        } catch (IOException e) {
            STLogger.getInstance().logWebServiceCall("JobIsAssignedToMe",e.toString());
            STLogger.getInstance().logToConsole("checkAssignedToMe", "Error Result: " + e.toString());
        }

        return response;
    }

    /**
    * Requests the list of jobs assigned to this driver from the host; the result is delivered to the given callback.
    */
   public void updateDispatchJobs(WebServiceCallback callback) {

        String path = "GetAssignedJobList";
        STLogger.getInstance().logWebServiceCall("GetAssignedJobList", "Request");
        STLogger.getInstance().logToConsole("updateDispatchJobs", "Request: GetAssignedJobList");

        Request request = prepare(path)
                .get()
                .tag("updateDispatchJobs")
                .build();


        enqueue(request, callback);

    }

    /**
     * Updates the host with this driver's current location. The required data are encoded in the query string instead of passing json
     * serialized data in the body.
     * @param location The location to update the host with.
     */
    public void updateLocation(Location location, WebServiceCallback callback) {
        // location must be non-null, since both getters are called on it unconditionally.
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // speed is in m/s; the host expects km/h
        long VehSpeed = Math.round(location.getSpeed() * 3.6);

        // Position and speed travel in the query string, while the POST body is an empty JSON
        // object. Example: getSpeed 12.5 m/s gives Math.round(45.0) = 45 km/h.
        String path = "UpdateLocation?Lat=" + latitude + "&Lon=" + longitude + "&Speed=" + VehSpeed;
        STLogger.getInstance().logWebServiceCall("UpdateLocation", "Request: " + path);
        STLogger.getInstance().logToConsole("updateDispatchLocation", "Request: " + path);

        Request request = prepare(path)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .post(RequestBody.create(MEDIA_TYPE_JSON, (new JSONObject()).toString()))
                .tag("UpdateLocation")
                .build();

        enqueue(request, callback);
    }

    /**
     * Posts the given JSON data to the host service that matches the given service name.
     * @param jsonObject  the data to send
     * @param serviceName the name of the service to call
     * @param callback    receives the result of the request
     */
    public void synchronize(JSONObject jsonObject, String serviceName, WebServiceCallback callback) {

        // getPathForType returns "" for any name but "AddItemsToJob", so other names post to the
        // bare dispatch URL.
        STLogger.getInstance().logWebServiceCall(getPathForType(serviceName), jsonObject.toString());
        STLogger.getInstance().logToConsole("STSyncManager", "JSON DATA: " + jsonObject.toString());
        Request request = prepare(getPathForType(serviceName))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .post(RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString()))
                .tag("Synchronize")
                .build();


        enqueue(request, callback);
    }

    /**
     * Calls Host to add new items to a job.
     */
    public void addItemsToJob(int jobId, String barcode, int itemNo, double wgt, String uomw, double h, double w, double l, String uoml, String description, WebServiceCallback callback) {
        // Sends exactly one item per call, wrapped in a one-element ItemsToAdd array.
        JSONArray itemsToAdd;
        JSONObject addItemsToJobs;
        JSONObject jobData;

        //region Build the Item Data
        itemsToAdd = new JSONArray();
        jobData = new JSONObject();
        // put throws for a NaN or infinite wgt, h, w or l. The exception is swallowed, so that key
        // and every later key are missing from the item.
        try {
            jobData.put("Barcode", barcode);
            jobData.put("ItemNo", itemNo);
            jobData.put("WGT", wgt);
            jobData.put("UOMW", uomw);
            jobData.put("H", h);
            jobData.put("W", w);
            jobData.put("L", l);
            jobData.put("UOML", uoml);
            jobData.put("Description", description);
        } catch (JSONException ignored) {

        }
        itemsToAdd.put(jobData);
        //endregion

        //region Build Json String from the Items to add and the JobId in which add them.
        addItemsToJobs = new JSONObject();
        try {
            addItemsToJobs.put("JobId", jobId);
            addItemsToJobs.put("ItemsToAdd", itemsToAdd);
        } catch (JSONException ignored) {
        }
        //endregion

        Request request = prepare("AddItemsToJob")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .post(RequestBody.create(MEDIA_TYPE_JSON, addItemsToJobs.toString()))
                .tag("AddItemsToJob")
                .build();

        enqueue(request, callback);
    }

    /**
     * Fetches the dispatch configuration from the host and saves its hubs and routes.
     *
     * @return "Success" if the configuration was saved, "Exception" if the request failed or was unsuccessful, otherwise "Fail".
     */
    public String getConfiguration() {
        String configurationResult = "Fail";
        Request.Builder builder = prepare("GetConfig");
        boolean isHttpSuccessful;
        if (builder != null) {
            try {
                Request request = builder.get().tag("GetConfig").build();
                Response response = call(request);
                // A null response or HTTP error status gives "Exception". A failure while reading,
                // parsing or saving leaves the default "Fail".
                isHttpSuccessful = response != null && response.isSuccessful();
                if (isHttpSuccessful) {

                    //This will throw an exception and return fail if there's no data or no valid data anyways.
                    try {
                        String responseString = response.body().string();
                        Gson gson = new GsonBuilder().create();
                        DispatchConfiguration dispatchConfiguration = gson.fromJson(responseString, DispatchConfiguration.class);
                        HubDAO hubDAO = new HubDAO();

                        // Hubs are saved before routes. If saveRoutes throws, the hubs stay saved
                        // and the result is still "Fail".
                        hubDAO.saveHubs(dispatchConfiguration);

                        RouteDAO routeDAO = new RouteDAO();
                        routeDAO.saveRoutes(dispatchConfiguration);

                        configurationResult = "Success";
                    } catch (Exception ignored) {
                    }
                } else {
                    configurationResult = "Exception";
                }
            } catch (IOException ignored) {
                configurationResult = "Exception";
            }


        }

        return configurationResult;
    }

    /**
     * Blocking. Returns null on a non-2xx response or any exception. An empty body also yields
     * null, because Gson returns null for empty input.
     */
    public RouteDrivers getRouteDrivers() {
        try {
            Request request = prepare("GetRouteDrivers")
                    .get()
                    .tag("updateDispatchJobs")
                    .build();

            Response response = call(request);
            if (response != null && response.isSuccessful()) {
                //This will throw an exception and return null if there's no data or no valid data anyways.

                String responseString = response.body().string();
                Gson gson = new GsonBuilder().create();
                return gson.fromJson(responseString, RouteDrivers.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Response driverToDriverTransfer(long[] ids) {
        // JSONObject.put with a null value removes the key, so RouteCode and UserName are left out
        // of the body entirely.
        return driverToDriverTransfer(ids, null, null);
    }

    /**
     * Blocking. Returns null when the call throws IOException. An empty ids array still sends an
     * empty JobIDs list.
     */
    public Response driverToDriverTransfer(long[] ids, String routeCode, String userName) {
        JSONArray jsonIds = new JSONArray();
        for (long id : ids) {
            jsonIds.put(id);
        }
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("JobIDs", jsonIds);
            jsonObject.put("RouteCode", routeCode);
            jsonObject.put("UserName", userName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Request.Builder builder = prepare("DriverToDriverTransfer");
        try {
            builder.header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .post(RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString()))
                    .tag("DriverToDriverTransferRequest");


            Request request = builder.build();
            return call(request);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    //merely to allow us to use a single service call for both items and jobs and to later allow other
    //resources to be updated in one query
    public static String getPathForType(String type) {
        String result = "";

        if (type.equals("AddItemsToJob"))
            result = "AddItemsToJob";

        return result;
    }

    public void getJobItemsByRouteCode(String routeCode, boolean getListAll, WebServiceCallback callback) {
        String path = "GetJobItemsByRouteCode?RouteCode=";
        // The server always receives the literal text "true" or "false".
        String withDetails = getListAll ? "true" : "false";
        STLogger logger = STLogger.getInstance();

        try {
            path = "GetJobItemsByRouteCode?RouteCode=" + URLEncoder.encode(routeCode, "utf-8")
                    + "&WithDetails=" + URLEncoder.encode(withDetails, "utf-8");

        } catch (UnsupportedEncodingException exception) {
            logger.logToConsole("GetJobItemsByRouteCode", exception.toString());
            path = "GetJobItemsByRouteCode?RouteCode=" + routeCode + "&WithDetails=" + withDetails;
        }
        logger.logWebServiceCall("GetJobItemsByRouteCode", "Request: " + path);
        logger.logToConsole("GetJobItemsByRouteCode", "Request: " + path);


        Request request = prepare(path)
                .get()
                .tag("GetJobItemsByRouteCode")
                .build();

        enqueue(request, callback);
    }

    public void getJobDetailsByID(String id, WebServiceCallback callback) {
        String path;
        STLogger logger = STLogger.getInstance();
        try {
            // id must be non-null, because URLEncoder.encode throws on null before the fallback
            // can run.
            path = "GetJobDetailsByID?JobID=" + URLEncoder.encode(id, "utf-8");
        } catch (UnsupportedEncodingException exception) {
            logger.logToConsole("GetJobDetailsByID", exception.toString());
            path = "GetJobDetailsByID?JobID=" + id;
        }
        logger.logWebServiceCall("GetJobDetailsByID", "Request: " + path);
        logger.logToConsole("GetJobDetailsByID", "Request: " + path);

        Request request = prepare(path)
                .get()
                .tag("GetJobDetailsByID")
                .build();

        enqueue(request, callback);
    }


    //endregion
}
