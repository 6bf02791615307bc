/*
 * An image view that flips a private selected flag each time a touch is released and stores an
 * index.
 */
package com.ralnovio.battleshipsworld.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SelectableImageView extends ImageView implements View.OnTouchListener {

	private boolean selected = false;
	private int index;


	public SelectableImageView(Context context) {
		super(context);
		setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Toggle the selection when the touch is released
		if(event.getAction() == MotionEvent.ACTION_UP) {
			selected = selected ? false : true;
		}
		// Returning false leaves the touch unconsumed, so click and other handlers still receive
		// it.
		return false;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	
}
