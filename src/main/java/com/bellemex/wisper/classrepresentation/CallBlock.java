package com.bellemex.wisper.classrepresentation;

import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;

/**
 * Native code that answers a method instead of a reflected Java method. The block replies through
 * request.getResponseBlock(), at once or later.
 */
public interface CallBlock {
    /**
     * @param instance the called instance, or null for a static method or a "~" constructor
     */
    void perform(RemoteObjectController remoteObjectController, WisperInstanceModel instance,
            WisperMethod method, Request request);
}
