/*
 * Callback with a plain execute and one taking variable arguments.
 */
package com.talleto.shiptrack.utilities;

public interface STCallback {
    void execute();
    void executeWithParams(Object...params);
}
