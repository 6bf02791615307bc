package com.bellemex.internal.calendar;

import android.content.Context;
import android.os.AsyncTask;

import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.capability.PermissionResultCallBlock;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;

import java.util.HashMap;

public class RPCCalendar implements Wisper {

    /**
     * Written by doInBackground on the worker thread and read in onPostExecute. Null, or an
     * exception whose code is OK, counts as success.
     */
    private WSCalendarException wsCalendarException;
    /**
     * True while a permission request is pending. The add methods then skip the immediate error
     * and leave the reply to the permission callback.
     */
    private boolean isCalendarPermissionRequested;
    private Request request;
    private Context context;

    RemoteObjectController remoteObjectController;

    /**
     * Static, so each call to getRPCCalendar replaces it for every instance.
     * setRemoteObjectController takes its context from whichever web view was stored last.
     */
    private static WSWebView webview;

    /**
     * Creates the Calendar Event from ICS file URL.
     * Runs {@link ICSCalendar#createCalendar(Object)} in the background; afterwards either a response
     * or an error is returned back to the Javascript Wisper object.
     *
     * @param urlString A url to a web-available ICS file in the form of a string.
     */

    private void createCalendarEventFromICS(String urlString) {
        // The device user agent goes to ICSCalendar with the HttpManager used to fetch the ICS
        // file.
        WSCalendar icsCalendar = new ICSCalendar(new HttpManager(), new DeviceInfo(context).getDeviceUserAgent());
        icsCalendar.setCalendar(new ModernCalendar(context));
        // The fetch and parse run off the main thread. The reply is sent later from onPostExecute,
        // not from this method.
        new ICSCalendarCreateTask(icsCalendar).execute(urlString);
    }

    /**
     * Creates the Calendar Event from a JSON map.
     * Calls {@link JSONCalendar#createCalendar(Object)} to save event to calendar.
     * Either a response or an error is returned back to the Javascript Wisper object.
     *
     * @param JSONCalendarEvent the event properties
     */
    private void createCalendarEventFromJSON(HashMap JSONCalendarEvent) {
        WSCalendar jsonCalendar = new JSONCalendar();
        jsonCalendar.setCalendar(new ModernCalendar(context));
        // Unlike the ICS path, this runs synchronously on the calling thread, and the reply is
        // sent before returning.
        try {
            jsonCalendar.createCalendar(JSONCalendarEvent);
            sendRPCCalendarResponse();
        } catch (WSCalendarException e) {
            sendRPCCalendarError();
        }
        // Clears request and controller, so it must come after the reply is sent.
        destruct();
    }

    /**
     * Returns an instance {@link RPCCalendar} class, with {@link Request} and {@link RemoteObjectController}
     * assigned. Also it assigns the context
     *
     * @param remoteObjectController controller holding the web view
     * @param request the incoming request
     * @return RPCCalendar instance
     */

    private static RPCCalendar getRPCCalendar(RemoteObjectController remoteObjectController, Request request) {
        RPCCalendar rpcCalendar = new RPCCalendar();
        rpcCalendar.request = request;
        rpcCalendar.remoteObjectController = remoteObjectController;

        // The controller must carry a WSWebView under the "webview" extra. A missing or
        // differently typed extra fails here before any reply is sent.
        webview = (WSWebView) remoteObjectController.getExtra("webview");

        rpcCalendar.context = webview.getContext();

        return rpcCalendar;
    }

    /**
     * Checks if error has occured while trying to add calendar.
     *
     * @return Boolean
     */


    private boolean isErrorOccured() {
        // An exception left at its default OK code is not an error.
        boolean isErrorOccured = wsCalendarException != null &&
                wsCalendarException.getErrorCode() != WSCalendarException.ErrorCode.OK;
        return isErrorOccured;
    }

    /**
     * Registers the RPCCalendar Class, returning an instanced WisperClassModel with WisperMethods established
     *
     * @return WisperClassModel with access to the Wisp API for RPCCalendar
     */
    public static WisperClassModel registerRpcClass() {
        // "wisp.ai.calendar" is the name the JavaScript side calls. Both methods are static, so
        // every call gets a fresh RPCCalendar from getRPCCalendar.
        WisperClassModel rpcClassModel = new WisperClassModel(RPCCalendar.class, "wisp.ai.calendar");

        WisperMethod addEventFromICS = new WisperMethod("addEventFromICS",
                "addEventFromICS",
                WisperParameterType.STRING);

        // The JavaScript name "addEvent" maps to the JSON path, and its single parameter must be a
        // map.
        WisperMethod addEventFromJSON = new WisperMethod("addEvent",
                "addEvent",
                WisperParameterType.HASHMAP);

        addEventFromICS.setCallBlock(new CallBlock() {
            @Override
            public void perform(RemoteObjectController remoteObjectController, WisperInstanceModel instanceModel, final WisperMethod method, Request request) {
                RPCCalendar rpcCalendar = getRPCCalendar(remoteObjectController, request);
                // params[0] is cast without a check. Any other type throws here and no reply is
                // sent.
                rpcCalendar.addEventFromICS((String) request.getParams()[0]);
            }
        });

        addEventFromJSON.setCallBlock(new CallBlock() {
            @Override
            public void perform(RemoteObjectController remoteObjectController, WisperInstanceModel instanceModel, final WisperMethod method, Request request) {
                RPCCalendar rpcCalendar = getRPCCalendar(remoteObjectController, request);
                rpcCalendar.addEvent((HashMap) request.getParams()[0]);
            }
        });

        rpcClassModel.addStaticMethod(addEventFromICS);
        rpcClassModel.addStaticMethod(addEventFromJSON);

        return rpcClassModel;
    }

