/*
 * NumberPicker subclass that moves to a value with the picker's own step animation and reports
 * touch start and end to a listener of its own type. animatePickerToValue reaches the framework's
 * private one-step method through reflection and falls back to a plain setValue when that fails.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.NumberPicker;

import java.lang.reflect.Method;

public class MyNumberPicker extends NumberPicker {

    public MyNumberPicker(Context context) {
        super(context);
    }

    public MyNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyNumberPicker(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Jumps to one step short of the target, then animates only the last step. For example, from 3
     * to 7 it sets 6 and animates up to 7, while from 7 to 6 it only animates down. Any reflection
     * failure sets the value directly.
     */
    public void animatePickerToValue(int value) {
        int current = this.getValue();
        if (current == value) return;
        try {
            Method m = NumberPicker.class.getDeclaredMethod("changeValueByOne", boolean.class);
            m.setAccessible(true);
            boolean up = value > current;
            if (value - current > 1) setValue(value - 1);
            else if (current - value > 1) setValue(value + 1);
            m.invoke(this, up);
        } catch (Exception e) {
            this.setValue(value);
        }
    }

    /**
     * Shares its name with View.OnTouchListener but is a separate type, so setOnTouchListener
     * below overloads the View method rather than overriding it.
     */
    public interface OnTouchListener {
        void touchStarted();

        void touchFinished();
    }

    private OnTouchListener onTouchListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (onTouchListener != null) onTouchListener.touchStarted();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (onTouchListener != null) onTouchListener.touchFinished();
        }
        // The event still goes to NumberPicker, so scrolling and the return value are unchanged.
        return super.onTouchEvent(event);
    }

    public void setOnTouchListener(OnTouchListener listener) {
        this.onTouchListener = listener;
    }
}
