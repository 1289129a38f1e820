/*
 * Records touch strokes into one Path: a down event starts a subpath, and move and up events
 * extend it with straight segments. Each handled event redraws the view. The same path and paint
 * draw the strokes on screen and into the bitmap from getSignature, and clear empties the path and
 * tells the listener.
 */
package com.talleto.signaturepad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pad that draws the strokes touched on it; getSignature gives them on white.
 */
public class SignaturePad extends View {

    public interface OnSignedListener {
        void onSigned();

        void onClear();
    }

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSignedListener onSignedListener;

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnSignedListener(OnSignedListener listener) {
        onSignedListener = listener;
    }

    public void clear() {
        path.reset();
        invalidate();
        if (onSignedListener != null) onSignedListener.onClear();
    }

    public Bitmap getSignature() {
        // Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a zero size, as
        // happens before the view is laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                // Fires on every lift, so the listener hears once per stroke, not once per
                // signature.
                if (onSignedListener != null) onSignedListener.onSigned();
                break;
            // Other actions, such as cancel, are not consumed and cause no redraw.
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
