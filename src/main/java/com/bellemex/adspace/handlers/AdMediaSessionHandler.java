/*
 * Exposes a media-session API to the WISPER layer under wisp.ctrl.media, with static claimSession
 * and releaseSession calls that go to the controller. The handler keeps a count of active
 * sessions, so overlapping claims act as one. The listener hears a starting event only when the
 * count leaves zero, and a finished event only when it returns to zero. The controller used by the
 * remote calls lives in a static field set by the constructor, so the two are shared by all
 * instances.
 */
package com.bellemex.adspace.handlers;

import com.bellemex.AdSpace;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.listeners.ListenerDispatch;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;

/**
 * Handler class for the WISPER media session API: claiming and releasing media sessions.
 */
public class AdMediaSessionHandler extends WisperObject {

    /**
     * Static and overwritten by every constructor call. Registration reads whichever value was
     * stored last.
     */
    private static AdSpaceController adSpaceController;
    private AdSpace adSpace;
    private ListenerDispatch listenerDispatch;
    /**
     * Counts claims not yet released. It never goes below zero.
     */
    private int totalActiveMediaSession;

    public AdMediaSessionHandler(AdSpace adSpace, AdSpaceController adSpaceController, ListenerDispatch listenerDispatch) {
        AdMediaSessionHandler.adSpaceController = adSpaceController;
        this.adSpace = adSpace;
        this.listenerDispatch = listenerDispatch;
        this.totalActiveMediaSession = 0;
    }

    // This method tells the WISPER Framework about the methods related ctrl.media API.
    public static WisperClassModel registerRpcClass() {

        // Captured once at registration, so a handler must be constructed before registerRpcClass.
        // Calls keep using this controller even if a later constructor replaces the static field.
        final AdSpaceController controller = adSpaceController;
        // create the class Model
        WisperClassModel classModel = new WisperClassModel(AdMediaSessionHandler.class, "wisp.ctrl.media");

        // creating the instance method claimSession object with give name of api
        WisperMethod claimMethod = new WisperMethod("claimSession", "claimMediaSession");
        claimMethod.setCallBlock(new CallBlock() {

            @Override
            public void perform(RemoteObjectController roc, WisperInstanceModel classModel, WisperMethod invokedMethod,
                    Request request) {
                Response resp = request.createResponse();
                controller.startMediaSession();
                // Each call replies with an empty response once the controller has handled the
                // request.
                request.getResponseBlock().perform(resp, null);
            }
        });
        classModel.addStaticMethod(claimMethod);

        // creating the instance method releaseSession object with give name of api
        WisperMethod releaseMethod = new WisperMethod("releaseSession", "releaseMediaSession");
        releaseMethod.setCallBlock(new CallBlock() {

            @Override
            public void perform(RemoteObjectController roc, WisperInstanceModel classModel, WisperMethod invokedMethod,
                    Request request) {
                Response resp = request.createResponse();
                controller.finishMediaSession();
                request.getResponseBlock().perform(resp, null);
            }
        });
        classModel.addStaticMethod(releaseMethod);

        return classModel;
    }

    public void finishMediaSession() {
        // A release with no open session is ignored. For example, two claims followed by one
        // release send no event, and the second release sends the finished event.
        if (totalActiveMediaSession > 0) {
            totalActiveMediaSession--;
            // The count still changes when no listener is set; only the event is skipped.
            if (totalActiveMediaSession == 0 && listenerDispatch.getMediaSessionEventListener() != null) {
                listenerDispatch.getMediaSessionEventListener().onMediaSessionFinished(adSpace);
            }
        }
    }

    public void startMediaSession() {
        // The event is sent before the count goes up, so only the first of several overlapping
        // claims triggers it.
        if (totalActiveMediaSession == 0 && listenerDispatch.getMediaSessionEventListener() != null) {
            listenerDispatch.getMediaSessionEventListener().onMediaSessionStarting(adSpace);
        }
        totalActiveMediaSession++;
    }
}
