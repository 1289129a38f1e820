/*
 * Wraps an OkHttp 2 client with 30-second connect, read and write timeouts and no retry on
 * connection failure. Callers take a Request.Builder from prepare, which restores the TLS settings
 * captured at construction and fills in the endpoint's URL, then send the built request through
 * enqueue or one of the two call methods. Each send path checks the app's online flag first. A
 * request tagged as cancellable is not sent while offline, and its callback gets an
 * UnknownHostException for the request's host instead.
 */
package com.talleto.shiptrack.services.web;

import android.content.Context;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.services.web.listeners.WebServiceCallback;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Web client inheriting from OkHttpClient to expose HttpClient settings [read/write timeouts]
 */
public class WebClient extends OkHttpClient {

    private static final String LOG_TAG = "WebClient";

    static final String BASIC_AUTH_HEADER = "Authorization";
    static final String TRANSACTION_DATE_TIME_HEADER = "TranDateTime";

    static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    static final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/x-markdown; charset=utf-8");

    /**
     * Applied to connect, read and write separately, so each phase gets 30000 ms rather than the
     * whole exchange.
     */
    static final int WEB_CLIENT_TIMEOUT = 1000 * 30;//Milliseconds
    public static final String CANCELABLE_REQUEST_TAG = "cancellable";

    /**
     * May be null when built through the one-argument constructor; prepare(String) then yields a
     * builder without a URL.
     */
    private Endpoint endpoint;
    private final SSLSocketFactory defaultSslSocketFactory;
    private final HostnameVerifier defaultHostnameVerifier;

    public WebClient(Context aContext) {
        this(aContext, null);
    }

    WebClient(Context aContext, Endpoint anEndpoint) {
        this(aContext, anEndpoint, WEB_CLIENT_TIMEOUT);
    }

