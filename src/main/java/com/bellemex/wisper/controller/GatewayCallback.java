package com.bellemex.wisper.controller;

import com.bellemex.wisper.messagetype.AbstractMessage;

/**
 * The transport of a controller or gateway.
 */
public interface GatewayCallback {
    /**
     * Delivers an outgoing message, as JSON text, to the remote side.
     */
    void gatewayGeneratedMessage(String message);

    /**
     * Tells of every incoming message, before it is handled.
     */
    void gatewayReceivedMessage(AbstractMessage message);
}
