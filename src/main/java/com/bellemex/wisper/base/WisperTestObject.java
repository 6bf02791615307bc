package com.bellemex.wisper.base;

import com.bellemex.wisper.classrepresentation.WisperClassModel;

/**
 * An RPC class without methods or properties, "wisp.test.TestObject". A page can create and
 * reference instances of it to check the bridge.
 */
public class WisperTestObject extends WisperObject {

    public static WisperClassModel registerRpcClass() {
        return new WisperClassModel(WisperTestObject.class, "wisp.test.TestObject");
    }
}
