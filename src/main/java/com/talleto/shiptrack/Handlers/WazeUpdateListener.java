/*
 * Callbacks that WazeHandler makes for navigation status, connection status and ETA updates.
 */
package com.talleto.shiptrack.Handlers;

public interface WazeUpdateListener {
    void onWazeNavigationStatusChange(boolean navigating);
    void onWazeNavigationConnectionChange(boolean connected);
    void onWazeNavigationETAUpdate(int type, Integer value);
}
