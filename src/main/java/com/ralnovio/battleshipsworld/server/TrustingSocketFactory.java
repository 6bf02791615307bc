/*
 * Builds one TLS context when constructed and reuses it for each connection HttpClient opens.
 * connectSocket opens and connects a plain socket, then createLayeredSocket wraps it in TLS and
 * runs the handshake before handing it back.
 */
package com.ralnovio.battleshipsworld.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * HttpClient socket factory for https that trusts every certificate the server presents and does
 * not check the host name, so the game servers need no certificate the device knows.
 */
public class TrustingSocketFactory implements LayeredConnectionSocketFactory {
	private final SSLContext sslContext;

	public TrustingSocketFactory() {
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			sslContext = SSLContext.getInstance("TLS");
			// Null key managers and a null random source leave those to the platform defaults.
			sslContext.init(null, new TrustManager[] { trustAll }, null);
		} catch (GeneralSecurityException ex) {
			// A failure here makes construction itself throw, and with it BaseServerClient, which
			// creates this factory as a field.
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public Socket createSocket(HttpContext context) throws IOException {
		return new Socket();
	}

	@Override
	public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
			InetSocketAddress localAddress, HttpContext context) throws IOException {
		// HttpClient may pass in a socket it already made; otherwise a fresh unconnected one comes
		// from createSocket.
		Socket sock = socket != null ? socket : createSocket(context);
		if (localAddress != null) {
			sock.bind(localAddress);
		}
		sock.connect(remoteAddress, connectTimeout);
		return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
	}

	@Override
	public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
		// The final true means closing the TLS socket also closes the plain socket beneath it.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, target, port, true);
		// Handshaking here makes a TLS failure show up as an IOException while connecting, not on
		// the first read or write.
		sslSocket.startHandshake();
		return sslSocket;
	}
}
