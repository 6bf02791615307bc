package com.bellemex.adspace;

import android.util.AttributeSet;

import com.bellemex.AdSpace;

/**
 * Builds the controller of an {@link AdSpace}, from its XML attributes or from the arguments
 * of its constructor.
 */
public class AdSpaceControllerFactory {

    public AdSpaceController initFromXml(AdSpace adSpace, AttributeSet attrs) {
        return new AdSpaceController(adSpace, attrs);
    }

    /**
     * Code-built ad spaces start with the publisher's GPS switch off; the regulated mode the
     * ad space asks for is then set on the controller.
     */
    public AdSpaceController initFromCode(AdSpace adSpace, String sid, boolean autoStart, boolean autoUpdate, boolean regulatedMode) {
        AdSpaceController adSpaceController = new AdSpaceController(adSpace, sid, autoStart, autoUpdate, false);
        adSpaceController.setRegulatedMode(regulatedMode);
        return adSpaceController;
    }
}
