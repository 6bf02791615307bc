/*
 * Shows a full-screen, title-less, non-cancelable dialog with a transparent background that can
 * close itself after a delay. A Handler made at construction runs the timed steps. onStart fixes
 * the delay, using 3000 ms when none is set, and with auto-close on it schedules the closing
 * runnable. startAutoDialogClosing can also schedule that runnable, and pauseAutoDialogClosing,
 * forceStopSpalshDialog and cleanUp cancel it. Dismissing and detaching post onSplashClosing and
 * onSplashClosed to the listener.
 */
package com.bellemex.internal.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bellemex.internal.interfaces.WSSplashListener;

/**
 * @hide
 */
public final class SplashDialog extends Dialog {
	private WSSplashListener wsSplashListener;
	private int timeOut = 0;
	private boolean isAutoClose = false;
	private boolean isContentLoading = false;;
	private Handler dialogHandler;
	/**
	 * Hides and then dismisses the dialog; an exception from either call is caught so that
	 * publishOnClose still runs.
	 */
	private Runnable closeDialog = new Runnable() {
		@Override
		public void run() {
			try {
				hide();
				dismiss();
			} catch (Exception e) {
			}

			publishOnClose();

		}
	};

	private static final int DEFAULT_TIME_OUT = 3000;

	@Override
	public void setContentView(View view) {
		// The no-title feature must be requested before content is set, because the window rejects
		// feature requests once content exists.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(view);
	}

	public SplashDialog(Context context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		initSplashDialog();
	}

	// init the splash dialog
	private void initSplashDialog() {
		// The Handler binds to the looper of the thread that builds the dialog, so construction
		// needs a looper thread such as the UI thread.
		dialogHandler = new Handler();
		this.setCancelable(false);

		WindowManager.LayoutParams winMgrParams = new WindowManager.LayoutParams();
		winMgrParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		winMgrParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(winMgrParams);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		perpareDialogAnimation();
	}

	private void perpareDialogAnimation() {
		this.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Toast;

	}

	private void publishOnClose() {
	}

	public void cleanUp() {
		// Acts only while content is loading or the dialog is showing. The listener is cleared
		// before dismiss, so the posted closing callback finds it null and does not fire.
		if (this.isContentLoading() || this.isShowing()) {
			dialogHandler.removeCallbacks(closeDialog);
			setWSSplashListener(null);
			this.dismiss();
		}
	}

	@Override
	public void dismiss() {
		// Posted, not called, so onSplashClosing runs after the current message with whatever
		// listener is set by then.
		dialogHandler.post(new Runnable() {
			@Override
			public void run() {
				if (wsSplashListener != null) {
					wsSplashListener.onSplashClosing();
				}

			}
		});
		super.dismiss();

	}

	/**
	 * stop the spalsh dismiss if working on it
	 */
	public void forceStopSpalshDialog() {
		dialogHandler.removeCallbacks(closeDialog);
		dismiss();
	}

	public int getTimeOut() {
		return timeOut;
	}

	public boolean isAutoClose() {
		return isAutoClose;
	}

	public boolean isContentLoading() {
		return isContentLoading;
	}

	@Override
	public void onDetachedFromWindow() {
		dialogHandler.post(new Runnable() {
			@Override
			public void run() {
				if (wsSplashListener != null) {
					wsSplashListener.onSplashClosed();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A timeOut of 0 means unset and becomes 3000, which is written back so getTimeOut then
		// returns 3000; a value of 5000 stays 5000.
		int timeOutToSet = (timeOut == 0 ? DEFAULT_TIME_OUT : timeOut);
		setTimeOut(timeOutToSet);
		if (isAutoClose()) {
			dialogHandler.postDelayed(closeDialog, getTimeOut());

		}

	}

	/**
	 * pause the dialog's auto closing
	 */
	public void pauseAutoDialogClosing() {
		dialogHandler.removeCallbacks(closeDialog);
	}

	public void setAutoClose(boolean isAutoClose) {
		this.isAutoClose = isAutoClose;
	}

	public void setContentLoading(boolean isContentLoading) {
		this.isContentLoading = isContentLoading;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void setWSSplashListener(WSSplashListener wsSplashListener) {
		this.wsSplashListener = wsSplashListener;
	}

	/**
	 * start the dialog's closing process
	 */
	public void startAutoDialogClosing() {
		// Uses the fixed 3000 ms delay rather than timeOut.
		dialogHandler.postDelayed(closeDialog, DEFAULT_TIME_OUT);
	}

}
