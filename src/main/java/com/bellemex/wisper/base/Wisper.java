package com.bellemex.wisper.base;

import com.bellemex.wisper.controller.RemoteObjectController;

/**
 * A native object that lives as an RPC instance. The controller hands itself over when the
 * instance is created or added, and calls destruct when it drops its instances.
 */
public interface Wisper {
    void setRemoteObjectController(RemoteObjectController remoteObjectController);

    void destruct();
}
