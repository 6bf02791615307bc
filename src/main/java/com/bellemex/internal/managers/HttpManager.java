package com.bellemex.internal.managers;

import android.os.Build;

import com.bellemex.exception.NetworkException;
import com.bellemex.internal.util.IOUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * This class handles all the HTTP requests of the SDK. It handles GET, POST 
 * methods and downloading files.
 * 
 * 
 */
public class HttpManager {
	private final static String REQUEST_METHOD_GET = "GET";
	private final static String REQUEST_METHOD_POST = "POST";
	/**
	 * Any status of 400 or more counts as an error, but only 403, 501, 502 and 504 throw
	 * NetworkException here. Other error statuses pass through, and HttpURLConnection then throws
	 * IOException from getInputStream.
	 */
	private static final int ERROR_STATUS_CODE = 400;
	private static final int SOCKET_TIMEOUT = 10000;
	/**
	 * Only the most recently opened connection is kept, and disconnect acts on that one alone.
	 */
	private HttpURLConnection urlConnection = null;


	/**
	 * This function checks the status of the HTTP connection. If there are any
	 * errors while the connecting to the server.
	 * 
	 * @param httpConnection
	 *            the HTTP connection to be check.
	 * @throws NetworkException
	 *             thrown if the there are problems in the HTTP connection.
	 * @throws IOException
	 *             thrown if there are problem in the connection.
	 */
	private void checkNetworkStatus(HttpURLConnection httpConnection)
			throws NetworkException, IOException {
		// getResponseCode sends the request if it has not been sent yet.
		int status = httpConnection.getResponseCode();
		if (status >= ERROR_STATUS_CODE) {
			if(status ==  HttpURLConnection.HTTP_BAD_GATEWAY){
				throw new NetworkException("HTTP Bad Gateway",HttpURLConnection.HTTP_BAD_GATEWAY);
			}
			if(status ==  HttpURLConnection.HTTP_GATEWAY_TIMEOUT){
				throw new NetworkException("HTTP Gateway Timeout.",HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
			}
			if(status ==  HttpURLConnection.HTTP_NOT_IMPLEMENTED){
				throw new NetworkException("HTTP Not Implemented.",HttpURLConnection.HTTP_NOT_IMPLEMENTED);
			}
			if(status ==  HttpURLConnection.HTTP_FORBIDDEN){
				throw new NetworkException("HTTP Forbidden.",HttpURLConnection.HTTP_FORBIDDEN);
			}
		}
	}

	/**
	 * This function return HTTP connection based on the given userAgent and the
	 * request method.
	 * 
	 * @param url
	 *            the request url.
	 * @param userAgent
	 *            the userAgent used in the HTTP request header.
	 * @param requestMethod
	 *            the request method used in the request.
	 * @return HttpUrlConnection opened based on the given parameters.
	 * @throws IOException
	 *             thrown if the there are problem in the opening the
	 *             connection.
	 */
	private HttpURLConnection getConnection(URL url, String userAgent,
			String requestMethod) throws IOException {
		if (requestMethod != null) {
			HttpURLConnection urlConnection = null;
			// This compares references, so only the REQUEST_METHOD_GET constant itself selects
			// GET. Any other string, even an equal one, takes the POST branch.
			if (requestMethod == REQUEST_METHOD_GET) {

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestProperty("User-Agent", userAgent);

				urlConnection.setConnectTimeout(SOCKET_TIMEOUT);
				urlConnection.setReadTimeout(SOCKET_TIMEOUT);
				// On API levels above 13, Connection: close asks for a fresh connection per
				// request instead of keep-alive.
				if (Build.VERSION.SDK != null
						&& Build.VERSION.SDK_INT > 13)
					urlConnection.setRequestProperty("Connection", "close");

			} else {
				// Create the actual connection URL ( it does not contain the query).
				String query = url.getQuery() != null ? url.getQuery() : "";
				String connectionUrl = url.toString().replace(
						query, "");
				urlConnection = (HttpURLConnection) new URL(connectionUrl)
						.openConnection();
				urlConnection.setRequestProperty("User-Agent", userAgent);

				if (Build.VERSION.SDK != null
						&& Build.VERSION.SDK_INT > 13)
					urlConnection.setRequestProperty("Connection", "close");
				urlConnection.setConnectTimeout(SOCKET_TIMEOUT);
				urlConnection.setReadTimeout(SOCKET_TIMEOUT);
				urlConnection.setRequestMethod(REQUEST_METHOD_POST);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				// Writing the body sends the request. The status is read later by
				// checkNetworkStatus.
				OutputStream urlOs = urlConnection.getOutputStream();
				BufferedWriter urlWriter = new BufferedWriter(
						new OutputStreamWriter(urlOs, "UTF-8"));
				urlWriter.write(query);
				urlWriter.flush();
				urlWriter.close();
				urlOs.close();

				urlConnection.connect();

			}
			return urlConnection;
		}
		// Null is returned only when requestMethod is null.
		return null;
	}

	/**
	 * This function disconnects the current connection between the client and the server,
	 * which releases its resources.
	 */
	public void disconnect() {
		// disconnect only if there is something to be disconnected
		if (urlConnection != null && urlConnection.getURL() != null)
			urlConnection.disconnect();

	}
	/**
	 * This function gets the content type of the given url.
	 * 
	 * @param url the url to get it's content.
	 * @return the content type.
	 * @throws IOException thrown if the there are problem in the opening the connection.
	 */
	public String getContentType(String url) throws IOException {
		// This HEAD request sets no user agent or timeouts. The connection is not stored, so
		// disconnect never reaches it.
		HttpURLConnection httpExceptionURLConnection = (HttpURLConnection) new URL(
				url).openConnection();
		httpExceptionURLConnection.setRequestMethod("HEAD");
		httpExceptionURLConnection.connect();
		return httpExceptionURLConnection.getContentType();
	}

	/**
	 * This function calls the target url and gets it's content as a byte array.
	 * 
	 * @param url the url to be connected to.
	 * @param userAgent the userAgent used in the HTTP request header.
	 * @return byte array representing the response.
	 * @throws NetworkException thrown if there something wrong with the request (ex: the server 
	 * returns error status code).
	 * @throws IOException thrown if the there are problem in the opening the streams (input/output).
	 */
	public byte[] getResponseFromHttpRequest(String url, String userAgent)
			throws NetworkException, IOException {
		// Stored in the field so disconnect can close it. The whole body is then buffered in
		// memory.
		urlConnection = getConnection(new URL(url), userAgent, REQUEST_METHOD_GET);
		checkNetworkStatus(urlConnection);
		return IOUtils.convertInputStreamToByteArray(urlConnection.getInputStream());
	}

	/**
	 * This function calls the target url with a Map of parameters and gets it's content as a byte array.
	 * 
	 * @param url the url to be connected to.
	 * @param userAgent the userAgent used in the HTTP request header.
	 * @param  params the parameters to be sent with the request.
	 * @return byte array representing the response.
	 * @throws NetworkException thrown if there something wrong with the request (ex: the server 
	 * returns error status code).
	 * @throws IOException thrown if the there are problem in the opening the streams (input/output).
	 */
	public byte[] getResponseFromHttpRequest(String url, String userAgent,
			Map<?, ?> params) throws NetworkException, IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> entry : params.entrySet()) {
			if (sb.length() != 0) {
				sb.append('&');
			} else if (!url.contains("?")) {
				sb.append('?');
			} else {
				sb.append('&');
			}
			sb.append(URLEncoder.encode((String) entry.getKey(), "UTF-8"))
			.append('=')
			.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
		}
		return getResponseFromHttpRequest(url + sb.toString(), userAgent);
	}

	/**
	 * This function posts the query of the target url to it and gets the response as a byte array.
	 * 
	 * @param url the url to be connected to.
	 * @param userAgent the userAgent used in the HTTP request header.
	 * @return byte array representing the response.
	 * @throws NetworkException thrown if there something wrong with the request (ex: the server 
	 * returns error status code).
	 * @throws IOException thrown if the there are problem in the opening the streams (input/output).
	 */
	public byte[] getResponseFromHttpRequestWithPOST(String url,
			String userAgent) throws NetworkException, IOException {
		// The url's query is sent as the POST body.
		urlConnection = getConnection(new URL(url), userAgent, REQUEST_METHOD_POST);
		checkNetworkStatus(urlConnection);
		return IOUtils.convertInputStreamToByteArray(urlConnection.getInputStream());
	}
	
	/**
	 * This function calls the target url and gets it's content as a input stream.
	 * 
	 * @param url the url to be connected to.
	 * @param userAgent the userAgent used in the HTTP request header.
	 * @return input stream representing the response.
	 * @throws NetworkException thrown if there something wrong with the request (ex: the server 
	 * returns error status code).
	 * @throws IOException thrown if the there are problem in the opening the streams (input/output).
	 */
	public InputStream getResponseStream(String url, String userAgent) throws NetworkException, IOException{
		urlConnection = getConnection(new URL(url), userAgent, REQUEST_METHOD_GET);
		checkNetworkStatus(urlConnection);
		// The caller must close the returned stream. The connection stays available to disconnect.
		return urlConnection.getInputStream();
	}

}
