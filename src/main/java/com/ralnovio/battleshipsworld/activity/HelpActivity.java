/*
 * Shows the help page named by R.string.help_url in a WebView with JavaScript enabled, covered by
 * a non-cancelable progress dialog while it loads. A load error shows a message dialog. onStart
 * closes the screen when no credentials are stored. onDestroy detaches the chrome client, destroys
 * the WebView and dismisses the dialog.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.widget.BackButton;

public class HelpActivity extends Activity {

	private BackButton backButton;
	private WebView webView;
	private ProgressDialog progressDialog;

	private void initViews() {
		setContentView(R.layout.help);
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.loadUrl(getString(R.string.help_url));
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		final ProgressDialog progressDialog = new ProgressDialog(this);
		this.progressDialog = progressDialog;
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCancelable(false);
		final Activity activity = this;
		webView.setWebChromeClient(new WebChromeClient() {
			// show() runs on every progress callback, and the dialog is dismissed only at 100.
			// Window progress is the page progress times 100, so 50 percent becomes 5000 out of
			// 10000.
			public void onProgressChanged(WebView view, int progress) {
				progressDialog.show();
				progressDialog.setProgress(0);
				activity.setProgress(progress * 100);
				if (progress == 100 && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView webview, int errorCode,
					String description, String failingUrl) {
				UiUtils.showMessage(activity,
						HelpActivity.this.getString(R.string.battleships_world),
						"Trouble getting the web page, please try later.");
			}
		});
	}

	private void checkLoggedIn() {
		if (PreferenceManager.getDefaultSharedPreferences(this).getString(
				"email", "").equals("")
				|| PreferenceManager.getDefaultSharedPreferences(this)
						.getString("password", "").equals("")) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// The chrome client is removed before destroy so that no further progress callback
			// reaches the dialog.
			webView.setWebChromeClient(null);
			webView.destroy();
		}
		webView = null;
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
		if (backButton != null)
			backButton.clear();
		backButton = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isFinishing()) {

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!isFinishing()) {
			checkLoggedIn();
		}
	}
}
