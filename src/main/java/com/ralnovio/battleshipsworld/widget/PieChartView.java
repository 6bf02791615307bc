package com.ralnovio.battleshipsworld.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Displays a filled in pie chart with a set percentage value.
 * 
 */
public class PieChartView extends View {
    /**
     * Stored as a fraction from 0 to 1, not as a percent.
     */
    private float percentage = 0f;
    private Paint backgroundPaint;
    private Paint fillPaint;
    private Paint outlinePaint;
    private RectF bounds;

    /**
     * Instantiates a new pie chart view.
     * 
     * @param context
     *            the context
     */
    public PieChartView(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Instantiates a new pie chart view.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        this.setPadding(4, 4, 4, 4);

        fillPaint = new Paint();
        fillPaint.setColor(Color.argb(255, 200, 243, 206));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(1.5f);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.argb(255, 255, 102, 102));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStrokeWidth(1.5f);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        // Set color.
        outlinePaint.setColor(Color.BLACK);
        // Set width.
        outlinePaint.setStrokeWidth(2f);
        bounds = new RectF();

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int w = this.getWidth();
        // Set the area the pie will be drawn into.
        bounds.set(0, 0, 0 + w, 0 + w);
        // An angle of -90 starts at 12 o'clock. The full red disc is drawn first, then the green
        // share sweeps clockwise over it; 25 percent gives a 90 degree sweep.
        canvas.drawArc(bounds, -90f, 360f, true, backgroundPaint);
        if (percentage != 0f) {
            canvas.drawArc(bounds, -90f, 360f * percentage, true, fillPaint);
        }

        // Draw a circle outline around the pie.
        canvas.drawCircle(w / 2, w / 2, (w - 2) / 2, outlinePaint);

    }

    /**
     * Sets the percentage.
     * 
     * @param percentage
     *            the percentage 0-100.
     */
    public void setPercentage(float percentage) {
        // Input 0-100 becomes 0-1 with no clamping; 150 gives a 540 degree sweep, which draws the
        // whole disc.
        this.percentage = percentage / 100f;
        this.invalidate();
    }
}
