/*
 * Command that can be run and reverted, as NonEmptyTextWatcher uses.
 */
package com.talleto.shiptrack.utilities;

public interface ReversibleCommandInterface {
    void execute();

    void undo();
}
