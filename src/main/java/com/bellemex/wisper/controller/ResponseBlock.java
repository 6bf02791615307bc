package com.bellemex.wisper.controller;

import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;

/**
 * Receives the answer to a request: a response, or an error (then the response is null).
 */
public interface ResponseBlock {
    void perform(Response response, RPCErrorMessage error);
}
