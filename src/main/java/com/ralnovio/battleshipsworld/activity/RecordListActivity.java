/*
 * An activity that, once created with intent extras, asks the server for the opponents of the
 * stored account email. It parses the pipe-separated reply into opponent users sorted by email.
 * The request passes on the allow_http preference. Teardown matches the image-loader pattern:
 * onDestroy releases the back button, clears the shared drawable cache, unbinds the root layout's
 * drawables and nulls the UI handler that the image callback checks before posting.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.OpponentUser;
import com.ralnovio.battleshipsworld.OpponentUserEmailComparator;
import com.ralnovio.battleshipsworld.OpponentUserFactory;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.ImageLoader;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.widget.BackButton;

import java.util.ArrayList;
import java.util.Collections;

public class RecordListActivity extends Activity {
	private ListLoadListener listener = new ListLoadListener();
	private Handler workerHandler;
	private Handler uiHandler;
	private BackButton backButton;
	private ImageLoader loader = null;

	private void fetchRecords() {
		// The account email falls back to the empty string and allow_http to false when the
		// preferences lack them.
		ServerRequests.loadOpponents(this,
				PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getString("email", ""), PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getBoolean("allow_http", false),
				new ServerRequests.ResultCallback() {

					@Override
					public void onError(final ServerException exception) {
					}

					@Override
					public void onResult(final String result) {
						if (result != null) {
							// split takes a regular expression, so the pipe is escaped; "a|b|c"
							// yields three records, while a reply with no pipe yields one record
							// holding the whole string.
							final String[] individuals = result.split("\\|");
							final ArrayList<OpponentUser> users = new ArrayList<OpponentUser>();
							for (int i = 0; i < individuals.length; i++) {
								final OpponentUser user = OpponentUserFactory
										.parse(individuals[i]);
								// Null parse results are dropped, so the list can hold fewer users
								// than there were records.
								if (user != null) {
									users.add(user);
								}
							}
							// Sorting by the email comparator orders users by email regardless of
							// their order in the reply.
							Collections.sort(users,
									new OpponentUserEmailComparator());
						}
					}
				});

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
		}
		workerHandler = new Handler(Looper.getMainLooper());
		uiHandler = new Handler(Looper.getMainLooper()); 

		loader = new ImageLoader(this, listener);
		// The fetch starts at the end of onCreate, after the handlers and loader exist; its reply
		// comes back through the anonymous result callback.
		fetchRecords();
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
		uiHandler = null;
	}
	

	private class ListLoadListener implements ImageLoader.Callback {
		@Override
		public void onImageFailed(String url) {
		}

		@Override
		public void onResult(String url) {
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
