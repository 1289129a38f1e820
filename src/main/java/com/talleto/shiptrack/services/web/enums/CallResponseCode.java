/*
 * Enumerates call outcome values: success, failure, network error and canceled.
 */
package com.talleto.shiptrack.services.web.enums;

public enum CallResponseCode {
    SUCCESS,
    FAILURE,
    NETWORK_ERROR,
    CANCELED
}
