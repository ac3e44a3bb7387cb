package nl.pelnotia.boardgamestats.main;

import android.content.DialogInterface;
import android.widget.EditText;

import java.math.BigDecimal;

public final class SetValueAlertClickListener implements DialogInterface.OnClickListener {
    public final String f$0;
    public final AppUtils.SetValueCallback f$1;
    public final EditText f$2;
    public final BigDecimal f$3;

    public SetValueAlertClickListener(String str, AppUtils.SetValueCallback setValueCallback, EditText editText, BigDecimal bigDecimal) {
        this.f$0 = str;
        this.f$1 = setValueCallback;
        this.f$2 = editText;
        this.f$3 = bigDecimal;
    }

    /**
     * Dialog button handler. It passes the captured string, callback, EditText and BigDecimal,
     * plus the clicked dialog and button index, to AppUtils._lambda$setValueAlert$0.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AppUtils._lambda$setValueAlert$0(this.f$0, this.f$1, this.f$2, this.f$3, dialogInterface, i);
    }
}
