package com.bellemex.adspace;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AdEndAction;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;

/** Wisper class that can be used to retrieve information about the AdSpace container. Contains static methods.
 *
 * <p>The end action method answers "destroy" or "collapse" depending on the end action of the AdSpace,
 * or an empty string for any other end action.</p>
 *
 */
public class WSController extends WisperObject {

	/**
	 * Exposes the static method getEndAction, answered by the call block instead of reflection on
	 * adEndAction.
	 */
	public static WisperClassModel registerRpcClass() {
		WisperClassModel wisperClassModel = new WisperClassModel(WSController.class, "wisp.ctrl");
		WisperMethod adEndActionMethod = new WisperMethod("getEndAction", "adEndAction");
		adEndActionMethod.setCallBlock(new CallBlock() {
			@Override
			public void perform(RemoteObjectController remoteObjectController, WisperInstanceModel wisperInstanceModel, WisperMethod wisperMethod, Request request) {
				Response response = request.createResponse();
				// The controller must hold an AdSpace under the extra "adspace". A null end action
				// makes the switch throw a NullPointerException.
				AdEndAction endAction = ((AdSpace)remoteObjectController.getExtra("adspace")).retrieveAdEndAction();
				String strEndAction = "";
				switch(endAction) {
					case COLLAPSE: strEndAction = "collapse"; break;
					case DESTROY: strEndAction = "destroy"; break;
					// Any other end action answers an empty string.
					default: break;
				}
				response.setResult(strEndAction);
				// The response is delivered with a null error.
				request.getResponseBlock().perform(response, null);
			}
		});
		wisperClassModel.addStaticMethod(adEndActionMethod);
		return wisperClassModel;
	}
}
