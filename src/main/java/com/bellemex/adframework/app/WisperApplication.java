/*
 * Exposes the host application to the Wisper remote side as the "wisp.application" class. It
 * offers a static appName call that answers with the package's display label, plus statusBar,
 * state and window properties. The remote object controller must be set before setStatusBar is
 * used, because setRemoteObjectController is where the Context is read from the controller's
 * "context" extra and the WisperRootView is bound to the activity's decor view. That context is
 * cast to Activity in both places, so the extra must hold an Activity.
 */
package com.bellemex.adframework.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.bellemex.adframework.ui.WisperRootView;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;

public class WisperApplication extends WisperObject {

	private boolean statusBar;

	private WisperRootView window;

	private Context context;
	
	private String appName;

	/**
	 * Looks the label up through the application's PackageManager. If the package name is not
	 * found, it returns "(unknown)" instead of throwing.
	 */
	private static String applicationLabel(Context context) {
		PackageManager pm = context.getApplicationContext().getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
		return applicationName;
	}

	public static WisperClassModel registerRpcClass() {
		WisperClassModel device = new WisperClassModel(WisperApplication.class,
				"wisp.application");
		device.addStaticMethod(new WisperMethod("appName",
				new CallBlock() {
					public void perform(RemoteObjectController roc,
							WisperInstanceModel instance, WisperMethod method,
							Request request) {
						// The context is read from the controller extras on every call, so this
						// static call needs no instance of this class.
						String appName = applicationLabel((Context) roc.getExtra("context"));
						Response response = new Response(request);
						response.setResult(appName);
						// The label is handed back through the request's response block, with null
						// as the second argument.
						request.getResponseBlock().perform(response, null);
					}
				}));
		// Only statusBar names a setter. The state and window entries below are read-only and pass
		// an empty setter name.
		device.addProperty(new WisperProperty("statusBar",
				WisperPropertyAccess.READ_WRITE, "setStatusBar",
				WisperParameterType.BOOLEAN));
		device.addProperty(new WisperProperty("state",
				WisperPropertyAccess.READ_ONLY, "", WisperParameterType.STRING));
		device.addProperty(new WisperProperty("window",
				WisperPropertyAccess.READ_ONLY, "", WisperParameterType.INSTANCE));
		return device;
	}

	public boolean getStatusBar() {
		return statusBar;
	}

	public WisperRootView getWindow() {
		return window;
	}

	/**
	 * Replaces any window set earlier with a new root view wrapping the current activity's decor
	 * view.
	 */
	@Override
	public void setRemoteObjectController(RemoteObjectController roc) {
		remoteObjectController = roc;
		context = (Context) roc.getExtra("context");
		window = new WisperRootView();
		View view = ((Activity) context).getWindow().getDecorView();
		window.setView((ViewGroup) view);

	}

	/**
	 * The flag is stored first, so getStatusBar reflects the last request even if the action bar
	 * is absent.
	 */
	public void setStatusBar(boolean statusBar) {
		this.statusBar = statusBar;
		View view = ((Activity) context).getWindow().getDecorView();
		ActionBar actionBar = ((Activity) context).getActionBar();
		int visibility;
		// True clears the system UI flags to visible and shows the action bar. False sets the
		// fullscreen flag and hides it. A null action bar leaves only the visibility flag to
		// change.
		if (statusBar) {
			visibility = View.SYSTEM_UI_FLAG_VISIBLE;
			if (actionBar != null) {
				actionBar.show();
			}
		} else {
			visibility = View.SYSTEM_UI_FLAG_FULLSCREEN;
			if (actionBar != null) {
				actionBar.hide();
			}
		}
		view.setSystemUiVisibility(visibility);
	}

	public void setWindow(WisperRootView window) {
		this.window = window;
	}
}
