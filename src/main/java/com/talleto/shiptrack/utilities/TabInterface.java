package com.talleto.shiptrack.utilities;

/**
 * A tab of the main screen that wants to know when it is selected.
 */
public interface TabInterface {
    void onTabSelected();
}
