/*
 * Passes an editor action from the set-value EditText, together with the kept AlertDialog, to
 * AppUtils.onSetValueAlertEditorAction. Whatever that returns becomes the "consumed" answer to the
 * keyboard.
 */
package nl.pelnotia.boardgamestats.main;

import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public final class SetValueAlertEditorActionListener implements TextView.OnEditorActionListener {
    public final AlertDialog dialog;

    public SetValueAlertEditorActionListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        return AppUtils.onSetValueAlertEditorAction(this.dialog, textView, actionId, keyEvent);
    }
}
