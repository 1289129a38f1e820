/*
 * Builds each backend service's base URL from a format with one slot for an environment prefix,
 * which is read from shared preferences or passed in. Each constant pairs its format with the
 * separator placed between that prefix and the host name. getTrustedUrls formats every constant
 * for the currently stored environment and collects the results into a read-only set.
 */
package com.talleto.shiptrack.services.web.enums;

import android.content.Context;
import android.os.Build;
import android.util.ArraySet;

import com.talleto.shiptrack.application.ShiptrackApp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public enum DefaultAPI {

    ENDPOINT_MANAGER(
        "https://%1$sem.vendorapi.example/api/Mobile/",
        "-"
    ),

    SHIPTRACK(
        "https://%1$svendorapi.example",
        "."
    ),

    DISPATCH(
        "https://%1$sdispatch.vendorapi.example",
        "-"
    ),

    PORTAL(
        "https://%1$sportal.vendorapp.example",
        "-"
    );

    private final String urlFormat;
    private final String environmentSeparator;

    public static Set<String> getTrustedUrls(Context aContext) {
        final String aEnvironmentEndpoint =
                ShiptrackApp.getSharedPrefs(aContext).getString(ShiptrackApp.SHIPTRACK_ENDPOINT_PREFERENCE_KEY, null);

        final Set<String> trustedUrls;
        // ArraySet exists only from API 23, so older devices fall back to HashSet; either way the
        // set is wrapped read-only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            trustedUrls = new ArraySet<>();
        } else {
            trustedUrls = new HashSet<>();
        }

        for (DefaultAPI defaultAPI : DefaultAPI.values()) {
            trustedUrls.add(defaultAPI.formatUrl(aEnvironmentEndpoint));
        }

        return Collections.unmodifiableSet(trustedUrls);
    }

    DefaultAPI(String aUrlFormat, String anEnvironmentSeparator) {
        urlFormat = aUrlFormat;
        environmentSeparator = anEnvironmentSeparator;
    }

    public String formatUrl(Context aContext) {
        return formatUrl(ShiptrackApp.getSharedPrefs(aContext)
                .getString(ShiptrackApp.SHIPTRACK_ENDPOINT_PREFERENCE_KEY, null)
        );
    }

    public String formatUrl(String anEnvironmentEndpoint) {

        // The value is trimmed, and a null or blank value leaves the slot empty. Example: " qa "
        // becomes "qa-" before the host for DISPATCH and "qa." for SHIPTRACK.
        StringBuilder separableEndpoint = new StringBuilder();
        if (anEnvironmentEndpoint != null) {
            anEnvironmentEndpoint = anEnvironmentEndpoint.trim();
            if (!anEnvironmentEndpoint.isEmpty()) {
                separableEndpoint
                        .append(anEnvironmentEndpoint)
                        .append(environmentSeparator);
            }
        }

        return String.format(Locale.CANADA, urlFormat, separableEndpoint.toString());
    }
}
