/*
 * Native backing for the remote wisp.ui.View, a RootView that can itself sit inside another view.
 * Besides the root's properties it exposes parent. It keeps a reference to its current Wisper
 * parent so that moving or destroying it informs both sides: the child announces its new parent,
 * then the old parent drops it from its children and announces its shorter list.
 */
package com.bellemex.adframework.ui;

import android.view.ViewGroup;

import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.RPCEventBuilder;

public class WisperView extends WisperRootView {
    /**
     * Wisper-level parent, set by a parent's add and remove steps and null while detached.
     */
    private WisperRootView superView;

    public static WisperClassModel registerRpcClass() {

        WisperClassModel RPCUIViewModel = new WisperClassModel(WisperView.class, "wisp.ui.View");

        WisperProperty frame = new WisperProperty("frame", WisperPropertyAccess.READ_WRITE, "setFrame", WisperParameterType.HASHMAP);

        WisperProperty children = new WisperProperty("children", WisperPropertyAccess.READ_WRITE, "setSubViewReferences",
                WisperParameterType.ARRAY);

        WisperProperty parent = new WisperProperty("parent", WisperPropertyAccess.READ_ONLY, "setSuperView",
                WisperParameterType.INSTANCE);

        WisperProperty opacity = new WisperProperty("opacity", WisperPropertyAccess.READ_WRITE, "setOpacity",
                WisperParameterType.NUMBER);

        WisperProperty userInteractionEnabled = new WisperProperty("userInteractionEnabled", WisperPropertyAccess.READ_WRITE,
                "setUserInteractionEnabled", WisperParameterType.BOOLEAN);

        WisperProperty color = new WisperProperty("color", WisperPropertyAccess.READ_WRITE,"setColor", WisperParameterType.HASHMAP);

        WisperMethod getAbsolutePosition = new WisperMethod("getAbsolutePosition", "getAbsolutePosition");

        WisperMethod captureScreenShot = new WisperMethod("screenshot", "captureScreenShot", WisperParameterType.NUMBER, WisperParameterType
                .NUMBER);

        RPCUIViewModel.addProperty(frame);
        RPCUIViewModel.addProperty(children);
        RPCUIViewModel.addProperty(parent);
        RPCUIViewModel.addProperty(opacity);
        RPCUIViewModel.addProperty(userInteractionEnabled);
        RPCUIViewModel.addProperty(color);

        RPCUIViewModel.addInstanceMethod(getAbsolutePosition);
        RPCUIViewModel.addInstanceMethod(captureScreenShot);

        return RPCUIViewModel;
    }

    @Override
    public void destruct() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        setSuperView(null);
    }

    public WisperRootView getSuperView() {
        return superView;
    }

    /**
     * Sends the parent event first, carrying the new parent's identifier or null. The new parent
     * must already be registered with the controller.
     */
    public void setSuperView(final WisperRootView superView) {
        WisperInstanceModel wisperInstanceModel = remoteObjectController.getWisperClassInstance(this);
        Event InstanceEvent = new RPCEventBuilder().withName("parent")
                .withMethodName(wisperInstanceModel.getWisperClassModel().getMapName())
                .withInstanceIdentifier(wisperInstanceModel.getInstanceIdentifier())
                .withValue(superView == null ? null : (remoteObjectController
                        .getWisperClassInstance(superView).getInstanceIdentifier()))
                .buildInstanceEvent();

        remoteObjectController.sendMessage(InstanceEvent);

        // Tell the parent to send a "property change" event which includes all of his	subviews as references
        if (this.superView != null) {
            this.superView.sendChildChangedParentEvent(this, superView);
        }

        this.superView = superView;
    }
}
