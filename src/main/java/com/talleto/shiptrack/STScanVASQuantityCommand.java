/*
 * Reversible command that marks the extras screen's quantity as valid on execute and invalid on
 * undo; the add handler refuses to add while it is unset.
 */
package com.talleto.shiptrack;

import com.talleto.shiptrack.utilities.ReversibleCommandInterface;

class STScanVASQuantityCommand implements ReversibleCommandInterface {

    final STScanVAS activity;

    STScanVASQuantityCommand(STScanVAS activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        this.activity.hasEnteredValidQuantity = true;
    }

    @Override
    public void undo() {
        this.activity.hasEnteredValidQuantity = false;
    }

}
