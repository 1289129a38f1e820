package com.talleto.shiptrack.services.web.listeners;

/**
 * Listener notified of network errors.
 */
public interface NetworkListener {
    /**
     * Called on a network error. No details of the error are passed.
     */
    void onNetworkError();
}
