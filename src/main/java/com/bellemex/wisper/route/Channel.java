package com.bellemex.wisper.route;

import com.bellemex.wisper.controller.GatewayCallback;
import com.bellemex.wisper.messagetype.AbstractMessage;
import com.bellemex.wisper.proxy.RemoteGateway;

/**
 * A text pipe to one remote end. A subclass passes what arrives from its end to receiveMessage and
 * delivers what sendMessage gets; joined to a gateway, the two directions run through it.
 */
public abstract class Channel {
    private RemoteGateway gateway;

    public RemoteGateway getGateway() {
        return gateway;
    }

    /**
     * Joins this channel to gateway: the gateway's outgoing messages go out through sendMessage.
     */
    public void setGateway(RemoteGateway gateway) {
        this.gateway = gateway;
        gateway.setGatewayCallback(new GatewayCallback() {
            @Override
            public void gatewayGeneratedMessage(String message) {
                sendMessage(message);
            }

            @Override
            public void gatewayReceivedMessage(AbstractMessage message) {
            }
        });
    }

    /**
     * Called with each message that arrives from the channel's end.
     */
    protected abstract void receiveMessage(String message);

    /**
     * Delivers a message to the channel's end.
     */
    protected abstract void sendMessage(String message);
}
