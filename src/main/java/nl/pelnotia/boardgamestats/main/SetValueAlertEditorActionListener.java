package nl.pelnotia.boardgamestats.main;

import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public final class SetValueAlertEditorActionListener implements TextView.OnEditorActionListener {
    public final AlertDialog f$0;

    public SetValueAlertEditorActionListener(AlertDialog alertDialog) {
        this.f$0 = alertDialog;
    }

    /**
     * The boolean comes straight from AppUtils. True tells the TextView the editor action was
     * consumed.
     */
    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        return AppUtils._lambda$setValueAlert$1(this.f$0, textView, i, keyEvent);
    }
}
