/*
 * Stands in for the game's web servers (the front end, the game server, the upload host) and the
 * ad SDK's servers: one small HTTPS server on port 443 and plain HTTP on port 80 of this machine,
 * which stubs/hosts names under every host name the code calls.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in server. A request is answered by the script registered under the LAST segment of
 * its path (e.g. "LoginWithEmailCheckBlock.php"), whatever the host or folder; a path whose last
 * segment is no script goes to the folder handler registered as "folder/" for its parent folder
 * (e.g. "img/" for /wbg/img/&lt;e-mail&gt;). Parameters are the form body (url-encoded or multipart,
 * UTF-8) merged with the query string. No script: 404; a script that throws: 500 with the message.
 * Each part registers its scripts from its own class (stubserver.&lt;Part&gt;Scripts.register()),
 * called from {@link #registerParts()}.
 */
public final class StubServer {

	/** The game server's host name, which the front end hands out. */
	public static final String GAME_HOST = "game.host.example";

	/** Folder of the data files, relative to the project root (the working directory). */
	public static final String DATA_DIR = "stubs/stubserver/";

	private static final String KEYSTORE_PASSWORD = "changeit";

	/** How long start() waits for 443 and 80 while another JVM on this machine holds them. */
	private static final int BIND_WAIT_SECONDS = 300;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** System property (an object, not a string) that holds the running servers, see start(). */
	private static final String RUNNING = "stubserver.running";

	/** The request as a script sees it: the text parameters, the uploaded files and the path. */
	public static final class Params extends HashMap<String, String> {
		private static final long serialVersionUID = 1L;

		/** Uploaded files of a multipart body by field name. */
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();

		/** File names of the uploads by field name. */
		public final Map<String, String> fileNames = new HashMap<String, String>();

		/** The last path segment, decoded (the script name, or the file name in a folder). */
		public String name;
	}

	/** A script that answers text. */
	public interface Script {
		String answer(Params params) throws Exception;
	}

	/** A script that answers bytes (an image); null is answered with 404. */
	public interface BytesScript {
		byte[] answer(Params params) throws Exception;
	}

	private static final Map<String, BytesScript> scripts = new ConcurrentHashMap<String, BytesScript>();

	private static boolean started;

	/** This class loader's handler, which the running servers answer with after each start(). */
	private static HttpHandler handler;

	private StubServer() {
	}

	/** Registers a script that answers text (UTF-8). */
	public static void script(String name, final Script script) {
		scripts.put(name, new BytesScript() {
			@Override
			public byte[] answer(Params params) throws Exception {
				return script.answer(params).getBytes(UTF8);
			}
		});
	}

	/** Registers a script that answers bytes; the content type is told from the bytes. */
	public static void bytes(String name, BytesScript script) {
		scripts.put(name, script);
	}

	/** The parts' scripts: one line each. */
	private static void registerParts() {
		AccountScripts.register();
		GameScripts.register();
		ChatScripts.register();
		AdScripts.register();
		MenuScripts.register();
		FriendScripts.register();
		RankingScripts.register();
		StoreScripts.register();
		SettingsScripts.register();
		GamesScripts.register();
		BattleScripts.register();
	}