    WebClient(Context aContext, Endpoint anEndpoint, int aTimeout) {
        setEndpoint(anEndpoint);

        // Setup client with required timeouts
        setConnectTimeout(aTimeout, TimeUnit.MILLISECONDS);
        setReadTimeout(aTimeout, TimeUnit.MILLISECONDS);
        setWriteTimeout(aTimeout, TimeUnit.MILLISECONDS);

        // Do not retry on connection failure.
        setRetryOnConnectionFailure(false);

        defaultSslSocketFactory = getSslSocketFactory();
        defaultHostnameVerifier = getHostnameVerifier();
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    /**
     * Set endpoint
     */
    void setEndpoint(Endpoint anEndpoint) {
        endpoint = anEndpoint;
    }

    public Request.Builder prepare(String aMethod) {
        return prepare(endpoint, aMethod);
    }

    public Request.Builder prepare(Endpoint anEndpoint, String aMethod) {

        // Restoring the factory and verifier captured at construction keeps any TLS setting
        // changed on this client later from carrying over to the next prepared request.
        setSslSocketFactory(defaultSslSocketFactory);
        setHostnameVerifier(defaultHostnameVerifier);

        Request.Builder request = new Request.Builder();

        // With no endpoint, or when the endpoint gives a null or empty URL, the builder comes back
        // without a URL, and the caller must set one before build().
        if (anEndpoint == null) {
            return request;
        }
        String url = anEndpoint.getMethodUrl(aMethod);

        return url != null && !url.equals("")
                ? request.url(url)
                : request;
    }

    /**
     * Executes requests Asynchronously and returns response data to supplied callback.
     * Cancelable requests will not be enqueued if there is an internet connection problem.
     *
     * @param aRequest           request to be enqueued
     * @param networkCallListener callback receiving the response data.
     *                           Receives a failure if no Internet connection.
     */
    void enqueue(Request aRequest, WebServiceCallback networkCallListener) {
        if(aRequest == null) { return; }

        // Non-cancellable requests are sent even when the app is marked offline; a request tagged
        // "cancellable" while offline goes straight to the failure branch below.
        if (ShiptrackApp.isAppOnline() || !isCancelableRequest(aRequest)) {
            Log.i(LOG_TAG, "Request enqueued to: " + aRequest.urlString());
            // Since WebClient extends OkHttpClient, the instanceof test is true here, so the call
            // is always created through OkHttp2Instrumentation.
            Call call = !(this instanceof OkHttpClient) ? newCall(aRequest)
                    : OkHttp2Instrumentation.newCall(this, aRequest);
            call.enqueue(networkCallListener);
            return;
        }

        // The failure is reported at once on the calling thread, with the host as the exception
        // message; a WebServiceCallback receiving it cancels cancellable requests on a new
        // WebClient and marks the app offline.
        if (networkCallListener != null) {
            networkCallListener.onFailure(
                    aRequest,
                    new UnknownHostException(aRequest.url().getHost())
            );
        }
    }

    /**
     * Executes request Synchronously and returns boolean status of operation as completion status with supplied Callback
     *
     * @param aRequest           request
     * @param userCallback callback to provide response data
     * @return true if a response was received, else false
     */
    public boolean call(Request aRequest, Callback userCallback) {
        if(aRequest == null) { return false; }
        boolean hasUserCallback = userCallback != null;
        // Stays false unless execute() returns, so true means a response arrived, whatever its
        // HTTP status code.
        boolean status = false;

        if (ShiptrackApp.isAppOnline() || !isCancelableRequest(aRequest)) {
            Log.i(LOG_TAG, "Request called: " + aRequest.urlString());
            Call call = !(this instanceof OkHttpClient) ? newCall(aRequest)
                    : OkHttp2Instrumentation.newCall(this, aRequest);
            // An IOException thrown by userCallback.onResponse or by closing the body is caught
            // here too, leaving status false and calling onFailure even after onResponse ran.
            try {
                Response response = call.execute();
                if (hasUserCallback) {
                    userCallback.onResponse(response);
                } else {
                    // Nobody reads the body, so it is closed to free the connection.
                    response.body().close();
                }

                status = true;
            } catch (IOException error) {
                if (hasUserCallback) {
                    userCallback.onFailure(aRequest, error);
                }
            }
            return status;
        }

        if (hasUserCallback) {
            userCallback.onFailure(
                    aRequest,
                    new UnknownHostException(aRequest.url().getHost())
            );
        }
        return status;
    }

    /**
     * Executes request Synchronously with custom handling network errors
     *
     * @param aRequest           request
     * @return response, or null on failure
     */
    public Response call(Request aRequest) throws IOException {
        if(aRequest == null) { return null; }

        // The stub adds no handling of its own; passing results to it runs WebServiceCallback's
        // final onResponse and onFailure, which log the outcome and update the app's online flag.
        WebServiceCallback networkCallListener = new WebServiceCallback("Stub") {
            @Override
            public void onFailure(Request request) {
                Log.d(LOG_TAG, "Stub");
            }

            @Override
            public void onSuccess(Response response) {
                Log.d(LOG_TAG, "Stub");
            }
        };

        if (ShiptrackApp.isAppOnline() || !isCancelableRequest(aRequest)) {
            Log.i(LOG_TAG, "Request called: " + aRequest.urlString());
            Call call = !(this instanceof OkHttpClient) ? newCall(aRequest)
                    : OkHttp2Instrumentation.newCall(this, aRequest);
            try {
                Response response = call.execute();
                networkCallListener.onResponse(response);
                // The response is returned open, so the caller must read and close its body.
                return response;
            } catch (IOException error) {
                networkCallListener.onFailure(aRequest, error);
                return null;
            }
        }

        // The stub's failure path runs here too, so the app stays marked offline, and null is
        // returned.
        networkCallListener.onFailure(
                aRequest,
                new UnknownHostException(aRequest.url().getHost())
        );
        return null;
    }

    // ********************************************************************************** Private
    //

    private boolean isCancelableRequest(Request aRequest) {
        // Matches only when the tag equals the constant exactly; a request with no tag is not
        // cancellable.
        return aRequest != null && CANCELABLE_REQUEST_TAG.equals(aRequest.tag());
    }
}
