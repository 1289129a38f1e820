/*
 * Lets an object receive back-button presses passed on to it.
 */
package com.talleto.shiptrack.views;

public interface IHardButtonHandler {
    void onBackPressed();
}
