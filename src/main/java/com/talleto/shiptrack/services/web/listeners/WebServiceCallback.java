package com.talleto.shiptrack.services.web.listeners;

import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.services.web.DispatchClient;
import com.talleto.shiptrack.services.web.ShiptrackClient;
import com.talleto.shiptrack.services.web.WebClient;
import com.talleto.shiptrack.utilities.StringUtilities;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

/**
 * Callback used for webservice calls.
 *
 */
public abstract class WebServiceCallback implements Callback {

    /**
     * Derived from the constructor tag and used for every log line of this callback.
     */
    protected String logTag;

    public WebServiceCallback(String aTag) {
        logTag = StringUtilities.stringToLogTag(aTag);
    }

    /**
     * Use to execute custom code on request failure.
     *
     * Invoked when the request could not be executed due to cancellation, a connectivity
     * problem or timeout. Because networks can fail during an exchange, it is possible
     * that the remote server accepted the request before the failure.
     *
     *
     * @param request the request that was cancelled or failed
     */
    public abstract void onFailure(Request request);

    /**
     * Final so that logging and connectivity handling always run before the subclass's
     * onFailure(Request).
     */
    @Override
    public final void onFailure(final Request request, IOException e) {
        STLogger.getInstance().logWebServiceCall(logTag, "Error Result: " + e.toString());
        STLogger.getInstance().logToConsole(logTag, "Error Result: " + e.toString());

        // Reinitialize clients on SSL handshake failure
        if(e instanceof SSLHandshakeException) {
            DispatchClient.initialize();
            ShiptrackClient.initialize();
        }
        // Cancels tagged requests first and then marks the app offline. From then on, WebClient
        // refuses cancelable requests until a response arrives.
        if(e instanceof UnknownHostException){
            //Cancel cancellable requests when no internet
            WebClient webClient = new WebClient(ShiptrackApp.getAppContext());
            webClient.cancel(WebClient.CANCELABLE_REQUEST_TAG);
            ShiptrackApp.setAppOnline(false);
        }

        // Execute custom failure handling
        onFailure(request);
    }

    /**
     * Use to execute custom code on request success.
     *
     * Invoked when an HTTP response has been successfully read from the remote server.
     * This is true even if the response content is null. Note that the remote server
     * may have given an application-layer error such as a 404, 500 or otherwise,
     * and that it is the responsibility of the caller to inspect the response code.
     *
     * @param response the HTTP response
     */
    public abstract void onSuccess(Response response) throws IOException;

    /**
     * Any response, including HTTP error codes, marks the app online again.
     */
    @Override
    public final void onResponse(Response response) throws IOException {
        STLogger.getInstance().logWebServiceCall(logTag, "Response received");
        STLogger.getInstance().logToConsole(logTag, "Response received");
        //network is alright
        ShiptrackApp.setAppOnline(true);

        // Execute custom success handling
        onSuccess(response);
    }
}
