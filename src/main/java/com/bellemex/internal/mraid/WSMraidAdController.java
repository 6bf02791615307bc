/*
 * Connects MRAID calls made by the ad's JavaScript to native Android work, such as expanding,
 * resizing, closing, opening a browser, saving pictures, adding calendar events and playing video.
 * The page reaches the @JavascriptInterface methods through the "ws_ad" object, and most of them
 * post their view work to mraidHandler, so it runs on the thread that built the controller.
 * Expansion moves the ad, or a new URL, into a ModalWebView. Resizing goes through
 * WSMraidResizePopupWindow, whose dismiss listener puts the ad back at its default size, and
 * mraid_close chooses its teardown by the current MRAID state. The methods share savedOrientation,
 * which is restored on close, and the sizes in adDimension; ad refresh is paused through AdManager
 * while the ad leaves its default state and resumed when it returns.
 */
package com.bellemex.internal.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.internal.browser.NavigationEventListener;
import com.bellemex.internal.browser.StateEventListener;
import com.bellemex.internal.browser.WSInternalBrowser;
import com.bellemex.internal.browser.WSInternalBrowserException;
import com.bellemex.internal.browser.WSInternalBrowserFactory;
import com.bellemex.internal.calendar.ICalParser.ICalEvent;
import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.capability.PermissionResultCallBlock;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.interfaces.MraidScriptHandler;
import com.bellemex.internal.interfaces.WSMraidActionListener;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.util.CalendarUtils;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.WSActivityInfo;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.ModalWebView;
import com.bellemex.internal.views.ViewReplacer;
import com.bellemex.internal.views.WSWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class WSMraidAdController implements MraidScriptHandler {
	private static final String TAG = WSMraidAdController.class.getSimpleName();
	/**
	 * The same value is converted to pixels for both width and height, so the close tap area is
	 * always square; resize() also uses it to check that the control stays on screen.
	 */
	private static final int CLOSE_BUTTON_SIZE = 50; // It will be expressed in mraid points.
	private WSWebView webView;
	private View parentAdViewSwitcher;
	private AdSpace adSpace;
	private AdDimensionObject adDimension;
	/**
	 * Created without a Looper, so it posts to the thread that ran the constructor. JavaScript
	 * interface calls arrive on a WebView background thread, which is why view changes are posted
	 * here.
	 */
	private Handler mraidHandler;
	private Context mraidContext;
	private Button closeButton;
	private AdManager adManager;
	/**
	 * Replaced on every expansion and null until the first one; mraid_getCurrentPosition reads it
	 * when the expand state is WITH_URL.
	 */
	private ModalWebView modalView;
	private WSMraidResizePopupWindow wsMraidResizePopupWindow;
	/**
	 * Set from the useCustomClose expand property; modal views show their own close control only
	 * while this is false. If a later expand omits the property, the previous value stays.
	 */
	private boolean isCustomClose = false;
	/**
	 * Stored in a field so that the posted runnable in openAdViewInModalViewWithURl can read it
	 * after mraid_expand returns.
	 */
	private String expandUrl;
	/**
	 * Read later by the browser's onReady callback rather than being passed to it directly.
	 */
	private String openUrl;
	private WSMraidActionListener mraidActionListener;
	private ModalViewEventListener modalViewEventListener;
	private DeviceInfo deviceInfo;
	/**
	 * Starts true and is toggled by ViewAttachStateChangeListener; while false,
	 * mraid_getCurrentPosition skips the on-screen location lookup.
	 */
	private boolean isAdSpaceAttachedToWindow;
	private ViewAttachStateChangeListener attachStateChangeListener;
	/**
	 * Created by mraid_open and destroyed in cleanUp.
	 */
	private WSInternalBrowser wsInternalBrowser;
	/**
	 * True while a storage permission prompt is pending, so the synchronous denial branch does not
	 * fire a second error while the user is still choosing.
	 */
	private boolean isStoragePermissionRequested;
	/**
	 * Holds the Activity's requested orientation from before an expansion; mraid_close and the
	 * modal dismiss listener put it back.
	 */
	private int savedOrientation = -1;
	/**
	 * Kept as a field so the runnable posted by mraid_resize parses the list it read.
	 */
	private List<NameValuePair> resizeProperties;
	/**
	 * Filled only in the constructor; resize() clamps against these pixel sizes.
	 */
	private DisplayMetrics metrics;
	/**
	 * Kept as a field because the scanner client callbacks need the connection to call scanFile
	 * and disconnect; each saved picture replaces it.
	 */
	private MediaScannerConnection mediaScannerConnection;

	/**
	 * Moves saveInFile off the calling thread, because it downloads the image and writes the file;
	 * only the first URL passed to execute is used.
	 */
	private class StorePictureTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... urls) {
			saveInFile(urls[0]);
			return null;
		}

	}

	public WSMraidAdController(Context context, AdSpace adSpace, DeviceInfo deviceInfo,
							   View parentAdViewSwitcher, WSWebView wsWebView,
							   AdDimensionObject adDimension, AdManager adManager) {
		this.mraidContext = context;
		this.webView = wsWebView;
		this.parentAdViewSwitcher = parentAdViewSwitcher;
		this.adSpace = adSpace;
		this.isAdSpaceAttachedToWindow = true;
		this.attachStateChangeListener = new ViewAttachStateChangeListener();
		this.adSpace.addOnAttachStateChangeListener(attachStateChangeListener);
		this.adManager = adManager;
		this.adDimension = adDimension;
		this.mraidHandler = new Handler();
		this.metrics = new DisplayMetrics();
		this.deviceInfo = deviceInfo;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics);
		// getScreenOrientation reads deviceInfo and mraidContext, so this call must follow those
		// assignments; the value is replaced just below.
		this.savedOrientation = getScreenOrientation();

		// Exposes this object's @JavascriptInterface methods to page script as window.ws_ad.
		webView.addJavascriptInterface(this, "ws_ad");

		// get requested orientation
		if (mraidContext instanceof Activity) {
			// An Activity stores its requested orientation, which is what mraid_close later
			// reapplies; for other contexts, the configuration orientation is stored, but every
			// restore path is guarded by the same Activity check.
			savedOrientation = ((Activity) mraidContext).getRequestedOrientation();
		} else {
			savedOrientation = mraidContext.getResources().getConfiguration().orientation;
		}
		// Built last because the popup builder takes the web view, ad space, view switcher and ad
		// manager assigned above.
		initMraidResizedPopupWebView();

	}

	/**
	 * Does nothing unless the modal is showing. It sizes the web view back to the default ad size,
	 * has ViewReplacer put parentAdViewSwitcher back into adSpace with those params, and dismisses
	 * the dialog last, so the ad is already back in place when dismissal runs.
	 */
	private void closeMraidModalView() {
		if (modalView != null && modalView.isShowing()) {
			// attach WebView back to the ad space
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(adDimension.getDefaultAdWidth(),
					adDimension.getDefaultAdHeight());
			webView.setViewSize(param.width, param.height);
			
			new ViewReplacer().restore(parentAdViewSwitcher, adSpace, mraidContext, param);
			modalView.dismiss();
		}

	}

	private void closeMraidResizePopupAd() {
		// Dismisses only a visible popup; the OnDismissListener registered in
		// initMraidResizedPopupWebView performs the layout restore.
		if (wsMraidResizePopupWindow.isShowing()) {
			wsMraidResizePopupWindow.dismiss();
		}

	}

	/**
	 * Builds an empty, transparent button, so the tap target is invisible and the ad's creative
	 * supplies any visible close graphic; its position comes from updateCloseButtonLayout.
	 */
	private Button createResizeCloseButton(String closePosition) {
		Button closeButton = new Button(mraidContext);
		closeButton.setText("");
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		updateCloseButtonLayout(closeButton, closePosition);

		return closeButton;

	}

	/**
	 * Posted so that, for a default-state close, the page first learns it is HIDDEN and not
	 * viewable, and only then does the ad space close the ad.
	 */
	private void doDefaultStateCloseTask() {
		mraidHandler.post(new Runnable() {

			public void run() {
				webView.notifyMraidStateChange(WSMraid.STATES.HIDDEN);
				webView.notifyViewableStateChanged(false);
				adSpace.closeAd();

			}
		});
	}

	/**
	 * Posts to the context's main looper, not mraidHandler. It assumes the web view's parent is an
	 * AdWebView while expanded; the cast fails otherwise.
	 */
	private void doExpandedStateCloseTask() {
		// run this on the main thread
		Handler h = new Handler(mraidContext.getMainLooper());
		h.post(new Runnable() {
			public void run() {
				// here we also need to remove the "X" on top of the expanded ad
				((AdWebView) (webView.getParent())).setClosable(false);
				((AdWebView) (webView.getParent())).updateCloseButtonState();
				closeMraidModalView();
			}
		});

	}

	private void doPopupMraidResizedStateCloseTask() {
		// A view can have only one parent, so the switcher is detached from the popup before being
		// re-added to adSpace; addView would throw otherwise.
		ViewGroup parent = (ViewGroup) parentAdViewSwitcher.getParent();
		if (parent != null) {
			parent.removeView(parentAdViewSwitcher);
		}
		adSpace.addView(parentAdViewSwitcher);

		// MATCH_PARENT and FILL_PARENT share the same value; API 8 introduced the new name, so
		// both branches produce the same layout.
		if(android.os.Build.VERSION.SDK_INT > 7) {
			parentAdViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
		}else{
			parentAdViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
		}


		((RelativeLayout.LayoutParams) parentAdViewSwitcher.getLayoutParams()).setMargins(0, 0, 0, 0);

		webView.setPadding(0, 0, 0, 0);

		// The page receives the default size before the native view shrinks, and DEFAULT is
		// announced last, after the layout and listener updates.
		webView.getWSMraid().fireSizeChangeEvent(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());

		webView.setViewSize(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
		adSpace.requestLayout();

		// Makes the ad space visible again in case it was hidden while the ad was shown in the
		// popup.
		adSpace.setVisibility(View.VISIBLE);

		// notify listener
		if (mraidActionListener != null) {
			mraidActionListener.onResized(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
		}

		webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);

		// Resumes the refresh that was paused when the resize started.
		adManager.resumeAdUpdate();

	}

	/**
	 * Undoes an inline resize made by resize(): it removes that method's close button, restores
	 * full-width layout with zero margins, and reapplies the default size together with the
	 * default scaling factor.
	 */
	private void doResizedStateCloseTask() {
		mraidHandler.post(new Runnable() {

			public void run() {
				removeResizedViewCloseButton();
				webView.getWSMraid().fireSizeChangeEvent(adDimension.getDefaultAdWidth(),
						adDimension.getDefaultAdHeight());
				parentAdViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
				((RelativeLayout.LayoutParams) parentAdViewSwitcher.getLayoutParams()).setMargins(0, 0, 0, 0);

				webView.setPadding(0, 0, 0, 0);

				webView.setViewSize(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(),
						adDimension.getDefaultScalingFactor());

				adSpace.requestLayout();

				// notify listener
				if (mraidActionListener != null) {
					mraidActionListener.onResized(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
				}

				webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);
				adManager.resumeAdUpdate();

			}
		});

	}

	/**
	 * Maps the display rotation to an ActivityInfo orientation constant, taking the device's
	 * natural orientation into account. Example: a phone at ROTATION_90 reporting 1280x720 is
	 * naturally portrait, so it gets LANDSCAPE; a tablet at ROTATION_90 reporting 800x1280 is not,
	 * so it gets PORTRAIT.
	 */
	private int getScreenOrientation() {
		int rotation;
        if (mraidContext instanceof Activity) {
            rotation = ((Activity)mraidContext).getWindowManager().getDefaultDisplay().getRotation();
        } else {
            rotation = ((WindowManager) mraidContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        }

		int mOrientation;

		// The device size comes from DeviceInfo, and comparing width with height combines with the
		// rotation to find the natural orientation.
		int deviceWidth = deviceInfo.getDeviceWidthInInteger();
        int deviceHeight = deviceInfo.getDeviceHeightInInteger();

        // the natural orientation is portrait when an unrotated (or upside down) screen is taller than wide,
        // or a sideways rotated screen is wider than tall
        boolean naturalPortrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && deviceHeight > deviceWidth)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                && deviceWidth > deviceHeight);

        if (naturalPortrait) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                // The rotation takes only four values; this fallback keeps mOrientation assigned
                // for the compiler.
                default:
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

		return mOrientation;
	}

	/**
	 * Builds the popup once per controller; its dismiss listener returns the ad to the ad space
	 * and the DEFAULT state.
	 */
	private void initMraidResizedPopupWebView() {
		WSMraidResizePopupWindow.PopupBuilder builder = new WSMraidResizePopupWindow.PopupBuilder(mraidContext, adSpace,
				parentAdViewSwitcher, webView, adManager);
		builder.setDeviceInfo(deviceInfo);
		builder.setonDismissListener(new WSMraidResizePopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				doPopupMraidResizedStateCloseTask();

			}
		});
		wsMraidResizePopupWindow = builder.build();
	}

	/**
	 * Expansion may go ahead when no orientation is forced, when WSActivityInfo reports that the
	 * activity handles orientation configuration changes, or when the forced orientation already
	 * matches the screen. Example: forceOrientation LANDSCAPE on a portrait screen whose activity
	 * does not handle those changes returns false.
	 */
	private boolean isMraidExpandPossible() {
		WSMraid.FORCE_ORIENTATION_PROPERTIES screenOrientation = webView.getWSMraid()
				.convertAndroidOrientationValueIntoMraidOrientation(getScreenOrientation());
		WSMraidOrientationProperties mraidOrientationProperties = webView.getWSMraid().getOrientationProperties();
		return mraidOrientationProperties.forceOrientation == WSMraid.FORCE_ORIENTATION_PROPERTIES.NONE
				|| (WSActivityInfo
						.isActivityHandleOrientationConfigChanges(mraidContext))
				|| (mraidOrientationProperties.forceOrientation == screenOrientation);
	}

	private void mraidResizedAdInPopup(int width, int height, int offsetX, int offsetY, String closePosition,
			boolean offScreen) {

		wsMraidResizePopupWindow.resizedAdInPopup(width, height, offsetX, offsetY, closePosition, offScreen);

	}

	/**
	 * Expands the existing ad content into a full-screen modal. The work is posted to the main
	 * looper; refresh is paused, and the EXPANDED notification waits for the first layout that
	 * follows.
	 */
	private void openAdViewInModalViewWithOutURL() {
		Handler h = new Handler(mraidContext.getMainLooper());
		h.post(new Runnable() {

			public void run() {

				adManager.pauseAdUpdate();

				// Registered before the content moves, so it catches the layout caused by
				// reparenting; it removes itself on the first call, making the expanded
				// notification one-shot.
				webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

						View.OnLayoutChangeListener listener = this;
						removeOnLayoutChangeListener(webView, listener);

						webView.setMraidExpandState(WSMraid.EXPAND_STATES.WITHOUT_URL);
						webView.notifyMraidStateChange(WSMraid.STATES.EXPANDED);
						publishMraidContainerExpanded(AnimationDirection.FULLSCREEN, adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());

						Log.d("jdoe", "Left: " + left + " Top: " + top + " Right: " + right + " Bottom: " + bottom +
								" - OLD Left: " + oldLeft + " Top: " + oldTop + " Right: " + oldRight + " Bottom: " + oldBottom);
					}
				});

				modalView = new ModalWebView(mraidContext, true);
				modalView.setOpenedFromMraid(true);
				// The modal draws its own close control only when the ad did not ask for custom
				// close.
				modalView.setClosable(!isCustomClose);
				modalView.setCustomDismissListener(new OnCustomDismissListener() {

					@SuppressLint("WrongConstant")
					@Override
					public void onDismiss(DialogInterface dialog) {
                        // Restores the orientation captured just before expansion, then resets the
                        // expand state and orientation properties before reporting DEFAULT and the
                        // collapse.
                        if (mraidContext instanceof Activity) {
                            ((Activity)mraidContext).setRequestedOrientation(savedOrientation);
                        }
						webView.setMraidExpandState(WSMraid.EXPAND_STATES.NONE);
						webView.resetMraidOrientationProperties();
						webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);
						publishMraidContainerCollapsed(AnimationDirection.FULLSCREEN,
								adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
						adManager.resumeAdUpdate();
						adSpace.setVisibility(View.VISIBLE);
					}

					@Override
					public void onDismissButtonClicked() {
						closeMraidModalView();
					}

					@Override
					public void onDismissing(DialogInterface dialog) {

					}

				});

				// Captured before updateOrientation can change the request, so that dismissal
				// restores the pre-expand orientation.
				if (mraidContext instanceof Activity) {
					savedOrientation = ((Activity) mraidContext).getRequestedOrientation();
				}
				modalView.setModalViewEventListener(modalViewEventListener);
				
				// Set before updateOrientation, because that method applies the orientation
				// properties only in the EXPANDED state or for interstitials.
				webView.getWSMraid().setState(WSMraid.STATES.EXPANDED);

				// When expansion is not yet possible, only the orientation request is issued; the
				// content is not moved into the modal view on this call.
				if (!isMraidExpandPossible()) {
					updateOrientation();
				} else {
					updateOrientation();
					modalView.setMraidContent(parentAdViewSwitcher, new RelativeLayout.LayoutParams(
							adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight()));

					webView.setModalChildViewShowing(true);

					// Expanding from RESIZED leaves the popup open; it is closed here through
					// dismissFromWithOutUrlExpand rather than the dismiss call that mraid_close
					// uses.
					if (wsMraidResizePopupWindow.isShowing()) {
						wsMraidResizePopupWindow.dismissFromWithOutUrlExpand();
					}

				}
			}
		});

	}

	/**
	 * Expands by loading expandUrl into a new modal web view while the original ad stays in the ad
	 * space; the modal's OnDismissListener restores the default layout, reports the collapse and
	 * DEFAULT, and resumes refresh.
	 */
	private void openAdViewInModalViewWithURl() {
		mraidHandler.post(new Runnable() {

			public void run() {

				adManager.pauseAdUpdate();

				// Removes any inline close button that resize() left in the ad space.
				removeResizedViewCloseButton();

				modalView = new ModalWebView(mraidContext, false);
				modalView.setOpenedFromMraid(true);
				webView.setModalChildViewShowing(true);
				modalView.setCustomDismissListener(new OnCustomDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {

					}

					@Override
					public void onDismissButtonClicked() {
						modalView.dismiss();
					}

					@Override
					public void onDismissing(DialogInterface dialog) {

					}

				});
				modalView.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {

						if(android.os.Build.VERSION.SDK_INT > 7) {
							parentAdViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT));
						}else{
							parentAdViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.FILL_PARENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT));
						}

						webView.setViewSize(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());

						adSpace.requestLayout();
						publishMraidContainerCollapsed(AnimationDirection.FULLSCREEN,
								adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());

						adManager.resumeAdUpdate();
						webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);
						webView.setMraidExpandState(WSMraid.EXPAND_STATES.NONE);
						webView.resetMraidOrientationProperties();

					}
				});
				modalView.setModalViewEventListener(modalViewEventListener);
				modalView.setControlBarVisible(false);
				// The one-argument URLDecoder.decode uses the platform default charset. The
				// expanded sizes come from reCaculateMraidExpandProperties, and the last argument
				// shows the modal's close control only without custom close.
				modalView.loadUrl(URLDecoder.decode(expandUrl), adDimension.getExpandedAdWidth(),
						adDimension.getExpandedAdHeight(), !isCustomClose);
				// Closes a resize popup, if one is open, once the modal has taken over.
				closeMraidResizePopupAd();
				webView.setMraidExpandState(WSMraid.EXPAND_STATES.WITH_URL);
				webView.notifyMraidStateChange(WSMraid.STATES.EXPANDED);
				publishMraidContainerExpanded(AnimationDirection.FULLSCREEN, adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());
			}

		});

	}

	/**
	 * Builds the resize properties from name/value pairs. Numbers are parsed as doubles, truncated
	 * to int and converted from MRAID points to pixels; for example "320.7" becomes 320 points
	 * before conversion, and an unparsable value becomes 0. Keys that never appear stay null.
	 */
	private ResizedMraidProperties parseResizeProperties(List<NameValuePair> mraidResizeProperties) {

		Integer width = null;
		Integer height = null;
		String closePosition = null;
		Integer offsetX = null;
		Integer offsetY = null;
		Boolean offScreen = null;

		for (NameValuePair param : mraidResizeProperties) {
			String value = param.getValue();
			int indexOf = value.indexOf(".");
			if (indexOf != -1) {
				value = value.substring(0, indexOf - 1);

			}
			if (param != null && param.getName() != null) {

				String rpValue = param.getValue();
				int intRPValue = 0;
				// A parse failure is swallowed, leaving intRPValue at 0.
				try {

					intRPValue = (int) Double.parseDouble(rpValue);
				} catch (Exception e) {
				}

				if (param.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.WIDTH)) == 0) {
					width = IOUtils.convertMraidPointToDevicePixel(intRPValue, mraidContext);
				} else if (param.getName().compareTo(
						WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.HEIGHT)) == 0) {
					height = IOUtils.convertMraidPointToDevicePixel(intRPValue, mraidContext);

				} else if (param.getName().compareTo(
						WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.OFFSET_X)) == 0) {
					offsetX = IOUtils.convertMraidPointToDevicePixel(intRPValue, mraidContext);

				} else if (param.getName().compareTo(
						WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.OFFSET_Y)) == 0) {
					offsetY = IOUtils.convertMraidPointToDevicePixel(intRPValue, mraidContext);

				} else if (param.getName().compareTo(
						WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.CUSTOM_CLOSE_POSITION)) == 0) {
					closePosition = param.getValue();
					if (closePosition == null || closePosition.length() <= 0) {
						// A missing or empty close position falls back to the top-right position.
						closePosition = WSMraid.getResizeCustomClosePositionName(WSMraid.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT);
					}

				} else if (param.getName().compareTo(
						WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.ALLOW_OFF_SCREEN)) == 0) {

					// Boolean.parseBoolean yields true only for "true" in any case; every other
					// value, including null, gives false.
					offScreen = Boolean.parseBoolean(param.getValue());

				}

			}
		}

		return new ResizedMraidProperties(width, height, closePosition, offsetX, offsetY, offScreen);
	}

	/**
	 * Each publish helper is a no-op until setWSMraidActionListener has supplied a listener.
	 */
	private void publishMraidContainerCollapsed(AnimationDirection animationDirection, int width, int height) {
		if (mraidActionListener != null) {
			mraidActionListener.onCollapsed(animationDirection, width, height);
		}
	}

	private void publishMraidContainerExpanded(AnimationDirection animationDirection, int width, int height) {
		if (mraidActionListener != null) {
			mraidActionListener.onExpanded(animationDirection, width, height);
		}
	}

	private void publishMraidContainerResized(int width, int height) {
		if (mraidActionListener != null) {
			mraidActionListener.onResized(width, height);
		}
	}

	/**
	 * Computes the expanded size in pixels. It starts from the full device width and height and
	 * replaces either one with the ad's expand property, converted from MRAID points. Values must
	 * be whole numbers, because Integer.parseInt throws on input such as "320.5". It also
	 * refreshes isCustomClose.
	 */
	private void reCaculateMraidExpandProperties() {

		List<NameValuePair> mraidExpandProperties = webView.getMraidExpandProperties();
		int width = Integer.parseInt(deviceInfo.getDeviceWidth());
		int height = Integer.parseInt(deviceInfo.getDeviceHeight());

		if (mraidExpandProperties != null) {
			for (NameValuePair mraidAdProperty : mraidExpandProperties) {
				if (mraidAdProperty.getName().equalsIgnoreCase("height")) {
					height = IOUtils.convertMraidPointToDevicePixel(Integer.parseInt(mraidAdProperty.getValue()),
							mraidContext);
					
				} else if (mraidAdProperty.getName().equalsIgnoreCase("width")) {
					width = IOUtils.convertMraidPointToDevicePixel(Integer.parseInt(mraidAdProperty.getValue()),
							mraidContext);
					
				} else if (mraidAdProperty.getName().equalsIgnoreCase("useCustomClose")) {
					isCustomClose = Boolean.parseBoolean(mraidAdProperty.getValue());
				}

			}

		}

		// Stored in adDimension, where both modal expansion paths read the expanded width and
		// height.
		adDimension.setExpandedAdWidth(width);
		adDimension.setExpandedAdHeight(height);
	}

	/**
	 * Lets the anonymous layout listeners remove themselves, since inside them "this" refers to
	 * the listener rather than the controller.
	 */
	public static void removeOnLayoutChangeListener(View view, View.OnLayoutChangeListener listener) {

		view.removeOnLayoutChangeListener(listener);

	}

	/**
	 * Resizes the ad inline inside adSpace. The target position is the requested offset plus the
	 * web view's current offset inside the ad space.
	 */
	private void resize(int width, int height, int offsetX, int offsetY, String closePosition, boolean offScreen) {

		int[] parentAdContainerLocation = { 0, 0 };
		adSpace.getLocationOnScreen(parentAdContainerLocation);
		
		int[] webviewLocation = { 0, 0 };
		webView.getLocationOnScreen(webviewLocation);

		int left = offsetX + (webviewLocation[0] - parentAdContainerLocation[0]);
		int top = offsetY + (webviewLocation[1] - parentAdContainerLocation[1]);

		// When the ad may not go off screen, the size is capped to the screen and the box is
		// shifted back inside. Example: on a 1080-pixel-wide screen, width 1200 becomes 1080, then
		// left 100 gives 100 + 1080 - 1080 = 0.
		if (!offScreen) {

			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			if (width > screenWidth) {
				width = screenWidth;
			}
			if (height > screenHeight) {
				height = screenHeight;
			}
			if (top < 0) {
				top = 0;
			} else if ((top + height) > screenHeight) {
				int cutDownHeight = (top + height) - screenHeight;
				top = top - cutDownHeight;
			}

			if (left < 0) {
				left = 0;
			} else if ((left + width) > screenWidth) {
				int cutDownWidth = (left + width) - screenWidth;
				left = left - cutDownWidth;
			}

		} else {

			// Checks/limitation for closeButton pixel size.

			int xLC = 0;
			int yLC = 0;
			// The off-screen branch only checks that the square close control lands on screen.
			// Example: TOP_RIGHT with width 600 and a 150-pixel button gives an xLC of 450, to
			// which left is added.
			int pixelWidth = IOUtils.convertMraidPointToDevicePixel(CLOSE_BUTTON_SIZE, mraidContext);
			int pixelHeight = pixelWidth;

			switch (WSMraid.getResizeCustomClosePositionByName(closePosition)) {

			case TOP_LEFT: {
				xLC = 0;
				yLC = 0;

				break;
			}
			case TOP_CENTER: {
				xLC = width / 2 - pixelWidth / 2;
				yLC = 0;
				break;
			}
			case TOP_RIGHT:
			default: {
				xLC = width - pixelWidth;
				yLC = 0;
				break;
			}
			case CENTER: {
				xLC = width / 2 - pixelWidth / 2;
				yLC = height / 2 - pixelHeight / 2;

				break;

			}
			case BOTTOM_LEFT: {
				xLC = 0;
				yLC = height - pixelHeight;
				break;
			}
			case BOTTOM_CENTER: {
				xLC = width / 2 - pixelWidth / 2;
				yLC = height - pixelHeight;
				break;
			}
			case BOTTOM_RIGHT: {
				xLC = width - pixelWidth;
				yLC = height - pixelHeight;
				break;
			}
			}

			int xDC = left + xLC;
			int yDC = top + yLC;
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			// The error event is fired, but the resize still goes ahead.
			if (xDC < 0 || yDC < 0 || (xDC + pixelWidth) > screenWidth || (yDC + pixelHeight) > screenHeight) {
				webView.getWSMraid().fireErrorEvent("Resize operation must contain the close control on device screen.", "resize");

			}

		}

		// Refresh stays paused until a resized-state close resumes it.
		adManager.pauseAdUpdate();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.setMargins(left, top, Integer.MIN_VALUE, Integer.MIN_VALUE);

		// notify mraid that we change size
		webView.getWSMraid().fireSizeChangeEvent(width, height);
		
		// change state
		webView.getWSMraid().setState(WSMraid.STATES.RESIZED);
		
		webView.setViewSize(width, height);
		
		// create close button
		closeButton = createResizeCloseButton(closePosition);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mraid_close();
			}
		});
		// The close button is added to adSpace before the switcher gets its new params, and
		// bringToFront keeps it drawn above the resized ad.
		adSpace.addView(closeButton);
		
		parentAdViewSwitcher.setLayoutParams(params);
		closeButton.bringToFront();
		adSpace.requestLayout();

	}

	/**
	 * Runs on the StorePictureTask background thread. Only the protocol, host and path are kept;
	 * the port, query and fragment are dropped, and toASCIIString percent-encodes the path. If
	 * there is no cache directory, nothing happens and no error is fired.
	 */
	private void saveInFile(String url) {
		FileOutputStream fos = null;

		try {
			File dir = IOUtils.getExternalStoragePublicCacheDir();
			if (dir != null) {
				HttpManager httpManager = new HttpManager();
				URL cUrl = new URL(url);

				String encodedUrl = new URI(cUrl.getProtocol(), null, cUrl.getHost(), -1, cUrl.getPath(), null,
						null).toASCIIString();

				String contentType = httpManager.getContentType(encodedUrl);

				// The file name is a random UUID plus an extension taken from the content type;
				// for example "image/png" gives a name ending in ".png". A type without the
				// "image/" prefix is appended whole, and a null type throws, which ends in the
				// catch.
				final File destFile = new File(dir, UUID.randomUUID().toString() + contentType.replace("image/", "."));
				File destParent = destFile.getCanonicalFile().getParentFile();
				// Comparing canonical parents rejects any name that would resolve outside the
				// cache directory.
				if (destParent == null || !destParent.equals(dir.getCanonicalFile())) {
					throw new IOException("Invalid picture file name: " + destFile.getName());
				}

				byte[] byteArray = httpManager.getResponseFromHttpRequest(encodedUrl, null);

				fos = new FileOutputStream(destFile);

				fos.write(byteArray);

				// The media scanner is asked to index the new file and is disconnected once the
				// scan completes.
				MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {

					public void onScanCompleted(String path, Uri uri) {
						mediaScannerConnection.disconnect();
					}

					public void onMediaScannerConnected() {
						mediaScannerConnection.scanFile(destFile.getAbsolutePath(), null);  // mime type will be deduced from the extension.
					}

				};

				mediaScannerConnection = new MediaScannerConnection(mraidContext, client);
				mediaScannerConnection.connect();
			}
		} catch (Exception e) {
			// Any failure, from the URL, the HTTP calls or the file write, is reported to the page
			// as a storePicture error.
			webView.getWSMraid().fireErrorEvent(e.getMessage(), "storePicture");
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (Exception e) {

				}

			}
		}

	}

	/**
	 * Applies MRAID orientation properties to an Activity; other contexts are left alone. A forced
	 * orientation keeps its reverse variant when the screen is already reversed.
	 */
	private void setOrientaion(boolean allowOrientationChange, WSMraid.FORCE_ORIENTATION_PROPERTIES forceOrientation) {
		if (mraidContext instanceof Activity) {
			int screenOrientation = getScreenOrientation();
			switch (forceOrientation) {
				case PORTRAIT: {
					if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
						((Activity) mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					} else {
						((Activity) mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					break;
				}
				case LANDSCAPE: {
					if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
						((Activity) mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					} else {
						((Activity) mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					break;
				}
				default:
					break;

			}

			// This runs after the switch, so with allowOrientationChange true the final request is
			// SENSOR.
			if (allowOrientationChange) {
                ((Activity) mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				// With nothing forced and changes not allowed, the orientation is locked to the
				// current one.
				if (forceOrientation == WSMraid.FORCE_ORIENTATION_PROPERTIES.NONE) {
                    int orientation = getScreenOrientation();
                    ((Activity) mraidContext).setRequestedOrientation(orientation);
                }
			}
		}
	}

	/**
	 * Saves at once when storage is already permitted; otherwise the callback saves after the
	 * permission result, or reports a denial.
	 */
	private void storePictureIntoPhoneMemory(final String imageUrl) {

		// requestPermission -> when user press allow request same operation
		if (CapabilityManager.isStorageCapabilityPermitted(mraidContext,
				new PermissionResultCallBlock() {
					@Override
					public void onPermissionRequested() {
						isStoragePermissionRequested = true;
					}

					@Override
					public void perform(int requestCode, String permissions[], int[] grantResults) {
						isStoragePermissionRequested = false;

						if (requestCode == 5 && grantResults.length > 0) {
							int permissionCheck = grantResults[0];
							mraidContext.getPackageManager();
							// Zero is PackageManager.PERMISSION_GRANTED.
							if (permissionCheck == 0) {

								new StorePictureTask().execute(imageUrl);
								return;
							}

						}

						// permission denied
						webView.getWSMraid().fireErrorEvent("Device local storage access permission is denied.", "storePicture");

					}
				}, true)) {
			new StorePictureTask().execute(imageUrl);

		} else {
			//check if the popup already presented or not
			if (!isStoragePermissionRequested) {
				webView.getWSMraid().fireErrorEvent("Device local storage access permission is denied.", "storePicture");
			}

		}

	}

	/**
	 * Places the square close button. Corner positions use RelativeLayout alignment to the
	 * switcher's id, so the button must share the switcher's parent. Centered positions use
	 * margins computed from the switcher's current margin and its width from the last layout pass.
	 * Example: left margin 20, width 600 and a 150-pixel button give 20 + 300 - 75 = 245.
	 */
	private void updateCloseButtonLayout(Button CloseButton, String closePosition) {
		RelativeLayout.LayoutParams previousLayoutParams = (RelativeLayout.LayoutParams) parentAdViewSwitcher.getLayoutParams();
		RelativeLayout.LayoutParams lp;
		int closeButtonWidth = (int) IOUtils.convertMraidPointToDevicePixel(CLOSE_BUTTON_SIZE, mraidContext);
		int closeButtonHeight = (int) IOUtils.convertMraidPointToDevicePixel(CLOSE_BUTTON_SIZE, mraidContext);

		lp = new RelativeLayout.LayoutParams(closeButtonWidth, closeButtonHeight);

		switch (WSMraid.getResizeCustomClosePositionByName(closePosition)) {

		case TOP_LEFT:
			lp.addRule(RelativeLayout.ALIGN_LEFT, parentAdViewSwitcher.getId());
			lp.addRule(RelativeLayout.ALIGN_TOP, parentAdViewSwitcher.getId());
			break;

		case TOP_CENTER:
			lp.leftMargin = previousLayoutParams.leftMargin + parentAdViewSwitcher.getWidth() / 2 - lp.width / 2;
			lp.addRule(RelativeLayout.ALIGN_TOP, parentAdViewSwitcher.getId());
			break;

		case TOP_RIGHT:
			lp.addRule(RelativeLayout.ALIGN_RIGHT, parentAdViewSwitcher.getId());
			lp.addRule(RelativeLayout.ALIGN_TOP, parentAdViewSwitcher.getId());
			break;

		case CENTER:
			lp.leftMargin = previousLayoutParams.leftMargin + parentAdViewSwitcher.getWidth() / 2 - lp.width / 2;
			lp.topMargin = previousLayoutParams.topMargin + parentAdViewSwitcher.getHeight() / 2 - lp.height / 2;
			break;

		case BOTTOM_LEFT:
			lp.addRule(RelativeLayout.ALIGN_LEFT, parentAdViewSwitcher.getId());
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, parentAdViewSwitcher.getId());
			break;

		case BOTTOM_CENTER:
			lp.leftMargin = previousLayoutParams.leftMargin + parentAdViewSwitcher.getWidth() / 2 - lp.width / 2;
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, parentAdViewSwitcher.getId());
			break;

		case BOTTOM_RIGHT:
			lp.addRule(RelativeLayout.ALIGN_RIGHT, parentAdViewSwitcher.getId());
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, parentAdViewSwitcher.getId());
			break;

		default:
			lp.addRule(RelativeLayout.ALIGN_RIGHT, parentAdViewSwitcher.getId());
			lp.addRule(RelativeLayout.ALIGN_TOP, parentAdViewSwitcher.getId());
			break;
		}

		CloseButton.setLayoutParams(lp);
	}

	/**
	 * Orientation properties take effect only while the ad is expanded or is an interstitial; in
	 * other states they are only stored.
	 */
	private void updateOrientation() {
		if (webView.getWSMraid().getState() == WSMraid.STATES.EXPANDED
				|| webView.getMraidPlacementType() == WSMraid.PLACEMENT_TYPES.INTERSTITIAL) {
			WSMraidOrientationProperties mraidOrientationProperties = webView.getWSMraid()
					.getOrientationProperties();
			setOrientaion(mraidOrientationProperties.allowOrientationChange, mraidOrientationProperties.forceOrientation);
		}
	}
	
	/**
	 * Releases the popup, modal, browser and attach listener. parentAdViewSwitcher is nulled at
	 * the end, so the layout methods cannot be used after this; call it only when the controller
	 * is finished.
	 */
	public void cleanUp() {
		
		if(wsMraidResizePopupWindow.isShowing()){
			wsMraidResizePopupWindow.cleanUp();
		}
		
		if((modalView != null) && (modalView.isShowing())){
			modalView.cleanUp();
		}
		
		if(wsInternalBrowser != null){
			wsInternalBrowser.destroy();
		}
		
		if(attachStateChangeListener != null){
			adSpace.removeOnAttachStateChangeListener(attachStateChangeListener);
		}
		
		parentAdViewSwitcher = null;

	}

	@Override
	@JavascriptInterface
	@SuppressLint("WrongConstant")
	public void mraid_close() {

		// The orientation is restored for every state. A RESIZED ad is closed by dismissing its
		// popup, whose listener restores the default layout; any other state only gets the
		// orientation restored.
		WSMraid.STATES currentState = webView.getMraidState();

		if (mraidContext instanceof Activity) {
			((Activity) mraidContext).setRequestedOrientation(savedOrientation);
		}

		if (currentState == WSMraid.STATES.DEFAULT) {
			doDefaultStateCloseTask();
		} else if (currentState == WSMraid.STATES.EXPANDED) {
			doExpandedStateCloseTask();
		} else if (currentState == WSMraid.STATES.RESIZED) {

			mraidHandler.post(new Runnable() {

				public void run() {
					wsMraidResizePopupWindow.dismiss();
				}
			});

		}

	}

	@Override
	@JavascriptInterface
	public void mraid_createCalendarEntry(String calendarObject) {

		try {
			// The page sends the calendar event as URL-encoded JSON; decoding or parsing errors
			// land in the catch and are reported as createCalendarEvent errors.
			calendarObject = URLDecoder.decode(calendarObject, "utf-8");

			ICalEvent summerVacation = CalendarUtils.buildCalendarEvent(new JSONObject(calendarObject));
			// Opens the system calendar editor with the event prefilled, so the user confirms the
			// event before it is saved. A recurrence rule is added only when the event has one.
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("title", summerVacation.getDescription());
			intent.putExtra("eventLocation", summerVacation.getLocation());
			intent.putExtra("description", summerVacation.getSummary());

			intent.putExtra("beginTime", summerVacation.getStartDate().getTime());
			intent.putExtra("endTime", summerVacation.getEndDate().getTime());
			intent.putExtra("eventStatus", summerVacation.getStatus());

			if (summerVacation.getRecurrnceRule() != null) {
				intent.putExtra("rrule", summerVacation.getRecurrnceRule());
			}

			mraidContext.startActivity(intent);

		} catch (Exception e) {

			e.printStackTrace();
			webView.getWSMraid().fireErrorEvent(e.getMessage(), "createCalendarEvent");

		}

	}

	@Override
	@JavascriptInterface
	public void mraid_expand(String url) {
		// Interstitials ignore expand. The expand properties are recalculated before the state
		// check, so isCustomClose and the expanded size update even when no expansion follows.
		if (webView.getMraidPlacementType() != WSMraid.PLACEMENT_TYPES.INTERSTITIAL) {
			this.expandUrl = url;
			reCaculateMraidExpandProperties();
			WSMraid.STATES mraidState = webView.getMraidState();
			if (mraidState == WSMraid.STATES.DEFAULT || mraidState == WSMraid.STATES.RESIZED) {
				// The JavaScript layer passes the string "undefined" when no URL was given; in
				// that case the ad's own content is expanded.
				if (url.equals("undefined")) {
					openAdViewInModalViewWithOutURL();
				} else {
					openAdViewInModalViewWithURl();

				}

			}
		}
	}

	@Override
	@JavascriptInterface
	public String mraid_getCurrentPosition() {
		// These fallback coordinates are reported when there is no view to measure or the ad space
		// is detached from the window.
		int[] lm = { IOUtils.getDpToPix(mraidContext, -10000), IOUtils.getDpToPix(mraidContext, -10000) };

        View resource;

        // With a URL expansion the visible content is the modal's web view; otherwise it is the
        // ad's own switcher.
        if (webView.getMraidExpandState() == WSMraid.EXPAND_STATES.WITH_URL) {
            resource = modalView.getModalAdWebView();
        } else {
            resource = parentAdViewSwitcher;
        }

        int width = 0;
        int height = 0;

        if (resource != null) {
            width = resource.getWidth();
            height = resource.getHeight();

            if (isAdSpaceAttachedToWindow) {
                resource.getLocationOnScreen(lm);
                // since we retrieve the location on the screen the app needs to account
                // and subtract the status bar height from the y location value.
                lm[1] = lm[1] - deviceInfo.getStatusBarHeight();
            }
        }

        // Values are converted to MRAID points and stored as strings; a JSON failure is swallowed,
        // so the result may be missing some keys.
        JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.X),
                    String.valueOf(IOUtils.convertDevicePixelToMraidPoint(lm[0], mraidContext)));
			jsonObject.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.Y),
                    String.valueOf(IOUtils.convertDevicePixelToMraidPoint(lm[1], mraidContext)));
			jsonObject.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.WIDTH),
                    String.valueOf(IOUtils.convertDevicePixelToMraidPoint(width, mraidContext)));
			jsonObject.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.HEIGHT),
                    String.valueOf(IOUtils.convertDevicePixelToMraidPoint(height, mraidContext)));
		} catch (Exception e) {

		}

		return jsonObject.toString();
	}

	@Override
	@JavascriptInterface
	public int mraid_getOrientation() {
		// Returns a Configuration orientation constant, not an ActivityInfo one.
		return mraidContext.getResources().getConfiguration().orientation;
	}

	@Override
	@JavascriptInterface
	public void mraid_log(String message) {
	}

	@Override
	@JavascriptInterface
	public void mraid_open(String url) {

		// Opens the URL in the internal browser. Refresh is paused only when the ad is in DEFAULT
		// and resumed on dismissal under the same condition. modalViewEventListener must be set
		// before a browser is shown, because the callbacks call it without a null check.
		this.openUrl = url;

		mraidHandler.post(new Runnable() {

			public void run() {

				if (webView.getMraidState() == WSMraid.STATES.DEFAULT) {
					adManager.pauseAdUpdate();
				}

				webView.setModalChildViewShowing(true);
				wsInternalBrowser = WSInternalBrowserFactory
						.getWSInternalBrowser(mraidContext);
				wsInternalBrowser.setStateEventListener(new StateEventListener() {

					@Override
					public void onShown() {
						// Reposted to mraidHandler so that the listener is called on the
						// controller's thread.
						mraidHandler.post(new Runnable() {

							public void run() {
								modalViewEventListener.onModalViewShown();
							}

						});

					}

					@Override
					public void onReady() {

						try {
							// The browser loads the URL only once it reports ready; a decoding
							// error is only logged.
							wsInternalBrowser.launchUrl(URLDecoder.decode(openUrl, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							Log.d(TAG, e.getMessage());
						}

					}

					@Override
					public void onError(WSInternalBrowserException e) {

					}

					@Override
					public void onDismissed() {
						if (webView.getMraidState() == WSMraid.STATES.DEFAULT) {
							adManager.resumeAdUpdate();
						}

						modalViewEventListener.onModalViewDismissed();
					}

				});

				wsInternalBrowser
						.setNavigationEventListener(new NavigationEventListener() {

							@Override
							public void onPageLoadStarted() {

							}

							@Override
							public void onPageLoadFinished() {

							}

							@Override
							public void onPageLoadFailed() {
							}

							@Override
							public void onPageLoadAborted() {

							}

						});

			}
		});

	}

	@Override
	@JavascriptInterface
	public void mraid_playVideo(String url) {

		try {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// only offer apps that can play video
			intent.setDataAndType(Uri.parse(url), "video/*");
			// FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
			// Activity; if no app can play the video, the exception becomes a playVideo error.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mraidContext.startActivity(intent);

		} catch (Exception e) {
			webView.getWSMraid().fireErrorEvent(e.getMessage(), "playVideo");
		}

	}

	@Override
	@JavascriptInterface
	public void mraid_resize() {

		resizeProperties = webView.getWSMraid().getResizeProperties();

		if ((resizeProperties == null) || (resizeProperties.isEmpty())) {

			webView.getWSMraid().fireErrorEvent("Resize properties not set", "resize");
		} else {

			WSMraid.STATES currentState = webView.getMraidState();

			if (webView.getMraidPlacementType() != WSMraid.PLACEMENT_TYPES.INTERSTITIAL) {
				if (currentState != WSMraid.STATES.DEFAULT && currentState != WSMraid.STATES.RESIZED) {
					webView.getWSMraid().fireErrorEvent("Resize : cannot resize an ad that is not in default state.", "resize");
					
				} else {
					
					mraidHandler.post(new Runnable() {

						public void run() {

							final ResizedMraidProperties resizedProperties = parseResizeProperties(resizeProperties);
							
							// A one-shot listener that, after the resized layout completes, sets
							// RESIZED, notifies the page, fires the size change and informs the
							// action listener, so that these events report the size actually
							// applied.
							webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

								@Override
								public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

									View.OnLayoutChangeListener listener = this;
									removeOnLayoutChangeListener(webView, listener);

									webView.getWSMraid().setState(WSMraid.STATES.RESIZED);
									webView.notifyMraidStateChange(WSMraid.STATES.RESIZED);
									webView.getWSMraid().fireSizeChangeEvent(resizedProperties.getWidth(), resizedProperties.getHeight());
									publishMraidContainerResized(resizedProperties.getWidth(), resizedProperties.getHeight());
								}
							});

							mraidResizedAdInPopup(resizedProperties.width, resizedProperties.height,
									resizedProperties.offsetX, resizedProperties.offsetY,
									resizedProperties.closePosition, resizedProperties.offScreen);

							// setViewSize and requestLayout cause the layout pass that triggers
							// the listener above.
							webView.setViewSize(resizedProperties.getWidth(),  resizedProperties.getHeight());
							webView.requestLayout();
						}
					});

				}
			}
		}

	}

	@Override
	@JavascriptInterface
	public void mraid_setExpandProperties(String expandProperties) {
		webView.getWSMraid().setExpandProperties(expandProperties);
	}

	@Override
	@JavascriptInterface
	public void mraid_setOrientationProperties(String orientationProperties) {
		webView.getWSMraid().setOrientationProperties(orientationProperties);
		// New orientation properties are applied immediately when the ad is expanded or
		// interstitial.
		updateOrientation();
	}

	@Override
	@JavascriptInterface
	public void mraid_setResizeProperties(String resizeProperties, String customClosePosition) {
		webView.getWSMraid().setResizeProperties(resizeProperties);
	}

	@Override
	@JavascriptInterface
	public void mraid_storePicture(final String uri) {
		// The confirmation dialog is built on the handler's thread; Cancel does nothing and fires
		// no event.
		mraidHandler.post(new Runnable() {

			public void run() {
				new AlertDialog.Builder(mraidContext).setCancelable(true)
						.setMessage("Do you want to save the picture?")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								storePictureIntoPhoneMemory(uri);
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			}
		});

	}

	/**
	 * Safe to call repeatedly; after the first call the field is null and nothing is removed.
	 */
	public void removeResizedViewCloseButton() {
		if (closeButton != null) {
			adSpace.removeView(closeButton);
			closeButton = null;

		}

	}

	/**
	 * Closes any resize popup, but closes the modal only for an expansion without a URL; a URL
	 * expansion stays open.
	 */
	public void resetMraidAd() {
		closeMraidResizePopupAd();
		if (webView.getMraidExpandState() == WSMraid.EXPAND_STATES.WITHOUT_URL) {

			closeMraidModalView();

		}
	}

	public void setModalViewEventListener(ModalViewEventListener modalViewEventListener) {
		this.modalViewEventListener = modalViewEventListener;
	}

	public void setWSMraidActionListener(WSMraidActionListener wsMraidActionListener) {
		this.mraidActionListener = wsMraidActionListener;
	}

	/**
	 * Keeps isAdSpaceAttachedToWindow in step with the ad space; registered in the constructor and
	 * removed in cleanUp.
	 */
	private class ViewAttachStateChangeListener implements View.OnAttachStateChangeListener {

		@Override
		public void onViewAttachedToWindow(View v) {
			isAdSpaceAttachedToWindow = true;
		}

		@Override
		public void onViewDetachedFromWindow(View v) {
			isAdSpaceAttachedToWindow = false;
		}
	}
}
