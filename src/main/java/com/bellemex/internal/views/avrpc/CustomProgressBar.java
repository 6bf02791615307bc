/*
 * Draws a horizontal progress bar: a translucent background over the full measured size and a
 * filled bar whose width is progress divided by duration, times that width. Duration arrives in
 * milliseconds and is stored in seconds, so progress must be given in seconds for the ratio to
 * hold.
 */
package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.View;

public class CustomProgressBar extends View {

		private double progress;
		private double duration;

		private Paint progressPaint;
		private Paint backgroundPaint;
	
		private Rect rect;

		private int width;
		private int height;

		
		public CustomProgressBar(Context context) {
			super(context);
			init();
		}

		

		private void init() {
			progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			progressPaint.setColor(Color.parseColor("#1fb2ff"));
			progressPaint.setStyle(Style.FILL);	
			
			backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			backgroundPaint.setColor(Color.parseColor("#80000000"));
			backgroundPaint.setStyle(Style.FILL);
			
			rect = new Rect();		
			
		}
		
		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// With duration 90.5, progress 45.25 and width 400, the ratio is 0.5 and the bar is
			// 200 pixels wide; the cast truncates fractions.
			double progresswidth = (progress/duration) * width;			
			rect.set(0, 0, (int)progresswidth, height);
			
			// The background is drawn first so the progress fill paints over it.
			canvas.drawRect(0, 0, width, height, backgroundPaint);
			canvas.drawRect(rect, progressPaint);
			
		}



		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}



		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Takes the spec sizes whatever the measure mode, so the view fills the size its
			// parent offers.
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = MeasureSpec.getSize(heightMeasureSpec);
			
			setMeasuredDimension(width, height);
		}


		public void setDuration(int duration) {
			// Floating-point division keeps the milliseconds: 90500 becomes 90.5 seconds.
			this.duration = duration /1000.0;	
			invalidate();
			requestLayout();
		}
		
		/**
		 * Both setters invalidate to redraw with the new value and request a new layout.
		 */
		public void setprogress(double progress) {
			this.progress = progress;					
			invalidate();
			requestLayout();
		}
		
		
}
