/*
 * Draws a 277-degree gauge with its gap at the bottom. A track arc is drawn first, then a progress
 * arc covering value percent of it. setValue stores and caps the value, then schedules a redraw,
 * and onDraw recomputes the geometry from the canvas size on every pass.
 */
package com.brirebex.smarthome.base.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 百分比圆弧
 */
public class TemperatureView extends View {

    /**
     * A percentage. The default of 50 draws half the arc before setValue is called.
     */
    int value = 50;

    /**
     * Computed in init from 7.5 dp. It is also the inset of the arc from the view's edges.
     */
    int strokeWidth = 0;

    Paint paint;
    RectF arcBounds;
    Path progressPath, trackPath;

    public TemperatureView(Context context) {
        this(context, null);
    }

    public TemperatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TemperatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    void init(AttributeSet attrs) {
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
        // One Paint is reused for both arcs; onDraw sets its colour before each arc.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        arcBounds = new RectF();
        progressPath = new Path();
        trackPath = new Path();

        strokeWidth = dpToPx(getContext(), 7.5f);
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel. At density 2,
     * 7.5 dp gives 15.0 + 0.5, which truncates to 15.
     */
    public static int dpToPx(Context context, float dp) {
        Resources resources = context.getResources();
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, resources.getDisplayMetrics()) + 0.5f);
    }

    public void setValue(int value) {
        // Only the upper end is capped, so 150 becomes 100. Negative values are stored, but onDraw
        // then draws no progress arc.
        this.value = value > 100 ? 100 : value;
        // invalidate is posted to the view's message queue, so setValue may be called off the UI
        // thread.
        post(this::invalidate);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        arcBounds.set(0, 0, width, height);
        // Draws into an offscreen layer over the whole canvas. The layer is composited back at
        // restoreToCount below.
        int count = canvas.saveLayer(arcBounds, paint, Canvas.ALL_SAVE_FLAG);

        // This comes to -228.5 degrees. Canvas angles run clockwise from the 3 o'clock position,
        // so the arc starts at 131.5 degrees (lower left). A 277-degree sweep ends at 48.5
        // degrees, which leaves an 83-degree gap centred at 90 degrees, the bottom.
        float startAngle = -(90 + 360 - 263 + (360 - 277) / 2f);
        int sweepAngle = 277;
        int outlineColour = Color.parseColor("#ff6dc0d7");
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(outlineColour);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is centred on the arc's path. Insetting by the full stroke width keeps the
        // stroke, including its round caps, inside the view.
        arcBounds.inset(strokeWidth, strokeWidth);
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);

        if (value > 0) {
            int progressColour = Color.parseColor("#ff00dc67");
            paint.setColor(progressColour);
            // Same start as the track, swept in proportion to value. For example, 50 gives 0.5 ×
            // 277 = 138.5 degrees, drawn over the track.
            canvas.drawArc(arcBounds, startAngle, (value / 100f) * sweepAngle, false,
                    paint);
        }

        // Restores the save count taken by saveLayer, which merges the layer onto the canvas.
        canvas.restoreToCount(count);
    }
}
