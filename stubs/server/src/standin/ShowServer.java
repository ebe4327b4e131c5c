/*
 * Stands in for the show server that the app syncs with (R.string.server_m_url): serves a show
 * folder (stubs/server/show: groups and shows) on 127.0.0.1 and keeps what devices post in memory.
 * Logins and unlock codes are refused. Start: ShowServer.start(folder, port), or main(folder, port).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ShowServer {
	private final HttpServer http;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final File work;
	private final Map<String, ShowData> shows = new LinkedHashMap<>();
	private final Map<String, Store> stores = new HashMap<>();
	private final Map<String, Map<String, String>> arsAnswers = new HashMap<>();
	private int uploads;

	private ShowServer(File folder, int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		work = Files.createTempDirectory("showserver").toFile();
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		File schema = new File(folder.getAbsoluteFile().getParentFile(), "schema.sql");
		File[] dirs = folder.listFiles(File::isDirectory);
		for (File d : dirs == null ? new File[0] : dirs) {
			if (new File(d, "show.json").exists() || new File(d, "group.json").exists()) {
				ShowData s = new ShowData(d, schema, work, base);
				shows.put(s.code, s);
				stores.put(s.code, new Store(s));
			}
		}
		http.createContext("/", this::handle);
		http.setExecutor(pool);
	}

	public static ShowServer start(File showFolder, int port) throws Exception {
		ShowServer s = new ShowServer(showFolder, port);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** What devices posted to a show that nothing answers with (kinds: s, l, r, survey, hunt, leads, arsAnswers, arsQuestions, checkins). */
	public List<Object> posted(String code, String kind) {
		return stores.get(code).posted(kind);
	}

	public void stop() throws Exception {
		http.stop(0);
		pool.shutdownNow();
		for (ShowData s : shows.values()) s.close();
		try (var files = Files.walk(work.toPath())) {
			files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 0 ? args[0] : "stubs/server/show");
		ShowServer s = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8089);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				s.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		System.out.println("Show server on http://127.0.0.1:" + s.port() + " serving " + s.shows.keySet());
		Thread.currentThread().join();
	}

	private static final class Req {
		final HttpExchange ex;
		final String[] path;
		final Map<String, String> q = new HashMap<>();
		final Map<String, byte[]> parts = new HashMap<>();
		final byte[] body;

		Req(HttpExchange ex) throws Exception {
			this.ex = ex;
			path = Arrays.stream(ex.getRequestURI().getRawPath().split("/")).filter(p -> !p.isEmpty())
					.map(p -> URLDecoder.decode(p.replace("+", "%2B"), StandardCharsets.UTF_8)).toArray(String[]::new);
			body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			fields(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			if (type.startsWith("application/x-www-form-urlencoded")) {
				fields(new String(body, StandardCharsets.ISO_8859_1), type.contains("UTF-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
			} else if (type.startsWith("multipart/form-data")) {
				multipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
			}
		}

		private void fields(String raw, java.nio.charset.Charset cs) {
			if (raw == null) return;
			for (String kv : raw.split("&")) {
				int e = kv.indexOf('=');
				if (e > 0) q.put(URLDecoder.decode(kv.substring(0, e), cs), URLDecoder.decode(kv.substring(e + 1), cs));
			}
		}

		private void multipart(String boundary) {
			String all = new String(body, StandardCharsets.ISO_8859_1);
			String sep = "--" + boundary;
			for (int at = all.indexOf(sep); at >= 0; ) {
				int next = all.indexOf("\r\n" + sep, at + sep.length());
				int head = all.indexOf("\r\n\r\n", at);
				if (next < 0 || head < 0 || head > next) break;
				String headers = all.substring(at, head);
				int n = headers.indexOf("name=\"");
				if (n >= 0) {
					String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
					byte[] content = Arrays.copyOfRange(body, head + 4, next);
					parts.put(name, content);
					q.putIfAbsent(name, new String(content, StandardCharsets.UTF_8));
				}
				at = next + 2;
			}
		}

		String at(int i) {
			return i < path.length ? path[i] : "";
		}

		boolean post() {
			return ex.getRequestMethod().equals("POST");
		}

		Map<String, Object> json() {
			return Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
		}
	}

	private void handle(HttpExchange ex) {
		try {
			route(new Req(ex));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", e.toString());
			} catch (Exception ignored) {
				// connection gone
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, Object content) throws Exception {
		byte[] b = content instanceof byte[] ? (byte[]) content
				: (content instanceof String ? (String) content : Json.write(content)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", Integer.toString(b.length));
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
		}
	}

	private static void json(Req r, Object content) throws Exception {
		send(r.ex, 200, "application/json", content);
	}

	private static void text(Req r, int status, String content) throws Exception {
		send(r.ex, status, "text/plain", content);
	}

	private void route(Req r) throws Exception {
		if (r.at(0).equals("files")) {
			file(r);
			return;
		}
		if (r.path.length == 3 && (r.at(0) + "/" + r.at(1) + "/" + r.at(2)).equals("twitter/search/tweets.json")) {
			// Only q is read. Other parameters of the Twitter search API, such as count or
			// since_id, are ignored, and the answer has statuses but no search_metadata, so every
			// match comes back at once with no paging.
			json(r, Json.map("statuses", tweets(Store.orEmpty(r.q.get("q")))));
			return;
		}
		boolean api = r.at(0).equals("api"), groups = r.at(0).equals("groups");
		ShowData s = shows.get(r.at(api || groups ? 1 : 0));
		if (s == null) {
			text(r, 404, "No such show or group");
		} else if (groups) {
			if (s.group) json(r, group(s));
			else text(r, 404, "No such group");
		} else if (api) {
			apiRoute(r, s, stores.get(s.code));
		} else {
			String sub = r.path.length > 2 ? r.at(1) + "/" + r.at(2) : r.at(1);
			if (!showRoute(r, s, stores.get(s.code), sub)) text(r, 404, "Not found");
		}
	}

	private void apiRoute(Req r, ShowData s, Store st) throws Exception {
		String sub = r.at(2) + "/" + r.at(3);
		if (sub.equals("data/currentVersion")) {
			text(r, 200, Long.toString(s.revision));
		} else if (sub.equals("data/db.sqlite3.gz")) {
			send(r.ex, 200, "application/x-gzip", s.dbGz);
		} else if (sub.equals("data/db.sqlite3")) {
			send(r.ex, 200, "application/x-sqlite3", s.db);
		} else if (sub.equals("iphone/flagPhoto") && r.post()) {
			boolean found = st.flag(r.q.get("id"));
			text(r, found ? 200 : 404, found ? "OK" : "No such photo");
		} else {
			text(r, 404, "Not found");
		}
	}

	private Map<String, Object> group(ShowData g) throws Exception {
		Map<String, Object> data = new LinkedHashMap<>(g.record);
		List<Object> list = new ArrayList<>();
		for (Object o : Json.list(g.json("shows.json"))) {
			Map<String, Object> show = new LinkedHashMap<>(Json.obj(o));
			ShowData s = shows.get(Json.str(show.get("abbreviation")));
			if (s != null) {
				show.put("version", s.revision);
				show.put("size", s.db.length);
			}
			list.add(show);
		}
		data.put("shows", list);
		return data;
	}

	private void file(Req r) throws Exception {
		File root = r.at(1).equals("uploads") ? new File(work, "uploads") : shows.containsKey(r.at(1)) ? new File(shows.get(r.at(1)).dir, "files") : null;
		File f = root == null ? null : new File(root, String.join("/", Arrays.copyOfRange(r.path, 2, r.path.length)));
		if (f == null || !f.isFile() || !f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
			text(r, 404, "No such file");
			return;
		}
		String type = Files.probeContentType(f.toPath());
		byte[] body = Files.readAllBytes(f.toPath());
		if (shows.containsKey(r.at(1)) && f.getName().matches(".*\\.(xml|html)")) {
			body = shows.get(r.at(1)).sub(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		}
		send(r.ex, 200, type == null ? "application/octet-stream" : type, body);
	}

	private boolean showRoute(Req r, ShowData s, Store st, String sub) throws Exception {
		String abbr = s.code;
		switch (sub) {
			case "settings/json":
				if (s.group) return false;
				json(r, s.record);
				return true;
			case "settings/theme":
				if (r.at(3).equals("id")) json(r, Json.map("status", "OK", "theme_id", s.themeId));
				else send(r.ex, 200, "application/json", s.themeJson);
				return true;
			case "settings/css": {
				if (r.q.get("object_id") == null) return false;
				Map<String, Object> manifest = Json.obj(Json.obj(Json.parse(s.themeJson)).get("manifest"));
				send(r.ex, 200, "text/css", Store.orEmpty(Json.obj(manifest.get("custom_css")).get(r.q.get("object_id"))));
				return true;
			}
			case "api/data":
				if (!r.at(3).equals("persons")) return false;
				json(r, st.persons(Store.parseLong(r.q.get("timestamp"))));
				return true;
			case "android/update":
				if (!r.post()) return false;
				json(r, st.update(r.q, r.json()));
				return true;
			case "android/friends":
				if (!r.post()) return false;
				json(r, st.friendList(device(st, r), r.json()));
				return true;
			case "android/uploadProfilePicture": {
				Store.Account a = device(st, r);
				st.setPicture(a, r.parts.containsKey("image") ? saveUpload(r.parts.get("image"), s) : "");
				text(r, 200, "OK");
				return true;
			}
			case "android/sendMessage":
				if (st.message(device(st, r), r.q.get("to"), r.q.get("subject"), r.q.get("message"), null)) text(r, 200, "OK");
				else text(r, 404, "No such attendee");
				return true;
			case "android/defriend":
				if (st.defriend(device(st, r), r.q.get("friend_id"))) text(r, 200, "OK");
				else text(r, 404, "Not friends");
				return true;
			case "android/newFriendToken":
				json(r, Json.map("token", st.newToken(device(st, r))));
				return true;
			case "android/acceptFriend": {
				String result = st.acceptToken(device(st, r), r.q.get("token"));
				if (result == null) text(r, 404, "Invalid code");
				else text(r, 200, result);
				return true;
			}
			case "android/linkAccount":
			case "staff/linkAccount":
				json(r, Json.map("error", true, "message", "Invalid email address or password"));
				return true;
			case "friends/request": {
				String refused = st.request(r.q.get("myid"), r.q.get("theirid"));
				text(r, refused.isEmpty() ? 200 : 400, refused.isEmpty() ? "OK" : refused);
				return true;
			}
			case "friends/approveRequest":
			case "friends/ignoreRequest":
				if (st.answerRequest(r.q.get("myid"), r.q.get("theirid"), r.q.get("key"), r.at(2).equals("approveRequest"))) text(r, 200, "OK");
				else text(r, 403, "No such request");
				return true;
			case "registrants":
				json(r, registrants(s, (int) Store.parseLong(r.q.get("since"))));
				return true;
			case "pictures/json":
				json(r, Json.map("images", st.pictures()));
				return true;
			case "pictures/upload": {
				if (!r.parts.containsKey("image")) return false;
				String url = saveUpload(r.parts.get("image"), s);
				String id = url.substring(url.lastIndexOf('/') + 1).replace(".jpg", "");
				st.addPicture(Json.map("full_image", url, "thumbnail", url, "caption", Store.orEmpty(r.q.get("caption")), "raw_id", id,
						"id", id, "original_url", url, "service", "app", "height", 0, "width", 0));
				text(r, 200, "OK");
				return true;
			}
			case "ads/android.json":
				json(r, s.json("data/ads.json") == null ? Json.map("rows", new ArrayList<>()) : s.json("data/ads.json"));
				return true;
			case "abstract_body_on_demand":
				abstractBody(r, s);
				return true;
			case "attendee/device_login":
				send(r.ex, 200, "text/html", "<html><body><form method=\"get\" action=\"" + abbr + "://linkAccount\">"
						+ "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\"><input type=\"submit\" value=\"Link\"></form></body></html>");
				return true;
			default:
				return otherRoute(r, s, st);
		}
	}

	private boolean otherRoute(Req r, ShowData s, Store st) throws Exception {
		if (r.at(1).equals("unlock")) {
			json(r, Json.map("result", "invalid", "features", new ArrayList<>(), "message", "Invalid code"));
		} else if (r.at(1).equals("exhibitors_staff") && r.path.length == 3) {
			Object staff = Json.obj(s.json("data/exhibitors_staff.json")).get(r.at(2));
			json(r, staff == null ? new ArrayList<>() : staff);
		} else if (r.at(1).equals("attendees") && r.at(3).equals("schedules") && r.at(5).equals("checkin")) {
			List<Map<String, Object>> rows = s.query("SELECT s.title FROM schedules sc JOIN sessions s ON s.rowid = sc.sessionId WHERE sc.serverId = ?", r.at(4));
			if (rows.isEmpty() || st.account(r.at(2)) == null) {
				send(r.ex, 404, "text/html", "<html><body><h1>Check-in failed</h1><p>Unknown session or attendee.</p></body></html>");
			} else {
				st.post("checkins", Json.map("fm_id", r.at(2), "schedule_id", r.at(4)));
				send(r.ex, 200, "text/html", "<html><body><h1>Checked in</h1><p>" + rows.get(0).get("title") + "</p></body></html>");
			}
		} else if (r.at(1).equals("ars")) {
			ars(r, s, st);
		} else {
			return false;
		}
		return true;
	}

	/** Twitter search: the show folders' data/tweets.json entries whose text holds q (any case), newest first as listed. */
	private List<Object> tweets(String q) throws Exception {
		List<Object> out = new ArrayList<>();
		for (ShowData s : shows.values()) {
			for (Object t : Json.list(s.json("data/tweets.json"))) {
				if (Store.orEmpty(Json.obj(t).get("text")).toLowerCase().contains(q.toLowerCase())) out.add(t);
			}
		}
		return out;
	}

	private Store.Account device(Store st, Req r) {
		return st.device(r.q.get("device_id"), r.q.get("install_id"), null);
	}

	private synchronized String saveUpload(byte[] image, ShowData s) throws Exception {
		File dir = new File(work, "uploads");
		dir.mkdirs();
		String name = s.code + "-" + ++uploads + ".jpg";
		Files.write(new File(dir, name).toPath(), image);
		return s.base + "/files/uploads/" + name;
	}

	/** Registrants since the given index; data is AES/CBC/PKCS5 (IV first) of {title,company,phone,email} with key SHA-256(abbr+badge). */
	private Map<String, Object> registrants(ShowData s, int since) throws Exception {
		List<Object> all = Json.list(s.json("data/registrants.json"));
		List<Object> out = new ArrayList<>();
		for (int i = Math.max(since, 0); i < all.size(); i++) {
			Map<String, Object> reg = Json.obj(all.get(i));
			String key = s.code + Json.str(reg.get("badge_id"));
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
			byte[] secret = c.doFinal(Json.write(Json.map("title", reg.get("title"), "company", reg.get("company"), "phone", reg.get("phone"),
					"email", reg.get("email"))).getBytes(StandardCharsets.UTF_8));
			byte[] data = Arrays.copyOf(iv, 16 + secret.length);
			System.arraycopy(secret, 0, data, 16, secret.length);
			out.add(Json.map("first_name", reg.get("first_name"), "last_name", reg.get("last_name"),
					"id", ShowData.hex(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8))),
					"data", Base64.getEncoder().encodeToString(data)));
		}
		return Json.map("next_since", all.size(), "registrants", out);
	}

	private void abstractBody(Req r, ShowData s) throws Exception {
		List<Map<String, Object>> rows = s.query("SELECT body FROM papers WHERE serverId = ?", r.q.get("id"));
		if (rows.isEmpty()) {
			text(r, 404, "No such abstract");
			return;
		}
		String body = Store.orEmpty(rows.get(0).get("body"));
		CRC32 crc = new CRC32();
		crc.update(body.getBytes(StandardCharsets.UTF_8));
		String sum = Long.toString(crc.getValue());
		json(r, sum.equals(r.q.get("body_crc32")) ? Json.map("status", "match") : Json.map("status", "no match", "new_body_crc32", sum, "body", body));
	}

	/** Audience response: ars/{scheduleId}/question polls, ars/answer and ars/question take posts. */
	private void ars(Req r, ShowData s, Store st) throws Exception {
		List<Object> questions = Json.list(s.json("data/ars.json"));
		String device = r.q.get("device_id");
		synchronized (arsAnswers) {
			if (r.at(3).equals("question") && !r.post()) {
				for (Object o : questions) {
					Map<String, Object> q = Json.obj(o);
					if (q.get("schedule_id").equals(r.at(2)) && !arsAnswers.getOrDefault(Json.str(q.get("id")), new HashMap<>()).containsKey(device)) {
						json(r, Json.map("status", "OK", "id", q.get("id"), "question", q.get("question")));
						return;
					}
				}
				json(r, Json.map("status", "noopenquestions"));
			} else if (r.at(2).equals("answer") && r.post()) {
				for (Object o : questions) {
					if (Json.obj(o).get("id").equals(r.q.get("question_id"))) {
						arsAnswers.computeIfAbsent(r.q.get("question_id"), k -> new HashMap<>()).put(device, r.q.get("answer"));
						st.post("arsAnswers", Json.map("question_id", r.q.get("question_id"), "answer", r.q.get("answer"), "device_id", device));
						json(r, Json.map("status", "OK"));
						return;
					}
				}
				text(r, 404, "No such question");
			} else if (r.at(2).equals("question") && r.post()) {
				st.post("arsQuestions", Json.map("schedule_id", r.q.get("schedule_id"), "question", r.q.get("question"), "device_id", device));
				json(r, Json.map("status", "OK"));
			} else {
				text(r, 404, "Not found");
			}
		}
	}
}
