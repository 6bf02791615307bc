package com.bellemex.internal.views;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellemex.AdSpace;
import com.bellemex.internal.browser.NavigationEventListener;
import com.bellemex.internal.browser.StateEventListener;
import com.bellemex.internal.browser.WSInternalBrowser;
import com.bellemex.internal.browser.WSInternalBrowserException;
import com.bellemex.internal.browser.WSInternalBrowserFactory;
import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.capability.PermissionResultCallBlock;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.interfaces.WSWebViewEventListener;
import com.bellemex.internal.mraid.WSMraid;
import com.bellemex.internal.util.IOUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * The class {@link WSWebView} extends {@link WebView} Which is used to be
 * placed inside {@link AdSpace}.
 * 
 */
public final class WSWebView extends WebView {
	private static final String PARAMETER_VALUE_YES = "YES";
	private static final String PARAMETER_VALUE_TRUE = "TRUE";
	private static final int REQUIRED_CALENDAR_URL_COUNT = 2;
	private boolean isMRAIDSupported = false;
	private boolean isModalChildViewShowing = false;
	/**
	 * Use in {@link MotionEvent} to disable parent touch theft.
	 */
	private boolean disableTouchTheftFlag;
	private Context context;
	private Handler webViewUIHandler;
	private DeviceInfo deviceInfo;
	private WSWebViewEventListener wsWebViewEventListener;
	private ModalViewEventListener modalViewEventListener;
	private WSInternalBrowser wsInternalBrowser;
	private WSMraid wsMraid;
	private String mWebViewUrl = null;
	private int width, height, scale;
	private boolean isLocationPermissionRequested;
	private static final int DEFAULT_STYLE = 0;

	/**
	 * Class constructor
	 * 
	 * @param context
	 *            application context
	 * @param attrs
	 * @param defStyle
	 * @param deviceInfo
	 *            object
	 */
	public WSWebView(Context context, AttributeSet attrs, int defStyle,
			DeviceInfo deviceInfo) {
		super(context, attrs, defStyle);
		this.context = context;
		this.deviceInfo = deviceInfo;
		initAdWebView();
	}

	/**
	 * Class constructor
	 * 
	 * @param context
	 *            application context
	 * @param attrs
	 * @param deviceInfo
	 *            object
	 */
	public WSWebView(Context context, AttributeSet attrs, DeviceInfo deviceInfo) {
		this(context, attrs, DEFAULT_STYLE, deviceInfo);

	}

	/**
	 * Class constructor
	 * 
	 * @param context
	 *            application context
	 * @param deviceInfo
	 *            object
	 */
	public WSWebView(Context context, DeviceInfo deviceInfo) {
		this(context, null, DEFAULT_STYLE, deviceInfo);
	}

	@TargetApi(19)
	private void enableDebuggingOnWebView() {
	}

	/**
	 * Get the default position of the ad space view.
	 * 
	 * @param {@link AdSpace} container
	 * @return the position x and y
	 */
	private int[] getAdDefaultLocation(AdSpace container) {
		int[] loc = { 0, 0 };
		container.getLocationOnScreen(loc);
		loc[1] = loc[1] - deviceInfo.getStatusBarHeight();
		return loc;
	}

	/**
	 * Get the size of the view.
	 * 
	 * @param {@link AdSpace} container
	 * @return the width and height
	 */
	private int[] getAdDefaultSize(AdSpace container) {
		int[] size = { 0, 0 };
		size[0] = container.getWidth();
		size[1] = container.getHeight();
		if (size[0] == 0) {
			size[0] = width;
		}
		if (size[1] == 0) {
			size[1] = height;
		}
		return size;
	}

	/**
	 * Notify the listener that a calendar ad was clicked.
	 * 
	 * @param userId
	 * @param campaignId
	 */
	private void publishCalendarAdClicked(String userId, String campaignId) {
		if (wsWebViewEventListener != null) {
			wsWebViewEventListener.onCalendarAdClicked(userId, campaignId);
		}
	}

