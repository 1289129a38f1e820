/*
 * Login outcome callbacks, adding success and failure to network-error notification.
 */
package com.talleto.shiptrack.services.web.listeners;

public interface LoginListener extends NetworkListener {

    void onSuccess();
    void onFailure();
}
