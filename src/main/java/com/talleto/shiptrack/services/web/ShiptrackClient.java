/*
 * Sends JSON POST requests to the Shiptrack web service, one remote operation per public method,
 * each built with prepare and then either run blocking through call or handed to enqueue with a
 * WebServiceCallback. Two lazily created shared clients differ only in timeout, and initialize
 * drops both so the next getInstance or getBetaInstance builds a fresh one. The login and
 * company-details calls block and reduce the outcome to "Success", "Fail" or "Exception", storing
 * credentials or company data through STSecurityManager on success. The other calls log the
 * request body and leave the response entirely to the caller or callback.
 */
package com.talleto.shiptrack.services.web;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STSecurityManager;
import com.talleto.shiptrack.object_models.ServerResponse;
import com.talleto.shiptrack.object_models.transaction_models.RetailLocationListTransaction;
import com.talleto.shiptrack.services.web.enums.DefaultAPI;
import com.talleto.shiptrack.services.web.listeners.LoginListener;
import com.talleto.shiptrack.services.web.listeners.WebServiceCallback;
import com.talleto.shiptrack.services.web.tasks.LoginTask;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited prepare, call, enqueue, MEDIA_TYPE_JSON, CANCELABLE_REQUEST_TAG and
 * WEB_CLIENT_TIMEOUT; every request here sets the same JSON Content-Type and Accept headers.
 */
public final class ShiptrackClient extends WebClient {

    /**
     * Suffix joined to the formatted base URL each time the endpoint's URL is read.
     */
    private static final String SHIPTRACK_CLIENT_PATH = "/service.asmx/";

    /**
     * Volatile so a thread passing the unlocked null check in getInstance sees a fully constructed
     * client, as double-checked locking requires.
     */
    private static volatile ShiptrackClient instance = null;

    private static volatile ShiptrackClient betaInstance = null;

    /**
     * The anonymous Endpoint rebuilds the URL on every getUrl call instead of fixing it at
     * construction, so it follows whatever DefaultAPI.SHIPTRACK formats from the context at that
     * moment.
     */
    public ShiptrackClient(Context context, int timeoutMs) {
        super(context, new Endpoint() {
            @Override
            public String getUrl() {
                return DefaultAPI.SHIPTRACK.formatUrl(context) + SHIPTRACK_CLIENT_PATH;
            }
        }, timeoutMs);
    }

    /**
     * The outer check skips locking once the client exists; the inner check under the class lock
     * stops two threads that both saw null from each building a client.
     */
    public static final ShiptrackClient getInstance() {
        if (instance == null) {
            synchronized (ShiptrackClient.class) {
                if (instance == null) {
                    instance = new ShiptrackClient(ShiptrackApp.getAppContext(), WEB_CLIENT_TIMEOUT); // 30 Sec
                }
            }
        }
        return instance;
    }

    /**
     * Same locking scheme as getInstance, but this client uses a 2000 ms timeout, so its calls
     * give up far sooner than the main client's.
     */
    public static final ShiptrackClient getBetaInstance() {
        if (betaInstance == null) {
            synchronized (ShiptrackClient.class) {
                if (betaInstance == null) {
                    betaInstance = new ShiptrackClient(ShiptrackApp.getAppContext(), 2 * 1000); // 2 Sec
                }
            }
        }
        return betaInstance;
    }

    /**
     * Clearing both under the class lock means the next getter call constructs new clients;
     * references already held elsewhere keep working with their old settings.
     */
    public static final void initialize() {
        // Reset the existing instances for re-initialization
        synchronized (ShiptrackClient.class) {
            instance = null;
            betaInstance = null;
        }
    }

    /**
     * Each login overload only starts a new LoginTask with the arguments it was given; how the
     * result reaches a LoginListener is up to the task.
     */
    public void login() {
        new LoginTask().execute();
    }

    public void login(LoginListener listener) {
        new LoginTask(listener).execute();
    }

    public void login(String username, String password) {
        new LoginTask(username, password).execute();
    }

    public void login(String username, String password, LoginListener listener) {
        new LoginTask(username, password, listener).execute();
    }

