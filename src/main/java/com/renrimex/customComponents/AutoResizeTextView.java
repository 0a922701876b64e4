/*
 * Shrinks the text one pixel at a time from the last size set, to no less than about half, until
 * the whole text fits on one line within the padded width. It refits on each size change, text
 * change or new width.
 */
package com.renrimex.customComponents;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, down to half of its set size, until one line fits its width.
 */
public class AutoResizeTextView extends TextView {
    /**
     * In pixels; the ceiling fit starts from.
     */
    private float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fit();
    }

    private void fit() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before layout the width is zero, so fitting waits for onSizeChanged.
        if (width <= 0 || maxTextSize <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // e.g. from 40 px the loop stops at 20 px at the latest, even if the text still overflows.
        while (size > maxTextSize / 2 && paint.measureText(getText().toString()) > width) {
            size -= 1;
            paint.setTextSize(size);
        }
        if (size != getTextSize()) {
            // Calls the parent's setter so shrinking does not overwrite the ceiling; skipped when
            // unchanged to avoid a needless relayout.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
