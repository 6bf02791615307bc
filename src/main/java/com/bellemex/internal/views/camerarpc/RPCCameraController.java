package com.bellemex.internal.views.camerarpc;

import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.WisperClassModel;

/**
 * The camera class an ad's page may ask for ("wisp.ai.Camera"). No ad in this build uses the
 * camera, so the class offers no methods yet; the page can construct it and nothing more.
 */
public class RPCCameraController extends WisperObject {

    public static WisperClassModel registerRpcClass() {
        return new WisperClassModel(RPCCameraController.class, "wisp.ai.Camera");
    }
}
