/*
 * Stand-in for the organiser's backend (the real one can't be had): a small HTTP server on
 * 127.0.0.1 answering only the endpoints the app calls, under /api/. Its state starts from
 * stubs/server/seed.json on every start and is kept in memory: check-ins, profile edits,
 * uploaded photos, interests, moods and push registrations.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
	/**
	 * main uses this port when no argument is given.
	 */
	public static final int DEFAULT_PORT = 8089;
	/**
	 * The path is read relative to the working directory unless the stubserver.seed system
	 * property names another file. If that file is absent, loadSeed falls back to /seed.json on
	 * the classpath.
	 */
	private static final String SEED = "stubs/server/seed.json";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * ISO-8859-1 maps every byte to exactly one char and back. The multipart boundary and part
	 * headers therefore convert byte for byte, and offsets found in the raw body stay valid.
	 */
	private static final Charset ISO = Charset.forName("ISO-8859-1");
	/**
	 * These are the only registrant fields that profile/update may change; any other request
	 * parameter is ignored there.
	 */
	private static final String[] PROFILE_FIELDS = {"firstname", "name", "company", "function", "email", "phonenr",
			"description", "country", "imageurl"};

	private final HttpServer server;
	private final ExecutorService pool;
	private final int port;
	/** The seed, changed in place by the requests (registrants, interests, mood, metavalues). */
	private final JSONObject data;
	/** Check-ins and check-outs received, in order of arrival. */
	private final List<JSONObject> checkins = new ArrayList<>();
	/**
	 * Uploaded bytes are kept by file name, for example "upload3.png". The map is concurrent
	 * because serve reads it for files/ requests without taking the server lock.
	 */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * The server lock guards this set: route runs inside synchronized(this) and pushDevices() is
	 * synchronized, so a plain HashSet suffices.
	 */
	private final Set<String> pushDevices = new HashSet<>();
	/**
	 * One counter is shared by check-in ids, upload names, interest ids and metavalue ids, so the
	 * numbers interleave; for example, after check-in "1" the next upload is named "upload2.jpg".
	 * It is incremented only while the server lock is held.
	 */
	private int nextId = 1;

	/** One parsed request: its parameters and the uploaded file, if any. */
	private static class Req {
		String path;
		Map<String, String> p = new HashMap<>();
		/**
		 * Only the last file part is kept when a request carries several.
		 */
		byte[] file;
		String fileName;

		/**
		 * Missing parameters read as "", so callers test isEmpty() instead of null.
		 */
		String get(String key) {
			String v = p.get(key);
			return v == null ? "" : v;
		}

		/**
		 * Blank values fail after trimming, and serve turns the exception into an error reply such
		 * as "Missing parameter registrantid".
		 */
		String need(String key) {
			String v = get(key).trim();
			if (v.isEmpty()) throw new IllegalArgumentException("Missing parameter " + key);
			return v;
		}
	}

	private StubServer(int port) throws IOException, JSONException {
		this.port = port;
		// The seed is read before the port is bound, so a missing or malformed seed fails the
		// constructor without occupying the port.
		this.data = loadSeed();
		// The server binds to loopback only, and backlog 0 leaves the queue length to the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// A cached pool handles requests concurrently. Its threads are daemons, so they alone do
		// not keep the JVM running.
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(pool);
		// Only paths under /api/ reach serve; HttpServer answers all others with its own 404.
		server.createContext("/api/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
	}

	/** Starts a server on 127.0.0.1:port with a fresh state read from the seed. */
	public static StubServer start(int port) throws IOException, JSONException {
		// Each call loads the seed afresh, so separate instances never share state.
		StubServer s = new StubServer(port);
		s.server.start();
		return s;
	}

	public void stop() {
		// stop(0) closes without waiting for open exchanges, and shutdownNow then interrupts the
		// handler threads.
		server.stop(0);
		pool.shutdownNow();
	}

	/** The live state (the seed as changed so far), for tests that arrange or inspect it. */
	public JSONObject data() {
		// This hands out the live object, not a copy, so a change a test makes is seen by the next
		// request.
		return data;
	}

	/** The device ids registered for push. */
	public synchronized Set<String> pushDevices() {
		// The copy lets the caller iterate while requests keep changing the set.
		return new HashSet<>(pushDevices);
	}

	public static void main(String[] args) throws Exception {
		// An optional first argument sets the port, and a non-numeric one throws
		// NumberFormatException.
		start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Stub server on http://127.0.0.1:" + (args.length > 0 ? args[0] : DEFAULT_PORT) + "/api/");
	}

	private static JSONObject loadSeed() throws IOException, JSONException {
		// The property overrides the default path. When no file exists there the classpath copy is
		// used, and when that is missing too the error names the file path that was tried.
		String path = System.getProperty("stubserver.seed", SEED);
		File f = new File(path);
		InputStream in = f.exists() ? new FileInputStream(f) : StubServer.class.getResourceAsStream("/seed.json");
		if (in == null) throw new FileNotFoundException(f.getAbsolutePath());
		try {
			return new JSONObject(new String(readAll(in), UTF8));
		} finally {
			in.close();
		}
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) throws IOException {
		// There are three paths: files/ returns stored bytes and upload stores a file, both
		// outside the server lock, while every other endpoint runs route under the lock. Replies
		// wrap the result as {"status":"200","data":...}, and an unknown endpoint answers HTTP
		// 404. Any exception becomes a {"status":"400","error":...} body but keeps HTTP 200,
		// because no branch changes code before it can throw. For example, profile/get without
		// registrantid gives HTTP 200 with the error "Missing parameter registrantid".
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			Req r = parse(ex);
			if (r.path.startsWith("files/")) {
				// This strips "files/" (six chars), so /api/files/upload3.png looks up
				// "upload3.png".
				byte[] b = files.get(r.path.substring(6));
				code = b == null ? 404 : 200;
				out = b == null ? "Not found".getBytes(UTF8) : b;
				// The content type follows the extension, and upload only ever names files .png or
				// .jpg.
				type = b == null ? "text/plain" : r.path.endsWith(".png") ? "image/png" : "image/jpeg";
			} else if (r.path.startsWith("upload")) {
				out = upload(r).getBytes(UTF8);
				type = "text/plain; charset=utf-8";
			} else {
				Object reply;
				// The endpoint handlers read and change data, checkins and nextId without locking
				// of their own, so only one such request runs here at a time.
				synchronized (this) {
					reply = route(r);
				}
				if (reply == null) {
					code = 404;
					out = error("Unknown endpoint " + r.path);
				} else {
					// The reply is serialised after the lock is released, which is why handlers
					// return copies and never live rows.
					out = new JSONObject().put("status", "200").put("data", reply).toString().getBytes(UTF8);
				}
			}
		} catch (Exception e) {
			// An exception without a message, such as a NullPointerException, falls back to
			// toString().
			out = error(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			// The exact byte count is sent as a fixed Content-Length.
			ex.sendResponseHeaders(code, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} finally {
			// Closing in finally releases the exchange even if writing the body fails.
			ex.close();
		}
	}

	private static byte[] error(String msg) {
		// quote() escapes the message into a JSON string literal.
		return ("{\"status\":\"400\",\"error\":" + JSONObject.quote(msg) + "}").getBytes(UTF8);
	}

	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		// For example, /api/checkin/delete gives the path "checkin/delete", and /api/ alone gives
		// "", which route does not know.
		r.path = ex.getRequestURI().getPath().substring("/api/".length());
		// Query parameters go in first, so a body parameter with the same name overwrites them.
		parseForm(ex.getRequestURI().getRawQuery(), r.p);
		byte[] body = readAll(ex.getRequestBody());
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
			// The boundary may be quoted and ends at a quote or a semicolon; a multipart request
			// without one has its body ignored.
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
			if (m.find()) parseMultipart(body, m.group(1), r);
		} else {
			// Anything that is not multipart, including a request with no Content-Type, is read as
			// a form-encoded body.
			parseForm(new String(body, UTF8), r.p);
		}
		return r;
	}

	/**
	 * Pairs are split on & and on the first =, and a pair without = maps to "". URLDecoder turns +
	 * into a space, and a repeated key keeps its last value. For example, "a=1&b&a=x+y" gives a="x
	 * y" and b="".
	 */
	private static void parseForm(String s, Map<String, String> p) throws IOException {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i < 0) p.put(URLDecoder.decode(pair, "UTF-8"), "");
			else p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	/** Minimal multipart/form-data: text parts go to the parameters, one file part to file. */
	private static void parseMultipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(ISO);
		byte[] crlf2 = "\r\n\r\n".getBytes(ISO);
		int pos = indexOf(body, delim, 0);
		// The loop walks part by part: each delimiter is followed by a CRLF, then the headers up
		// to a blank line, then the content up to the CRLF before the next delimiter. For example,
		// "--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nx\r\n--B--" gives a="x" from
		// the first part, and the delimiter followed by "--" then ends the loop.
		while (pos >= 0) {
			int start = pos + delim.length;
			// A delimiter followed by "--" is the closing one.
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, crlf2, start);
			// A part with no following delimiter, or whose header block runs past that delimiter,
			// stops parsing, and what was read so far is kept.
			if (next < 0 || headEnd < 0 || headEnd > next) break;
			String headers = new String(body, start, headEnd - start, ISO);
			// next - 2 drops the CRLF before the delimiter, and max() keeps the range from going
			// negative when too few bytes remain.
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = attr(headers, "name");
			String fileName = attr(headers, "filename");
			// A part with a filename is taken as the file whatever its name attribute; text parts
			// are decoded as UTF-8.
			if (fileName != null) {
				r.file = content;
				r.fileName = fileName;
			} else if (name != null) {
				r.p.put(name, new String(content, UTF8));
			}
			pos = next;
		}
	}

	private static String attr(String headers, String key) {
		// The key must start the headers or follow a semicolon or whitespace, so looking up "name"
		// does not match inside "filename". Only quoted values are found.
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * This is a plain byte-by-byte search. A pattern longer than what remains gives -1, and a
	 * negative start counts from 0.
	 */
	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	/**
	 * The loop reads until read() reports end of stream.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	// ---- endpoints ----

	private Object route(Req r) throws JSONException {
		// Paths must match exactly; anything unlisted gives null, which serve answers with 404.
		switch (r.path) {
			case "getEvent": return getEvent(r);
			case "localization/get": return localization(r);
			case "login": return login(r);
			case "checkin/checkinRegistrant": return checkin(r, true);
			case "checkin/checkoutRegistrant": return checkin(r, false);
			case "checkin/checkoutAllRegistrants": return checkoutAll(r);
			case "checkin/delete": return deleteCheckin(r);
			case "checkin/checkincount": return checkinCount(r);
			case "checkin/getcheckins": return getCheckins(r);
			case "registrant/search": return search(r);
			case "profile/get": return copy(registrant(r.need("registrantid")));
			case "profile/update": return updateProfile(r);
			case "interest/add": return addInterest(r);
			case "interest/delete": return deleteInterest(r);
			case "mood/update": return updateMood(r);
			// The registrant lookup only validates the id, throwing for an unknown registrant
			// before travel details are listed.
			case "traveldetail/get": registrant(r.need("registrantid")); return new JSONArray(rows("traveldetails", "registrantid", r.get("registrantid")));
			// Adding an id twice keeps one entry, and disabling an unknown id still answers
			// enabled "0".
			case "activatePushAndroid": pushDevices.add(r.need("deviceid")); return new JSONObject().put("deviceid", r.get("deviceid")).put("enabled", "1");
			case "disablePush": pushDevices.remove(r.need("deviceid")); return new JSONObject().put("deviceid", r.get("deviceid")).put("enabled", "0");
			case "updateMetavalues": return updateMetavalues(r);
			default: return null;
		}
	}

	/** All events of the app with their tables; launcher titles in the requested language. */
	private JSONObject getEvent(Req r) throws JSONException {
		JSONObject app = data.getJSONObject("app");
		// An empty appid is accepted; any other id must match the seed's app.
		if (!r.get("appid").isEmpty() && !r.get("appid").equals(app.getString("id"))) {
			throw new IllegalArgumentException("Unknown app " + r.get("appid"));
		}
		String lang = lang(r.get("lang"));
		JSONObject d = new JSONObject();
		d.put("app", copy(app));
		for (String t : new String[]{"events", "sessions", "checkinsettings", "languages", "eventlanguages",
				"myprofilesettings", "lo", "ad", "map", "interests", "mood"}) {
			// Each table is copied through its JSON text, so the reply shares no objects with the
			// live state.
			d.put(t, new JSONArray(data.getJSONArray(t).toString()));
		}
		JSONArray launchers = new JSONArray();
		for (JSONObject l : rows("launchers", null, null)) {
			JSONObject title = l.optJSONObject("title");
			// A title object maps languages to text, and the lookup takes the requested language,
			// else "en", else "". For example, {"en":"A","nl":"B"} with lang "nl_BE" gives "B".
			if (title != null) l.put("title", title.optString(lang, title.optString("en")));
			launchers.put(l);
		}
		d.put("launchers", launchers);
		// attendees carry a subset of each registrant's fields, with missing ones as "", while the
		// full rows go out under registrant.
		JSONArray attendees = new JSONArray();
		for (JSONObject reg : rows("registrants", null, null)) {
			JSONObject a = new JSONObject();
			for (String k : new String[]{"id", "eventid", "firstname", "name", "imageurl", "function", "company"}) {
				a.put(k, reg.optString(k));
			}
			attendees.put(a);
		}
		d.put("attendees", attendees);
		d.put("registrant", new JSONArray(data.getJSONArray("registrants").toString()));
		d.put("registrantcategory", new JSONArray(data.getJSONArray("categories").toString()));
		d.put("registrantmetavalue", new JSONArray(data.getJSONArray("metavalues").toString()));
		// The timestamp is in seconds since the epoch, not milliseconds.
		d.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		return d;
	}

	private JSONArray localization(Req r) throws JSONException {
		// When the language resolves to "en" and the seed has no "en" texts, getJSONObject throws
		// and the client gets an error reply.
		JSONObject texts = data.getJSONObject("localization").getJSONObject(lang(r.get("lang")));
		JSONArray a = new JSONArray();
		Iterator<String> keys = texts.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			// There is one {id, value} row per text, in JSONObject's key iteration order.
			a.put(new JSONObject().put("id", k).put("value", texts.getString(k)));
		}
		return a;
	}

	/** "nl_BE", "nl-BE" and "NL" give "nl"; a language without texts gives "en". */
	private String lang(String lang) throws JSONException {
		// An empty lang splits to "" and so also gives "en".
		String l = lang.toLowerCase().split("[_-]")[0];
		return data.getJSONObject("localization").has(l) ? l : "en";
	}

	private JSONObject login(Req r) throws JSONException {
		String login = r.need("login");
		String password = r.get("password");
		for (JSONObject u : rows("users", null, null)) {
			// The login is compared case-insensitively and the password exactly, with a missing
			// password compared as "". The first matching user wins.
			if (u.getString("login").equalsIgnoreCase(login) && u.getString("password").equals(password)) {
				return new JSONObject().put("userid", u.getString("userid"))
						.put("registrant", copy(registrant(u.getString("registrantid"))));
			}
		}
		throw new IllegalArgumentException("Wrong login or password");
	}

	/** Stores a check-in or check-out of the registrant with the scancode for event or session parentid. */
	private JSONObject checkin(Req r, boolean isCheckin) throws JSONException {
		String scancode = r.need("scancode");
		String parenttype = r.need("parenttype");
		String parentid = r.need("parentid");
		// The parent is validated first, so an unknown event or session is reported before an
		// unknown scancode.
		String eventid = eventOf(parenttype, parentid);
		JSONObject reg = byScancode(scancode);
		if (reg == null) throw new IllegalArgumentException("Unknown scancode " + scancode);
		String name = reg.optString("firstname") + " " + reg.optString("name");
		JSONObject settings = find("checkinsettings", "eventid", eventid);
		// Registration checks apply only when the event's checkinsettings row has restrict "1".
		// Without such a row, anyone with a known scancode is accepted.
		if (settings != null && settings.optString("restrict").equals("1")) {
			// sessionregistrations maps a session id to the ids registered for it; a session
			// without an entry is open to every registrant of the event.
			JSONArray allowed = data.getJSONObject("sessionregistrations").optJSONArray(parentid);
			if (!reg.optString("eventid").equals(eventid)) {
				throw new IllegalArgumentException(name + " is not registered for this event");
			}
			// The id is searched for in the array's JSON text together with its quotes, so id "12"
			// does not match an entry "123".
			if (parenttype.equals("session") && allowed != null && !allowed.toString().contains("\"" + reg.getString("id") + "\"")) {
				throw new IllegalArgumentException(name + " is not registered for this session");
			}
		}
		JSONObject c = new JSONObject();
		c.put("id", String.valueOf(nextId++));
		// A missing or unreadable timestamp records the current time instead.
		c.put("time", String.valueOf(parseTime(r.get("timestamp"))));
		// The record stores the registrant's own scancode, not the scanned form, so a
		// "usr"-prefixed scan and a plain one give identical records.
		c.put("scancode", reg.getString("scancode"));
		c.put("ischeckin", isCheckin ? "1" : "0");
		c.put("deleted", "0");
		c.put("parenttype", parenttype);
		c.put("parentid", parentid);
		c.put("attendeeid", reg.getString("id"));
		checkins.add(c);
		JSONObject d = new JSONObject();
		d.put("registrant", copy(reg));
		d.put("metavalues", new JSONArray(rows("metavalues", "registrantid", reg.getString("id"))));
		d.put("categories", new JSONArray(rows("categories", "registrantid", reg.getString("id"))));
		// The record goes under "checkin" or "checkout", next to the registrant's metavalues and
		// categories.
		d.put(isCheckin ? "checkin" : "checkout", copy(c));
		return d;
	}

	/** Checks out everyone whose latest record for the parent is a check-in. */
	private JSONObject checkoutAll(Req r) throws JSONException {
		String parenttype = r.need("parenttype");
		String parentid = r.need("parentid");
		// This call only validates the parent.
		eventOf(parenttype, parentid);
		long time = parseTime(r.get("timestamp"));
		int n = 0;
		for (JSONObject last : latest(parenttype, parentid).values()) {
			if (!last.getString("ischeckin").equals("1")) continue;
			// The copy keeps the scancode, parent and attendee of the check-in.
			JSONObject c = copy(last);
			c.put("id", String.valueOf(nextId++));
			// The check-out is never earlier than the check-in it closes. Because latest() lets a
			// later arrival win equal times, the check-out becomes the attendee's latest record.
			// For example, a check-in at 10:00 and a request for 09:00 give a check-out at 10:00.
			c.put("time", String.valueOf(Math.max(time, Long.parseLong(last.getString("time")))));
			c.put("ischeckin", "0");
			checkins.add(c);
			n++;
		}
		return new JSONObject().put("checkedout", n);
	}

	/** Deletes the record with that id or, with no id (a check-out of "check out all"), the attendee's latest check-out. */
	private JSONObject deleteCheckin(Req r) throws JSONException {
		String id = r.get("id").trim();
		// With an id, attendeeid only narrows the match; without an id it is required.
		String attendeeid = id.isEmpty() ? r.need("attendeeid") : r.get("attendeeid");
		JSONObject found = null;
		for (JSONObject c : checkins) {
			// Without an id only check-outs count, from any parent. The newest by time wins, and
			// >= lets the later arrival win a tie.
			boolean meant = id.isEmpty() ? c.getString("ischeckin").equals("0") : c.getString("id").equals(id);
			if (meant && (attendeeid.isEmpty() || c.getString("attendeeid").equals(attendeeid))
					&& (found == null || Long.parseLong(c.getString("time")) >= Long.parseLong(found.getString("time")))) {
				found = c;
			}
		}
		if (found == null) throw new IllegalArgumentException(id.isEmpty() ? "No check-out of attendee " + attendeeid : "Check-in " + id + " not found");
		// The record is removed from the list outright; its deleted field is never set.
		checkins.remove(found);
		return new JSONObject().put("id", found.getString("id"));
	}

	/**
	 * Per parent: checkincount = attendees with a check-in, checkoutcount = those of them whose
	 * latest record is a check-out. One row for the event (no sessionid), one per session.
	 */
	private JSONArray checkinCount(Req r) throws JSONException {
		String eventid = r.need("eventid");
		// An unknown event is an error here.
		eventOf("event", eventid);
		JSONArray a = new JSONArray();
		// For example, if A checked in and then out and B only checked in, the counts are
		// checkincount "2" and checkoutcount "1"; the counts are strings.
		a.put(countRow("event", eventid).put("id", "event_" + eventid).put("eventid", eventid));
		for (JSONObject s : rows("sessions", "eventid", eventid)) {
			String sid = s.getString("id");
			a.put(countRow("session", sid).put("id", "session_" + sid).put("eventid", eventid).put("sessionid", sid));
		}
		return a;
	}

	private JSONObject countRow(String parenttype, String parentid) throws JSONException {
		Set<String> in = new HashSet<>();
		for (JSONObject c : checkins) {
			// This collects everyone with at least one check-in for this parent, whatever came
			// after it.
			if (isFor(c, parenttype, parentid) && c.getString("ischeckin").equals("1")) in.add(c.getString("attendeeid"));
		}
		int out = 0;
		for (Map.Entry<String, JSONObject> e : latest(parenttype, parentid).entrySet()) {
			// Only attendees who did check in count as checked out, so a lone check-out is not
			// counted.
			if (in.contains(e.getKey()) && e.getValue().getString("ischeckin").equals("0")) out++;
		}
		return new JSONObject().put("checkincount", String.valueOf(in.size())).put("checkoutcount", String.valueOf(out));
	}

	/** The newest record (by time, then arrival) per attendee for the parent. */
	private Map<String, JSONObject> latest(String parenttype, String parentid) throws JSONException {
		// Insertion order keeps attendees in the order their first record arrived.
		Map<String, JSONObject> m = new LinkedHashMap<>();
		for (JSONObject c : checkins) {
			if (!isFor(c, parenttype, parentid)) continue;
			JSONObject prev = m.get(c.getString("attendeeid"));
			// >= makes the later-arrived record win equal times.
			if (prev == null || Long.parseLong(c.getString("time")) >= Long.parseLong(prev.getString("time"))) {
				m.put(c.getString("attendeeid"), c);
			}
		}
		return m;
	}

	private static boolean isFor(JSONObject c, String parenttype, String parentid) throws JSONException {
		return c.getString("parenttype").equals(parenttype) && c.getString("parentid").equals(parentid);
	}

	private JSONArray getCheckins(Req r) throws JSONException {
		String eventid = r.need("eventid");
		eventOf("event", eventid);
		JSONArray a = new JSONArray();
		for (JSONObject c : checkins) {
			// Session records count for the event their session belongs to, so the list covers the
			// event and all its sessions.
			if (eventOf(c.getString("parenttype"), c.getString("parentid")).equals(eventid)) a.put(copy(c));
		}
		return a;
	}

	/** Registrants of the event whose "firstname name" or "name firstname" holds the search text. */
	private JSONArray search(Req r) throws JSONException {
		String eventid = r.get("eventid");
		// An empty search matches everyone, since every string contains "".
		String q = r.get("search").trim().toLowerCase();
		JSONArray a = new JSONArray();
		for (JSONObject reg : rows("registrants", null, null)) {
			String fn = reg.optString("firstname"), n = reg.optString("name");
			// An empty eventid searches all events.
			if (!eventid.isEmpty() && !reg.optString("eventid").equals(eventid)) continue;
			// Both name orders are tried, so "doe jo" finds John Doe.
			if ((fn + " " + n).toLowerCase().contains(q) || (n + " " + fn).toLowerCase().contains(q)) a.put(reg);
		}
		return a;
	}

	private JSONObject updateProfile(Req r) throws JSONException {
		JSONObject reg = registrant(r.need("registrantid"));
		for (String k : PROFILE_FIELDS) {
			// Only fields present in the request change, and an explicit empty value clears one;
			// the live row is edited.
			if (r.p.containsKey(k)) reg.put(k, r.get(k));
		}
		return copy(reg);
	}

	/** Keeps the uploaded "file" part and answers the URL it is served at. */
	private String upload(Req r) {
		// This also fails for a non-multipart upload, which has no file part.
		if (r.file == null || r.file.length == 0) throw new IllegalArgumentException("Missing file");
		// The extension comes only from the client's file name, never from the bytes: .png when
		// the name ends that way in any case, else .jpg.
		String ext = r.fileName != null && r.fileName.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
		String name;
		// upload runs outside route's lock, so naming takes the same lock to keep nextId
		// consistent.
		synchronized (this) {
			name = "upload" + (nextId++) + ext;
			files.put(name, r.file);
		}
		// The answer is a URL on this server's port under /api/files/, which the files/ branch of
		// serve answers.
		return "http://127.0.0.1:" + port + "/api/files/" + name;
	}

	private JSONObject addInterest(Req r) throws JSONException {
		String rid = registrant(r.need("registrantid")).getString("id");
		String name = r.need("interest");
		for (JSONObject i : rows("interests", "registrantid", rid)) {
			// If the registrant already has this interest (ignoring case) and it is not deleted,
			// the existing row is returned instead of a duplicate.
			if (i.optString("isdeleted").equals("0") && i.optString("name").equalsIgnoreCase(name)) return i;
		}
		// eventid is taken from the request as is and may be empty.
		JSONObject i = new JSONObject().put("id", "i" + (nextId++)).put("eventid", r.get("eventid"))
				.put("registrantid", rid).put("name", name).put("isdeleted", "0");
		data.getJSONArray("interests").put(i);
		return copy(i);
	}

	private JSONObject deleteInterest(Req r) throws JSONException {
		String id = r.need("interestid");
		JSONObject i = find("interests", "id", id);
		// The registrantid must match the interest's owner; a missing one reads as "" and so fails
		// too.
		if (i == null || !i.optString("registrantid").equals(r.get("registrantid"))) {
			throw new IllegalArgumentException("Interest " + id + " not found");
		}
		// This is a soft delete: the row stays, marked deleted, and deleting it again succeeds
		// again.
		i.put("isdeleted", "1");
		return copy(i);
	}

	/** One mood per registrant, id "mood_<registrantid>". */
	private JSONObject updateMood(Req r) throws JSONException {
		String rid = registrant(r.need("registrantid")).getString("id");
		JSONObject m = find("mood", "registrantid", rid);
		if (m == null) {
			m = new JSONObject().put("id", "mood_" + rid).put("registrantid", rid);
			data.getJSONArray("mood").put(m);
		}
		// The name is set even when the mood parameter is empty, and a deleted row is revived.
		m.put("name", r.get("mood")).put("isdeleted", "0");
		return copy(m);
	}

	/** metavalues: a JSON array of {id?, name, value, sortorder?} for the user's registrant. */
	private JSONArray updateMetavalues(Req r) throws JSONException {
		String userid = r.need("userid");
		// The user is matched against the registrants' external_id.
		JSONObject reg = find("registrants", "external_id", userid);
		if (reg == null) throw new IllegalArgumentException("Unknown user " + userid);
		String rid = reg.getString("id");
		// Malformed JSON throws JSONException, which serve turns into an error reply.
		JSONArray in = new JSONArray(r.need("metavalues"));
		for (int i = 0; i < in.length(); i++) {
			JSONObject mv = in.getJSONObject(i);
			JSONObject stored = mv.has("id") ? find("metavalues", "id", mv.getString("id")) : null;
			// An id that is missing, unknown or owned by another registrant creates a new row with
			// a fresh id instead, so only the user's own rows are changed in place.
			if (stored == null || !stored.optString("registrantid").equals(rid)) {
				stored = new JSONObject().put("id", "mv" + (nextId++)).put("registrantid", rid);
				data.getJSONArray("metavalues").put(stored);
			}
			Iterator<String> keys = mv.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				// id and registrantid are never taken from the request, so a row keeps its id and
				// owner.
				if (!k.equals("id") && !k.equals("registrantid")) stored.put(k, mv.getString(k));
			}
		}
		// The answer lists all of the registrant's metavalues afterwards, not just the changed
		// ones.
		return new JSONArray(rows("metavalues", "registrantid", rid));
	}

	// ---- state helpers ----

	/** The event of a parent; throws for an unknown event or session. */
	private String eventOf(String parenttype, String parentid) throws JSONException {
		if (parenttype.equals("event")) {
			if (find("events", "id", parentid) == null) throw new IllegalArgumentException("Unknown event " + parentid);
			return parentid;
		}
		// Any parenttype other than event or session is reported as unknown.
		JSONObject s = parenttype.equals("session") ? find("sessions", "id", parentid) : null;
		if (s == null) throw new IllegalArgumentException("Unknown " + parenttype + " " + parentid);
		return s.getString("eventid");
	}

	/** Matches the scancode as is, or without the "usr"/"USR" prefix the scanner accepts. */
	private JSONObject byScancode(String code) throws JSONException {
		// Only the exact prefixes "usr" and "USR" are stripped, so "Usr1234" is compared as is.
		// For example, "usr1234" matches a registrant whose scancode is "1234" or "usr1234".
		String clean = code.startsWith("usr") || code.startsWith("USR") ? code.substring(3) : code;
		for (JSONObject reg : rows("registrants", null, null)) {
			String sc = reg.optString("scancode");
			// rows() gives copies, so the match is fetched again with find() to return the stored
			// row. Empty scancodes never match.
			if (!sc.isEmpty() && (sc.equals(code) || sc.equals(clean))) return find("registrants", "id", reg.getString("id"));
		}
		return null;
	}

	private JSONObject registrant(String id) throws JSONException {
		JSONObject reg = find("registrants", "id", id);
		if (reg == null) throw new IllegalArgumentException("Unknown registrant " + id);
		return reg;
	}

	/** The stored (live) row of the section whose key equals value, or null. */
	private JSONObject find(String section, String key, String value) throws JSONException {
		JSONArray a = data.getJSONArray(section);
		for (int i = 0; i < a.length(); i++) {
			// optString reads a missing key as "", so searching for "" matches a row without the
			// key. The first match wins.
			if (a.getJSONObject(i).optString(key).equals(value)) return a.getJSONObject(i);
		}
		return null;
	}

	/** Copies of the section's rows, all of them when key is null. */
	private List<JSONObject> rows(String section, String key, String value) throws JSONException {
		JSONArray a = data.getJSONArray(section);
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			// The rows are copies, so callers may change them or hand them out without touching
			// the state.
			if (key == null || a.getJSONObject(i).optString(key).equals(value)) out.add(copy(a.getJSONObject(i)));
		}
		return out;
	}

	private static JSONObject copy(JSONObject o) throws JSONException {
		// This makes a deep copy by round-tripping through the JSON text.
		return new JSONObject(o.toString());
	}

	/** UTC "yyyy-MM-dd HH:mm:ss" as the app sends it, in epoch milliseconds; now when unreadable. */
	private static long parseTime(String s) {
		try {
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
			// For example, "2016-09-14 15:05:00" gives 1473865500000.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(s).getTime();
		} catch (Exception e) {
			// Any failure, including an empty string, gives the current time.
			return System.currentTimeMillis();
		}
	}
}
