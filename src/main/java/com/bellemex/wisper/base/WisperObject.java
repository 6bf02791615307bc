package com.bellemex.wisper.base;

import com.bellemex.wisper.controller.RemoteObjectController;

/**
 * Plain base of RPC classes: keeps the controller that created the instance.
 */
public class WisperObject implements Wisper {
    protected RemoteObjectController remoteObjectController;

    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        this.remoteObjectController = remoteObjectController;
    }

    @Override
    public void destruct() {
    }
}