	/**
	 * Notify the listener that the url is fully loaded.
	 */
	private void publishUrlLoaded() {
		if (wsWebViewEventListener != null) {
			wsWebViewEventListener.onUrlFullyLoaded();
		}

	}

	/**
	 * Clean up method for the {@link WSWebView}
	 */
	public void cleanUp() {
		// clean the resources
		if (wsInternalBrowser != null)
			wsInternalBrowser.destroy();
		stopLoading();
		webViewUIHandler.removeCallbacksAndMessages(null);
		setWebViewClient(null);
		setWebChromeClient(null);
		wsWebViewEventListener = null;
		modalViewEventListener = null;
		this.loadUrl("about:blank");
		context = null;
		deviceInfo = null;
		wsMraid = null;
	}

	/**
	 * Flag to disable parent touch theft {@link WSWebView}
	 * 
	 * @param disableTouchTheftFlag
	 */
	public void disableParentTouchTheft(boolean disableTouchTheftFlag) {
		this.disableTouchTheftFlag = disableTouchTheftFlag;
	}

	/**
	 * Fire MRAID size change event.
	 * 
	 */
	public void fireMraidSizeChangeEvent() {
		if (isMRAIDSupported) {
			wsMraid.fireSizeChangeEvent(width, height);
		}
	}

	/**
	 * Get {@link WSMraid} expand properties.
	 * 
	 * @return list of expand properties
	 */
	public List<NameValuePair> getMraidExpandProperties() {
		return wsMraid.getExpandProperties();
	}

	/**
	 * Get {@link WSMraid} expand state.
	 * 
	 * @return expand state
	 */
	public WSMraid.EXPAND_STATES getMraidExpandState() {
		WSMraid.EXPAND_STATES state = WSMraid.EXPAND_STATES.NONE;
		if (wsMraid != null) {
			state = wsMraid.getExpandState();
		}
		return state;
	}

	public WSMraid.PLACEMENT_TYPES getMraidPlacementType() {
		WSMraid.PLACEMENT_TYPES type = WSMraid.PLACEMENT_TYPES.INLINE;
		if (wsMraid != null) {
			type = wsMraid.getPlacementType();
		}

		return type;
	}

	/**
	 * Get {@link WSMraid} current state.
	 * 
	 * @return current state
	 */
	public WSMraid.STATES getMraidState() {
		WSMraid.STATES state = WSMraid.STATES.LOADING;
		if (wsMraid != null) {
			state = wsMraid.getState();
		}
		return state;
	}

	public String getSupportedMraidVersion() {
		String version = "";
		if (wsMraid != null) {
			version = wsMraid.getVersion();
		}
		return version;
	}

	public WSMraid getWSMraid() {
		return wsMraid;
	}

	public int getWSWebViewHeight() {
		return this.height;
	}

	public int getWSWebViewWidth() {
		return this.width;
	}

