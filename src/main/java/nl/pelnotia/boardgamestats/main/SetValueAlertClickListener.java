package nl.pelnotia.boardgamestats.main;

import android.content.DialogInterface;
import android.widget.EditText;

import java.math.BigDecimal;

public final class SetValueAlertClickListener implements DialogInterface.OnClickListener {
    public final String puretext;
    public final AppUtils.SetValueCallback callback;
    public final EditText valueEdit;
    public final BigDecimal decimal;

    public SetValueAlertClickListener(String puretext, AppUtils.SetValueCallback callback, EditText valueEdit, BigDecimal decimal) {
        this.puretext = puretext;
        this.callback = callback;
        this.valueEdit = valueEdit;
        this.decimal = decimal;
    }

    /**
     * Dialog button handler. It passes the captured string, callback, EditText and BigDecimal,
     * plus the clicked dialog and button index, to AppUtils.onSetValueAlertOk.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        AppUtils.onSetValueAlertOk(this.puretext, this.callback, this.valueEdit, this.decimal, dialogInterface, which);
    }
}
