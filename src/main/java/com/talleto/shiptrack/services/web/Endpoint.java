package com.talleto.shiptrack.services.web;

public abstract class Endpoint {

    public static final String SHIPTRACK_ENDPOINT_PREFERENCE_KEY = "ShipTrackEndpointPreferenceKey";

    /**
     * @return The active endpoint that networking will use to reach the various hosts
     */
    public abstract String getUrl();

    /**
     * @return The active endpoint appended by a given request
     */
    public String getMethodUrl(String path) {
        // Appended without a separator, so the base URL must end in "/", as DISPATCH_CLIENT_PATH
        // does.
        return getUrl() + path;
    }

    public static String getEndpointPrefix(String endpoint, String endpointPath) {
        // A null or empty endpoint yields "" rather than endpointPath alone.
        if (endpoint == null || endpoint.isEmpty()) {
            return "";
        }
        return endpoint + endpointPath;
    }
}
