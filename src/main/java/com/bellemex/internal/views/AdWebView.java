package com.bellemex.internal.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bellemex.AdSpace;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.WSController;
import com.bellemex.adspace.handlers.AdLayoutHandler;
import com.bellemex.adspace.handlers.AdMediaSessionHandler;
import com.bellemex.internal.JavascriptRpcBridge;
import com.bellemex.internal.browser.WispInternalBrowser;
import com.bellemex.internal.calendar.RPCCalendar;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.interfaces.OnAdCloseListener;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;
import com.bellemex.internal.views.avrpc.RPCAudioController;
import com.bellemex.internal.views.avrpc.RPCVideoController;
import com.bellemex.internal.views.camerarpc.RPCCameraController;
import com.bellemex.wisper.base.WisperTestObject;
import com.bellemex.wisper.controller.RemoteObjectController;

/**
 * This class implements the rich-media ad.
 */
public final class AdWebView extends RelativeLayout {
	private boolean isClosable = false;
	private boolean isPaused = false;

	private WSWebView wsWebView;
	private Context adWebViewContext;
	private ImageButton closeButton;
	private OnAdCloseListener onAdCloseListener;
	private RemoteObjectController rpcController;
    private DeviceInfo deviceInfo;
	private Handler adWebViewHandler;
	private AdSpace adSpace;
	private AdSpaceController adSpaceController;
	private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;
	private static final int DEFAULT_BUTTON_WIDTH = 50; //DIP
	private static final int WEBVIEW_ID = 1000034;
	
	/**
	 * Fields are assigned before initAdWebView because the RPC extras take adSpace and
	 * adSpaceController from them. registerEvents must follow initAdWebView because it needs
	 * closeButton.
	 */
	public AdWebView(final AdSpace space, final AdSpaceController controller, final Context context, final DeviceInfo di) {
		super(context);
		adWebViewContext = context;
		deviceInfo = di;
		this.adSpace = space;
		this.adSpaceController = controller;

		initAdWebView();
		registerEvents();
	}