	/**
	 * Method to initiate {@link WSWebView}
	 */
	protected void initAdWebView() {

		webViewUIHandler = new Handler();
		setBackgroundColor(Color.TRANSPARENT);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setFocusable(true);
		setFocusableInTouchMode(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= 16) {
			getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		enableDebuggingOnWebView();

		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setGeolocationEnabled(true);
		getSettings().setMediaPlaybackRequiresUserGesture(false);
		setWebViewClient(new AdWebViewClient());
		setWebChromeClient(new AdWebChromeClient());

		// Resume all WebView timers
		resumeTimers();

		this.setOnLongClickListener(new WSWebViewLongClickHandler());
		// Allow mixed http/https content
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Inject script that is parse/parsed in webview
	 * 
	 * @param scriptToInject
	 */
	public synchronized void injectJavaScript(final String scriptToInject) {
		webViewUIHandler.post(new Runnable() {
			public void run() {

				WSWebView.this.loadUrl("javascript:" + scriptToInject);
			}
		});

	}

	/**
	 * Check if modal view is showing, a modal view will show when a modal
	 * window is selected.
	 * 
	 */
	public boolean isModalChildViewShowing() {
		return isModalChildViewShowing;
	}

	/**
	 * Notify mraid state change
	 * 
	 * @param state
	 */
	public void notifyMraidStateChange(WSMraid.STATES state) {
		if (wsMraid != null) {
			wsMraid.setState(state);
		}
	}

	/**
	 * Notify viewable state
	 * 
	 * @param isViewable
	 */
	public void notifyViewableStateChanged(boolean isViewable) {
		if (wsMraid != null) {
			wsMraid.setViewable(isViewable);
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (isMRAIDSupported) {
			setMraidMaxSize();
		}

	}

	public void onMraidError(String action, String message) {
		if (wsMraid != null) {
			wsMraid.fireErrorEvent(action, message);

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On scroll moves, let the flag decide whether parents may
		// intercept the touch event.
		if (event.getAction() == MotionEvent.ACTION_MOVE && this.getParent() != null) {
			this.getParent().requestDisallowInterceptTouchEvent(disableTouchTheftFlag);
		}

		return super.onTouchEvent(event);
	}

	/**
	 * used to reset MRAID Orientation Properties to its default settings
	 * 
	 */
	public void resetMraidOrientationProperties() {
		if (wsMraid != null) {
			wsMraid.resetOrientationProperties();
		}
	}

	/**
	 * Reset WSWebView
	 */
	public void resetWSWebView() {
		this.isMRAIDSupported = false;
		this.isModalChildViewShowing = false;
	}

	/**
	 * Function to monitor the state of the web view, as expanded or closed.
	 * 
	 * @param isModalChildViewOpened
	 */
	public void setModalChildViewShowing(boolean isModalChildViewOpened) {
		this.isModalChildViewShowing = isModalChildViewOpened;
	}

	public void setModalViewEventListener(ModalViewEventListener modalViewEventListener) {
		this.modalViewEventListener = modalViewEventListener;
	}

	/**
	 * * Use to set {@link WSWebView} MRAID compliance once the ad server respond.
	 * 
	 * @param isMRAIDSupported
	 *            flag to determine if MRAID is supported.
	 */
	public void setMraidCompliancy(boolean isMRAIDSupported) {
		this.isMRAIDSupported = isMRAIDSupported;
	}

	public void setMraidCurrentPosition(AdSpace container) {
		if (isMRAIDSupported) {
			try {
				JSONObject props = new JSONObject();
				int[] o = { 0, 0 };
				int[] s = { 0, 0 };
				o = getAdDefaultLocation(container);
				s = getAdDefaultSize(container);
				props.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.X),
						String.valueOf(IOUtils.convertDevicePixelToMraidPoint(o[0], context)));
				props.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.Y),
						String.valueOf(IOUtils.convertDevicePixelToMraidPoint(o[1], context)));
				props.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.WIDTH),
						String.valueOf(IOUtils.convertDevicePixelToMraidPoint(s[0], context)));
				props.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.HEIGHT),
						String.valueOf(IOUtils.convertDevicePixelToMraidPoint(s[1], context)));
				injectJavaScript("mraid.setCurrentPosition('" + props.toString() + "');");
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Used to set default position of view.
	 * 
	 * @param container
	 *            is the {@link AdSpace}
	 */
	public void setMraidDefaultPosition(AdSpace container) {
		if (isMRAIDSupported) {
			try {
				JSONObject props = new JSONObject();
				int[] o = { 0, 0 };
				int[] s = { 0, 0 };
				o = getAdDefaultLocation(container);
				s = getAdDefaultSize(container);
				props.put(WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.X),
						String.valueOf(IOUtils.convertDevicePixelToMraidPoint(o[0], context)));
				props.put(WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.Y),
						String.valueOf(IOUtils.convertDevicePixelToMraidPoint(o[1], context)));
				props.put(WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.WIDTH),
						String.valueOf(IOUtils.convertDevicePixelToMraidPoint(s[0], context)));
				props.put(WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.HEIGHT),
						String.valueOf(IOUtils.convertDevicePixelToMraidPoint(s[1], context)));
				injectJavaScript("mraid.setDefaultPosition('" + props.toString() + "');");
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Set the expand properties.
	 * 
	 * @param expandProperties
	 *            new expand properties
	 */
	public void setMraidExpandProperties(String expandProperties) {
		wsMraid.setExpandProperties(expandProperties);
	}

	/**
	 * Set the {@link WSMraid} expand state.
	 * 
	 * @param expandState
	 *            new expand state
	 */
	public void setMraidExpandState(WSMraid.EXPAND_STATES expandState) {
		if (wsMraid != null) {
			wsMraid.setExpandState(expandState);
		}
	}

	/**
	 * set Mraid Max Size
	 */
	public void setMraidMaxSize() {
		try {
			JSONObject props = new JSONObject();
			int maxSizeWidth = deviceInfo.getContentDisplayWidth();
			int maxSizeHeight = Integer.parseInt(deviceInfo.getDeviceHeight()) - deviceInfo.getStatusBarHeight();
			props.put(WSMraid.getMaxSizeName(WSMraid.MAX_SIZE.WIDTH),
					String.valueOf(IOUtils.convertDevicePixelToMraidPoint(maxSizeWidth, context)));
			props.put(WSMraid.getMaxSizeName(WSMraid.MAX_SIZE.HEIGHT),
					String.valueOf(IOUtils.convertDevicePixelToMraidPoint(maxSizeHeight, context)));
			injectJavaScript("mraid.setMaxSize('" + props.toString() + "');");
		} catch (Exception ignore) {
		}
	}

	public void setMraidPlacementType(WSMraid.PLACEMENT_TYPES placementType) {
		if (wsMraid != null) {
			wsMraid.setPlacementType(placementType);
		}
	}

	/**
	 * Use to Set {@link WSWebView} size.
	 * 
	 * @param width in px
	 * @param height in px
	 */
	public void setViewSize(int width, int height) {
		this.width = width;
		this.height = height;
		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.width = this.width;
		params.height = this.height;
		this.setLayoutParams(params);
		setInitialScale(scale);
	}

	/**
	 * Use to Set {@link WSWebView} size with scale.
	 * 
	 * @param width in px
	 * @param height in px
	 * @param scale in percentage i.e 100 for 100%
	 */
	public void setViewSize(int width, int height, int scale) {
		this.width = width;
		this.height = height;
		this.scale = scale;
		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.width = this.width;
		params.height = this.height;
		this.setLayoutParams(params);
		setInitialScale(this.scale);
	}

	public void setWSWebViewEventListener(WSWebViewEventListener wsAdWebViewListener) {
		this.wsWebViewEventListener = wsAdWebViewListener;
	}

	private class AdWebChromeClient extends WebChromeClient {

		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (CapabilityManager.isFineLocationCapabilityPermitted(context, new PermissionResultCallBlock() {

					@Override
					public void perform(int requestCode, String permissions[], int[] grantResults) {
						isLocationPermissionRequested = false;
						if (requestCode == 2 && grantResults != null && grantResults.length > 0) {
							int grantResultLocation = grantResults[0];
							PackageManager packageManager = context.getPackageManager();
							if (grantResultLocation == packageManager.PERMISSION_GRANTED) {
								callback.invoke(origin, true, false);
								return;
							}
						}
						callback.invoke(origin, false, false);
					}

					@Override
					public void onPermissionRequested() {
						isLocationPermissionRequested = true;
					}
				}, true)) {//If we have permission granted
					callback.invoke(origin, true, false);
				} else if (!isLocationPermissionRequested) {//If we have permission revoked
					callback.invoke(origin, false, false);
				}
			} else {
				callback.invoke(origin, CapabilityManager.isFineLocationCapabilityPermitted(context), false);
			}

		}
	}

	/**
	 * WebViewClient handling the ad's page loading and navigation.
	 */
	private class AdWebViewClient extends WebViewClient {
		boolean hasPageLoadingStated;

		/**
		 * This method differentiate a regular URL from a calendar URL. It returns true if it is a calendar intent is detected.
		 * 
		 * @param url Url that is a calendar intent.
		 * @return true if it is a calendar intent is detected.
		 */
		private boolean handleCalendarComment(String url) {
			boolean isCalendarComment = false;
			if (url.contains("/*SDK Calendar ")) {
				isCalendarComment = true;
				url = url.substring(url.lastIndexOf("/*SDK Calendar"));
				String[] calendarParams;
				url = url.replace("/*SDK Calendar ", "");
				url = url.replace("*/", "");
				calendarParams = url.split(" ");
				if (calendarParams.length == REQUIRED_CALENDAR_URL_COUNT) {
					publishCalendarAdClicked(calendarParams[0], calendarParams[1]);
				}

			}
			return isCalendarComment;
		}

		/**
		 * Check intent/Uri parameter "openInBrowser" to identify external browser open event
		 * @param uri check for parameter and openInBrowser key the if has TRUE value then it will be treated as external browser.
		 * @return true if the url was opened in an external browser.
		 */
		private boolean handleExternalBrowser(String uri) {
			boolean ret = false;
			Uri uriObj = Uri.parse(uri);

			String openInBrowser = uriObj.getQueryParameter("openInBrowser");
			if ((openInBrowser != null) && openInBrowser.equalsIgnoreCase(PARAMETER_VALUE_TRUE)) {
				Intent openURL = new Intent(Intent.ACTION_VIEW, uriObj);
				Context context = getContext();
				context.startActivity(openURL);
				ret = true;
			}

			return ret;
		}

		/**
		 * handleOpenNativeApp method provides the functionality to handle native app invocations.
		 * It handle call to perform following task: 
		 * 1. Dial a phone number: "tel:"/"telprompt:" scheme
		 * 2. Send an SMS: "sms:" scheme
		 * 3. EMail nActivity: "mailto:" scheme
		 * 4. Open any other non-http(s) scheme with a view intent
		 * 
		 * @param url: native-app url need to handle/open.
		 * @return true if a native app intent was started.
		 */
		private boolean handleOpenNativeApp(String url) {
			boolean ret = false;
			Uri uri = Uri.parse(url);
			Intent intent = null;
			// Web pages (http/https scheme) are not handled here
			if (uri.getScheme().startsWith("http") || uri.getScheme().equals("https")) {

			} else {
				// Open any other scheme
				intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(uri);
			}

			// Dial a phone number
			if ((url.startsWith("tel:") || url.startsWith("telprompt:"))) {
				intent = new Intent(Intent.ACTION_DIAL, uri);

			}

			// Send an SMS
			if (url.startsWith("sms:")) {

				intent = new Intent(Intent.ACTION_SENDTO, uri);

			}
			if (url.startsWith("mailto:")) {
				String mail = url.replaceFirst("mailto:", "");
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				if (mail != null) {
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mail });
				}
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			}
			if (intent != null) {
				try {
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException cnf) {
					// Not handled if no activity is found
					return ret;
				}

				ret = true;
			}
			return ret;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			handleCalendarComment(url);
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (hasPageLoadingStated) {
				hasPageLoadingStated = false;

				// This condition help us avoid executing MRAID code if url is about:blank
				if (mWebViewUrl == null || !mWebViewUrl.equalsIgnoreCase("about:blank")) {

					if (isMRAIDSupported) {
						try {
							wsMraid.setDeviceFeatures();
						} catch (NullPointerException ignore) {
							ignore.printStackTrace();
						}
						try {
							JSONObject props = new JSONObject();
							int screenSizeWidth = Integer.parseInt(deviceInfo.getDeviceWidth());
							int screenSizeHeight = Integer.parseInt(deviceInfo.getDeviceHeight());
							props.put(WSMraid.getScreenSizeName(WSMraid.SCREEN_SIZE.WIDTH),
									String.valueOf(IOUtils.convertDevicePixelToMraidPoint(screenSizeWidth, context)));
							props.put(WSMraid.getScreenSizeName(WSMraid.SCREEN_SIZE.HEIGHT),
									String.valueOf(IOUtils.convertDevicePixelToMraidPoint(screenSizeHeight, context)));

							injectJavaScript("mraid.setScreenSize('" + props.toString() + "');");
						} catch (Exception ignore) {
						}

						setMraidMaxSize();

						wsMraid.fireReadyEvent();
					}

					publishUrlLoaded();
				}
			}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mWebViewUrl = url;

			hasPageLoadingStated = true;

			// This condition help us avoid executing MRAID code if url is about:blank,
			// so the MRAID reference of this WSWebView is not replaced
			if ((mWebViewUrl == null || !mWebViewUrl.equalsIgnoreCase("about:blank"))) {
				if (isMRAIDSupported) {
					wsMraid = new WSMraid(context, WSWebView.this);
				}
			}
		}

		/**
		 * Handles calendar comments, native app schemes, external browser requests and
		 * otherwise opens the url in the internal browser, unless it is an internal navigation.
		 * 
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean hasProcessUrl = false;

			if (url != null) {
				String decodingURI;
				try {
					decodingURI = URLDecoder.decode(url, "utf-8");
				} catch (UnsupportedEncodingException e) {
					return hasProcessUrl;
				}

				boolean isInternalNavigation = decodingURI.contains("internalNavigation=true");
				if (handleCalendarComment(decodingURI)) {
					hasProcessUrl = true;
				} else if (isInternalNavigation) {
					return hasProcessUrl;
				} else {
					if (handleOpenNativeApp(Uri.decode(url))) {
						hasProcessUrl = true;
					} else if (handleExternalBrowser(url))
						hasProcessUrl = true;
					else if (modalViewEventListener != null) {
						setModalChildViewShowing(true);
						wsInternalBrowser = WSInternalBrowserFactory.getWSInternalBrowser(context);
						wsInternalBrowser.setStateEventListener(new WsInternalBrowserStateEventListener(url));
						wsInternalBrowser.setNavigationEventListener(new WSInternalBrowserNavigationEventListener());
						hasProcessUrl = true;
					}
				}
			}

			return hasProcessUrl;
		}

	}

	private class WSInternalBrowserNavigationEventListener implements NavigationEventListener {

		@Override
		public void onPageLoadAborted() {
		}

		@Override
		public void onPageLoadFailed() {
		}

		@Override
		public void onPageLoadFinished() {
		}

		@Override
		public void onPageLoadStarted() {
		}

	}

	private class WsInternalBrowserStateEventListener implements StateEventListener {
		private String url = "";

		WsInternalBrowserStateEventListener(String url) {
			this.url = url;
		}

		@Override
		public void onDismissed() {
			webViewUIHandler.post(new Runnable() {
				public void run() {
					modalViewEventListener.onModalViewDismissed();
				}

			});
		}

		@Override
		public void onError(WSInternalBrowserException error) {

		}

		@Override
		public void onReady() {
			wsInternalBrowser.launchUrl(url);
		}

		@Override
		public void onShown() {
			webViewUIHandler.post(new Runnable() {
				public void run() {

					modalViewEventListener.onModalViewShown();

				}

			});
		}
	}

	private class WSWebViewLongClickHandler implements OnLongClickListener {
		public boolean onLongClick(View view) {
			// disable the long clicks on the webView.
			return true;
		}
	}
}