    /**
     * Blocking login: returns "Success" only when the parsed body equals "Success"; any other
     * body, a parse error, a null builder or a null jsonObject gives "Fail"; an IOException, a
     * null response or a non-2xx status gives "Exception". For example, HTTP 500 skips the parsing
     * block and reaches the final "Exception" return inside the outer if.
     */
    public String login(JSONObject jsonObject, boolean silently) {

        STLogger.getInstance().logToConsole("Login", String.format("Logging in%s...", (silently) ? " silently " : ""));

        Request.Builder request = prepare("login");
        if (request != null && jsonObject != null) {
            try {
                Response response = call(request.header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .post(RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString()))
                        .tag("GetEndpoint")
                        .build());

                if (response != null && response.isSuccessful()) {

                    try {
                        String responseString = response.body().string();
                        Gson gson = new GsonBuilder().create();

                        // If the server sends an empty body, Gson yields null and the getBody call
                        // below throws; the broad catch then turns that into "Fail".
                        ServerResponse serverResponse = gson.fromJson(responseString, ServerResponse.class);
                        STLogger.getInstance().logWebServiceCall("login", responseString);
                        STLogger.getInstance().logToConsole("Login", "Server Response: " + responseString);

                        if (serverResponse.getBody().equals("Success")) {
                            if (!silently) {
                                // Credentials are saved only on a non-silent login; a missing
                                // "name" or "pass" key, or a non-String value, throws here and the
                                // catch below turns an otherwise successful login into "Fail".
                                STSecurityManager.getInstance().saveUser((String) jsonObject.get("name"), (String) jsonObject.get("pass"));
                            }

                            return "Success";
                        } else if (serverResponse.getBody().equals("Fail")) {
                            STLogger.getInstance().logLoginProgression("Login", "login",
                                    "Server responded with login failure", true);
                            return "Fail";
                        }

                        // Any body other than the two known words is treated as a failure but is
                        // not logged as one.
                        return "Fail";
                    } catch (Exception e) {
                        STLogger.getInstance().logLoginProgression("Login", "login",
                                "Error while parsing server response", true);
                        return "Fail";
                    }
                }

            } catch (IOException e) {
                // Server cannot be reached
            }
            return "Exception";
        }
        return "Fail";
    }

    /**
     * Posts an empty JSON object to getCompanyDetailsV13 and maps the outcome to the same three
     * strings as login: "Success" after storing the details, "Fail" on parse errors or a null
     * builder, "Exception" on IOException or an unsuccessful response.
     */
    public String getCompanyDetails() {
        Request.Builder request = prepare("getCompanyDetailsV13");

        if (request != null) {
            try {
                Response response = call(request.header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .post(RequestBody.create(MEDIA_TYPE_JSON, new JSONObject().toString()))
                        .tag("GetCompanyDetails")
                        .build());

                if (response != null && response.isSuccessful()) {
                    try {
                        byte[] bytes = response.body().string().getBytes();
                        String responseString = new String(bytes, "UTF-8");

                        // The whole body must be a single JSON object; an array or malformed text
                        // throws JSONException, so nothing is saved and "Fail" is returned.
                        JSONObject companyObject = new JSONObject(responseString);
                        STSecurityManager.getInstance().saveCompanyDetails(companyObject);

                        STLogger.getInstance().logLoginProgression("Retrieving company details", "getCompanyDetailsV13",
                                "Successfully logged in. Retrieved user's profile and associated company details", false);
                        return "Success";
                    } catch (Exception e) {
                        STLogger.getInstance().logLoginProgression("Retrieving company details", "getCompanyDetailsV13",
                                "Error while parsing server response", true);
                        return "Fail";
                    }
                }

            } catch (IOException e) {
                // Server cannot be reached
            }
            return "Exception";
        }
        return "Fail";
    }

    /**
     * Requests the address for the given latitude and longitude asynchronously.
     */
    public void getReverseGeocode(double latitude, double longitude, WebServiceCallback callback) {
        // JSONObject.put rejects NaN and infinite doubles; the exception is only logged, so the
        // request still goes out without the rejected coordinate (a NaN latitude also leaves out
        // the longitude, since its put is never reached).
        JSONObject reqJSON = new JSONObject();

        try {
            reqJSON.put("lat", latitude);
            reqJSON.put("lon", longitude);

        } catch (JSONException e) {
            STLogger.getInstance().logToConsole("getReverseGeocode", "Exception : " + e.toString());
        }


        STLogger.getInstance().logWebServiceCall("getReverseGeocode", reqJSON.toString());
        STLogger.getInstance().logToConsole("getReverseGeocode", "JSON DATA: " + reqJSON.toString());

        Request.Builder request = prepare("getReverseGeocode");
        request.header("Content-Type", "application/json").header("Accept", "application/json")
                .post(RequestBody.create(MEDIA_TYPE_JSON, reqJSON.toString()))
                .tag("GetReverseGeocode");

        enqueue(request.build(), callback);
    }

    /**
     * A null location is not skipped: the request is sent with latitude and longitude both 0.
     */
    public void getReverseGeocode(Location location, WebServiceCallback callback) {
        if (location != null) {
            getReverseGeocode(location.getLatitude(), location.getLongitude(), callback);
        } else {
            getReverseGeocode(0f, 0f, callback);
        }
    }


    /**
     * The single value is wrapped in a one-element list and sent in the same
     * CarrierRefOrItemBarcodes array as a barcode would be.
     */
    public void checkBarcodeStatus(String carrier, WebServiceCallback callback) {
        ArrayList<String> param = new ArrayList<>();
        param.add(carrier);

        checkBarcodeStatus(param, callback);
    }

    public Response checkBarcodeStatus(String barcode) {
        ArrayList<String> param = new ArrayList<>();
        param.add(barcode);

        return checkBarcodeStatus(param);
    }

    /**
     * Values keep their list order in the JSON array; an empty list sends an empty array rather
     * than skipping the call. For example, ["A1","B2"] becomes
     * {"CarrierRefOrItemBarcodes":["A1","B2"]}.
     */
    public void checkBarcodeStatus(ArrayList<String> param, WebServiceCallback callback) {
        JSONArray jsArray = new JSONArray();
        JSONObject reqJSON = new JSONObject();
        for (String itemId : param) {
            jsArray.put(itemId);
        }
        try {
            reqJSON.put("CarrierRefOrItemBarcodes", jsArray);
        } catch (JSONException e) {
        }

        STLogger.getInstance().logWebServiceCall("GetItemStatus", reqJSON.toString());
        STLogger.getInstance().logToConsole("checkBarcodeStatus", "JSON DATA: " + reqJSON.toString());

        Request.Builder request = prepare("GetItemStatus");
        // Unlike the other operations, both barcode-status variants use the shared
        // CANCELABLE_REQUEST_TAG instead of an operation-specific tag.
        request.header("Content-Type", "application/json").header("Accept", "application/json").post(RequestBody.create(MEDIA_TYPE_JSON, reqJSON.toString())).tag(CANCELABLE_REQUEST_TAG);

        enqueue(request.build(), callback);
    }

    /**
     * Blocking variant that returns the raw Response, leaving status checks and reading and
     * closing the body to the caller; it returns null after logging an IOException.
     */
    public Response checkBarcodeStatus(ArrayList<String> param) {
        JSONArray jsArray = new JSONArray();
        JSONObject reqJSON = new JSONObject();

        for (String itemId : param) {
            jsArray.put(itemId);
        }

        try {
            reqJSON.put("CarrierRefOrItemBarcodes", jsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        STLogger.getInstance().logWebServiceCall("GetItemStatus", reqJSON.toString());
        STLogger.getInstance().logToConsole("checkBarcodeStatus", "JSON DATA: " + reqJSON.toString());


        Request.Builder request = prepare("GetItemStatus");
        request.header("Content-Type", "application/json").header("Accept", "application/json").post(RequestBody.create(MEDIA_TYPE_JSON, reqJSON.toString())).tag(CANCELABLE_REQUEST_TAG);

        try {
            return call(request.build());
        } catch (IOException e) {
            STLogger.getInstance().logWebServiceCall("GetItemStatus", e.toString());
            STLogger.getInstance().logToConsole("checkBarcodeStatus", "Error Result: " + e.toString());
            return null;
        }
    }


    /**
     * The item field is always sent as an empty string, so the carrier value is the only
     * identifier in the request.
     */
    public void getManifestPhoto(String carrier, WebServiceCallback callback) {
        JSONObject reqJSON = new JSONObject();

        try {
            reqJSON.put("carrier", carrier);
            reqJSON.put("item", "");
        } catch (JSONException e) {

        }

        STLogger.getInstance().logWebServiceCall("getShipmentPhotos", reqJSON.toString());
        STLogger.getInstance().logToConsole("getManifestPhotos", "JSON DATA: " + reqJSON.toString());


        Request.Builder request = prepare("getShipmentPhotos");
        request.header("Content-Type", "application/json").header("Accept", "application/json").post(RequestBody.create(MEDIA_TYPE_JSON, reqJSON.toString())).tag("GetManifestPhotos");

        enqueue(request.build(), callback);
    }

    public void getNearestRetailLocations(Location location, WebServiceCallback callback) {

        // The request body comes entirely from RetailLocationListTransaction.toJSONObject; unlike
        // the other operations, nothing is logged before sending.
        RetailLocationListTransaction retailReq = new RetailLocationListTransaction(location);

        Request.Builder request = prepare("GetNearestRetailLocations");
        request.header("Content-Type", "application/json").header("Accept", "application/json").post(RequestBody.create(MEDIA_TYPE_JSON, retailReq.toJSONObject().toString())).tag("GetNearestLocation");

        enqueue(request.build(), callback);

    }

    /**
     * The remote operation is chosen by getPathForType, so a type it doesn't recognise produces an
     * empty operation name passed to prepare. For example, "ScanV14" posts to
     * AddUpdateShipmentItemBRV14.
     */
    public void synchronize(JSONObject reqJSON, String type, WebServiceCallback callback) {
        STLogger.getInstance().logWebServiceCall(getPathForType(type), reqJSON.toString());
        STLogger.getInstance().logToConsole("STSyncManager", "JSON DATA: " + reqJSON.toString());


        Request.Builder request = prepare(getPathForType(type));
        request.header("Content-Type", "application/json").header("Accept", "application/json").post(RequestBody.create(MEDIA_TYPE_JSON, reqJSON.toString())).tag("Synchronize");

        enqueue(request.build(), callback);
    }

    /**
     * Maps a sync type label to a service operation name. Photo types for shipments and items
     * share one operation per version; for example, "Item PhotoV2" and "Shipment PhotoV2" both
     * give "shipmentPhotoV2". Unknown labels return "", and a null type throws
     * NullPointerException from the String switch.
     */
    public static String getPathForType(String type) {
        switch (type) {
            case "Shipment Photo":
            case "Item Photo":
                return "shipmentPhoto";
            case "Update Items":
                return "shipmentItems";
            case "Shipment PhotoV2":
            case "Item PhotoV2":
                return "shipmentPhotoV2";
            case "Scan":
                return "AddUpdateShipmentItemBR";
            case "ScanV2":
                return "AddUpdateShipmentItemBRV2";
            case "ScanV3":
                return "AddUpdateShipmentItemBRV3";
            case "ScanV4":
                return "AddUpdateShipmentItemBRV4";
            case "ScanV5":
                return "AddUpdateShipmentItemBRV5";
            case "ScanV6":
                return "AddUpdateShipmentItemBRV6";
            case "ScanV7":
                return "AddUpdateShipmentItemBRV7";
            case "ScanV10":
                return "AddUpdateShipmentItemBRV10";
            case "ScanV14":
                return "AddUpdateShipmentItemBRV14";
            case "ScanV15":
                return "AddUpdateShipmentItemBRV15";
            default:
                return "";
        }
    }


    public void getContainerContents(String containerBarcode, WebServiceCallback callback) {
        JSONObject reqJSON = new JSONObject();

        try {
            reqJSON.put("containerBarcode", containerBarcode);
        } catch (JSONException e) {
        }

        // Logs only the raw barcode string, while the console line shows the full JSON body.
        STLogger.getInstance().logWebServiceCall("GetContainerContents", containerBarcode);
        STLogger.getInstance().logToConsole("GetContainerContents", "JSON DATA: " + reqJSON.toString());

        Request.Builder request = prepare("GetContainerContents");
        request.header("Content-Type", "application/json").header("Accept", "application/json").post(RequestBody.create(MEDIA_TYPE_JSON, reqJSON.toString())).tag("GetContainerContents");

        enqueue(request.build(), callback);
    }

}
