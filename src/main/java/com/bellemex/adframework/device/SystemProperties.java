/*
 * Reports device and OS facts to the Wisper remote side as static calls on the
 * "wisp.device.system.properties" class. Most calls pair a remote name with one of the static
 * getters here, which mostly read Build fields or the default Locale. screenSize, screenScale and
 * idfa are call blocks: the first two read the default display through the window service, and
 * idfa starts an AdvertisementIdFetchTask. Every block answers through the request's response
 * block. idfa answers later, from the task's callback, with either the ID or an error result built
 * by sendErrorResponseForRequest.
 */
package com.bellemex.adframework.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;
import org.apache.commons.lang.StringUtils;

import java.util.HashMap;
import java.util.Locale;

public class SystemProperties extends WisperObject {

	public static String getPlatform() {
		return "Android";
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getSdkVersion() {
		// The SDK level is sent as a string, so level 21 becomes "21".
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	public static String getCodeName() {
		return Build.VERSION.CODENAME;
	}
	
	public static String getProductName(){
		return Build.PRODUCT;
	}
	
	public static String getSerialNumber(){
		return Build.SERIAL;
	}

	/**
	 * Returns null below API level 21, where Build.SUPPORTED_ABIS does not exist, so callers get
	 * null rather than an empty array.
	 */
	@TargetApi(value = 21)
	public static String[] getArchitectures() {
		String[] abis = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			abis = Build.SUPPORTED_ABIS;			
		}

		return abis;
	}

	public static WisperClassModel registerRpcClass() {
		WisperClassModel device = new WisperClassModel(SystemProperties.class,
				"wisp.device.system.properties");
		WisperMethod screenSize = new WisperMethod("screenSize",
				new CallBlock() {
					public void perform(RemoteObjectController roc,
							WisperInstanceModel instance, WisperMethod method,
							Request request) {
						Context context = (Context) roc.getExtra("context");
						WindowManager windowManager = (WindowManager) context
								.getSystemService(Context.WINDOW_SERVICE);
						Display display = windowManager.getDefaultDisplay();
						Point p = new Point();
						// getSize fills the point with the default display's width and height in
						// pixels.
						display.getSize(p);
						Response response = new Response(request);
						HashMap<String, Integer> result = new HashMap<String, Integer>();
						result.put("width", p.x);
						result.put("height", p.y);
						response.setResult(result);
						request.getResponseBlock().perform(response, null);
					}
				});

		WisperMethod screenScale = new WisperMethod("screenScale",
				new CallBlock() {
					public void perform(RemoteObjectController roc,
							WisperInstanceModel instance, WisperMethod method,
							Request request) {
						Context context = (Context) roc.getExtra("context");
						WindowManager windowManager = (WindowManager) context
								.getSystemService(Context.WINDOW_SERVICE);
						Display display = windowManager.getDefaultDisplay();
						DisplayMetrics screenMetrics = new DisplayMetrics();
						display.getMetrics(screenMetrics);
						// density is the factor from density-independent pixels to pixels. For
						// example, a 320 dpi screen against the 160 dpi baseline gives 2.0.
						float scale = screenMetrics.density;
						Response response = new Response(request);
						response.setResult(scale);
						request.getResponseBlock().perform(response, null);
					}
				});
		final WisperMethod idfa = new WisperMethod("idfa",
				new CallBlock() {
					public void perform(RemoteObjectController roc,
							WisperInstanceModel instance, WisperMethod method,
							Request request) {
						Context context = (Context) roc.getExtra("context");
						// The fetch runs on a background thread, so this block returns before any
						// response is sent. The response comes from the callback after the task
						// completes.
						AdvertisementIdFetchTask task = new AdvertisementIdFetchTask(
								new AdvertisementIdFetchTask.AdvertisementIdFetcherCallback() {

									@Override
									public void didReceiveAdvertisementId(String advertisementId, Exception error) {
										// A null error means the task produced an ID. Otherwise
										// the exception's message becomes the error text.
										if(error == null){
											Response response = new Response(request);
											response.setResult(advertisementId);
											request.getResponseBlock().perform(response, null);
										}else{
											sendErrorResponseForRequest(request, error.getMessage());
										}
									}
								}, context);
						task.execute();
					}
				});
		device.addStaticMethod(screenSize);
		device.addStaticMethod(screenScale);
		device.addStaticMethod(idfa);
		// Each remaining entry pairs a remote name with the name of a getter above, for example
		// "model" with getModel.
		device.addStaticMethod(new WisperMethod("manufacturer", "getManufacturer"));
		device.addStaticMethod(new WisperMethod("platform", "getPlatform"));
		device.addStaticMethod(new WisperMethod("model", "getModel"));
		device.addStaticMethod(new WisperMethod("osVersion",
				"getOsVersion"));
		device.addStaticMethod(new WisperMethod("locale", "getLocale"));
		device.addStaticMethod(new WisperMethod("codeName",
				"getCodeName"));
		device.addStaticMethod(new WisperMethod("productName",
				"getProductName"));
		device.addStaticMethod(new WisperMethod("serialNumber",
				"getSerialNumber"));
		device.addStaticMethod(new WisperMethod("architectures",
				"getArchitectures"));

		return device;
	}


	/**
	 * Answers with a result that is an RPC error message in the NATIVE domain with code 0,
	 * carrying the request's identifier.
	 */
	private static void sendErrorResponseForRequest(Request request, String info){
		Response response = request.createResponse();
		// Null or blank text, such as an exception with no message, is replaced by a default
		// message.
		if (StringUtils.isBlank(info)) {
			info = "Advertising id could not be fetched";
		}
		response.setResult(new RPCErrorMessageBuilder(
				ErrorDomain.NATIVE, 0).withId(request.getIdentifier())
				.withMessage(info).build());
		request.getResponseBlock().perform(response, null);
	}
}
