/*
 * Shows URLs in a modal web view dialog with its control bar visible. No service has to be bound,
 * so it reports ready synchronously as soon as the state listener is set. It forwards the view's
 * shown and dismissed events to that listener. The dismiss button closes the view; the other two
 * dismiss callbacks do nothing.
 */
package com.bellemex.internal.browser;

import android.content.Context;
import android.content.DialogInterface;

import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.mraid.OnCustomDismissListener;
import com.bellemex.internal.views.ModalWebView;

public class WSModalDialogInternalBrowser extends WSInternalBrowser {

    private ModalWebView modalWebView;

    public WSModalDialogInternalBrowser(Context context) {
        modalWebView = new ModalWebView(context, false);
        modalWebView.setModalViewEventListener(new ModalWebViewStateEventListener());
        modalWebView.setCustomDismissListener(new OnCustomDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }

            @Override
            public void onDismissButtonClicked() {
                modalWebView.dismiss();
            }

            @Override
            public void onDismissing(DialogInterface dialogInterface) {

            }
        });
    }

    @Override
    public void destroy() {
        modalWebView.cleanUp();
    }

    @Override
    public void launchUrl(String url) {
        this.url = url;
        modalWebView.setControlBarVisible(true);
        modalWebView.loadUrl(url, false);
    }

    @Override
    public void setStateEventListener(StateEventListener stateEventListener) {
        super.setStateEventListener(stateEventListener);

        // Called immediately, so callers must have everything onReady needs in place before
        // setting the listener.
        this.stateEventListener.onReady();
    }

    private class ModalWebViewStateEventListener implements ModalViewEventListener {

        @Override
        public void onModalViewDismissed() {
            stateEventListener.onDismissed();
        }

        @Override
        public void onModalViewShown() {
            stateEventListener.onShown();
        }
    }
}
