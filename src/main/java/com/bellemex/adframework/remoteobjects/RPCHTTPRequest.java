/*
 * Exposes a native HTTP client to the remote side under the name wisp.network.HTTPRequest. The
 * remote peer writes url, method, headers and payload through the registered setters, which only
 * store them in fields. Calling perform then builds and sends the connection from those fields, so
 * the properties must be set before perform. perform answers with a map of status code, header
 * fields and body text, and any exception along the way becomes an error response instead.
 */
package com.bellemex.adframework.remoteobjects;

import com.bellemex.adframework.JSExecutor;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;

import org.apache.commons.lang.StringUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class RPCHTTPRequest extends WisperObject {
	/**
	 * These request settings are filled by the property setters and read only when perform opens a
	 * connection. A blank method leaves the connection's default, and a null header map sends no
	 * extra headers.
	 */
	private String request_method;
	private HashMap<String, String> request_headers;
	private String request_payload;
	private String request_url;

	/**
	 * This creates a RPCHTTPRequest class containing all methods, properties
	 * and events that are available through the RPC call.
	 * @return WisperClassModel with all methods, properties and events that 
	 * the wisp.network.HTTPRequest class contains.
	 */
	public static WisperClassModel registerRpcClass() {
		WisperClassModel rpcHTTPRequestClassModel = new WisperClassModel(RPCHTTPRequest.class, "wisp.network.HTTPRequest");
		
		// Properties
		WisperProperty url = new WisperProperty("url", WisperPropertyAccess.READ_WRITE, "setUrl", WisperParameterType.STRING);
		WisperProperty method = new WisperProperty("method", WisperPropertyAccess.READ_WRITE, "setMethod", WisperParameterType.STRING);
		WisperProperty headers = new WisperProperty("headers", WisperPropertyAccess.READ_WRITE, "setHeaders", WisperParameterType.HASHMAP);
		WisperProperty payload = new WisperProperty("payload", WisperPropertyAccess.READ_WRITE, "setPayload", WisperParameterType.STRING);
		WisperProperty progress = new WisperProperty("progress", WisperPropertyAccess.READ_ONLY, "getProgress", WisperParameterType.NUMBER);
		
		// Methods
		WisperMethod perform = new WisperMethod("perform", new CallBlock() {
			@Override
			public void perform(RemoteObjectController controller, WisperInstanceModel instanceModel, WisperMethod wisperMethod, Request request) {
				try {
					RPCHTTPRequest rpcHTTPRequest = (RPCHTTPRequest) instanceModel.getInstance();

					HttpURLConnection httpURLConnection = rpcHTTPRequest.getHttpConnection();

					HashMap<String, Object> result = new HashMap<String, Object>();
					// getResponseCode sends the request if it has not gone out yet and waits for
					// the status line, so the whole network exchange runs on the calling thread.
					int statusCode = httpURLConnection.getResponseCode();
					result.put("statusCode", statusCode);
					result.put("headers", httpURLConnection.getHeaderFields());
					// For status 400 and above the body is read from the error stream, because
					// HttpURLConnection's input stream throws on such codes. A 404, for example,
					// returns its error page text as the payload instead of ending in the catch.
					result.put("payload", JSExecutor.StreamToString(statusCode >= 400 ? httpURLConnection.getErrorStream() : httpURLConnection.getInputStream()));

					Response response = request.createResponse();
					response.setResult(result);
					// The map goes to the response block with no error. The remote side sees
					// statusCode, headers (name to list of values) and payload as text.
					request.getResponseBlock().perform(response, null);
				} catch (Exception e) {
					RPCHTTPRequest rpcHTTPRequest = (RPCHTTPRequest) instanceModel.getInstance();
					rpcHTTPRequest.sendErrorResponseForRequest(request, e.getMessage());
				}
			}
		});
		WisperMethod cancel = new WisperMethod("cancel", new CallBlock() {
			@Override
			public void perform(RemoteObjectController controller, WisperInstanceModel instanceModel, WisperMethod wisperMethod,
					Request request) {
				try {
					RPCHTTPRequest rpcHTTPRequest = (RPCHTTPRequest) instanceModel.getInstance();

					// TODO: cancel request

					Response response = request.createResponse();
					response.setResult("Not implemented yet!");
					request.getResponseBlock().perform(response, null);
				} catch (Exception e) {

					RPCHTTPRequest rpcHTTPRequest = (RPCHTTPRequest) instanceModel.getInstance();
					rpcHTTPRequest.sendErrorResponseForRequest(request, e.getMessage());
				}
			}
		});

		// Add properties and methods to model
		rpcHTTPRequestClassModel.addProperty(url);
		rpcHTTPRequestClassModel.addProperty(method);
		rpcHTTPRequestClassModel.addProperty(headers);
		rpcHTTPRequestClassModel.addProperty(payload);
		rpcHTTPRequestClassModel.addProperty(progress);
		rpcHTTPRequestClassModel.addInstanceMethod(perform);
		rpcHTTPRequestClassModel.addInstanceMethod(cancel);
		return rpcHTTPRequestClassModel;
	}

	/**
	 * Builds the connection from the stored fields. When a payload is present it is also written
	 * here, so the request has already started by the time perform asks for the response.
	 */
	private HttpURLConnection getHttpConnection() throws IOException {
		URL url = new URL(request_url);
		HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
		httpURLConnection.setDoInput(true);
		if (!StringUtils.isBlank(request_method)) {
			// The method is set before any output stream is opened below. A blank value keeps
			// HttpURLConnection's default of GET.
			httpURLConnection.setRequestMethod(request_method);
		}
		if (request_headers != null) {
			for (Map.Entry<String, String> header : request_headers.entrySet()) {
				httpURLConnection.setRequestProperty(header.getKey(), header.getValue());
			}
		}

		if (!StringUtils.isBlank(request_payload)) {
			// setDoOutput has to come before getOutputStream. The payload is encoded as UTF-8
			// whatever Content-Type header was set.
			httpURLConnection.setDoOutput(true);
			OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream(), "UTF-8");
			out.write(request_payload); // write the payload and flush
			out.flush();
		}

		return httpURLConnection;
	}
	
	/**
	 * Replies with an error in the NATIVE domain with code 0. A null exception message is sent as
	 * an empty string.
	 */
	private void sendErrorResponseForRequest(Request request, String message) {
		Response errorResponse = request.createResponse();
		RPCErrorMessageBuilder builder = new RPCErrorMessageBuilder(ErrorDomain.NATIVE, 0);
		errorResponse.setResult(builder.withId(request.getIdentifier()).withMessage(StringUtils.defaultString(message)).build());
		request.getResponseBlock().perform(errorResponse, null);
	}

	// ---------------------------------------------------------
	// setter functions
	// ---------------------------------------------------------

	public void setHeaders(HashMap<String, String> headers) {
		this.request_headers = headers;
	}

	public void setMethod(String method) {
		this.request_method = method;
	}

	public void setPayload(String payload) {
		this.request_payload = payload;
	}

	public void setUrl(String url) {
		this.request_url = url;
	}

}
