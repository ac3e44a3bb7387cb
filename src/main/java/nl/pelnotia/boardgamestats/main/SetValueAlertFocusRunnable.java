package nl.pelnotia.boardgamestats.main;

import android.widget.EditText;

public final class SetValueAlertFocusRunnable implements Runnable {
    public final EditText f$0;

    public SetValueAlertFocusRunnable(EditText editText) {
        this.f$0 = editText;
    }

    @Override
    public final void run() {
        // Acts on the captured EditText through AppUtils._lambda$setValueAlert$2.
        AppUtils._lambda$setValueAlert$2(this.f$0);
    }
}
