package com.talleto.shiptrack.utilities;

/**
 * Text watcher that executes its command when text is not empty and undoes it otherwise.
 */
public class NonEmptyTextWatcher extends BasicTextWatcher {
    public NonEmptyTextWatcher(ReversibleCommandInterface aCommand) {
        super(aCommand);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (onTextChangedCommand == null) { return; }

        // Any character, even whitespace, counts as non-empty. This runs on every change, so
        // execute or undo may repeat.
        if (s.length() > 0) {
            onTextChangedCommand.execute();
        } else {
            onTextChangedCommand.undo();
        }
    }
}
