package com.ralnovio.battleshipsworld.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Finishes the bound activity when clicked; it has no click listener until bindActivity or
 * bindActivityWithTitle is called.
 */
public class BackButton extends Button {

	private Activity activity;
	private String title;

	/**
	 * Instantiates a new back button.
	 * 
	 * @param context
	 *            the context
	 */
	public BackButton(Context context) {
		super(context);
	}

	/**
	 * Instantiates a new back button.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public BackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Instantiates a new back button.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public BackButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void clear() {
		activity = null;
		title = null;
	}

	/**
	 * Each bind installs a new listener, replacing the previous one; this variant also resets any
	 * earlier title to null.
	 */
	public void bindActivity(final Activity activity) {
		this.activity = activity;
		title = null;
		this.setOnClickListener(new BackClickListener());
	}

	public void bindActivityWithTitle(final Activity activity, final String title) {
		this.activity = activity;
		this.title = title;
		this.setOnClickListener(new BackClickListener());
	}

	private final class BackClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			if (title!=null) {
				
			}
			// Closes the bound activity, returning the user to the previous screen.
			activity.finish();
		}

	}
}