	/**
	 * Starts the server once per JVM. Needs the system property stub.keystore (the build's PKCS12
	 * key store). Robolectric loads these classes anew in each of its sandboxes (class loaders), so
	 * the servers are kept JVM-wide in the system properties: the first copy that starts binds the
	 * ports, and every call points them at the calling sandbox's scripts and users.
	 */
	public static synchronized void start() {
		try {
			if (!started) {
				registerParts();
				handler = new HttpHandler() {
					@Override
					public void handle(HttpExchange exchange) throws IOException {
						serve(exchange);
					}
				};
			}
			synchronized (System.getProperties()) {
				HttpServer[] servers = (HttpServer[]) System.getProperties().get(RUNNING);
				if (servers != null) {
					for (HttpServer server : servers) {
						server.removeContext("/");
						server.createContext("/", handler);
					}
				} else {
					ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							Thread t = new Thread(r, "stubserver");
							t.setDaemon(true);
							return t;
						}
					});
					HttpsServer https = (HttpsServer) bind(true);
					https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
					servers = new HttpServer[]{https, bind(false)};
					for (HttpServer server : servers) {
						server.createContext("/", handler);
						server.setExecutor(executor);
						server.start();
					}
					System.getProperties().put(RUNNING, servers);
				}
			}
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server: " + e, e);
		}
	}

	/** Binds 443 (TLS) or 80 on the loopback address, waiting while another JVM holds the port. */
	private static HttpServer bind(boolean tls) throws IOException, InterruptedException {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")), tls ? 443 : 80);
		for (int second = 0; ; second++) {
			try {
				return tls ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
			} catch (BindException e) {
				if (second >= BIND_WAIT_SECONDS)
					throw e;
				if (second == 0)
					System.err.println("stand-in server: port " + address.getPort() + " is busy, waiting");
				Thread.sleep(1000);
			}
		}
	}

	private static SSLContext sslContext() throws Exception {
		String path = System.getProperty("stub.keystore");
		if (path == null)
			throw new IllegalStateException("system property stub.keystore is not set");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(path);
		try {
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		// Sets up the JDK's TLS classes now, before Robolectric puts its Conscrypt provider first,
		// which cannot describe all of the curves they list.
		context.createSSLEngine();
		return context;
	}

	private static void serve(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] reply;
		try {
			String[] segments = exchange.getRequestURI().getPath().split("/");
			Params params = new Params();
			params.name = segments.length == 0 ? "" : segments[segments.length - 1];
			BytesScript script = scripts.get(params.name);
			if (script == null && segments.length > 1)
				script = scripts.get(segments[segments.length - 2] + "/");
			if (script == null) {
				status = 404;
				reply = ("no script " + params.name).getBytes(UTF8);
			} else {
				readParams(exchange, params);
				reply = script.answer(params);
				if (reply == null) {
					status = 404;
					reply = ("nothing under " + params.name).getBytes(UTF8);
				}
			}
		} catch (Exception e) {
			status = 500;
			reply = String.valueOf(e.getMessage()).getBytes(UTF8);
		}
		String type = status == 200 ? URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(reply)) : null;
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "text/plain; charset=UTF-8");
		String encodings = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (encodings != null && encodings.contains("gzip") && reply.length > 0) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(zipped);
			gzip.write(reply);
			gzip.close();
			reply = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	/** Fills params from the query string and the body (url-encoded or multipart). */
	private static void readParams(HttpExchange exchange, Params params) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			readForm(query, params);
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			readMultipart(body, type.replaceAll(".*boundary=\"?([^\";]*).*", "$1"), params);
		else if (body.length > 0)
			readForm(new String(body, UTF8), params);
	}

	private static void readForm(String form, Params params) throws IOException {
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** Splits a multipart/form-data body; a part with a filename goes to files, others to params. */
	private static void readMultipart(byte[] body, String boundary, Params params) {
		byte[] delimiter = ("--" + boundary).getBytes(UTF8);
		byte[] headerEnd = "\r\n\r\n".getBytes(UTF8);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length + 2; // after the CRLF that ends the delimiter line
			int next = indexOf(body, delimiter, partStart);
			int headersEnd = indexOf(body, headerEnd, partStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next)
				break;
			String headers = new String(body, partStart, headersEnd - partStart, UTF8);
			int contentStart = headersEnd + headerEnd.length;
			int contentEnd = next - 2; // the CRLF before the next delimiter
			String name = headerValue(headers, "name");
			String fileName = headerValue(headers, "filename");
			if (name != null) {
				if (fileName != null) {
					byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
					System.arraycopy(body, contentStart, content, 0, content.length);
					params.files.put(name, content);
					params.fileNames.put(name, fileName);
				} else {
					params.put(name, new String(body, contentStart, Math.max(0, contentEnd - contentStart), UTF8));
				}
			}
			start = next;
		}
	}

	/** The value of key="..." in a part's Content-Disposition header, or null. */
	private static String headerValue(String headers, String key) {
		String marker = " " + key + "=\"";
		int i = headers.indexOf(marker);
		if (i < 0)
			return null;
		int from = i + marker.length();
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
