package com.ralnovio.battleshipsworld.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralnovio.battleshipsworld.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * The HTTP side of ServerApi. Each script gets its form parameters posted to
 * https://serverIp:443/wbg/bw/script, or to http://serverIp:80/wbg/bw/script when the caller allows
 * plain http, and the reply text is handed back. A request that gets no reply from the script
 * throws ServerException("SERVER_BAD_CONNECTION").
 */
public abstract class BaseServerClient {
	private final TrustingSocketFactory socketFactory = new TrustingSocketFactory();

	private String serverIp = "";

	/**
	 * Sets the game server's host name, as the front end hands it out.
	 */
	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	protected String sendRequest(String script, List<NameValuePair> params, boolean allowHttp) throws ServerException {
		HttpPost post = createPost(allowHttp
				? "http://" + serverIp + ":" + ServerConstants.defaultPort + ServerConstants.bwPath + script
				: "https://" + serverIp + ":" + ServerConstants.securePort + ServerConstants.bwPath + script);
		post.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
		return executePost(post);
	}

	/**
	 * The ranking scripts live beside the others on the game server, so they are posted the same
	 * way.
	 */
	protected String sendRankingRequest(String script, List<NameValuePair> params, boolean allowHttp) throws ServerException {
		return sendRequest(script, params, allowHttp);
	}

	protected String fetchAppList(String script, boolean allowHttp) throws ServerException {
		return sendRequest(script, new ArrayList<NameValuePair>(), allowHttp);
	}

	protected String fetch(String script, boolean allowHttp) throws ServerException {
		return sendRequest(script, new ArrayList<NameValuePair>(), allowHttp);
	}

	protected String fetchRanking(String script, boolean allowHttp) throws ServerException {
		return sendRankingRequest(script, new ArrayList<NameValuePair>(), allowHttp);
	}

	protected HttpPost createPost(String url) {
		return new HttpPost(url);
	}

	/**
	 * Sends post and returns the reply's lines joined by '\n', without a line break at the end, so
	 * that status replies such as "0" compare equal.
	 */
	protected String executePost(HttpPost post) throws ServerException {
		try (CloseableHttpClient client = newClient(); CloseableHttpResponse response = client.execute(post)) {
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new ServerException(ServerConstants.serverBadConnectionCode);
			}
			StringBuilder text = new StringBuilder();
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
				String separator = "";
				String line = null;
				while ((line = reader.readLine()) != null) {
					text.append(separator).append(line);
					separator = "\n";
				}
			}
			return text.toString();
		} catch (IOException ex) {
			if (AppConstants.DEBUG_ENABLED) {
				ex.printStackTrace();
			}
			throw new ServerException(ServerConstants.serverBadConnectionCode);
		}
	}

	/**
	 * Fetches a picture: imageId is either a URL (an app icon), fetched as given, or a player's
	 * e-mail address, whose avatar the game server keeps under /wbg/img/. Null when there is none
	 * or it cannot be fetched.
	 */
	public Bitmap getBitmap(String imageId) {
		try (CloseableHttpClient client = newClient()) {
			String url = imageId.startsWith("http://") || imageId.startsWith("https://") ? imageId
					: "https://" + serverIp + ":" + ServerConstants.securePort + ServerConstants.imagePath + URLEncoder.encode(imageId, "UTF-8");
			try (CloseableHttpResponse response = client.execute(new HttpGet(url))) {
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null) {
					return null;
				}
				return BitmapFactory.decodeStream(response.getEntity().getContent());
			}
		} catch (IOException ex) {
			if (AppConstants.DEBUG_ENABLED) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	private CloseableHttpClient newClient() {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(ServerConstants.timeoutMillis)
				.setSocketTimeout(ServerConstants.readTimeoutMillis)
				.build();
		return HttpClients.custom()
				.setSSLSocketFactory(socketFactory)
				.setDefaultRequestConfig(config)
				.build();
	}
}
