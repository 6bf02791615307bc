/*
 * Exposes a layout API to the WISPER layer under the name wisp.layout. A static setSize call
 * resizes the ad view, and a static viewport event pushes layout data back the other way. setSize
 * first validates its map argument. On any problem it sends a native error message with the stored
 * reason. Otherwise it rounds both values to whole pixels, resizes through the controller found in
 * the remote object controller's extras, and sends an empty response.
 */
package com.bellemex.adspace.handlers;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.RPCEventBuilder;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;

import java.util.HashMap;

/**
 * Handler class for the WISPER layout API: resizing the ad view and sending viewport events.
 */
public class AdLayoutHandler extends WisperObject {

    /**
     * Shared across all calls. checkSanity writes it and the call block reads it right after, so
     * the two steps must stay together.
     */
    private static String error_message;

    // checks for the parameters send by Wisper Layer for SetSize Method.
    private static boolean checkSanity(HashMap params) {
        boolean error = true;
        if (params != null) {
            if (params.size() == 2 && params.get("width") != null && params.get("height") != null) {
                if (!StringUtils.isBlank(params.get("width").toString())
                        && !StringUtils.isBlank(params.get("height").toString())) {
                    if (!isNumber(params.get("width").toString()) || !isNumber(params.get("height").toString())) {
                        error_message = "Method parameter parsing error.";
                    } else {
                        error = false;
                    }
                } else {
                    error_message = "Method parameter values null or empty.";
                }
            } else {
                error_message = "Method parameter length does not match or parameter values null.";
            }
        } else {
            error_message = "Method parameter is not provided.";
        }
        return error;
    }

    // checks if the given string value is double or not.
    private static boolean isNumber(String str) {
        // Accepts an optional minus, digits and an optional fraction: "320", "-5" and "50.5" pass,
        // while ".5", "1e3" and "+5" fail.
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    // This method tells the WISPER Framework about the methods related to the layout API.
    public static WisperClassModel registerRpcClass() {

        WisperClassModel classModel = new WisperClassModel(AdLayoutHandler.class, "wisp.layout");
        // creating the instance method setSize object with give name of api
        WisperMethod setSizeMethod = new WisperMethod("setSize", "setSize", WisperParameterType.HASHMAP);

        // CALL BLOCK FOR ABOVE METHOD
        setSizeMethod.setCallBlock(new CallBlock() {

            @Override
            public void perform(RemoteObjectController roc, WisperInstanceModel classModel,
                    WisperMethod invokedMethod, Request request) {
                try {
                    Response resp = request.createResponse();
                    // The controller is looked up on each call from the remote object controller's
                    // extras, so it must be stored under this key before any setSize request
                    // arrives.
                    AdSpaceController controller = (AdSpaceController) roc
                            .getExtra("adspaceController");
                    // The map is taken from the first request parameter.
                    HashMap params = (HashMap) request.getParams()[0];
                    if (checkSanity(params)) {
                        sendError(roc, request, error_message);
                    } else {
                        double width = Double.parseDouble(params.get("width").toString());
                        double height = Double.parseDouble(params.get("height").toString());
                        // Math.round rounds half up. For example, 50.5 becomes 51 and 49.4 becomes
                        // 49.
                        controller.resizeAdView((int) Math.round(width), (int) Math.round(height));
                        // A successful resize answers with the empty response created above. An
                        // invalid request gets an error message and no response.
                        request.getResponseBlock().perform(resp, null);
                    }
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

            }
        });
        classModel.addStaticMethod(setSizeMethod);

        return classModel;
    }

    // sending the error to wisper layer.
    private static void sendError(RemoteObjectController roc, Request request, String message) {
        // Errors are tagged with the native domain and code 0, and carry the request's id so the
        // WISPER side can match them to the call.
        roc.sendMessage(new RPCErrorMessageBuilder(ErrorDomain.NATIVE, 0).withId(
                request.getIdentifier()).withMessage(message).build());
    }

    /**
     * send a viewport event to wisper layer
     * 
     * @param roc
     *            RemoteObjectController
     * @param params
     *            HashMAp
     */
    public static void sendViewPortEvent(RemoteObjectController roc, HashMap params) {
        // Sent as a static event under the layout API name with no instance id, so it is not tied
        // to any object instance.
        roc.sendMessage(new RPCEventBuilder().withInstanceIdentifier(null).withMethodName("wisp.layout")
                .withName("viewport").withValue(params).buildStaticEvent());
    }
}
