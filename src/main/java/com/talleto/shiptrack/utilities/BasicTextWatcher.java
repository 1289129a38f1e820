/*
 * Base TextWatcher whose three callbacks are empty, so a subclass overrides only the one it needs
 * and runs the stored command from there.
 */
package com.talleto.shiptrack.utilities;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watcher holding the command that subclasses run as the text changes.
 */
public class BasicTextWatcher implements TextWatcher {
    /**
     * Protected so a subclass can run it from whichever callback it overrides.
     */
    protected ReversibleCommandInterface onTextChangedCommand;

    public BasicTextWatcher(ReversibleCommandInterface aCommand) {
        onTextChangedCommand = aCommand;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
