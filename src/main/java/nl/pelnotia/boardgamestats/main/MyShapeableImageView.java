/*
 * ShapeableImageView whose drawing does not let runtime exceptions escape. Its one override,
 * onDraw, draws once more with the no-avatar image when the shown bitmap has been recycled. Any
 * other failure is logged and reported to Crashlytics instead of being thrown.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import nl.pelnotia.boardgamestats.R;

public class MyShapeableImageView extends ShapeableImageView {

    public MyShapeableImageView(@NonNull Context context) {
        super(context);
    }

    public MyShapeableImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyShapeableImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {
            Log.d(this.getClass().getName(), "onDraw exception: " + e);
            try {
                Drawable drawable = this.getDrawable();
                // Only a recycled bitmap is handled by swapping the image; any other failure is
                // rethrown to the catch below.
                if (drawable instanceof BitmapDrawable &&
                        ((BitmapDrawable) drawable).getBitmap() != null &&
                        ((BitmapDrawable) drawable).getBitmap().isRecycled()
                ) {
                    //found a recycled bitmap, reset the image and try again
                    this.setImageResource(R.drawable.no_avatar);
                    super.onDraw(canvas);
                } else throw e;
            } catch (RuntimeException e2) {
                // Exceptions from the rethrow and from the second draw both end here, so onDraw
                // never passes a RuntimeException on to its caller.
                Log.d(this.getClass().getName(), "ignoring onDraw exception: " + e2);
                FirebaseCrashlytics.getInstance().recordException(e2);
            }
        }
    }
}
