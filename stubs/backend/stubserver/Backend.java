// Stand-in for the app's server, which can't be had: a small working backend on this machine.
// Paths are <base>/<name> as in net/HttpApi.java; form-encoded POST and query-string GET; every
// answer is HTTP 200 with one line of JSON {"resCode","resDesp","res"}. Its state lives in memory,
// seeded from stubs/backend/seed/*.json (one table of JSON objects per key); each area's class
// (AccountApi, HomeApi, ...) registers the endpoints of its screens. What the real server would send
// out of the app (an SMS code, account details) is written to standard output.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

	public static final String PATH = "/bibi/api/1.3.1";
	/** The system property that HttpApi reads for its base address. */
	public static final String BASE_PROPERTY = "lorlevio.api";

	public interface Endpoint {
		Object handle(Request r) throws Exception;
	}

	/** A refusal: the code and text go back as resCode and resDesp. */
	public static class Refusal extends Exception {
		final String code;
		/** What goes back as res with the refusal ("" when null). */
		Object res;

		public Refusal(String code, String desp) {
			super(desp);
			this.code = code;
		}

		public Refusal(String code, String desp, Object res) {
			this(code, desp);
			this.res = res;
		}
	}

	private static Backend instance;
	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private HttpServer server;
	/** Tables of the state: name → array of JSON objects. */
	JSONObject db;
	/** Logged-in tokens → user id. */
	final Map<String, Integer> tokens = new HashMap<String, Integer>();
	/** Bodies that a test makes calls answer with instead of theirs, until the next reset: name → body. */
	private final Map<String, String> bodies = new HashMap<String, String>();

	/** Starts the backend once for this JVM on a free port of the loopback address. */
	public static synchronized Backend get() {
		if (instance == null) {
			instance = new Backend();
			instance.start(0);
		}
		return instance;
	}

	public static void main(String[] args) {
		Backend b = new Backend();
		b.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("backend at " + System.getProperty(BASE_PROPERTY));
	}

	Backend() {
		AccountApi.register(this);
		HomeApi.register(this);
		NewsApi.register(this);
		LeagueApi.register(this);
		TeamApi.register(this);
		BenefitApi.register(this);
		ZoneApi.register(this);
		ZoneTeamApi.register(this);
		reset();
	}

	private void start(int port) {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		server.createContext("/", this::serve);
		server.start();
		System.setProperty(BASE_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + PATH);
	}

	/** The address of a plain page that this backend serves (news, events, rules). */
	public String pageUrl(String kind, int id) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/page/" + kind + "/" + id;
	}

	/** Throws the state away and loads the seed again. */
	public synchronized void reset() {
		tokens.clear();
		bodies.clear();
		db = new JSONObject();
		File[] files = new File("stubs/backend/seed").listFiles();
		Arrays.sort(files);
		try {
			for (File f : files) {
				JSONObject seed = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				for (java.util.Iterator<String> keys = seed.keys(); keys.hasNext();) {
					String key = keys.next();
					db.put(key, seed.getJSONArray(key));
				}
			}
		} catch (IOException | JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public void on(String name, Endpoint e) {
		endpoints.put(name, e);
	}

	/**
	 * Until the next reset, the call answers with this body just as it is: "" as an empty reply, a
	 * text that is not JSON, or a refusal such as {"resCode":"10001","resDesp":"…"}.
	 */
	public synchronized void answer(String name, String body) {
		bodies.put(name, body);
	}

	private synchronized void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String body;
		String type = "application/json; charset=utf-8";
		if (path.startsWith("/page/")) {
			type = "text/html; charset=utf-8";
			body = "<html><body><h1>" + path.substring(6) + "</h1></body></html>";
		} else if (bodies.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
			body = bodies.get(path.substring(path.lastIndexOf('/') + 1));
		} else {
			Request r = new Request(this, ex);
			body = answer(path, r).toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private JSONObject answer(String path, Request r) {
		JSONObject out = new JSONObject();
		try {
			Endpoint e = endpoints.get(path.substring(path.lastIndexOf('/') + 1));
			try {
				if (!path.startsWith(PATH) || e == null) {
					throw new Refusal("10001", "no such call");
				}
				Object res = e.handle(r);
				out.put("resCode", "10000").put("resDesp", "成功").put("res", res == null ? "" : res);
			} catch (Refusal f) {
				out.put("resCode", f.code).put("resDesp", f.getMessage()).put("res", f.res == null ? "" : f.res);
			}
		} catch (Exception f) {
			f.printStackTrace();
			return new JSONObject(java.util.Map.of("resCode", "10001", "resDesp", String.valueOf(f), "res", ""));
		}
		return out;
	}

	// ----- state helpers shared by the areas -----

	public JSONArray table(String name) throws JSONException {
		if (!db.has(name)) {
			db.put(name, new JSONArray());
		}
		return db.getJSONArray(name);
	}

	public List<JSONObject> rows(String table) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray a = table(table);
		for (int i = 0; i < a.length(); i++) {
			list.add(a.getJSONObject(i));
		}
		return list;
	}

	/** The rows whose key equals value (compared as text). */
	public List<JSONObject> where(String table, String key, Object value) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject o : rows(table)) {
			if (String.valueOf(value).equals(o.opt(key) == null ? null : String.valueOf(o.opt(key)))) {
				list.add(o);
			}
		}
		return list;
	}

	/** The first row whose key equals value, or null. */
	public JSONObject find(String table, String key, Object value) throws JSONException {
		List<JSONObject> list = where(table, key, value);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The row with that id, or a refusal with the given code. */
	public JSONObject need(String table, int id, String code) throws Refusal, JSONException {
		JSONObject o = find(table, "id", id);
		if (o == null) {
			throw new Refusal(code, "不存在");
		}
		return o;
	}

	/** Adds a row under the next free id and returns it. */
	public JSONObject insert(String table, JSONObject row) throws JSONException {
		int id = 0;
		for (JSONObject o : rows(table)) {
			id = Math.max(id, o.optInt("id"));
		}
		row.put("id", id + 1);
		table(table).put(row);
		return row;
	}

	public void delete(String table, JSONObject row) throws JSONException {
		JSONArray a = table(table);
		for (int i = 0; i < a.length(); i++) {
			if (a.get(i) == row) {
				a.remove(i);
				return;
			}
		}
	}

	/** The rows after the one with id lastId (all of them for lastId <= 0), at most size. */
	public static JSONArray after(List<JSONObject> list, String idKey, int lastId, int size) throws JSONException {
		JSONArray page = new JSONArray();
		boolean on = lastId <= 0;
		for (JSONObject o : list) {
			if (on && page.length() < size) {
				page.put(o);
			}
			if (o.optInt(idKey) == lastId) {
				on = true;
			}
		}
		return page;
	}

	/** Page number page (counted from 1) of size rows. */
	public static JSONArray page(List<JSONObject> list, int page, int size) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = Math.max(page - 1, 0) * size; i < list.size() && out.length() < size; i++) {
			out.put(list.get(i));
		}
		return out;
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** Logs a user in: a new token for that user id. */
	public String newToken(int userId) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, userId);
		return token;
	}

	/** Takes amount from the user's score, or refuses with 10013 when it is short. */
	public void pay(JSONObject user, int amount) throws Refusal, JSONException {
		if (amount <= 0) {
			throw new Refusal("10012", "积分错误");
		}
		if (user.optInt("score") < amount) {
			throw new Refusal("10013", "BB豆不足");
		}
		user.put("score", user.optInt("score") - amount);
	}

	/** What the real server would send out of the app. */
	public void sendOut(String to, String text) {
		System.out.println("[backend → " + to + "] " + text);
	}

	/** One request: its parameters, from the query string and the form body. */
	public static class Request {
		final Backend b;
		final Map<String, String> params = new HashMap<String, String>();

		Request(Backend b, HttpExchange ex) throws IOException {
			this.b = b;
			parse(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				in.transferTo(buf);
				parse(buf.toString("UTF-8"));
			}
		}

		private void parse(String query) {
			if (query == null || query.isEmpty()) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}

		/** The parameter's text, "" when it is missing. */
		public String str(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		public int num(String name, int def) {
			try {
				return Integer.parseInt(str(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** The logged-in user of the token parameter, or a refusal with 10003. */
		public JSONObject user() throws Refusal, JSONException {
			Integer id = b.tokens.get(str("token"));
			JSONObject u = id == null ? null : b.find("users", "id", id);
			if (u == null) {
				throw new Refusal("10003", "请重新登录");
			}
			return u;
		}

		/** The logged-in user, or null when the token is missing or unknown. */
		public JSONObject userOrNull() throws JSONException {
			Integer id = b.tokens.get(str("token"));
			return id == null ? null : b.find("users", "id", id);
		}
	}
}
