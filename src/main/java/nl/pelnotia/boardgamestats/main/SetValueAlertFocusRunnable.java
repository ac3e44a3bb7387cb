/*
 * Delays the set-value dialog's focus step until whoever holds this Runnable runs it. Each run
 * repeats the step on the same EditText.
 */
package nl.pelnotia.boardgamestats.main;

import android.widget.EditText;

public final class SetValueAlertFocusRunnable implements Runnable {
    public final EditText valueEdit;

    public SetValueAlertFocusRunnable(EditText valueEdit) {
        this.valueEdit = valueEdit;
    }

    @Override
    public final void run() {
        // Acts on the captured EditText through AppUtils.onSetValueAlertFocus.
        AppUtils.onSetValueAlertFocus(this.valueEdit);
    }
}
