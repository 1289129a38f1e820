/*
 * Declares a callback taking a Class and an accessor returning an Android Context.
 */
package com.talleto.shiptrack.managers;

import android.content.Context;

public interface IBarcodeProcessor {
    void barcodeProcessed(Class<?> processorClass);
    Context getProcessorContext();
}
