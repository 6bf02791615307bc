package com.bellemex.wisper.proxy;

import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.GatewayCallback;
import com.bellemex.wisper.route.Channel;

/**
 * "wisper.RemoteGateway": lets the page that created it talk through a channel (set as the
 * property "channel") to the channel's end. Each message from that end reaches the page as the
 * instance event "message"; the page sends one the other way with sendMessage(text).
 */
public class RemoteGateway extends WisperObject {
    private GatewayCallback gatewayCallback;

    public static WisperClassModel registerRpcClass() {
        WisperClassModel classModel = new WisperClassModel(RemoteGateway.class, "wisper.RemoteGateway");
        classModel.addProperty(new WisperProperty("channel", WisperPropertyAccess.READ_WRITE, "setChannel",
                WisperParameterType.INSTANCE));
        classModel.addInstanceMethod(new WisperMethod("sendMessage", "sendMessage", WisperParameterType.STRING));
        return classModel;
    }

    public void setChannel(Channel channel) {
        channel.setGateway(this);
    }

    /**
     * Set by the channel: where sendMessage delivers.
     */
    public void setGatewayCallback(GatewayCallback gatewayCallback) {
        this.gatewayCallback = gatewayCallback;
    }

    /**
     * A message from the channel's end, passed to the page.
     */
    public void handleMessage(String message) {
        remoteObjectController.sendInstanceEvent(this, "message", message);
    }

    public void sendMessage(String message) {
        if (gatewayCallback != null) {
            gatewayCallback.gatewayGeneratedMessage(message);
        }
    }
}
