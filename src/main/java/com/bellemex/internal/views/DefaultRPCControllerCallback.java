/*
 * Carries gateway messages to and from a web view. Each outgoing message string is escaped and
 * passed as a single-quoted argument to the wisp.rpc.message script function through a javascript:
 * URL, while incoming messages are only logged as JSON.
 */
package com.bellemex.internal.views;

import com.bellemex.internal.logging.Logger;
import com.bellemex.internal.logging.LoggerFactory;
import com.bellemex.wisper.controller.GatewayCallback;
import com.bellemex.wisper.messagetype.AbstractMessage;
import org.apache.commons.lang.StringEscapeUtils;

import java.util.Locale;

import org.json.JSONException;

class DefaultRPCControllerCallback implements GatewayCallback {
    Logger logger = LoggerFactory.getLogger(GatewayCallback.class);
    private WSWebView _webView;

    private static final Object RPC_MESSAGE_ENDPOINT = "wisp.rpc.message";

    public DefaultRPCControllerCallback(WSWebView webView) {
        _webView = webView;
    }

    @Override
    public void gatewayGeneratedMessage(String outgoingMessage) {
        // With no web view, the outgoing message is dropped without notice.
        if (_webView != null) {
            // Escaping stops a quote or line break in the message from ending the quoted argument
            // early; a ' becomes \'.
            String rpcString = String.format(Locale.US, "%s(%s)", RPC_MESSAGE_ENDPOINT, "'" + StringEscapeUtils.escapeJavaScript(outgoingMessage) + "'");
            _webView.loadUrl("javascript:" + rpcString);
            logger.debug("========> loading on webview : " + rpcString);
        }
    }

    @Override
    public void gatewayReceivedMessage(AbstractMessage incomingMessage) {
        try {
            // A JSONException from serializing is caught and printed, so receiving never throws.
            logger.debug("<======== Received : " + incomingMessage.toJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
