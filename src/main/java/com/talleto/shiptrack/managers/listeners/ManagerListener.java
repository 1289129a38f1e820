/*
 * Callbacks a manager invokes when it starts and when it stops.
 */
package com.talleto.shiptrack.managers.listeners;

public interface ManagerListener {
    void onStart();

    void onStop();
}
