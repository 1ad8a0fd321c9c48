/*
 * Sync stand-in: a small plain-JVM program written for this project (not part of the app). It
 * stands in, on 127.0.0.1, for the two outside services of the app's cloud sync:
 * - the account service: create, login, server time, token refresh, user access and set
 *   entitlement, in the request and reply shapes the app's parsers read. It issues random access
 *   and refresh tokens with an expiry (a refresh token is used once) and checks them. It is a
 *   sign-in and licence-like service that never grants the "notes" entitlement: every entitlement
 *   list it sends is empty and set entitlement is refused.
 * - each account's remote CouchDB database (its cdb_name), served by the TouchDB replacement's
 *   router. "GET /<db>/?access_token=<token>" checks the token and starts a session cookie that
 *   the later requests of the same client carry, as CouchDB's cookie sessions do.
 * It speaks HTTPS only, with a self-signed certificate for 127.0.0.1 made by the JDK's keytool at
 * start: the app reaches a CouchDB port other than 5984 by https://, and accepts the certificate
 * only where the device trusts it (trustStore() holds it; the tests give that to the JVM's default
 * trust, which the app's checks defer to). Under the app's servconfig.json override the refresh-token,
 * user-access and set-entitlement requests come to the bare host, so account requests are told
 * apart by their JSON bodies.
 * Start: java standin.SyncStandIn PORT [ACCESS_TOKEN_SECONDS] (PORT 0 = a free port, printed).
 */
package standin;

import static com.couchbase.touchdb.router.TDRouter.object;

