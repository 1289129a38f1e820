/*
 * Asks an endpoint-manager web service which endpoint a user's account should use, and caches the
 * answer in the app's shared preferences. The constructor splits the account string through the
 * security manager to get a base-endpoint prefix, and the endpoint URL is built from that prefix
 * on each request. The raw account is kept so the request body can later carry its user-name part.
 * Both request methods post the same JSON body: one runs asynchronously and reports through a
 * callback, the other blocks and returns the stored value.
 */
package com.talleto.shiptrack.services.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STSecurityManager;
import com.talleto.shiptrack.services.web.enums.DefaultAPI;
import com.talleto.shiptrack.services.web.listeners.WebServiceCallback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class EndpointManagerClient extends WebClient {

    /**
     * Full account string as passed in; createParameters parses it again to pull out the login
     * name.
     */
    private String username;
    /**
     * Prefix taken from the parsed account, null if the map has no "baseEndpointKey" entry; the
     * endpoint below reads it on every getUrl call.
     */
    private String endpointPrefix;

    public EndpointManagerClient(final Context context, String account) {
        // The anonymous endpoint reads the instance field endpointPrefix, which cannot be used
        // before super returns, so null is passed here and the real endpoint is installed
        // afterwards with setEndpoint.
        super(context, null);

        HashMap<String, String> dataHashMap = STSecurityManager.getInstance().parseUsernameWithBaseEndpoint(account);
        username = account;
        endpointPrefix = dataHashMap.get("baseEndpointKey");

        setEndpoint(new Endpoint() {
            @Override
            public String getUrl() {
                return DefaultAPI.ENDPOINT_MANAGER.formatUrl(endpointPrefix);
            }
        });
    }
    /**
     * calls the API and fire a callback once the request is finish
     * @param callback the callback to return the request info to
     */
    public void getEndpointPrefix(final WebServiceCallback callback) {
        // If prepare yields null, nothing is sent and the caller's callback is never invoked.
        Request.Builder request = prepare("GetEndPoint");

        if(request != null) {
            JSONObject parameters = createParameters();
            WebServiceCallback webServiceCallback = new WebServiceCallback("GetEndPoint") {

                @Override
                public void onFailure(final Request request) {
                    callback.onFailure(request);
                }

                @Override
                public void onSuccess(final Response response) throws IOException {
                    // Any failure while reading or parsing the body is only printed, so the caller
                    // is not told whether the prefix was saved.
                    try {
                        String responseString = response.body().string();
                        JSONObject responseJson = new JSONObject(responseString);
                        //this should catch the erroStatus first. If it doesn't exist, then, it would throw and JSON exception.
                        String errorStatus = responseJson.getString("ErrorStatus");
                        // An empty ErrorStatus counts as success, and only then is
                        // EndPointInformation written under the endpoint preference key; apply()
                        // commits the edit asynchronously.
                        if ( errorStatus==null || errorStatus.isEmpty() ) {
                            SharedPreferences.Editor sharedPreferencesEditor = ShiptrackApp.getSharedPreferencesEditor();
                            sharedPreferencesEditor.putString(ShiptrackApp.SHIPTRACK_ENDPOINT_PREFERENCE_KEY, responseJson.getString("EndPointInformation"));
                            sharedPreferencesEditor.apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs on every successful transport, whether or not the prefix was stored.
                    callback.onResponse(response);
                }
            };

            enqueue(request.header("Content-Type", "application/json")
                            .header("Accept", "application/json")
                            .post(RequestBody.create(MEDIA_TYPE_JSON, parameters.toString()))
                            .tag("GetEndpoint").build(),
                    webServiceCallback);
        }
    }

    /**
     * This one synchronously get the endpoint and store it.
     * @return the endpoint information, or null if it could not be retrieved
     */
    public String getEndpointPrefix() {
        Request.Builder request = prepare("GetEndPoint");

        if(request != null) {
            JSONObject parameters = createParameters();
            try {
                Response response;
                response = call(request.header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .post(RequestBody.create(MEDIA_TYPE_JSON, parameters.toString()))
                        .tag("GetEndpoint").build());
                // A null or unsuccessful response falls through to return null, and an IOException
                // from call is swallowed the same way.
                if(response !=null && response.isSuccessful()) {
                    try {
                        String responseString = response.body().string();
                        JSONObject responseJson = new JSONObject(responseString);
                        //this should catch the erroStatus first. If it doesn't exist, then, it would throw and JSON exception.
                        String errorStatus = responseJson.getString("ErrorStatus");
                        // A non-empty ErrorStatus returns null without touching preferences; an
                        // empty one stores EndPointInformation and returns that same string.
                        if ( errorStatus!=null && !errorStatus.isEmpty() ) {
                            return null;
                        }
                        else {
                            SharedPreferences.Editor sharedPreferencesEditor = ShiptrackApp.getSharedPreferencesEditor();
                            sharedPreferencesEditor.putString(ShiptrackApp.SHIPTRACK_ENDPOINT_PREFERENCE_KEY, responseJson.getString("EndPointInformation"));
                            sharedPreferencesEditor.apply();
                            return responseJson.getString("EndPointInformation");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e1){
            }
        }
        return null;

    }

    /**
     * @return the API parameters as a JSONObject
     */
    private JSONObject createParameters() {
        // If a put throws, the fields added so far are kept and the partly filled object is still
        // returned.
        JSONObject parameters = new JSONObject();

        try {
            String loginName = STSecurityManager.getInstance().
                    parseUsernameWithBaseEndpoint(this.username).get("usernameKey");
            // A missing usernameKey is sent as an empty string rather than omitted.
            parameters.put("UserName", loginName == null ? "" : loginName);
            /* endpoint manager api key */
            String emKey = "YOUR_ENDPOINT_MANAGER_API_KEY";
            parameters.put("APIKey", emKey);
            parameters.put("DeviceType", "Android");
            parameters.put("SoftwareVersion",ShiptrackApp.getApplicationVersion(true));
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return parameters;
    }
}
