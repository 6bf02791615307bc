/*
 * An activity that closes itself when started without intent extras, then creates two main-looper
 * handlers and an image loader wired to an inner callback. On destroy it releases the back button,
 * clears the shared drawable cache, unbinds drawables under the root layout and nulls the UI
 * handler. The callback reads that field to decide whether to post.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.ImageLoader;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.widget.BackButton;

public class PlaceholderActivity extends Activity {
	private PlaceholderListener listener = new PlaceholderListener();
	private Handler workerHandler;
	private Handler uiHandler;
	private BackButton backButton;
	private ImageLoader loader = null;

	private void setupViews() {
	
	}
	
	private void setupListeners() {
	
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
		}
		setupViews();
		workerHandler = new Handler(Looper.getMainLooper());
		uiHandler = new Handler(Looper.getMainLooper()); 

		loader = new ImageLoader(this, listener);
		setupListeners();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null) {
			backButton.clear();
		}
		DrawableCache.getInstance().clearCache();
		UiUtils.unbindDrawables(findViewById(R.id.relativeLayout));
		backButton = null;
		// Nulling uiHandler makes the callback's null check fail, so image results that arrive
		// after destruction post nothing.
		uiHandler = null;
	}
	

	private class PlaceholderListener implements ImageLoader.Callback {
		@Override
		public void onImageFailed(String url) {
		}

		@Override
		public void onResult(String url) {
			// Posting only happens while the activity is not finishing and onDestroy has not yet
			// run.
			if (!isFinishing() && uiHandler != null) {
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
					}
				});

			}
		}
	}
}
