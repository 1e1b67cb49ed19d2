// Stand-in for the home-automation service's server, the household's box and its IP camera
// (PROTOCOL.md): https on 127.0.0.1:443 (keystore stubs/server.jks), http on 127.0.0.1:80 (the box's
// LAN address and direct mode, same handlers) and the camera on 127.0.0.1:<its LAN_PORT> (Basic
// auth, JPEG). Runs in the JVM of the tests and of the start; Household holds the state. Own code
// on the JDK's com.sun.net.httpserver.
package standin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

	/** One request as received. */
	public static final class Call {
		public final String method, host, path, query, body;

		Call(String method, String host, String path, String query, String body) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + host + path + (query == null ? "" : "?" + query);
		}
	}

	private static final File DIR = new File(System.getProperty("standin.dir", "stubs"));
	private static final List<Call> CALLS = new ArrayList<>();
	private static Household household;
	private static boolean started;

	private StandInServer() {
	}

	public static synchronized void start() {
		if (started)
			return;
		try {
			household = new Household(DIR);
			InetAddress local = InetAddress.getByName("127.0.0.1");
			HttpHandler handler = new HttpHandler() {
				@Override
				public void handle(HttpExchange ex) throws IOException {
					serve(ex, false);
				}
			};

			char[] password = "standin".toCharArray();
			KeyStore keys = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(new File(DIR, "server.jks"))) {
				keys.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			// Sets up the JDK's TLS classes now: Robolectric later puts Conscrypt first among the
			// JVM's providers, and their one-time set-up fails with it.
			ssl.createSSLEngine();
			HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", handler);

			HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
			http.createContext("/", handler);

			final String[] camera = household.camera();
			HttpServer cam = HttpServer.create(new InetSocketAddress(local, Integer.parseInt(camera[0])), 0);
			cam.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange ex) throws IOException {
					serve(ex, true);
				}
			}).setAuthenticator(new BasicAuthenticator("camera") {
				@Override
				public boolean checkCredentials(String user, String pass) {
					return user.equals(camera[1]) && pass.equals(camera[2]);
				}
			});

			for (HttpServer server : new HttpServer[] {https, http, cam}) {
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
			}
			started = true;
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("stand-in server: " + e, e);
		}
	}

	/** Reloads the household, ends the sessions and jobs, forgets the received calls. */
	public static synchronized void reset() {
		try {
			household = new Household(DIR);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		CALLS.clear();
		ONCE.clear();
	}

	public static synchronized List<Call> calls() {
		return new ArrayList<>(CALLS);
	}

	/** The newest call on that path, or null. */
	public static synchronized Call last(String path) {
		for (int i = CALLS.size() - 1; i >= 0; i--)
			if (CALLS.get(i).path.equals(path))
				return CALLS.get(i);
		return null;
	}

	public static synchronized int count(String path) {
		int n = 0;
		for (Call c : CALLS)
			if (c.path.equals(path))
				n++;
		return n;
	}

	/** The device takes a value by itself (it shows in last values, panel list and history). */
	public static synchronized void setValue(long controllerModuleId, String value) {
		household.setValue(controllerModuleId, value);
	}

	/** The n newest notifications become unread, the others read. */
	public static synchronized void setUnread(int n) {
		household.setUnread(n);
	}

	private static final Map<String, String> ONCE = new HashMap<>();

	/** The next call on that path gets this JSON instead of the household's answer (a reply seldom sent). */
	public static synchronized void answerOnce(String path, String json) {
		ONCE.put(path, json);
	}

	private static void serve(HttpExchange ex, boolean camera) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		InputStream in = ex.getRequestBody();
		for (int n; (n = in.read(buffer)) > 0;)
			body.write(buffer, 0, n);
		URI uri = ex.getRequestURI();
		Call call = new Call(ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Host"), uri.getPath(), uri.getRawQuery(),
				new String(body.toByteArray(), StandardCharsets.UTF_8));
		Household.Reply reply;
		synchronized (StandInServer.class) {
			CALLS.add(call);
			try {
				String once = camera ? null : ONCE.remove(call.path);
				reply = once != null ? new Household.Reply(200, "application/json", once.getBytes(StandardCharsets.UTF_8))
						: camera ? new Household.Reply(200, "image/jpeg", Household.image("jpg", 320, 240, (int) (Household.now() / 1000 * 0x10305)))
						: household.answer(call, body.toByteArray(), cookie(ex));
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply = new Household.Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		if (reply.cookie != null)
			ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + reply.cookie + "; path=/");
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
		ex.getResponseBody().write(reply.data);
		ex.close();
	}

	private static String cookie(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null)
			for (String header : headers)
				for (String c : header.split(";"))
					if (c.trim().startsWith("PHPSESSID="))
						return c.trim().substring(10);
		return null;
	}
}