import com.couchbase.touchdb.TDServer;
import com.couchbase.touchdb.router.TDRouter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class SyncStandIn implements HttpHandler {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final char[] KEY_PASSWORD = "standin".toCharArray();
	/** The uri_* paths of the account service, and the bare host the override leaves. */
	private static final List<String> ACCOUNT_PATHS = Arrays.asList("", "/", "/api/login", "/api/users", "/api/token",
			"/api/access", "/api/entitlement");
	private static final long REFRESH_MILLIS = 30L * 24 * 3600 * 1000, SESSION_MILLIS = 10 * 60 * 1000;
	private static byte[] sKeyStore;

	/** An issued access token, refresh token or session id. */
	private static class Grant {
		final String kind;
		final ObjectNode account;
		final long expires;

		Grant(String kind, ObjectNode account, long lifetime) {
			this.kind = kind;
			this.account = account;
			this.expires = System.currentTimeMillis() + lifetime;
		}
	}

	private final Map<String, ObjectNode> accounts = new HashMap<String, ObjectNode>();
	private final Map<String, Grant> grants = new HashMap<String, Grant>();
	private final long accessMillis;
	private final TDServer couch;
	private final HttpsServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private PrintStream log;

	/** Listens on 127.0.0.1:port (0 = a free port); access tokens live accessSeconds. */
	public SyncStandIn(int port, long accessSeconds) throws Exception {
		accessMillis = accessSeconds * 1000;
		couch = new TDServer(Files.createTempDirectory("standin").toString());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new ByteArrayInputStream(keyStore()), KEY_PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEY_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(threads);
		server.createContext("/", this);
		server.start();
	}

	/**
	 * A PKCS12 key store with a self-signed certificate for 127.0.0.1, made once by keytool. It also
	 * names localhost, the name a client may look up for the address before checking it.
	 */
	private static synchronized byte[] keyStore() throws Exception {
		if (sKeyStore == null) {
			File file = new File(Files.createTempDirectory("standin").toFile(), "key.p12");
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(KEY_PASSWORD), "-alias", "standin",
					"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "365")
					.redirectErrorStream(true).start();
			byte[] output = IOUtils.toByteArray(keytool.getInputStream());
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed: " + new String(output, "UTF-8"));
			sKeyStore = Files.readAllBytes(file.toPath());
			file.delete();
		}
		return sKeyStore;
	}

	/** A PKCS12 trust store (password "standin") holding the certificate, for a client to trust the stand-in by. */
	public static File trustStore() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
		keys.load(new ByteArrayInputStream(keyStore()), KEY_PASSWORD);
		trust.load(null, null);
		trust.setCertificateEntry("standin", keys.getCertificate("standin"));
		File file = new File(Files.createTempDirectory("standin").toFile(), "trust.p12");
		FileOutputStream out = new FileOutputStream(file);
		trust.store(out, KEY_PASSWORD);
		out.close();
		return file;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The router of the CouchDB databases (one per account, named by its cdb_name). */
	public TDRouter getCouch() {
		return couch.getRouter();
	}

	public void stop() {
		server.stop(0);
		threads.shutdownNow();
		couch.close();
	}

	public void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		JsonNode reply;
		try {
			byte[] body = IOUtils.toByteArray(ex.getRequestBody());
			synchronized (this) {
				if (method.equals("GET") && path.equals("/api/time")) {
					SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss +0000", Locale.US);
					format.setTimeZone(TimeZone.getTimeZone("GMT"));
					reply = object("gmt_date_string", format.format(new Date()));
				} else if (method.equals("POST") && ACCOUNT_PATHS.contains(path)) {
					reply = account(JSON.readTree(new String(body, "UTF-8")));
				} else {
					reply = couch(ex, body, headers);
				}
			}
		} catch (Exception e) {
			reply = object("status", 400, "error", "invalid_request", "error_description", String.valueOf(e));
		}
		if (reply != null) {
			JsonNode status = ((ObjectNode) reply).remove("status");
			send(ex, status == null ? 200 : status.getIntValue(), headers, JSON.writeValueAsBytes(reply));
		}
	}

	private void send(HttpExchange ex, int status, Map<String, String> headers, byte[] out) throws IOException {
		if (log != null)
			log.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + status);
		for (Map.Entry<String, String> h : headers.entrySet())
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		if (out.length > 0)
			ex.getResponseBody().write(out);
		ex.close();
	}

	/**
	 * An account request, told apart by its body; the reply carries its HTTP status as "status".
	 * Errors are 400 (as OAuth 2 answers), since a JVM HttpURLConnection hides a 401 reply's body.
	 */
	private JsonNode account(JsonNode in) {
		if (in.has("metadata")) { // create
			String email = in.path("email").getTextValue(), password = in.path("password").getTextValue();
			if (email == null || email.trim().length() == 0 || password == null || password.length() == 0)
				return object("status", 400, "messages", object("errors", "Email and password are required"));
			if (accounts.containsKey(email.toLowerCase(Locale.US)))
				return object("status", 409, "messages", object("errors", "A user with this email already exists"));
			String db = "userdb-" + token(8);
			couch.getRouter().route("PUT", "/" + db, null);
			accounts.put(email.toLowerCase(Locale.US), object("email", email, "password", password, "metadata",
					in.get("metadata"), "cdb_name", db));
			return object("messages", object("success", "creating the user succeeded"), "email", email);
		}
		if ((in.has("password") || in.has("refresh_token")) && !(in.path("client_id").isTextual() && in.path("client_secret").isTextual()))
			return object("status", 400, "error", "invalid_client", "error_description", "Client authentication failed");
		if (in.has("password")) { // login
			ObjectNode account = in.path("email").isTextual() ? accounts.get(in.get("email").getTextValue().toLowerCase(Locale.US)) : null;
			if (account == null || !account.get("password").equals(in.get("password")))
				return object("status", 400, "error", "invalid_grant", "error_description", "Invalid email or password");
			ObjectNode reply = tokens(account);
			reply.put("cdb_name", account.get("cdb_name"));
			reply.put("cdbserver", "127.0.0.1");
			reply.put("cdbport", getPort());
			return reply;
		}
		if (in.has("refresh_token")) { // refresh token
			String token = in.get("refresh_token").getTextValue(), why = check(token, "refresh");
			if (why != null)
				return object("status", 400, "error", "invalid_grant", "messages", object("error", why));
			return tokens(grants.remove(token).account);
		}
		if (in.has("entitlement")) // set entitlement
			return object("status", 403, "error", "access_denied", "error_description",
					"Entitlements cannot be set through this service");
		if (in.has("access_token")) { // user access
			String token = in.get("access_token").getTextValue(), why = check(token, "access");
			if (why != null)
				return object("status", 400, "error", "invalid_token", "error_description", why);
			ObjectNode account = grants.get(token).account;
			return object("email", account.get("email"), "cdb_name", account.get("cdb_name"), "entitlement_name", null,
					"entitlements", JSON.createArrayNode());
		}
		return object("status", 400, "error", "invalid_request", "error_description", "Unknown request");
	}

	/** New access and refresh tokens; the entitlement list is always empty. */
	private ObjectNode tokens(ObjectNode account) {
		String access = issue("access", account, accessMillis), refresh = issue("refresh", account, REFRESH_MILLIS);
		return object("access_token", access, "refresh_token", refresh, "token_type", "bearer", "expires_in",
				accessMillis / 1000, "entitlement_name", null, "entitlements", JSON.createArrayNode());
	}

	private String issue(String kind, ObjectNode account, long lifetime) {
		String token = token(20);
		grants.put(token, new Grant(kind, account, lifetime));
		return token;
	}

	/** Null for a live token of this kind, else the reason, in the texts the app looks for. */
	private String check(String token, String kind) {
		Grant grant = token == null ? null : grants.get(token);
		if (grant == null || !grant.kind.equals(kind))
			return "Token does not exist";
		return grant.expires < System.currentTimeMillis() ? "The " + kind + " token provided has expired" : null;
	}

	/**
	 * A CouchDB request for the account's own database, signed in by ?access_token= (which starts
	 * a session cookie) or by that cookie. The router's reply is sent here; refusals are returned.
	 */
	private JsonNode couch(HttpExchange ex, byte[] body, Map<String, String> headers) throws IOException {
		String query = ex.getRequestURI().getRawQuery(), path = ex.getRequestURI().getRawPath(), token = null;
		for (String param : query == null ? new String[0] : query.split("&"))
			if (param.startsWith("access_token="))
				token = URLDecoder.decode(param.substring(13), "UTF-8");
		String session = null, cookies = ex.getRequestHeaders().getFirst("Cookie");
		for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*"))
			if (cookie.startsWith("AuthSession="))
				session = cookie.substring(12);
		String why = token != null ? check(token, "access") : check(session, "session");
		if (why != null)
			return object("status", 401, "error", "unauthorized", "reason", token != null ? why : "You are not authorized to access this db.");
		ObjectNode account = grants.get(token != null ? token : session).account;
		String db = account.get("cdb_name").getTextValue();
		if (!path.equals("/" + db) && !path.startsWith("/" + db + "/"))
			return object("status", 403, "error", "forbidden", "reason", "You are not allowed to access this db.");
		if (token != null)
			headers.put("Set-Cookie", "AuthSession=" + issue("session", account, SESSION_MILLIS) + "; Path=/; HttpOnly");
		TDRouter.Response r = couch.getRouter().route(ex.getRequestMethod(), path + (query == null ? "" : "?" + query), body);
		headers.putAll(r.headers);
		send(ex, r.status, headers, r.body);
		return null;
	}

	private static String token(int bytes) {
		byte[] random = new byte[bytes];
		RANDOM.nextBytes(random);
		return String.format("%0" + bytes * 2 + "x", new BigInteger(1, random));
	}

	public static void main(String[] args) throws Exception {
		SyncStandIn standIn = new SyncStandIn(Integer.parseInt(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 3600);
		standIn.log = System.out;
		System.out.println("Sync stand-in on https://127.0.0.1:" + standIn.getPort() + " (self-signed; the device must trust"
				+ " the certificate in " + trustStore() + "). For the app, <the app's files folder>/servconfig.json:"
				+ " {\"ssl\":true,\"host\":\"127.0.0.1\",\"port\":" + standIn.getPort()
				+ ",\"uri_login\":\"/api/login\",\"uri_create\":\"/api/users\",\"uri_gmt_time\":\"/api/time\"}");
	}
}