    /**
     * Sends a response to the Wisper Object back to Javascript layer, indicating successfull
     * execution.
     */

    private void sendRPCCalendarResponse() {
        Response response = request.createResponse();
        response.setResult("Calendar event was successfully saved");
        remoteObjectController.sendMessage(response);
    }

    /**
     * Sends an error to the Wisper Object back to Javascript layer.
     */
    private void sendRPCCalendarError() {
        try {
            // Every failure gets code 0 and the same message, whatever the underlying exception
            // was.
            RPCErrorMessage errorMessage = new RPCErrorMessageBuilder(ErrorDomain.NATIVE, 0)
                    .withId(request.getIdentifier())
                    .withMessage("Error while creating calendar event").build();
            remoteObjectController.sendMessage(errorMessage);
            // Reset so a later isErrorOccured on this instance reads false.
            wsCalendarException = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AsyncTask that handles the creation of the Events
     */
    private class ICSCalendarCreateTask extends AsyncTask<Object, Void, Void> {

        WSCalendar wsCalendar;

        public ICSCalendarCreateTask(WSCalendar wsCalendar) {
            this.wsCalendar = wsCalendar;
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                // The exception is stored rather than thrown so onPostExecute can report it on the
                // main thread.
                wsCalendar.createCalendar(params[0]);
            } catch (WSCalendarException e) {
                wsCalendarException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            boolean isErrorOccured = isErrorOccured();
            if (isErrorOccured) {
                sendRPCCalendarError();
            } else {
                sendRPCCalendarResponse();
            }
            // Runs after either reply, since both replies need request and remoteObjectController.
            destruct();
        }
    }

    /**
     * Adds an Event from JSON to the user's Calendar
     *
     * @param JSONCalendarEvent the event properties
     */

    public void addEvent(final HashMap JSONCalendarEvent) {
        boolean isCalendarCapabilityPermitted = CapabilityManager.isCalendarCapabilityPermitted(context, new PermissionResultCallBlock() {
            @Override
            public void perform(int requestCode, String[] permissions, int[] grantResults) {
                // Clears the pending flag before acting on the result.
                isCalendarPermissionRequested = false;
                // Results for other request codes are ignored, and only the first grant result is
                // checked. A grant runs the JSON path; a denial or dismissal replies with an error.
                if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == context.getPackageManager().PERMISSION_GRANTED) {
                    createCalendarEventFromJSON(JSONCalendarEvent);
                } else if (requestCode == 3) {
                    sendRPCCalendarError();
                }

            }

            @Override
            public void onPermissionRequested() {
                isCalendarPermissionRequested = true;
            }
        }, true);

        // When permission is missing but a request is now pending, nothing is sent here. perform
        // replies once the user answers.
        if (isCalendarCapabilityPermitted) {
            createCalendarEventFromJSON(JSONCalendarEvent);
        } else if (!isCalendarPermissionRequested) {
            sendRPCCalendarError();
        }
    }

    /**
     * Adds an Event from an ICS to the user's calendar
     *
     * @param icsObject url of the ICS file
     */
    public void addEventFromICS(final String icsObject) {
        boolean isCalendarCapabilityPermitted = CapabilityManager.isCalendarCapabilityPermitted(context, new PermissionResultCallBlock() {
            @Override
            public void perform(int requestCode, String[] permissions, int[] grantResults) {
                // Same permission flow as addEvent, but a grant starts the background ICS task.
                isCalendarPermissionRequested = false;
                if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == context.getPackageManager().PERMISSION_GRANTED) {
                    createCalendarEventFromICS(icsObject);
                } else if (requestCode == 3) {
                    sendRPCCalendarError();
                }

            }

            @Override
            public void onPermissionRequested() {
                isCalendarPermissionRequested = true;
            }
        }, true);

        // When permission is missing but a request is now pending, nothing is sent here. perform
        // replies once the user answers.
        if (isCalendarCapabilityPermitted) {
            createCalendarEventFromICS(icsObject);
        } else if (!isCalendarPermissionRequested) {
            sendRPCCalendarError();
        }
    }

    @Override
    public void destruct() {
        // Releases the context and controller after the single reply this instance makes.
        context = null;
        remoteObjectController = null;
        request = null;
    }

    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        this.remoteObjectController = remoteObjectController;
        // The context comes from the static web view, not from the controller passed in.
        this.context = webview.getContext();
    }
}
