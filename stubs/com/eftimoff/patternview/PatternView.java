/*
 * Stand-in for the third-party lock pattern view com.eftimoff.patternview.PatternView, which no
 * registry here serves: a plain 3 x 3 grid of dots, written from PatternActivity's calls only.
 */
package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternView extends View {

    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    private final List<Integer> mPattern = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener mListener;

    /**
     * This stub reads no custom XML attributes, so the grid is always 3 x 3 and the colours are
     * fixed at blue and grey, unlike the library's view, which takes its grid size and colours
     * from the layout.
     */
    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeWidth(8);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        mListener = listener;
    }

    /** The dots drawn, in order, each as its index 0 to 8 (row by row). */
    public String getPatternString() {
        StringBuilder pattern = new StringBuilder();
        for (int dot : mPattern) {
            pattern.append(dot);
        }
        return pattern.toString();
    }

    public void clearPattern() {
        mPattern.clear();
        invalidate();
    }

    private float dotX(int dot) {
        return getWidth() * (dot % 3 + 0.5f) / 3;
    }

    private float dotY(int dot) {
        return getHeight() * (dot / 3 + 0.5f) / 3;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 9f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            clearPattern();
        }
        for (int dot = 0; dot < 9; dot++) {
            if (!mPattern.contains(dot)
                    && Math.hypot(event.getX() - dotX(dot), event.getY() - dotY(dot)) < radius()) {
                mPattern.add(dot);
            }
        }
        invalidate();
        if (action == MotionEvent.ACTION_UP && !mPattern.isEmpty() && mListener != null) {
            mListener.onPatternDetected();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(Color.BLUE);
        for (int i = 1; i < mPattern.size(); i++) {
            int from = mPattern.get(i - 1), to = mPattern.get(i);
            canvas.drawLine(dotX(from), dotY(from), dotX(to), dotY(to), mPaint);
        }
        for (int dot = 0; dot < 9; dot++) {
            mPaint.setColor(mPattern.contains(dot) ? Color.BLUE : Color.GRAY);
            canvas.drawCircle(dotX(dot), dotY(dot), radius() / 2, mPaint);
        }
    }
}
