/*
 * Runs JavaScript in a WebView that loads a remote controller page and exposes this object to it
 * as sdk. Scripts passed to evaluate are queued until the page's first onPageFinished; they are
 * then flushed in order, and later scripts run directly, both paths posting to the main thread.
 * The bootstrap asset is the first script queued. Messages the page sends through sdk.message go
 * to the JSExecutorCallback, as do script return values.
 */
package com.bellemex.adframework;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellemex.internal.logging.Logger;
import com.bellemex.internal.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class JSExecutor {
    private static final String CONTROLLER_URL = "https://sdk-controller.example/controller.html";
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final JSExecutorCallback callback;
    private final MessageQueue queue;
    private WebView webView;
    private boolean finishedHandlingQueue = false;

    public JSExecutor(Context context, JSExecutorCallback callback) {
        this.callback = callback;
        this.queue = new MessageQueue();
        initializeWebview(context);
    }

    /**
     * Reads the whole stream as UTF-8 in 1024-char chunks and closes it. A null stream gives an
     * empty string, and a read error returns whatever was read before it.
     */
    public static String StreamToString(InputStream inputStream) {
        if (inputStream == null) {
            return "";
        }

        Writer writer = new StringWriter();
        char[] buffer = new char[1024];

        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return writer.toString();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void evaluateOnWebView(final String javascript) {
        // WebView methods are called on the main thread, so each script is posted there; scripts
        // posted in sequence run in that sequence.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Before KitKat there is no evaluateJavascript, so the script runs through a
                // javascript: URL and produces no return value.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    webView.loadUrl("javascript:" + javascript);
                } else {
                    webView.evaluateJavascript(javascript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            callback.receivedReturnValue(s);
                        }
                    });
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initializeWebview(Context context) {
        webView = new WebView(context);

        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);

        String cacheDirPath = context.getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(cacheDirPath);

        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the page is switched on only for debuggable app builds.
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        } else {
            // Only below KitKat is adController exposed; its onData forwards values to the same
            // receivedReturnValue path.
            webView.addJavascriptInterface(new ControllerJSHandler(callback), "adController");
        }

        loadControllerHtmlIndex(context);
        webView.addJavascriptInterface(this, "sdk");
        webView.setWebViewClient(new WebClientHandler());
    }

    /**
     * Starts loading the controller page, then evaluates the bootstrap asset. Since onPageFinished
     * has not yet run, evaluate only queues the asset, and it runs after the page loads.
     */
    private void loadControllerHtmlIndex(Context context) {
        webView.loadUrl(CONTROLLER_URL);

        try {
            InputStream inputStream = context.getAssets().open("controller-bootstrap.js", AssetManager.ACCESS_BUFFER);
            evaluate(StreamToString(inputStream));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public synchronized void evaluate(String javascript) {
        if (finishedHandlingQueue) {
            evaluateOnWebView(javascript);
        } else {
            queue.push(javascript);
        }
    }

    /**
     * Called from the page as sdk.message, on a WebView background thread rather than the main
     * thread.
     */
    @JavascriptInterface
    public void message(String msg) {
        callback.receivedMessage(msg);
    }

    /**
     * Matches scheme and host case-insensitively and the port exactly. Uri.getPort gives -1 when
     * no port is written, so a URL with an explicit :443 does not match a controller URL written
     * without one.
     */
    private static boolean isControllerOrigin(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri controller = Uri.parse(CONTROLLER_URL);
        return controller.getScheme().equalsIgnoreCase(target.getScheme())
                && controller.getHost().equalsIgnoreCase(target.getHost())
                && controller.getPort() == target.getPort();
    }

    private class ControllerJSHandler {

        private JSExecutorCallback callback;

        public ControllerJSHandler(JSExecutorCallback callback) {
            this.callback = callback;
        }

        @JavascriptInterface
        public void onData(String value) {
            try {
                if (callback != null) {
                    // The string undefined, in any letter case, is reported as an empty value.
                    if (value.equalsIgnoreCase("undefined")) {
                        value = "";
                    }
                    callback.receivedReturnValue(value);
                }
            } catch (Exception ex) {
            }
        }
    }

    private class WebClientHandler extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            synchronized (JSExecutor.this) {
                // Runs on every page load, but only the first finds queued scripts; after the flag
                // is set, evaluate bypasses the queue.
                while (queue.hasMessage()) {
                    evaluateOnWebView(queue.pop());
                }

                finishedHandlingQueue = true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is taken over: the WebView loads a URL itself only when it shares
            // the controller's origin, and any other URL is not loaded.
            if (isControllerOrigin(url)) {
                view.loadUrl(url);
            }
            return true;
        }
    }
}
