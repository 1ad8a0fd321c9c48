/*
 * Stand-in for the OpenIntents ColorCircle view (org.openintents.widget), written for this project
 * because no registry serves that library: a hue ring with the held colour in its centre. Touching
 * the ring picks the hue at that angle (full saturation and value).
 */
package org.openintents.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorCircle extends View {
    private static final int[] HUES = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
            Color.MAGENTA, Color.RED };

    private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangedListener mListener;

    public ColorCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRing.setStyle(Paint.Style.STROKE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    /** Shows the colour; listeners are not told. */
    public void setColor(int color) {
        mCenter.setColor(color);
        invalidate();
    }

    public int getColor() {
        return mCenter.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        // The sweep starts at 3 o'clock and runs clockwise, as the angle in onTouchEvent does.
        mRing.setShader(new SweepGradient(cx, cy, HUES, null));
        mRing.setStrokeWidth(r / 4);
        canvas.drawCircle(cx, cy, r * 7 / 8, mRing);
        canvas.drawCircle(cx, cy, r / 2, mCenter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        // A touch inside the centre keeps the colour; lifting the finger picks it.
        if (Math.hypot(dx, dy) > Math.min(getWidth(), getHeight()) / 4f) {
            float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
            setColor(Color.HSVToColor(new float[] { hue, 1f, 1f }));
            if (mListener != null) mListener.onColorChanged(this, getColor());
        }
        if (mListener != null && event.getAction() == MotionEvent.ACTION_UP) mListener.onColorPicked(this, getColor());
        return true;
    }
}
