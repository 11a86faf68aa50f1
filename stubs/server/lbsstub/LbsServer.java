// Stand-in for the LBS server that the app talks to: the REST API under /lbs/rest/ on port 80 (accounts, trackers,
// locations, fences, friends, shares, messages, update check and download, stickers), the outside web calls it makes
// (answered by WebMaps) and the tracker socket on port 7081. State is kept in memory; events are queued for
// messages.json and pushed over XMPP (Pusher). Standalone: java -Djdk.net.hosts.file=stubs/hosts lbsstub.LbsServer
package lbsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LbsServer {
	public static final int HTTP_PORT = 80;
	public static final int TRACKER_PORT = 7081;
	static final String JSON = "application/json; charset=UTF-8";
	private static final String STICKERS = "/lbs/stickers/";
	private static final DateTimeFormatter WIRE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
	/** The third-party device types that getTypes.json offers (value is posted back as trackerType). */
	private static final String[][] DEVICE_TYPES = { { "gt02", "GT02 GPS tracker" }, { "tk102", "TK102 GPS tracker" }, { "obd2", "OBD car tracker" } };
	private static final String[] PROFILE = { "name", "gender", "phoneNumber", "birthday", "email", "address" };
	/** The calls that need an api key ("#" stands for a number in the path). */
	private static final Set<String> WITH_KEY = Set.of("GET users/current", "PUT users/current", "GET trackers", "POST trackers",
			"PUT trackers/#", "DELETE trackers/#", "GET trackers/#/locations", "GET trackers/#/electronicFence",
			"PUT trackers/#/electronicFence", "GET trackers/#/shareFriends", "PUT trackers/#/smartShare", "PUT trackers/#/shareCancel",
			"GET friends", "PUT friends", "PUT friends/#/accept", "DELETE friends/#", "GET friends/#/trackers", "GET messages",
			"PUT messages/#/read");
	private static LbsServer instance;

	/** What appVersion.json offers; a test sets a version above R.string.app_version to offer an update. */
	public volatile String appVersion = "1.0.0";
	public volatile int appGrade = 0;
	public volatile String appMemo = "";
	/** While true the tracker socket hangs up on every device at once, as an unreachable server would. */
	public volatile boolean trackerSocketDown = false;
	/** While true Google's directions service answers 503 (Service Unavailable), as an overloaded service would. */
	public volatile boolean directionsDown = false;
	/** While true every REST answer stops halfway through its body and the connection drops, as a lost network would. */
	public volatile boolean answersCut = false;

	private final Pusher pusher = new Pusher();
	private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "lbsstub");
		t.setDaemon(true);
		return t;
	});
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<Integer, Tracker> trackers = new LinkedHashMap<>();
	private final List<Message> messages = new ArrayList<>();
	private final Map<String, String> stickerTypes = new HashMap<>();
	private final Map<String, byte[]> stickers = new HashMap<>();
	private int lastUserId, lastTrackerId;
	private long lastLocationId, lastMessageId;

	static class User {
		int id;
		String userName, password, apiKey, notificationID;
		JSONObject profile = new JSONObject();
		int stickerVer;
		String stickerUrl = "";
		Set<Integer> friends = new LinkedHashSet<>();
		Set<Integer> requesters = new LinkedHashSet<>();
	}

	static class Tracker {
		int id, owner;
		JSONObject info = new JSONObject();
		long status = 0x3fffffff;
		Set<Integer> sharedWith = new LinkedHashSet<>();
		JSONObject fence;
		boolean alarmed;
		List<JSONArray> locations = new ArrayList<>();
	}

	static class Message {
		int userId;
		JSONObject body;
		boolean read;
	}

	/** An error answer: HTTP status and {"error_code":code,"userName":userName}. */
	static class Fail extends RuntimeException {
		final int status, code;
		final String userName;

		Fail(int status, int code) {
			this(status, code, null);
		}

		Fail(int status, int code, String userName) {
			super("error " + code);
			this.status = status;
			this.code = code;
			this.userName = userName;
		}
	}

	/** Starts the server once per JVM (HTTP on 80, tracker socket on 7081); later calls return the same server. */
	public static synchronized LbsServer start() {
		if (instance == null) {
			try {
				LbsServer server = new LbsServer();
				server.listen();
				instance = server;
			} catch (IOException e) {
				throw new IllegalStateException("LBS server stand-in cannot listen on " + HTTP_PORT + "/" + TRACKER_PORT, e);
			}
		}
		return instance;
	}

	public static void main(String[] args) {
		start();
		System.out.println("lbsstub: HTTP on " + HTTP_PORT + ", tracker socket on " + TRACKER_PORT + ", push via " + Pusher.DOMAIN + ":5222");
	}

	/** Forgets every account, tracker, location, friend, share and message, and the offered app version. */
	public synchronized void reset() {
		users.clear();
		trackers.clear();
		messages.clear();
		stickers.clear();
		stickerTypes.clear();
		lastUserId = lastTrackerId = 0;
		lastLocationId = lastMessageId = 0;
		appVersion = "1.0.0";
		appGrade = 0;
		appMemo = "";
		trackerSocketDown = false;
		directionsDown = false;
		answersCut = false;
	}

	private void listen() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 50);
		http.createContext("/", this::handle);
		http.setExecutor(workers);
		ServerSocket socket = new ServerSocket(TRACKER_PORT);
		http.start();
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket s = socket.accept();
					if (trackerSocketDown) {
						s.close();
						continue;
					}
					workers.submit(() -> device(s));
				} catch (IOException e) {
					return;
				}
			}
		}, "lbsstub-7081");
		accept.setDaemon(true);
		accept.start();
	}

	static String now() {
		return WIRE.format(Instant.now());
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String type = JSON;
		byte[] out;
		try {
			if (path.startsWith("/lbs/rest/") && path.endsWith(".json")) {
				String[] p = path.substring(10, path.length() - 5).split("/");
				Object answer;
				synchronized (this) {
					answer = rest(method, p, q, ex.getRequestHeaders().getFirst("Authorization"), body);
				}
				if (p[0].equals("login")) {
					pusher.createAccount(((JSONObject) answer).getString("notificationID"));
				}
				if (method.equals("POST") && path.equals("/lbs/rest/users.json")) {
					status = 201;
				}
				out = answer.toString().getBytes(StandardCharsets.UTF_8);
			} else if (method.equals("GET") && path.startsWith(STICKERS)) {
				synchronized (this) {
					String name = path.substring(STICKERS.length());
					if (!stickers.containsKey(name)) {
						throw new Fail(404, 2);
					}
					type = stickerTypes.get(name);
					out = stickers.get(name);
				}
			} else if (method.equals("GET") && path.startsWith("/download/") && path.endsWith(".apk")) {
				type = "application/vnd.android.package-archive";
				// The body is 200 copies of one text line, not an Android package, so a download
				// gets the package content type and a non-trivial length but nothing that
				// installs.
				out = ("stand-in package " + path + "\n").repeat(200).getBytes(StandardCharsets.UTF_8);
			} else if (method.equals("GET") && path.equals("/ag/coord/convert")) {
				out = WebMaps.baiduConvert(q).toString().getBytes(StandardCharsets.UTF_8);
			} else if (method.equals("GET") && path.equals("/maps/api/geocode/json")) {
				out = WebMaps.geocode(q).toString().getBytes(StandardCharsets.UTF_8);
			} else if (method.equals("GET") && path.equals("/maps/api/directions/xml")) {
				if (directionsDown) {
					throw new Fail(503, 1);
				}
				type = "text/xml; charset=UTF-8";
				out = WebMaps.directions(q).getBytes(StandardCharsets.UTF_8);
			} else {
				throw new Fail(404, 2);
			}
		} catch (Fail f) {
			status = f.status;
			out = error(f.code, f.userName);
		} catch (JSONException | RuntimeException e) {
			System.out.println("lbsstub: " + method + " " + path + " bad request: " + e);
			status = 400;
			out = error(1, null);
		}
		System.out.println("lbsstub: " + method + " " + ex.getRequestURI() + " -> " + status);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out, 0, answersCut && path.startsWith("/lbs/rest/") ? out.length / 2 : out.length);
		} catch (IOException e) {
			System.out.println("lbsstub: answer cut: " + e.getMessage());
			throw e; // the server then drops the connection
		}
	}

	private static byte[] error(int code, String userName) {
		try {
			JSONObject e = new JSONObject().put("error_code", code);
			if (userName != null) {
				e.put("userName", userName);
			}
			return e.toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return q;
	}

	/** The "user:password" of a Basic Authorization header, or "". */
	private static String basic(String auth) {
		if (auth == null || !auth.startsWith("Basic ")) {
			return "";
		}
		try {
			return new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	private Object rest(String method, String[] p, Map<String, String> q, String auth, String text) throws JSONException {
		JSONObject b = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
		StringBuilder route = new StringBuilder(method);
		for (int i = 0; i < p.length; i++) {
			route.append(i == 0 ? " " : "/").append(p[i].matches("-?\\d+") ? "#" : p[i]);
		}
		int id = p.length > 1 && p[1].matches("-?\\d+") ? Integer.parseInt(p[1]) : 0;
		switch (route.toString()) {
		case "POST users":
			return register(b);
		case "GET login":
			return login(basic(auth));
		case "POST sendResetPasswordMail":
			if (byName(b.optString("userName")) == null) {
				throw new Fail(404, 10101);
			}
			return new JSONObject();
		case "GET getTypes":
			JSONArray types = new JSONArray();
			for (String[] t : DEVICE_TYPES) {
				types.put(new JSONObject().put("value", t[0]).put("desc", t[1]));
			}
			return types;
		case "GET appVersion":
			return new JSONObject().put("appType", Integer.parseInt(q.getOrDefault("appType", "1"))).put("grade", appGrade)
					.put("ver", appVersion).put("downloadPath", "download/whereru-" + appVersion + ".apk").put("memo", appMemo);
		}
		if (!WITH_KEY.contains(route.toString())) {
			throw new Fail(404, 2);
		}
		if (route.toString().equals("POST trackers") && basic(auth).isEmpty()) {
			// a phone binding itself for the user just registered on it (TrackerEmulator.bindLocalPhone) names that user
			User owner = byName(b.optString("userName"));
			if (owner == null || !b.optString("trackerType").equals("android")) {
				throw new Fail(401, 5);
			}
			return addTracker(owner, b);
		}
		User me = byKey(basic(auth));
		switch (route.toString()) {
		case "GET users/current":
			return userJson(me);
		case "PUT users/current":
			return updateUser(me, b);
		case "GET trackers":
			JSONArray list = new JSONArray();
			for (Tracker t : trackers.values()) {
				if (t.owner == me.id || t.sharedWith.contains(me.id)) {
					list.put(trackerJson(t, me));
				}
			}
			return list;
		case "POST trackers":
			return addTracker(me, b);
		case "PUT trackers/#":
			return updateTracker(own(me, id), b);
		case "DELETE trackers/#":
			Tracker gone = own(me, id);
			trackerEvent(gone, "10102", false);
			trackers.remove(id);
			return new JSONObject();
		case "GET trackers/#/locations":
			return locations(visible(me, id), q);
		case "GET trackers/#/electronicFence":
			Tracker t = visible(me, id);
			return t.fence == null ? new JSONObject().put("turnOn", false) : t.fence;
		case "PUT trackers/#/electronicFence":
			return setFence(own(me, id), b);
		case "GET trackers/#/shareFriends":
			JSONArray shared = new JSONArray();
			for (int u : own(me, id).sharedWith) {
				shared.put(userJson(users.get(u)));
			}
			return shared;
		case "PUT trackers/#/smartShare":
			return share(own(me, id), b.optJSONArray("userIds"));
		case "PUT trackers/#/shareCancel":
			Tracker s = find(id);
			if (s.owner == me.id) {
				s.sharedWith.clear();
			} else if (!s.sharedWith.remove(me.id)) {
				throw new Fail(400, 20102);
			}
			return new JSONObject();
		case "GET friends":
			JSONArray friends = new JSONArray();
			for (int u : me.friends) {
				friends.put(userJson(users.get(u)));
			}
			return friends;
		case "PUT friends":
			return askFriend(me, b);
		case "PUT friends/#/accept":
			return acceptFriend(me, user(id), b.optBoolean("accept"));
		case "DELETE friends/#":
			User f = user(id);
			me.friends.remove(f.id);
			f.friends.remove(me.id);
			for (Tracker x : trackers.values()) {
				if (x.owner == me.id) {
					x.sharedWith.remove(f.id);
				} else if (x.owner == f.id) {
					x.sharedWith.remove(me.id);
				}
			}
			return new JSONObject();
		case "GET friends/#/trackers":
			User friend = user(id);
			JSONArray between = new JSONArray();
			for (Tracker x : trackers.values()) {
				if ((x.owner == me.id && x.sharedWith.contains(friend.id)) || (x.owner == friend.id && x.sharedWith.contains(me.id))) {
					between.put(trackerJson(x, me));
				}
			}
			return between;
		case "GET messages":
			JSONArray unread = new JSONArray();
			for (Message m : messages) {
				if (m.userId == me.id && !m.read) {
					unread.put(m.body);
				}
			}
			return unread;
		case "PUT messages/#/read":
			for (Message m : messages) {
				if (m.userId == me.id && m.body.getLong("id") == id) {
					m.read = true;
					return new JSONObject();
				}
			}
			throw new Fail(404, 1);
		default:
			throw new Fail(404, 2);
		}
	}

	// ---- accounts and friends ----

	private User byName(String name) {
		for (User u : users.values()) {
			if (u.userName.equals(name)) {
				return u;
			}
		}
		return null;
	}

	private User byKey(String userPass) {
		if (userPass.startsWith("api_key:") && userPass.length() > 8) {
			for (User u : users.values()) {
				if (userPass.substring(8).equals(u.apiKey)) {
					return u;
				}
			}
		}
		throw new Fail(401, 5);
	}

	private User user(int id) {
		User u = users.get(id);
		if (u == null) {
			throw new Fail(404, 10101);
		}
		return u;
	}

	private JSONObject register(JSONObject b) throws JSONException {
		String name = b.optString("userName");
		String password = b.optString("password");
		if (name.isEmpty() || password.isEmpty()) {
			throw new Fail(400, 1);
		}
		if (byName(name) != null) {
			throw new Fail(400, 10102);
		}
		User u = new User();
		u.id = ++lastUserId;
		u.userName = name;
		u.password = password;
		u.notificationID = UUID.randomUUID().toString().replace("-", "");
		u.profile.put("name", name).put("gender", "male");
		users.put(u.id, u);
		return new JSONObject().put("userId", u.id);
	}

	private JSONObject login(String userPass) throws JSONException {
		int colon = userPass.indexOf(':');
		User u = colon < 0 ? null : byName(userPass.substring(0, colon));
		if (u == null || !u.password.equals(userPass.substring(colon + 1))) {
			throw new Fail(401, 10103);
		}
		if (u.apiKey == null) {
			u.apiKey = UUID.randomUUID().toString().replace("-", "");
		}
		return new JSONObject().put("api_key", u.apiKey).put("notificationID", u.notificationID);
	}

	private JSONObject userJson(User u) throws JSONException {
		JSONObject o = new JSONObject(u.profile.toString());
		return o.put("userId", u.id).put("userName", u.userName).put("stickerVer", u.stickerVer).put("stickerUrl", u.stickerUrl);
	}

	private JSONObject updateUser(User me, JSONObject b) throws JSONException {
		if (b.has("password")) {
			me.password = b.getString("password");
		}
		for (String key : PROFILE) {
			if (b.has(key)) {
				me.profile.put(key, b.getString(key));
			}
		}
		if (b.has("clientSticker")) {
			me.stickerVer++;
			me.stickerUrl = sticker("user" + me.id + "_" + me.stickerVer, b.optString("stickerMimeType", "image/png"), b.getString("clientSticker"));
		}
		return new JSONObject();
	}

	/** Keeps the decoded picture and returns the address it is served at. */
	private String sticker(String name, String mime, String base64) {
		String file = name + "." + mime.substring(mime.indexOf('/') + 1);
		stickers.put(file, Base64.getMimeDecoder().decode(base64));
		stickerTypes.put(file, mime);
		// The address names a reserved example host with this server's own /lbs/stickers/ path, so
		// it reaches the stored picture only where a hosts file maps that name to this server.
		return "http://api.lbs.example" + STICKERS + file;
	}

	private JSONObject askFriend(User me, JSONObject b) throws JSONException {
		User to = byName(b.optString("friendUserName"));
		if (to == null) {
			throw new Fail(404, 10101);
		}
		if (to.id == me.id) {
			throw new Fail(400, 40103);
		}
		if (me.friends.contains(to.id)) {
			throw new Fail(400, 40101);
		}
		if (to.requesters.contains(me.id)) {
			throw new Fail(400, 40102);
		}
		to.requesters.add(me.id);
		queue(to, "40101", "1", new JSONObject().put("userId", me.id).put("userName", me.userName).put("verifyInfo", b.optString("verifyInfo")));
		return new JSONObject();
	}

	private JSONObject acceptFriend(User me, User requester, boolean accept) throws JSONException {
		if (!me.requesters.remove(requester.id)) {
			throw new Fail(400, 1);
		}
		if (accept) {
			me.friends.add(requester.id);
			requester.friends.add(me.id);
		}
		queue(requester, "40102", "1", new JSONObject().put("userId", me.id).put("userName", me.userName).put("accept", accept));
		return new JSONObject();
	}

	// ---- trackers ----

	private Tracker find(int id) {
		Tracker t = trackers.get(id);
		if (t == null) {
			throw new Fail(404, 20101);
		}
		return t;
	}

	private Tracker own(User me, int id) {
		Tracker t = find(id);
		if (t.owner != me.id) {
			throw new Fail(400, 20102);
		}
		return t;
	}

	private Tracker visible(User me, int id) {
		Tracker t = find(id);
		if (t.owner != me.id && !t.sharedWith.contains(me.id)) {
			throw new Fail(400, 20102);
		}
		return t;
	}

	private Tracker bySerial(String serial) {
		for (Tracker t : trackers.values()) {
			if (t.info.optString("serialNumber").equals(serial)) {
				return t;
			}
		}
		return null;
	}

	private JSONObject addTracker(User me, JSONObject b) throws JSONException {
		String serial = b.optString("serialNumber");
		if (serial.isEmpty()) {
			throw new Fail(400, 20205);
		}
		Tracker known = bySerial(serial);
		if (known != null && known.owner == me.id) {
			throw new Fail(400, 20202);
		}
		if (known != null) {
			throw new Fail(400, 20204, users.get(known.owner).userName);
		}
		String type = b.optString("trackerType", "tracker");
		String desc = type.equals("tracker") ? "GPS tracker" : type.equals("android") ? "Android phone" : type.equals("ios") ? "iPhone" : type;
		for (String[] d : DEVICE_TYPES) {
			if (d[0].equals(type)) {
				desc = d[1];
			}
		}
		Tracker t = new Tracker();
		t.id = ++lastTrackerId;
		t.owner = me.id;
		t.info.put("trackerID", t.id).put("name", b.optString("name", serial))
				.put("manufacturer", serial.startsWith("LS") ? 2 : 1).put("savingEnabled", false) // LS...: a Longshang mini tracker
				.put("muteEnabled", false).put("trackerType", type).put("trackerTypeDesc", desc).put("chargeMode", 2)
				.put("phoneNumber", b.optString("phoneNumber")).put("serialNumber", serial)
				.put("controlNumber", me.profile.optString("phoneNumber")).put("guardian1", "").put("guardian2", "")
				.put("guardian3", "").put("guardian4", "").put("interval", 180).put("countPerPackage", 1).put("trackerStickerVer", 0)
				.put("bindingFlag", type.equals("tracker") ? 1 : 0).put("chargePeriodType", 1).put("serviceStatus", 1).put("serviceEndDate", "")
				.put("balance", 0).put("gpsEnabled", true).put("stickerUrl", "");
		trackers.put(t.id, t);
		if (!type.equals("tracker")) { // a GPS tracker is bound (10101) when it first reports its location
			trackerEvent(t, "10101", false);
		}
		return new JSONObject().put("trackerID", t.id);
	}

	private JSONObject trackerJson(Tracker t, User viewer) throws JSONException {
		JSONObject o = new JSONObject(t.info.toString());
		return o.put("status", Long.toHexString(t.status)).put("ownerType", t.owner == viewer.id ? 1 : 2)
				.put("ownerName", users.get(t.owner).userName);
	}

	private JSONObject updateTracker(Tracker t, JSONObject b) throws JSONException {
		for (String key : new String[] { "name", "phoneNumber" }) {
			if (b.has(key)) {
				t.info.put(key, b.getString(key));
			}
		}
		for (String key : new String[] { "interval", "countPerPackage" }) {
			if (b.has(key)) {
				t.info.put(key, b.getInt(key));
			}
		}
		if (b.has("gpsEnabled")) {
			t.info.put("gpsEnabled", b.getBoolean("gpsEnabled"));
			trackerEvent(t, "10501", false, "gpsEnabled", t.info.getBoolean("gpsEnabled"));
		}
		if (b.has("muteEnabled")) {
			t.info.put("muteEnabled", b.getBoolean("muteEnabled"));
			trackerEvent(t, "10801", false, "muteEnabled", t.info.getBoolean("muteEnabled"));
		}
		if (b.has("trackerSticker")) {
			int ver = t.info.getInt("trackerStickerVer") + 1;
			t.info.put("trackerStickerVer", ver);
			t.info.put("stickerUrl", sticker("tracker" + t.id + "_" + ver, b.optString("stickerMimeType", "image/png"), b.getString("trackerSticker")));
		}
		return new JSONObject();
	}

	private JSONObject share(Tracker t, JSONArray ids) throws JSONException {
		Set<Integer> now = new LinkedHashSet<>();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			now.add(user(ids.getInt(i)).id);
		}
		User owner = users.get(t.owner);
		for (int u : now) {
			if (!t.sharedWith.contains(u)) {
				queue(users.get(u), "40201", "1", new JSONObject().put("trackerID", t.id).put("name", t.info.getString("name"))
						.put("userId", owner.id).put("userName", owner.userName).put("trackerName", t.info.getString("name")));
			}
		}
		t.sharedWith = now;
		return new JSONObject();
	}

	private JSONObject setFence(Tracker t, JSONObject b) throws JSONException {
		t.alarmed = false;
		if (!b.optBoolean("turnOn")) {
			t.fence = null;
			return new JSONObject();
		}
		t.fence = new JSONObject().put("turnOn", true).put("enterFenceAlarm", b.optBoolean("enterFenceAlarm"))
				.put("latitude", number(b, "latitude")).put("longitude", number(b, "longitude")).put("radius", number(b, "radius"))
				.put("timestamp", now());
		return new JSONObject();
	}

	/** A number that may arrive as a JSON number or as text with "." or "," as the decimal separator. */
	private static double number(JSONObject b, String key) throws JSONException {
		Object v = b.get(key);
		return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim().replace(',', '.'));
	}

	/** Queues a message about the tracker for its owner (and, for device reports, the users it is shared with) and pushes it. */
	private void trackerEvent(Tracker t, String type, boolean toShares, Object... extra) throws JSONException {
		JSONObject m = new JSONObject().put("trackerID", t.id).put("name", t.info.getString("name"));
		if (type.startsWith("10")) {
			m.put("phoneNumber", t.info.getString("phoneNumber")).put("controlNumber", t.info.getString("controlNumber"));
		}
		for (int i = 0; i < extra.length; i += 2) {
			m.put((String) extra[i], extra[i + 1]);
		}
		String title = type.startsWith("3") ? "3" : "1";
		queue(users.get(t.owner), type, title, m);
		if (toShares) {
			for (int u : t.sharedWith) {
				queue(users.get(u), type, title, new JSONObject(m.toString()));
			}
		}
	}

	/** Queues a message for the user's messages.json and pushes it to the user's push client. */
	private void queue(User to, String type, String title, JSONObject m) throws JSONException {
		m.put("msgType", type).put("title", title).put("id", ++lastMessageId).put("time", now());
		Message message = new Message();
		message.userId = to.id;
		message.body = m;
		messages.add(message);
		pusher.push(to.notificationID, lastMessageId, title, m.toString());
	}

	// ---- locations and the tracker socket ----

	private static String time(JSONArray row) {
		return row.optString(14);
	}

	private JSONObject locations(Tracker t, Map<String, String> q) throws JSONException {
		List<JSONArray> all = t.locations;
		int num = Integer.parseInt(q.getOrDefault("num", "1"));
		List<JSONArray> match = new ArrayList<>();
		if (q.containsKey("startTime") || q.containsKey("endTime")) {
			String from = q.getOrDefault("startTime", ""), to = q.getOrDefault("endTime", "~");
			for (JSONArray row : all) {
				if (time(row).compareTo(from) >= 0 && time(row).compareTo(to) <= 0) {
					match.add(row);
				}
			}
		} else if (q.containsKey("endLocationID")) {
			long after = Long.parseLong(q.get("endLocationID"));
			boolean past = false;
			for (JSONArray row : all) {
				if (past) {
					match.add(row);
				}
				past |= row.getLong(0) == after;
			}
		} else {
			for (JSONArray row : all) {
				match.add(0, row);
			}
		}
		JSONArray data = new JSONArray();
		for (int i = 0; i < match.size() && i < num; i++) {
			data.put(match.get(i));
		}
		return new JSONObject().put("allMatchCount", match.size()).put("count", data.length()).put("fieldData", data);
	}

	private void device(Socket s) {
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
			for (String line; (line = in.readLine()) != null;) {
				JSONObject answer;
				try {
					synchronized (this) {
						answer = report(new JSONObject(line));
					}
				} catch (JSONException | RuntimeException e) {
					answer = new JSONObject().put("result", 1);
				}
				System.out.println("lbsstub: 7081 " + line + " -> " + answer);
				out.write(answer + "\n");
				out.flush();
			}
		} catch (IOException | JSONException e) {
			System.out.println("lbsstub: 7081 " + e);
		}
	}

	private JSONObject report(JSONObject o) throws JSONException {
		Tracker t = bySerial(o.optString("serialNumber"));
		String command = o.optString("command");
		if (t == null || !(command.equals("getInfos") || command.equals("location"))) {
			return new JSONObject().put("result", 1);
		}
		if (command.equals("getInfos")) {
			JSONObject a = new JSONObject().put("result", 0);
			for (String key : new String[] { "serialNumber", "name", "phoneNumber", "controlNumber", "guardian2", "guardian3", "guardian4", "gpsEnabled" }) {
				a.put(key, t.info.get(key));
			}
			// The domain name handed to the device is a fixed reserved example host rather than
			// where this server listens, so a device that dials it reaches this socket only
			// through a hosts mapping.
			return a.put("serverDomainName", "api.sample-host.example").put("serverPort", TRACKER_PORT).put("bindingFlag", 2);
		}
		if (t.info.getInt("bindingFlag") == 1) {
			t.info.put("bindingFlag", 0);
			trackerEvent(t, "10101", false);
		}
		double lat = o.optDouble("latitude", 0), lon = o.optDouble("longitude", 0);
		long status = o.has("status") ? Long.parseLong(o.getString("status"), 16) : t.status;
		boolean inside = false;
		if (t.fence != null && !(lat == 0 && lon == 0)) {
			inside = WebMaps.distance(lat, lon, t.fence.getDouble("latitude"), t.fence.getDouble("longitude")) <= t.fence.getDouble("radius");
			boolean enter = t.fence.getBoolean("enterFenceAlarm");
			boolean alarm = enter == inside;
			if (alarm != t.alarmed) {
				t.alarmed = alarm;
				trackerEvent(t, alarm ? "30101" : "30102", true, "enterFenceAlarm", enter);
			}
		}
		if ((t.status & 0x800) != 0 && (status & 0x800) == 0) {
			trackerEvent(t, "30201", true);
		} else if ((t.status & 0x800) == 0 && (status & 0x800) != 0) {
			trackerEvent(t, "30202", true);
		}
		t.status = status;
		JSONArray row = new JSONArray().put(++lastLocationId).put(o.optInt("mcc")).put(o.optInt("mnc")).put(o.optInt("lac"))
				.put(o.optInt("cellID")).put(lat).put(lon).put(o.optInt("accuracy")).put(0).put(o.optInt("valid", 1)).put(lat).put(lon)
				.put(o.optDouble("speed", 0)).put(o.optInt("direction")).put(o.optString("dateTime", now())).put(now())
				.put(inside ? 1 : 0).put(Long.toHexString(status));
		t.locations.add(row);
		t.locations.sort(Comparator.comparing(LbsServer::time));
		return new JSONObject().put("result", 0);
	}
}
