/*
 * Holds the process-wide bridge between native Wisper objects and the JavaScript controller
 * running in a JSExecutor WebView. initialize builds the executor and a RemoteObjectController and
 * registers the RPC classes. Outgoing messages from that controller go through sendRPCMessage into
 * JavaScript, and incoming JavaScript messages that look like JSON objects go back to it. Until
 * JavaScript sends the .handshake request, outgoing messages are held in messageQueue; they are
 * flushed in order once the handshake is answered.
 */
package com.bellemex.adframework;

import android.content.Context;

import com.bellemex.adframework.app.WisperApplication;
import com.bellemex.adframework.device.LocationProvider;
import com.bellemex.adframework.device.NetworkProperties;
import com.bellemex.adframework.device.SystemProperties;
import com.bellemex.adframework.remoteobjects.RPCHTTPRequest;
import com.bellemex.adframework.ui.WisperView;
import com.bellemex.adframework.ui.WisperWebView;
import com.bellemex.internal.logging.Logger;
import com.bellemex.internal.logging.LoggerFactory;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.controller.GatewayCallback;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.AbstractMessage;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.proxy.RemoteGateway;
import org.apache.commons.lang.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Locale;

public class FrameworkController {
    /**
     * Name of the JavaScript function that every outgoing message is passed to.
     */
    private final static Object RPC_MESSAGE_ENDPOINT = "wisp.rpc.message";
    public static FrameworkController instance;
    Logger logger = LoggerFactory.getLogger(this.getClass());
    private Context context;
    private boolean handshakeDone;
    private RemoteObjectController remoteObjectController;
    private JSExecutor jsExecutor;
    private ArrayList<WisperInstanceModel> rpcClassInstances;
    private MessageQueue messageQueue = new MessageQueue();

    /**
     * Created lazily on the first call and reused by every later call.
     */
    public static FrameworkController sharedInstance() {
        if (FrameworkController.instance == null) {
            FrameworkController.instance = new FrameworkController();
        }

        return FrameworkController.instance;
    }

    public RemoteObjectController getRemoteObjectController() {
        return remoteObjectController;
    }

    public void initialize(Context context) {
        // Ignored for a null context and once the controller has been created. Later calls from warmUp or new
        // AdSpaces then do not rebuild the WebView or the class registry.
        if (!handshakeDone && remoteObjectController == null && context != null) {
            this.context = context;
            this.jsExecutor = new JSExecutor(context, new JSCoreCallbackImpl());
            this.remoteObjectController = new RemoteObjectController(new RPCCallbackImpl());
            this.remoteObjectController.setExtra("context", context);
            this.remoteObjectController.registerClass(WisperLogger.registerRpcClass());
            this.remoteObjectController.registerClass(WisperView.registerRpcClass());
            this.remoteObjectController.registerClass(WisperWebView.registerRpcClass());
            this.remoteObjectController.registerClass(WebViewChannel.registerRpcClass());
            this.remoteObjectController.registerClass(RemoteGateway.registerRpcClass());
            this.remoteObjectController.registerClass(SystemProperties.registerRpcClass());
            this.remoteObjectController.registerClass(NetworkProperties.registerRpcClass());
            this.remoteObjectController.registerClass(WisperApplication.registerRpcClass());
            this.remoteObjectController.registerClass(LocationProvider.registerRpcClass());
            this.remoteObjectController.registerClass(RPCHTTPRequest.registerRpcClass());

            rpcClassInstances = new ArrayList<>();
        }
    }

    /**
     * Before the handshake, the raw string is queued. Afterwards it is escaped so it fits inside a
     * single-quoted JavaScript literal, with quotes and newlines escaped so the literal cannot end
     * early. For example, {"a":1} becomes wisp.rpc.message('{\"a\":1}').
     */
    public void sendRPCMessage(String requestString) {
        if (handshakeDone) {
            String parameter = StringEscapeUtils.escapeJavaScript(requestString);
            String javascriptMessageCall = String.format(Locale.US, "%s(%s)",
                    RPC_MESSAGE_ENDPOINT, "'" + parameter + "'");
            System.out.println(" N ----> JS :  " + javascriptMessageCall);
            jsExecutor.evaluate(javascriptMessageCall);
        } else {
            messageQueue.push(requestString);
        }
    }

    /**
     * Connects the RemoteObjectController to JavaScript: generated messages are sent out through
     * sendRPCMessage, and of the received messages only a .handshake Request is acted on here.
     */
    private class RPCCallbackImpl implements GatewayCallback {

        @Override
        public void gatewayGeneratedMessage(String message) {
            sendRPCMessage(message);
        }

        @Override
        public void gatewayReceivedMessage(AbstractMessage message) {

            if (message instanceof Request) {
                Request request = (Request) message;

                if (request.getMethod().equals(".handshake")) {
                    logger.debug("Received handshake...");
                    // Set before the flush so that sendRPCMessage evaluates each queued message
                    // directly instead of pushing it back onto the list being iterated.
                    handshakeDone = true;
                    Response response = request.createResponse();
                    // The handshake reply, with an empty-string result, is issued before the
                    // queued messages are resent.
                    response.setResult("");
                    request.getResponseBlock().perform(response, null);
                    for (String msg : messageQueue.messages) {
                        sendRPCMessage(msg);
                    }
                    messageQueue.clear();
                }
            }
        }
    }

    private class JSCoreCallbackImpl implements JSExecutorCallback {

        @Override
        public void receivedMessage(String message) {
            // Only strings starting with an opening brace reach the RemoteObjectController.
            // Anything else from the page is ignored, as are evaluation return values below.
            if (message.startsWith("{")) {
                remoteObjectController.handleMessage(message);
            }
        }

        @Override
        public void receivedReturnValue(String returnedValue) {
        }

    }
}
