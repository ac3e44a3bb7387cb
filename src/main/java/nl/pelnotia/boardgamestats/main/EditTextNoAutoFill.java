/*
 * Text field that opts out of autofill; the constructors only pass through so it can be built in
 * code or from layout XML.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextNoAutoFill extends AppCompatEditText {
    public EditTextNoAutoFill(Context context) {
        super(context);
    }

    public EditTextNoAutoFill(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextNoAutoFill(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getAutofillType() {
        // AUTOFILL_TYPE_NONE exists from Android O, so older versions keep the default type.
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? View.AUTOFILL_TYPE_NONE : super.getAutofillType();
    }
}
