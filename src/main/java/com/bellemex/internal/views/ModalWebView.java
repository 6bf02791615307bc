/*
 * Shows web content in a full-screen translucent dialog, either as a small browser with a bottom
 * control bar or, for MRAID, around a supplied view that gets its own close button. The non-MRAID
 * constructor path builds the close button, control bar and web view and wires their listeners.
 * The loadUrl overloads then show the dialog, load the page, set the content and post visibility
 * updates through the shared Handler. Every close action only asks customDismissListener to close,
 * and dismiss() wraps super.dismiss() with that listener's callbacks before notifying
 * ModalWindowManager and the event listener.
 */
package com.bellemex.internal.views;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.managers.ModalWindowManager;
import com.bellemex.internal.mraid.OnCustomDismissListener;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;

import java.util.Arrays;

/**
 * The dialog uses the translucent no-title theme, and its size is forced to match the parent by
 * getWindow().setLayout in initModalView and again in each loadUrl.
 */
public final class ModalWebView extends Dialog {

    /**
     * Only defers to the base class; the spinner is shown and hidden by the WebViewClient
     * callbacks in createWebView, not by progress values here.
     */
    private class ModalWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

    }

    /**
     * Adapter for the one-row popup menu, which keeps the default row layout but resizes its text
     * view.
     */
    private class WSArrayAdapter extends ArrayAdapter<String> {

        public WSArrayAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, Arrays.asList(objects));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItemView = super.getView(position, convertView, parent);
            // simple_list_item_1 is the layout passed in by the menu code, and its text view has
            // the id text1, so this cast holds for that layout.
            TextView textView = (TextView) listItemView.findViewById(android.R.id.text1);
            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            // Before the row is attached to a list the params can be null, and then the row keeps
            // its default size.
            if (layoutParams != null) {
                // Layout params are in raw pixels, so each row is 60 pixels tall whatever the
                // screen density.
                layoutParams.height = 60;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            return listItemView;
        }
    }

    /**
     * The fixed ids let RelativeLayout rules refer to siblings: forward sits right of back,
     * refresh right of forward, the spinner right of refresh, and menu left of the bar's close
     * button. Ids must stay distinct within the control bar for these rules to resolve.
     */
    private static final int BUTTON_BACK = 700102;

    private static final int BUTTON_CONTROLBAR_CLOSE = 700104;

    private static final int BUTTON_FORWARD = 700103;

    private static final int BUTTON_MENU = 700105;

    private static final int BUTTON_REFRESH = 700101;

    /**
     * Used for both the width and the height of the top-right close button, passed through
     * IOUtils.getDpToPix.
     */
    private static final int CLOSE_BUTTON_WIDTH = 50;

    private static final int CONTROL_BAR_HEIGHT = 44;

    private static final int CONTROL_BAR_ID = 700100;

    private static final int LAYOUT_PADDING_0 = 0;

    private static final int LAYOUT_PADDING_10 = 10;

    /**
     * Also subtracted, unconverted, from the popup's y position in the menu handler, where it acts
     * as raw pixels.
     */
    private static final int MENU_BUTTON_HEIGHT = 60;

    private static final int MENU_BUTTON_WIDTH = 60;

    private static final int PROGRESS_BAR = 700106;

    // Buttons and UI elements
    private ImageButton backButton, forwardButton, refreshButton, menuButton, controlBarCloseButton, closeButton;

    // Web Viewer
    private WebView modalAdWebView;

    private RelativeLayout rlContent, rlControlBar;

    private ProgressBar progressBar;

    /**
     * Read only when the Runnable posted by updateCloseButtonState runs, so changing it alone does
     * not change the button.
     */
    private boolean isClosable = false;

    /**
     * Read only inside the Runnable posted by updateControlBarState, which only the loadUrl
     * overloads trigger, so it must be set before loadUrl.
     */
    private boolean isControlBarVisible = false;

    /**
     * When true, show and dismiss events are not reported to ModalWindowManager, although the
     * event listener is still called.
     */
    private boolean isOpenedFromMraid = false;

    private Context modalAdContext;

    /**
     * Created in the constructor, so it posts to the constructing thread's Looper; all posted UI
     * updates run there and cleanUp clears any still pending.
     */
    private Handler dialogHandler;

    private ModalViewEventListener modalViewEventListener;

    private OnCustomDismissListener customDismissListener;

    @SuppressWarnings("deprecation")
    public ModalWebView(Context context, boolean isForMRAID) {
        // The dialog's context is also kept in modalAdContext and used to build every child view.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        modalAdContext = context;
        dialogHandler = new Handler();
        // Only the non-MRAID path builds views, so the loadUrl overloads depend on this branch
        // having run; MRAID dialogs get their content from setMraidContent instead.
        if (!isForMRAID) {
            initModalView();
        } else {
            // if modal is for mraid then apply key lister
            // and dismiss interface.
            this.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Reacting to anything other than ACTION_DOWN means a back press fires once,
                    // on release, instead of on both down and up.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (null != customDismissListener) {
                                customDismissListener.onDismissButtonClicked();
                            }
                        }
                    }
                    // Returning true consumes every key, including the down event, so the dialog's
                    // own back handling never runs and closing is left entirely to the listener.
                    return true;
                }
            });
        }
    }

    private RelativeLayout.LayoutParams createAdLayoutParameters() {
        android.widget.RelativeLayout.LayoutParams adLayoutParameters;
        adLayoutParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        adLayoutParameters.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        adLayoutParameters.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        return adLayoutParameters;
    }

    /**
     * Built at 60 by 60 through getDpToPix, with a raw 10-pixel right margin, anchored to the
     * bar's left edge; its id is the anchor for the forward button.
     */
    private ImageButton createBackButton() {
        backButton = new ImageButton(modalAdContext);
        backButton.setId(BUTTON_BACK);

        RelativeLayout.LayoutParams layoutParameters;
        layoutParameters = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH),
                IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
        layoutParameters.setMargins(LAYOUT_PADDING_0, LAYOUT_PADDING_0, LAYOUT_PADDING_10, LAYOUT_PADDING_0);
        layoutParameters.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        backButton.setLayoutParams(layoutParameters);

        // The selector gets normal, pressed and disabled image names, so enabling or disabling the
        // button in updateNagivationButtonState changes which image is drawn.
        @SuppressWarnings("deprecation")
        Drawable normalDrawable = ImageUtils.getSelector(modalAdContext, "normalBrowserBack", "pressedBrowserBack",
                "disabledBrowserBack");
        backButton.setBackgroundDrawable(normalDrawable);

        return backButton;
    }

    /**
     * Create the close button that is placed in top right hand corner of the
     * ad.
     **/
    private void createCloseButton() {
        // Each call creates a fresh button and replaces the field, so only the latest instance is
        // shown or hidden by updateCloseButtonState. Click handling is attached separately, by
        // registerEvents or setMraidContent.
        closeButton = new ImageButton(modalAdContext);

        RelativeLayout.LayoutParams layoutParameters;
        layoutParameters = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(modalAdContext, CLOSE_BUTTON_WIDTH),
                IOUtils.getDpToPix(modalAdContext, CLOSE_BUTTON_WIDTH));
        layoutParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        closeButton.setLayoutParams(layoutParameters);

        Bitmap bitmapData = ImageUtils.getImageBitMapData("modalClose");
        @SuppressWarnings("deprecation")
        Drawable normalDrawable = new BitmapDrawable(modalAdContext.getResources(), bitmapData);
        closeButton.setBackgroundDrawable(normalDrawable);

        // Starts hidden until a posted updateCloseButtonState runs with isClosable true.
        closeButton.setVisibility(View.INVISIBLE);
    }

    private RelativeLayout.LayoutParams createCloseLayoutParams() {
        android.widget.RelativeLayout.LayoutParams closeLayoutParameters;
        closeLayoutParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        closeLayoutParameters.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeLayoutParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        return closeLayoutParameters;
    }

    /**
     * Full width with wrapped height; passed to ViewReplacer as the container params in
     * setMraidContent.
     */
    private ViewGroup.LayoutParams createContainerLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void createContentView() {

        // Runs after initModalView's setCancelable(true), so the dialog ends up not cancelable.
        setCancelable(false);

        rlContent = new RelativeLayout(modalAdContext);
        RelativeLayout.LayoutParams layoutParameters;
        layoutParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rlContent.setLayoutParams(layoutParameters);

        createCloseButton();
        createControlBar();
        createWebView();

        // The web view is added last and so draws on top; that is why the close button and control
        // bar call bringToFront when they are made visible.
        rlContent.addView(rlControlBar);
        rlContent.addView(closeButton);
        rlContent.addView(modalAdWebView);
    }

    /**
     * The bar is pinned to the bottom with a height of 44 through getDpToPix, and its id is what
     * the web view's ABOVE rule refers to.
     */
    private void createControlBar() {
        rlControlBar = new RelativeLayout(modalAdContext);
        rlControlBar.setId(CONTROL_BAR_ID);

        RelativeLayout.LayoutParams layoutParameters;
        layoutParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, IOUtils.getDpToPix(
                modalAdContext, CONTROL_BAR_HEIGHT));
        layoutParameters.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rlControlBar.setLayoutParams(layoutParameters);

        Bitmap bitmapData = ImageUtils.getImageBitMapData("normalBrowserControlbarBackground");
        @SuppressWarnings("deprecation")
        Drawable normalDrawable = new BitmapDrawable(modalAdContext.getResources(), bitmapData);
        rlControlBar.setBackgroundDrawable(normalDrawable);

        rlControlBar.addView(createBackButton());
        rlControlBar.addView(createrRefreshButton());
        rlControlBar.addView(createForwardButton());
        rlControlBar.addView(createProgressBar());
        rlControlBar.addView(createControlBarCloseButton());
        rlControlBar.addView(createMenuButton());
        // INVISIBLE still reserves the bar's space; updateControlBarState later switches it to
        // VISIBLE or to GONE.
        rlControlBar.setVisibility(View.INVISIBLE);
    }

    private ImageButton createControlBarCloseButton() {
        controlBarCloseButton = new ImageButton(modalAdContext);
        controlBarCloseButton.setId(BUTTON_CONTROLBAR_CLOSE);

        RelativeLayout.LayoutParams layoutParameters;
        layoutParameters = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH),
                IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
        // Margins are raw pixels, unlike the button size, which goes through getDpToPix.
        layoutParameters.setMargins(10, 0, 10, 0);
        layoutParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        controlBarCloseButton.setLayoutParams(layoutParameters);

        @SuppressWarnings("deprecation")
        Drawable normalDrawable = ImageUtils.getSelector(modalAdContext, "normalBrowserClose", "pressedBrowserClose",
                "disabledBrowserClose");
        controlBarCloseButton.setBackgroundDrawable(normalDrawable);

        return controlBarCloseButton;
    }

    private ImageButton createForwardButton() {
        forwardButton = new ImageButton(modalAdContext);
        forwardButton.setId(BUTTON_FORWARD);

        RelativeLayout.LayoutParams layoutParameters;
        layoutParameters = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH),
                IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
        layoutParameters.setMargins(10, 0, 10, 0);
        layoutParameters.addRule(RelativeLayout.RIGHT_OF, BUTTON_BACK);
        forwardButton.setLayoutParams(layoutParameters);

        @SuppressWarnings("deprecation")
        Drawable normalDrawable = ImageUtils.getSelector(modalAdContext, "normalBrowserForward",
                "pressedBrowserForward", "disabledBrowserForward");
        forwardButton.setBackgroundDrawable(normalDrawable);

        return forwardButton;
    }

    private ImageButton createMenuButton() {
        menuButton = new ImageButton(modalAdContext);
        menuButton.setId(BUTTON_MENU);

        RelativeLayout.LayoutParams layoutParameters;
        layoutParameters = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH),
                IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
        layoutParameters.setMargins(10, 0, 10, 0);
        // Sits directly left of the bar's close button, which is itself aligned to the right edge
        // of the bar.
        layoutParameters.addRule(RelativeLayout.LEFT_OF, BUTTON_CONTROLBAR_CLOSE);
        menuButton.setLayoutParams(layoutParameters);

        @SuppressWarnings("deprecation")
        Drawable normalDrawable = ImageUtils.getSelector(modalAdContext, "normalBrowserMenu", "pressedBrowserMenu",
                "disabledBrowserMenu");
        menuButton.setBackgroundDrawable(normalDrawable);

        return menuButton;
    }

    private ProgressBar createProgressBar() {
        // Uses the default indeterminate spinner style, sized like a button, to the right of the
        // refresh button.
        progressBar = new ProgressBar(modalAdContext, null, android.R.attr.progressBarStyle);
        progressBar.setId(PROGRESS_BAR);

        RelativeLayout.LayoutParams layoutParameters;

        int progressBarSize = IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH);

        layoutParameters = new RelativeLayout.LayoutParams(progressBarSize, progressBarSize);
        layoutParameters.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_10, LAYOUT_PADDING_10, LAYOUT_PADDING_10);
        layoutParameters.addRule(RelativeLayout.RIGHT_OF, BUTTON_REFRESH);

        progressBar.setLayoutParams(layoutParameters);

        return progressBar;
    }

    private void createWebView() {
        // Set up the webview
        modalAdWebView = new WebView(modalAdContext);

        RelativeLayout.LayoutParams layoutParameters;
        layoutParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Keeps the page above the control bar; the loadUrl overload with a size replaces these
        // params and drops this rule.
        layoutParameters.addRule(RelativeLayout.ABOVE, CONTROL_BAR_ID);
        modalAdWebView.setLayoutParams(layoutParameters);

        // Page scripts run with DOM storage and geolocation enabled, so pages that rely on local
        // storage or location APIs work inside the modal.
        modalAdWebView.getSettings().setDomStorageEnabled(true);
        modalAdWebView.getSettings().setJavaScriptEnabled(true);
        modalAdWebView.getSettings().setGeolocationEnabled(true);

        modalAdWebView.setWebChromeClient(new ModalWebChromeClient());

        modalAdWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // When loading ends, refresh is re-enabled, the spinner is hidden and back/forward
                // are synced with the new history.
                refreshButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                updateNagivationButtonState();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Refresh stays disabled while a page loads, so reloads cannot be stacked
                // mid-load.
                refreshButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }

            // Always returns true, so the WebView never follows a link itself. The prefix check is
            // case-sensitive: a link starting with http: is loaded here, while a mailto: link, or
            // one written HTTPS:, is handed to the system as a browsable ACTION_VIEW intent.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                // Web links stay in the view, other schemes go to the system
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    // If no installed app accepts the intent, the exception is swallowed and the
                    // current page stays shown.
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this link; stay on the current page.
                    }
                }
                return true;
            }
        });

    }

    private ImageButton createrRefreshButton() {
        refreshButton = new ImageButton(modalAdContext);
        refreshButton.setId(BUTTON_REFRESH);

        RelativeLayout.LayoutParams layoutParameters;
        layoutParameters = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH),
                IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
        layoutParameters.setMargins(10, 0, 10, 0);
        // Placed right of the forward button; the spinner in turn refers to this button's id.
        layoutParameters.addRule(RelativeLayout.RIGHT_OF, BUTTON_FORWARD);
        refreshButton.setLayoutParams(layoutParameters);

        @SuppressWarnings("deprecation")
        Drawable normalDrawable = ImageUtils.getSelector(modalAdContext, "normalBrowserRefresh",
                "pressedBrowserRefresh", "disabledBrowserRefresh");
        refreshButton.setBackgroundDrawable(normalDrawable);

        return refreshButton;
    }

    /**
     * Initialises the modal ad view: builds the content and registers the
     * button and key events.
     **/
    private void initModalView() {
        setCancelable(true);
        // Sets the full-screen window size before content exists; each loadUrl repeats it after
        // setContentView.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        createContentView();
        // Register button and key listeners.
        registerEvents();
    }

    /**
     * Each dismiss() call ends here, including the one made by cleanUp.
     */
    private void publishModalViewDismissed() {
        if (!isOpenedFromMraid) {
            // Inform the modal window manager that the dialog was dismissed.
            ModalWindowManager.getInstance().onModalDismissed();
        }
        // Notify the event listener
        if (modalViewEventListener != null) {
            // After cleanUp this listener is null, so a teardown reaches only ModalWindowManager.
            modalViewEventListener.onModalViewDismissed();
        }
    }

    /**
     * Called from onAttachedToWindow, so it fires when show() first attaches the dialog's window.
     */
    private void publishModalViewShown() {
        if (!isOpenedFromMraid) {
            ModalWindowManager.getInstance().onModalPresenting();
        }
        if (modalViewEventListener != null) {
            modalViewEventListener.onModalViewShown();
        }
    }

    /** Register for button clicks **/
    private void registerEvents() {
        // Click events for close button
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping close does not dismiss by itself; with no customDismissListener set,
                // nothing happens.
                if (customDismissListener != null) {
                    customDismissListener.onDismissButtonClicked();
                }
            }
        });

        // Click events for back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation is posted to the Handler rather than done inline in the click. Button
                // states are refreshed here and again by onPageFinished.
                dialogHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (modalAdWebView.canGoBack()) {
                            modalAdWebView.goBack();
                            updateNagivationButtonState();
                        }
                    }
                });
            }
        });

        // Click events for forward button
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (modalAdWebView.canGoForward()) {
                            modalAdWebView.goForward();
                            updateNagivationButtonState();
                        }
                    }
                });
            }
        });

        // Click events for refresh button
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // onPageStarted then disables refresh until the reload finishes.
                        modalAdWebView.reload();
                    }
                });
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup, list and adapter are built on every tap; nothing is reused between
                // taps.
                dialogHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        LinearLayout linerLayout = new LinearLayout(modalAdContext);
                        linerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        linerLayout.setBackgroundColor(Color.GRAY);

                        final PopupWindow popupWindow = new PopupWindow(modalAdContext);
                        ListView lv = new ListView(modalAdContext);
                        String[] data = new String[] { "open in browser" };

                        WSArrayAdapter adapter = new WSArrayAdapter(modalAdContext,
                                android.R.layout.simple_list_item_1, data);

                        lv.setAdapter(adapter);
                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The list holds one entry, so position 0 is the open in browser
                                // item.
                                if (position == 0) {
                                    // The popup is closed first, and the external launch is posted
                                    // to run after this click handler returns.
                                    popupWindow.dismiss();
                                    dialogHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Hands the page currently shown to whatever app
                                            // handles ACTION_VIEW for it, then asks the listener
                                            // to close the modal.
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(modalAdWebView.getUrl()));
                                            modalAdContext.startActivity(intent);
                                            if (null != customDismissListener) {
                                                customDismissListener.onDismissButtonClicked();
                                            }
                                        }
                                    });
                                }
                            }
                        });

                        linerLayout.addView(lv);

                        // pos receives the menu button's screen x and y. With the button at (900,
                        // 1700) the popup's top-left is placed at (900, 1640), offset up by the
                        // raw 60.
                        int[] pos = new int[2];
                        menuButton.getLocationOnScreen(pos);
                        popupWindow.setContentView(linerLayout);
                        popupWindow.setAnimationStyle(android.R.anim.slide_in_left);
                        // The width is a fixed 350 pixels, not scaled by density.
                        popupWindow.setWidth(350);
                        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        popupWindow.setFocusable(true);
                        popupWindow.setBackgroundDrawable(new BitmapDrawable());
                        popupWindow.showAtLocation(menuButton, 0, pos[0], pos[1] - MENU_BUTTON_HEIGHT);
                    }
                });
            }
        });

        // Click events for close button
        controlBarCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != customDismissListener) {
                    customDismissListener.onDismissButtonClicked();
                }
            }
        });

        // Back key handling
        this.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // The same release-only back handling as the MRAID constructor path: a back press asks
            // the listener to close, and every key is consumed.
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        if (null != customDismissListener) {
                            customDismissListener.onDismissButtonClicked();
                        }
                    }

                }
                return true;
            }
        });

    }

    /** Update control bar state **/
    private void updateControlBarState() {
        // Posted, so the flag is read when the Runnable runs, after the content view set in
        // loadUrl.
        dialogHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isControlBarVisible) {
                    rlControlBar.setVisibility(View.VISIBLE);
                    updateNagivationButtonState();
                    // Brought to front because the web view was added after the bar and would
                    // otherwise cover it.
                    rlControlBar.bringToFront();
                } else {
                    // GONE, unlike the initial INVISIBLE, frees the bar's space.
                    rlControlBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /** Cleans up listeners and dismisses the webview modal ad view **/
    public void cleanUp() {
        // A null token removes every pending Runnable, so no posted update touches the views after
        // teardown.
        dialogHandler.removeCallbacksAndMessages(null);
        setOnDismissListener(null);
        customDismissListener = null;
        // Listeners are cleared before dismiss(), so dismiss() takes its plain branch and only
        // ModalWindowManager is told, unless opened from MRAID.
        modalViewEventListener = null;
        if (null != modalAdWebView) {
            modalAdWebView.setWebViewClient(null);
            modalAdWebView.setWebChromeClient(null);
            // Detaching the clients first means loading the blank page triggers none of the page
            // callbacks that would touch the buttons.
            modalAdWebView.loadUrl("about:blank");
        }
        dismiss();
    }

    /**
     * The order is onDismissing, then the real dismiss, then onDismiss, and finally the manager
     * and event listener are notified.
     */
    @Override
    public void dismiss() {
        if (null != customDismissListener) {
            // First handling the onDismissing
            customDismissListener.onDismissing(this);
            super.dismiss();
            // Second raising the onDismiss
            customDismissListener.onDismiss(this);
        } else {
            super.dismiss();
        }
        publishModalViewDismissed();
    }

    public WebView getModalAdWebView() {
        return modalAdWebView;
    }

    /**
     * Width, height and location come from the live web view, so they read 0 before it has been
     * laid out.
     */
    public int getMraidModalWebViewHeight() {
        return modalAdWebView.getHeight();
    }

    /**
     * pos must hold at least two ints; it receives the web view's screen x and y.
     */
    public void getMraidModalWebViewLocation(int[] pos) {
        modalAdWebView.getLocationOnScreen(pos);
    }

    public int getMraidModalWebViewWidth() {
        return modalAdWebView.getWidth();
    }

    /**
     * Returns whether or not the modal webview is closable.
     * 
     * @return If the modal webview is closable
     **/
    public boolean isClosable() {
        return isClosable;
    }

    /**
     * Gets control bar status. If it's visible or not.
     * 
     * @return isControlBarVisible - boolean
     */
    public boolean isControlBarVisible() {
        return isControlBarVisible;
    }

    public boolean isOpenedFromMraid() {
        return isOpenedFromMraid;
    }

    /**
     * Uses the current isClosable, so setClosable must come before this call to affect the close
     * button.
     */
    public void loadUrl(String url) {
        loadUrl(url, isClosable);
    }

    public void loadUrl(String url, int width, int height) {
        loadUrl(url, width, height, isClosable);
    }

    /**
     * Loads the URL in the modal view.
     * 
     * @param url
     *            The URL to load in the modal view.
     **/
    public void loadUrl(String url, int width, int height, boolean isClosable) {
        // Shows the dialog first, which attaches the window and fires the shown notifications
        // before the page begins loading.
        show();

        modalAdWebView.setVerticalScrollBarEnabled(false);
        modalAdWebView.setHorizontalScrollBarEnabled(false);
        // Swallow move events so the content cannot be scrolled
        modalAdWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_MOVE is consumed, so drags cannot scroll the page while taps and
                // other events still reach the WebView.
                boolean isDisabled = false;
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    isDisabled = true;
                }
                return (isDisabled);
            }

        });
        // The new params carry no rules, so the web view is sized to the given width and height at
        // the container's top-left instead of sitting above the control bar.
        modalAdWebView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        modalAdWebView.loadUrl(url);
        setContentView(rlContent);
        // Assigned before updateCloseButtonState posts its Runnable, which reads this value when
        // it runs.
        this.isClosable = isClosable;
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        updateCloseButtonState();
        updateControlBarState();
    }

    /**
     * Loads the URL in the modal view.
     * 
     * @param url
     *            The URL to load in the modal view.
     **/
    public void loadUrl(String url, boolean isClosable) {

        // Same sequence as the sized overload, but keeps the web view's existing layout params and
        // scrolling.
        show();
        modalAdWebView.loadUrl(url);
        setContentView(rlContent);
        this.isClosable = isClosable;
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        updateCloseButtonState();
        updateControlBarState();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Window attachment is the point at which showing is reported.
        publishModalViewShown();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Set if the modal webview is closable.
     * 
     * @param isClosable
     *            If the modal webview is closable
     **/
    public void setClosable(boolean isClosable) {
        // Only stores the flag; updateCloseButtonState or a later loadUrl applies it.
        this.isClosable = isClosable;
    }

    /**
     * Set control bar status. If it's visible or not.
     * 
     * @param isControlBarVisible
     *            - boolean
     */
    public void setControlBarVisible(boolean isControlBarVisible) {
        // Takes effect on the next loadUrl, the only caller of updateControlBarState.
        this.isControlBarVisible = isControlBarVisible;
    }

    public void setCustomDismissListener(OnCustomDismissListener listener) {
        this.customDismissListener = listener;
    }

    /**
     * Sets the modalViewEventListener.
     * 
     * @param modalViewEventListener
     *            The object that will be notified with modal view events
     **/
    public void setModalViewEventListener(ModalViewEventListener modalViewEventListener) {
        this.modalViewEventListener = modalViewEventListener;
    }

    /**
     * MRAID path: builds a fresh container and close button instead of using the views made by
     * initModalView.
     */
    public void setMraidContent(View mraidContent, RelativeLayout.LayoutParams layoutParams) {
        RelativeLayout contentView = new RelativeLayout(modalAdContext);
        contentView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        createCloseButton();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (customDismissListener != null) {
                    customDismissListener.onDismissButtonClicked();
                }
            }
        });

        // ViewReplacer.replace receives the MRAID view, the new container, the context and
        // wrap-height params from createContainerLayoutParams.
        ViewReplacer viewReplacer = new ViewReplacer();
        viewReplacer.replace(mraidContent, contentView, modalAdContext, createContainerLayoutParams());
        // Added after the replacement so the close button draws above the MRAID content.
        contentView.addView(closeButton);
        // The posted update reads isClosable when it runs, so setClosable should be called before
        // this method.
        updateCloseButtonState();
        setContentView(contentView);
        contentView.requestLayout();
        show();

    }

    public void setOpenedFromMraid(boolean isOpenedFromMraid) {
        this.isOpenedFromMraid = isOpenedFromMraid;
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Updates the close button state depending on isClosable field.
     **/
    public void updateCloseButtonState() {
        // Public so callers can apply a later setClosable; the change takes effect when the
        // Handler runs the posted Runnable.
        dialogHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isClosable) {
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.bringToFront();
                } else {
                    closeButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Enables or disables the back and forward buttons according to the
     * webview history.
     **/
    void updateNagivationButtonState() {
        // Enabled state follows the WebView's history at call time; onPageFinished and the back
        // and forward handlers call this.
        backButton.setEnabled(modalAdWebView.canGoBack());
        forwardButton.setEnabled((modalAdWebView.canGoForward()));
    }
}
