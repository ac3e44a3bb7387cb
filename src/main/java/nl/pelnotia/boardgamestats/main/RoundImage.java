/*
 * The bitmap is set as a shader on the main paint, so filling an oval with that paint shows the
 * bitmap only inside the oval, while a second stroke-only paint draws the ring. Alpha and the
 * color filter act on the bitmap paint alone, never on the ring, and the border setters redraw at
 * once.
 */
package nl.pelnotia.boardgamestats.main;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap clipped to a circle, with an optional ring of the given color and width around it.
 */
public class RoundImage extends Drawable {

    private final Bitmap mBitmap;
    private final Paint mPaint;
    private final Paint mBorderPaint;
    private final RectF mRectF = new RectF();
    private int mBorderWidth;

    public RoundImage(Bitmap bitmap) {
        mBitmap = bitmap;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // CLAMP repeats edge pixels past the bitmap, which never shows because the oval stays
        // within the bitmap's rectangle.
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidateSelf();
    }

    /**
     * The width is kept in a field as well so draw can skip the ring at 0 and work out its inset.
     */
    public void setBorderWidth(int width) {
        mBorderWidth = width;
        mBorderPaint.setStrokeWidth(width);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The bitmap is scaled into the drawable's bounds, the ring is drawn inside them.
        float width = getBounds().width() > 0 ? getBounds().width() : mBitmap.getWidth();
        // Empty bounds fall back to the bitmap's own size, giving scale 1; bounds 200 wide on a
        // 100-pixel bitmap give scale 2.
        float height = getBounds().height() > 0 ? getBounds().height() : mBitmap.getHeight();
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(width / mBitmap.getWidth(), height / mBitmap.getHeight());
        mRectF.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        canvas.drawOval(mRectF, mPaint);
        canvas.restore();
        if (mBorderWidth > 0) {
            // A stroke is centred on its path, so insetting by half the width keeps the whole ring
            // inside the bounds: width 4 insets the oval by 2 on each side.
            float inset = mBorderWidth / 2f;
            mRectF.set(getBounds().left + inset, getBounds().top + inset,
                    getBounds().left + width - inset, getBounds().top + height - inset);
            canvas.drawOval(mRectF, mBorderPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (mPaint.getAlpha() != alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }
}
