/*
 * Stand-in for the OpenIntents ColorSlider view (org.openintents.widget), written for this project
 * because no registry serves that library: a gradient between two colours along the view's longer
 * side. A touch picks the colour drawn at that position (channels mixed linearly, as the gradient is).
 */
package org.openintents.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSlider extends View {
    private final Paint mPaint = new Paint();
    private int mStart = Color.WHITE;
    private int mEnd = Color.BLACK;
    private OnColorChangedListener mListener;

    public ColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    public void setColors(int start, int end) {
        mStart = start;
        mEnd = end;
        invalidate();
    }

    private boolean isVertical() {
        return getHeight() > getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setShader(new LinearGradient(0, 0, isVertical() ? 0 : getWidth(), isVertical() ? getHeight() : 0,
                mStart, mEnd, Shader.TileMode.CLAMP));
        canvas.drawPaint(mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pos = isVertical() ? event.getY() / getHeight() : event.getX() / getWidth();
        float f = Math.max(0f, Math.min(1f, pos));
        int color = Color.BLACK;
        for (int shift = 0; shift < 24; shift += 8) {
            color |= Math.round(((mStart >> shift) & 0xff) * (1 - f) + ((mEnd >> shift) & 0xff) * f) << shift;
        }
        if (mListener != null) {
            mListener.onColorChanged(this, color);
            if (event.getAction() == MotionEvent.ACTION_UP) mListener.onColorPicked(this, color);
        }
        return true;
    }
}