    /**
	 * Creates close button.
	 * Creates an instance of ImageButton and sets the "modalClose" bitmap as its background. Set its 
	 * visibility as gone.
	 */
	private void createCloseButton() {
		
		closeButton = new ImageButton(adWebViewContext);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH), IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH));
		// -1 is RelativeLayout.TRUE, which pins the button to the right edge.
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		closeButton.setLayoutParams(rlp);
		closeButton.setBackgroundDrawable(new BitmapDrawable(adWebViewContext.getResources(), ImageUtils.getImageBitMapData("modalClose")));
		// Hidden until updateCloseButtonState runs.
		closeButton.setVisibility(View.GONE);

	}

    /**
	 * create an instance of WSWebView
	 */
	private void createWSWebView() {
		wsWebView = new WSWebView(adWebViewContext, this.deviceInfo);
		wsWebView.setId(WEBVIEW_ID);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
		wsWebView.setLayoutParams(params);
	}

	private void initAdWebView() {
		adWebViewHandler = new Handler();
		LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		createCloseButton();
		createWSWebView();
		// The web view is added after the button, so it draws on top. This is why
		// updateCloseButtonState calls bringToFront.
		addView(closeButton);
		addView(wsWebView);
		// Only creates the listener. It is attached and removed with the window in
		// onAttachedToWindow and onDetachedFromWindow.
		setOnScrollChangedListener();

		// The callback keeps its own reference to this web view, so it is unaffected when cleanUp
		// nulls the field.
		rpcController = new RemoteObjectController(new DefaultRPCControllerCallback(wsWebView));
		// Extras are set before the classes are registered.
		rpcController.setExtra("webview", wsWebView);
		rpcController.setExtra("adspace", adSpace);
		rpcController.setExtra("adspaceController", adSpaceController);
		rpcController.registerClass(RPCVideoController.registerRpcClass());
		rpcController.registerClass(RPCAudioController.registerRpcClass());
		rpcController.registerClass(WisperTestObject.registerRpcClass());
		rpcController.registerClass(RPCCalendar.registerRpcClass());
		rpcController.registerClass(WSController.registerRpcClass());
		rpcController.registerClass(AdMediaSessionHandler.registerRpcClass());
		rpcController.registerClass(RPCCameraController.registerRpcClass());
		rpcController.registerClass(AdLayoutHandler.registerRpcClass());
		rpcController.registerClass(WispInternalBrowser.registerRpcClass());

		JavascriptRpcBridge bridge = new JavascriptRpcBridge(rpcController);
		// Exposes the bridge to page JavaScript as the global "sdk". Page calls reach
		// rpcController through it.
		wsWebView.addJavascriptInterface(bridge, "sdk");
	}

	/**
	 * Closes the view when close button is clicked.
	 */
	private void registerEvents() {
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onAdCloseListener != null)
					onAdCloseListener.onAdClose();
			}
		});
	}

    private void setOnScrollChangedListener() {
        onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // cleanUp nulls wsWebView while this listener can stay registered until detach.
                if(wsWebView != null) {
                    setViewable(wsWebView);
                }
            }
        };
    }

    private void setViewable(final WSWebView webView) {
        Rect currentVisibleRect = new Rect();
        Rect previousVisibleRect = new Rect();
        this.getHitRect(previousVisibleRect);
        // This returns false when no part of the web view is on screen. So the ad counts as
        // viewable if any part of it shows.
        boolean visible = webView.getLocalVisibleRect(currentVisibleRect);
        if(visible) {
            webView.notifyViewableStateChanged(true);
        } else {
            webView.notifyViewableStateChanged(false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        super.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the same listener instance that was added on attach.
        super.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

	/**
	 * Removes all the message handlers and callback from the handler.
	 * Sets the wsWebView and rpcController objects to null.
	 */
	public void cleanUp(){
		// Call at most once. wsWebView and rpcController are nulled here, so a second call throws
		// NullPointerException.
		wsWebView.cleanUp();
		// A null token drops every pending callback, including queued close-button updates.
		adWebViewHandler.removeCallbacksAndMessages(null);
		wsWebView = null;
		closeButton.setBackgroundDrawable(null);
		pauseWebView();
		rpcController.flushInstances();
		rpcController = null;
		
	}

	/**
	 * @return Returns the Close button.
	 */
	public ImageButton getCloseButton() {
		return closeButton;
	}

	/**
	 * @return Returns the WSWebView object.
	 */
	public WSWebView getWSWebView() {
		return wsWebView;
	}

	/**
	 * @return Returns TRUE if the ad can closed else FALSE.
	 */
	public boolean isClosable() {
		return isClosable;
	}

	/**
	 * Sets the webview to paused state if it is not in it.
	 */
	public void pauseWebView() {
		// Only tracks state in a flag. No call is made on the web view.
		if (!isPaused && wsWebView != null) {
			isPaused = true;
		}
	}

	/**
	 * Reset close button layout parameter to default value
	 */
	public void resetCloseButtonLayoutParameter() {
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH), IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH));
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		closeButton.setLayoutParams(rlp);
	}
	
	/**
	 * Resume the webview from paused state.
	 */
	public void resumeWebView() {
		if (isPaused && wsWebView != null) {
			isPaused = false;
		}
	}

	/**
	 * Sets the isClosable flag as true or false.
	 *
	 * @param closable The value of isClosable flag.
	 */
	public void setClosable(boolean closable) {
		isClosable = closable;
	}

	/**
	 * Callback to be invoked when ad should be closed.
	 * @param listener The call back that's has to be invoked.
	 */
	public void setOnAdCloseListener(OnAdCloseListener listener) {
		onAdCloseListener = listener;
	}
	
	/**
	 * Sets types of layers that exist on this view.
	 * @param layerType The type of layer to use with this view, must be one of 
	 * {@link #LAYER_TYPE_NONE}, {@link #LAYER_TYPE_SOFTWARE} or 
	 * {@link #LAYER_TYPE_HARDWARE}
	 * @param paint The paint used to compose the layer. This argument is optional 
	 * and can be null. It is ignored when the layer type is 
	 *{@link #LAYER_TYPE_NONE}.
	 */
	public void setWebViewLayerType(int layerType, Paint paint){
		if (wsWebView != null) {
			wsWebView.setLayerType(layerType, paint);
		}
	}

	/**
	 * Updates the visibility of close button in the ad view.
	 */
	public void updateCloseButtonState() {
		// The handler is bound to the thread that built this view. This lets callers on other
		// threads change the button safely.
		adWebViewHandler.post(new Runnable() {
			public void run() {
				if (isClosable) {
					closeButton.setVisibility(View.VISIBLE);
					closeButton.bringToFront();
				} else {
					// INVISIBLE keeps the button's layout slot, unlike the initial GONE.
					closeButton.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Resends the viewport size to the page after changes such as rotation.
		AdLayoutHandler.sendViewPortEvent(rpcController, deviceInfo.getViewPortSizeInDIP());
	}
}
