/*
 * Fetches a user's profile from the Shiptrack REST API with a blocking POST and hands the parsed
 * JSON to the security manager to store. The string overload wraps a username and password into a
 * JSON body and delegates to the JSON overload. The JSON overload reports the outcome as one of
 * three strings, "Success", "Fail" or "Exception", rather than throwing.
 */
package com.talleto.shiptrack.services.web;

import android.content.Context;

import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STSecurityManager;
import com.talleto.shiptrack.services.web.enums.DefaultAPI;
import com.talleto.shiptrack.utilities.DateDotNetWithOffset;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public final class ProfileClient extends WebClient {
    /**
     * Appended to the Shiptrack base URL, which the endpoint recomputes from the context on every
     * getUrl call.
     */
    private static final String PROFILE_CLIENT_PATH = "/api/rest/Profile/";

    public ProfileClient(final Context context) {
        super(context, new Endpoint() {
            @Override
            public String getUrl() {
                return DefaultAPI.SHIPTRACK.formatUrl(context)
                        + PROFILE_CLIENT_PATH;
            }
        });
    }

    //This is the sync one
    public String getProfile(JSONObject parameters) {
        Request.Builder request = prepare("ProfileInfo");
        // Stays "Fail" when prepare yields null or parameters is null, in which case no request is
        // made.
        String rtnVal = "Fail";

        if(request != null && parameters != null) {
            try {
                Response response = call(request.header(TRANSACTION_DATE_TIME_HEADER, new DateDotNetWithOffset().dateWithDotNetOffset())
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .post(RequestBody.create(MEDIA_TYPE_JSON, parameters.toString()))
                        .tag("ProfileInfo").build());
                // "Exception" means call returned null or the server answered unsuccessfully,
                // while "Fail" covers IOExceptions and bodies that cannot be parsed or saved.
                if (response != null && response.isSuccessful()) {
                    try {
                        STSecurityManager.getInstance().saveProfile(new JSONObject(response.body().string()));
                        rtnVal = "Success";
                    } catch (Exception e) {
                        // Parse or save errors are logged as a login-progression step instead of
                        // being thrown.
                        STLogger.getInstance().logLoginProgression("Login","login", "Error while parsing server response", true);
                        rtnVal = "Fail";
                    }
                } else {
                    rtnVal = "Exception";
                }
            } catch (IOException e) {
                rtnVal = "Fail";
            }
        }
        return rtnVal;
    }

    public String getProfile(String userName, String password){
        // Any exception while building the body returns "Fail" before a request is prepared.
        JSONObject parameters= new JSONObject();
        try {
            parameters.put("username", userName) ;
            parameters.put("password", password);
        } catch(Exception e) {
            e.printStackTrace();
            return "Fail";
        }
        return getProfile(parameters);

    }

}
