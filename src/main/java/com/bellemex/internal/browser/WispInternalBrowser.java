/*
 * Exposes an in-app browser to the Wisper RPC layer as the remote class wisp.ui.Browser. The
 * registered "~" block builds an instance for the URL in the first request parameter, registers it
 * with the sender and creates a concrete browser through WSInternalBrowserFactory. The creating
 * request's response, carrying the new instance id, is sent only when that browser reports ready.
 * The remote "present" method then launches the URL. The ad space is paused while the browser is
 * shown; on dismissal it is resumed, and a dismissed event is sent when a controller is set.
 */
package com.bellemex.internal.browser;

import android.content.Context;
import android.net.Uri;

import com.bellemex.AdSpace;
import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;

import java.util.HashMap;

public class WispInternalBrowser implements Wisper {

    private Context context;
    private RemoteObjectController remoteObjectController;
    private AdSpace adSpace;
    /**
     * The creating request, kept so the ready response or an initialization error can be answered
     * under its identifier.
     */
    private Request request;

    private String url = "";
    private WSInternalBrowser wsInternalBrowser;
    /**
     * Result for the creating request; holds only the instance id under "id".
     */
    HashMap<String, Object> resultMap;

    public WispInternalBrowser(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    private void initWisperBrowser() {
        wsInternalBrowser = WSInternalBrowserFactory.getWSInternalBrowser(context);
        wsInternalBrowser.setStateEventListener(new WSInternalBrowserStateEventListener());
        wsInternalBrowser.setNavigationEventListener(new WSInternalBrowserNavigationEventListener());
    }

    public static WisperClassModel registerRpcClass() {
        final WisperClassModel classModel = new WisperClassModel(WispInternalBrowser.class, "wisp.ui.Browser");

        classModel.addInstanceMethod(new WisperMethod("present", "present"));

        classModel.addInstanceMethod(
                new WisperMethod("~", new CallBlock() {
                    @Override
                    public void perform(RemoteObjectController sender,
                                        WisperInstanceModel model,
                                        WisperMethod method,
                                        Request request) {
                        // The sender must carry the ad space under the "adspace" extra; its
                        // context is used to build the browser.
                        AdSpace adSpace = (AdSpace) sender.getExtra("adspace");

                        // params[0] is taken as the URL; no other parameter is read.
                        Object[] params = request.getParams();

                        WispInternalBrowser rpcInstance = new WispInternalBrowser(adSpace.getContext(),
                                (String) params[0]);

                        WisperInstanceModel wisperInstanceModel =
                                sender.addRpcObjectInstance(rpcInstance, classModel);
                        // Assigned after registration but before initWisperBrowser, because
                        // readiness or an error can be reported during that call.
                        rpcInstance.adSpace = adSpace;
                        rpcInstance.request = request;

                        rpcInstance.resultMap = new HashMap<>();
                        rpcInstance.resultMap.put("id", wisperInstanceModel.getInstanceIdentifier());

                        // Must run last: the modal browser answers the request from within this
                        // call, and a failed Custom Tabs bind reports its error from it too.
                        rpcInstance.initWisperBrowser();

                    }
                }));

        return classModel;
    }

    @Override
    public void destruct() {
        // Destroying the browser unbinds the Custom Tabs service or cleans up the modal web view;
        // the guard makes a second destruct skip the browser.
        if (wsInternalBrowser != null) {
            wsInternalBrowser.destroy();
            wsInternalBrowser = null;
        }

        context = null;
        remoteObjectController = null;
        adSpace = null;
    }

    public void present() {
        // Relies on initWisperBrowser having created the browser; with Custom Tabs it can run
        // before the service connects, in which case no session is passed to the tab.
        wsInternalBrowser.launchUrl(url);
    }

    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        this.remoteObjectController = remoteObjectController;
    }

    private class WSInternalBrowserStateEventListener implements StateEventListener {
        @Override
        public void onDismissed() {
            // Resumes the ad space paused in onShown before telling the remote side.
            adSpace.resume();

            if (remoteObjectController != null) {
                // The dismissed event is queued through adSpace.post rather than sent inside the
                // browser callback, and is skipped when no controller has been set.
                adSpace.post(new Runnable() {
                    @Override
                    public void run() {
                        remoteObjectController.sendInstanceEvent(
                                WispInternalBrowser.this, "dismissed", 0);
                    }
                });
            }
        }

        @Override
        public void onError(WSInternalBrowserException e) {
            // The failure is sent as a NATIVE-domain error with code 0, tied to the creating
            // request's identifier and carrying the exception's composed message.
            RPCErrorMessage errorMessage =
                    new RPCErrorMessageBuilder(ErrorDomain.NATIVE,
                                               0).withId(request.getIdentifier())
                                                 .withMessage(e.getErrorMessage())
                                                 .build();
            remoteObjectController.sendMessage(errorMessage);
        }

        @Override
        public void onReady() {
            // Only the Custom Tabs browser is Prefetchable; the prefetch result is ignored and the
            // response is sent either way.
            if (wsInternalBrowser instanceof Prefetchable) {
                ((Prefetchable) wsInternalBrowser).mayLaunchUrl(Uri.parse(url), null, null);
            }
            // Completes the creating request with the instance id, so the remote side gets the id
            // only once the browser is usable.
            Response response = request.createResponse();
            response.setResult(resultMap);
            request.getResponseBlock().perform(response, null);
        }

        @Override
        public void onShown() {
            // Paused while the browser is on screen; onDismissed resumes it.
            adSpace.pause();
        }
    }

    /**
     * All four page-load callbacks are empty, so navigation events have no effect here.
     */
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
}
