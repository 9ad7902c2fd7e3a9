/*
 * Draws a small animated level meter of four equal-width bars separated by 2 dp that together fill
 * the view's width. A size change recomputes the bar width and creates the paint. The bar colour
 * doubles as state: VideoSoundToggleListener reads it to tell muted (white) from unmuted (green).
 */
package com.fenvezo.sdk.remote.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class RandomBarView extends View {
    private Paint _barPaint;
    private float _viewHeight;
    private float _barWidth;
    private float _barSpacing = 5;
    private int _barCount = 4;
    private float _randomHeight;
    private int _barColor = Color.WHITE;

    public RandomBarView(Context context) {
        super(context);
        _barSpacing = dpToPx(context, 2);
    }

    // Each bar gets a random top edge; the view redraws itself every 300 ms
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < _barCount; i++) {
            _randomHeight = (float) (Math.random() * _viewHeight);
            canvas.drawRect(i * (_barWidth + _barSpacing), _randomHeight,
                    i * (_barWidth + _barSpacing) + _barWidth, _viewHeight, _barPaint);
        }
        postInvalidateDelayed(300);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        _viewHeight = this.getMeasuredHeight();
        // Example: width 100 px with 6 px spacing gives (100 - 3 * 6) / 4 = 20.5 px per bar.
        _barWidth = (this.getMeasuredWidth() - (_barCount - 1) * _barSpacing) / _barCount;
        initPaint();
    }

    public void initPaint() {
        _barPaint = new Paint();
        _barPaint.setColor(_barColor);
        _barPaint.setStyle(Paint.Style.FILL);
    }

    public void setBarColor(int color) {
        _barColor = color;
        // Before the first size change there is no paint; initPaint applies the stored colour when
        // it creates one.
        if (_barPaint != null) {
            _barPaint.setColor(color);
        }
    }

    public int getBarColor() {
        // Before initPaint has run this returns a fixed constant instead of a colour, which
        // matches neither white nor green.
        if (_barPaint == null) return -9999998;
        return _barPaint.getColor();
    }

    private static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 2 dp at density 2.75 gives
        // 5.5 + 0.5 = 6.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

}
