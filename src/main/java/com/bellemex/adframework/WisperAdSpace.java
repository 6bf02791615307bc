/*
 * Announces an AdSpace to the JavaScript controller and forwards commands to it over the shared
 * RemoteObjectController. The constructor registers a WisperRootView wrapping the view, sends an
 * Event for that instance, then sends a request carrying the SID and instance id; the reply
 * supplies adspaceId. A setSid call before that reply is held and sent once the id arrives, while
 * runAd before it does nothing. The framework controller must already be initialized, since the
 * RemoteObjectController is taken from it here.
 */
package com.bellemex.adframework;

import com.bellemex.AdSpace;
import com.bellemex.adframework.ui.WisperRootView;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.controller.ResponseBlock;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;

import java.util.HashMap;

public class WisperAdSpace {
    public static final String ADSPACE_MAPNAME = "AdSpace";
    private AdSpace adSpace;
    private RemoteObjectController controller;
    public String adspaceId;
    private WisperRootView wisperRootView;
    private String pendingSid;

    public WisperAdSpace(AdSpace adSpace) {
        super();
        this.adSpace = adSpace;
        this.controller = FrameworkController.sharedInstance().getRemoteObjectController();
        wisperRootView = new WisperRootView();
        wisperRootView.setView(adSpace);
        // Registering returns the instance model whose identifier is sent in both messages below.
        WisperInstanceModel instance = this.controller.addRpcObjectInstance(wisperRootView, WisperRootView.registerRpcClass());

        Event msg = new Event();
        msg.setMethodName(instance.getWisperClassModel().getMapName() + "!");
        msg.setName("~");
        HashMap<String, Object> value = new HashMap<String, Object>();
        value.put("id", instance.getInstanceIdentifier());
        value.put("props", new String[]{});
        msg.setValue(value);
        this.controller.sendMessage(msg);

        Request request = new Request();
        request.setMethod("AdSpace~");
        // The SID is read from the AdSpace at construction time.
        request.setParams(new String[]{adSpace.getSID(), instance.getInstanceIdentifier()});
        request.setResponseBlock(new ResponseBlock() {

            @Override
            public void perform(Response response, RPCErrorMessage error) {
                // adspaceId stays null until this response arrives. The result must be a map
                // holding an "id" string; an error or missing result leaves adspaceId unset.
                if (error != null || response == null || !(response.getResult() instanceof HashMap)) {
                    return;
                }
                WisperAdSpace.this.adspaceId = (String) ((HashMap) response.getResult()).get("id");
                if (WisperAdSpace.this.adspaceId != null && pendingSid != null) {
                    String sid = pendingSid;
                    pendingSid = null;
                    setSid(sid);
                }
            }
        });
        this.controller.sendMessage(request);
    }

    public void runAd() {
        // Without an id, the call is dropped rather than queued, unlike setSid.
        if (adspaceId != null) {
            Request msg = new Request();
            msg.setMethod("AdSpace:runAd");
            msg.setParams(new String[]{adspaceId});
            msg.setResponseBlock(new ResponseBlock() {

                @Override
                public void perform(Response response, RPCErrorMessage error) {

                }
            });
            controller.sendMessage(msg);
        }
    }

    /**
     * Only the latest SID given before the id arrives is kept; each earlier one is overwritten.
     */
    public void setSid(String sid) {
        if (this.adspaceId == null) {
            pendingSid = sid;
            return;
        }
        // Sent as an Event rather than a Request, so no response block is attached.
        Event msg = new Event("AdSpace:!", this.adspaceId, "sid", sid);
        controller.sendMessage(msg);
    }
}
