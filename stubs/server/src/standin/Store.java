/*
 * Keeps what one show's devices post in memory only. Accounts are keyed by fmid, numbered from
 * 100001 in creation order, and found again by device id plus install id. Each synced change takes
 * the account's next seq and is handed back to the account's other devices whose si is lower.
 * Inbox messages count on a separate ei. Friend requests carry a random key, and approving one
 * needs the SHA-1 hex of that key followed by the approver's fmid. A friend token is a six-digit
 * code that works only once. The methods reached from outside are synchronized on the store,
 * except friends, which the synchronized methods call.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

/** What devices of one show post, kept in memory: accounts, their synced data, friends, messages, meetings. */
final class Store {
	static final String[][] PROFILE_KEYS = {{"fn", "first_name"}, {"ln", "last_name"}, {"e", "email"}, {"t", "title"}, {"c", "company"},
			{"p", "phone"}, {"tp", "twitter_profile"}, {"fp", "facebook_profile"}, {"lp", "linkedin_profile"}, {"s", "status"},
			{"language_code", "language_code"}, {"cu", "custom_profile"}};

	final ShowData show;
	final long started = System.currentTimeMillis() / 1000;
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, String> devices = new HashMap<>();
	private final Set<String> friendships = new LinkedHashSet<>();
	private final List<Map<String, Object>> requests = new ArrayList<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final List<Map<String, Object>> meetings = new ArrayList<>();
	private final List<Map<String, Object>> pictures = new ArrayList<>();
	private final Map<String, List<Object>> posted = new LinkedHashMap<>();
	private final Random random = new Random();
	private long counter;

	static final class Account {
		String fmid;
		Map<String, Object> profile = new LinkedHashMap<>();
		int pversion;
		long profileTime;
		boolean listed, everListed;
		long seq, inboxSeq;
		final List<Object[]> changes = new ArrayList<>();
		final Map<Long, Map<String, Object>> items = new LinkedHashMap<>();
		final Map<String, Boolean> shareTo = new HashMap<>();
		final List<Map<String, Object>> inbox = new ArrayList<>();
	}

	Store(ShowData show) throws Exception {
		this.show = show;
		for (Object p : Json.list(show.json("data/pictures.json"))) pictures.add(Json.obj(p));
	}

	static String serverDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(millis));
	}

	/** A device date: yyMMddHHmm (GMT) when compact, else epoch seconds or the server's own form; null when unreadable. */
	static Long deviceDate(Object o, boolean compact) {
		String s = Json.str(o);
		if (s == null || s.isEmpty()) return null;
		if (!compact && s.matches("\\d+(\\.\\d*)?")) return (long) (Double.parseDouble(s) * 1000);
		for (String p : compact ? new String[] {"yyMMddHHmm"} : new String[] {"yyyy/MM/dd HH:mm:ss Z", "yyyy-MM-dd HH:mm:ss Z"}) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(p);
				f.setTimeZone(TimeZone.getTimeZone("GMT"));
				return f.parse(s).getTime();
			} catch (Exception e) {
				// next form
			}
		}
		return null;
	}

	synchronized List<Object> pictures() {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> p : pictures) {
			if (!Json.bool(p.get("flagged"))) out.add(p);
		}
		return out;
	}

	synchronized void addPicture(Map<String, Object> picture) {
		pictures.add(0, picture);
	}

	/** flagPhoto: the id is the picture's id or its file name without extension; flagged pictures are no longer listed. */
	synchronized boolean flag(String id) {
		boolean found = false;
		for (Map<String, Object> p : pictures) {
			String full = orEmpty(p.get("full_image"));
			if (full.substring(full.lastIndexOf('/') + 1).replaceAll("\\.[^.]*$", "").equals(id) || orEmpty(p.get("id")).equals(id)) {
				p.put("flagged", true);
				found = true;
			}
		}
		return found;
	}

	private Account add(String fmid) {
		Account a = new Account();
		a.fmid = fmid;
		accounts.put(fmid, a);
		return a;
	}

	synchronized Account account(String fmid) {
		return fmid == null ? null : accounts.get(fmid);
	}

	/** The device's account; a device seen for the first time gets a new one unless it names a known fmid. */
	synchronized Account device(String deviceId, String installId, String fmid) {
		String key = deviceId + "/" + installId;
		Account a = account(fmid);
		if (a == null) a = account(devices.get(key));
		if (a == null) a = add(Long.toString(100001 + accounts.size()));
		devices.put(key, a.fmid);
		return a;
	}

	synchronized List<Object> posted(String kind) {
		return new ArrayList<>(posted.getOrDefault(kind, new ArrayList<>()));
	}

	synchronized void post(String kind, Object item) {
		posted.computeIfAbsent(kind, k -> new ArrayList<>()).add(item);
	}

	private void change(Account a, String device, String kind, Map<String, Object> item) {
		a.changes.add(new Object[] {++a.seq, device, kind, item});
	}

	private List<Object> changes(Account a, String device, String kind, long since) {
		List<Object> out = new ArrayList<>();
		for (Object[] c : a.changes) {
			if ((Long) c[0] > since && !device.equals(c[1]) && kind.equals(c[2])) out.add(c[3]);
		}
		return out;
	}

	/** android/update: stores what the device sent and answers with what is new for it. */
	synchronized Map<String, Object> update(Map<String, String> q, Map<String, Object> body) throws Exception {
		String device = Json.str(body.get("device_id")) + "/" + Json.str(body.get("install_id"));
		Account a = device(Json.str(body.get("device_id")), Json.str(body.get("install_id")), q.get("fmid"));
		long si = parseLong(q.get("si")), ei = parseLong(q.get("ei"));
		List<Object> ids = new ArrayList<>();
		for (Object o : Json.list(body.get("si"))) {
			Map<String, Object> it = Json.obj(o);
			long id = it.get("id") != null ? ((Number) it.get("id")).longValue() : 1000 + ++counter;
			Long date = deviceDate(it.get("date"), true);
			String ssid = Json.str(it.get("ssid"));
			Map<String, Object> item = Json.map("id", id, "schedule_id", ssid == null ? "" : ssid, "title", orEmpty(it.get("n")),
					"start", date == null ? "" : serverDate(date), "minutes_long", it.get("dur") == null ? 0 : ((Number) it.get("dur")).intValue(),
					"location_description", orEmpty(it.get("l")), "notes", orEmpty(it.get("not")), "color", it.get("c"),
					"exhibitor_id", orEmpty(it.get("esid")), "is_external", Json.bool(it.get("ex")), "deleted", Json.bool(it.get("del")));
			a.items.put(id, item);
			change(a, device, "si", item);
			ids.add(id);
		}
		String[][] tags = {{"eb", "esi", "exhibitors", "exhibitor_id"}, {"pr", "pri", "products", "product_id"},
				{"ab", "asi", "abstracts", "abstract_id"}, {"ev", "esi", "exhibitors_visited", "exhibitor_id"}};
		for (String[] t : tags) {
			for (Object o : Json.list(body.get(t[0]))) {
				Map<String, Object> m = Json.map(t[3], orEmpty(Json.obj(o).get(t[1])), "deleted", Json.bool(Json.obj(o).get("del")));
				if (t[0].equals("ab")) m.put("is_external", false);
				change(a, device, t[2], m);
			}
		}
		for (Object o : Json.list(body.get("notes"))) {
			Map<String, Object> n = Json.obj(o);
			change(a, device, "notes", Json.map("model_id", orEmpty(n.get("model_id")), "name", orEmpty(n.get("name")), "text", orEmpty(n.get("text")), "type", orEmpty(n.get("type"))));
		}
		Map<String, Object> p = Json.obj(body.get("p"));
		if (!p.isEmpty()) setProfile(a, p);
		for (Object o : Json.list(body.get("ms"))) {
			Map<String, Object> m = Json.obj(o);
			for (Map<String, Object> msg : a.inbox) {
				if (msg.get("_id").equals(Json.str(m.get("msi")))) {
					msg.put("read_by", m.get("read_by") == null ? msg.get("read_by") : m.get("read_by"));
					msg.put("deleted", Json.bool(m.get("deleted")) ? "1" : "0");
					msg.put("seq", ++a.inboxSeq);
				}
			}
		}
		for (Object o : Json.list(body.get("requestMeetings"))) requestMeeting(a, Json.obj(o));
		for (Object o : Json.list(body.get("meetingResponses"))) respond(a, Json.obj(o));
		for (String kind : new String[] {"s", "l", "r", "survey", "hunt", "leads"}) {
			for (Object o : Json.list(body.get(kind))) post(kind, Json.map("fm_id", a.fmid, "item", o, "sn", body.get("sn"), "i", body.get("i")));
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("serverTime", System.currentTimeMillis() / 1000);
		r.put("new_schedule_ids", ids);
		List<Object> schedule = new ArrayList<>(), custom = new ArrayList<>();
		for (Object o : changes(a, device, "si", si)) {
			Map<String, Object> it = Json.obj(o);
			if (((String) it.get("schedule_id")).isEmpty()) custom.add(it);
			else schedule.add(Json.map("schedule_id", it.get("schedule_id"), "is_deleted", it.get("deleted")));
		}
		r.put("schedule", schedule);
		r.put("custom_schedule", custom);
		for (String[] t : tags) r.put(t[2], changes(a, device, t[2], si));
		r.put("notes", changes(a, device, "notes", si));
		r.put("meetings", meetings(a));
		List<Object> inbox = new ArrayList<>();
		for (Map<String, Object> m : a.inbox) {
			if ((Long) m.get("seq") <= ei) continue;
			Map<String, Object> copy = new LinkedHashMap<>(m);
			copy.remove("seq");
			inbox.add(copy);
		}
		r.put("inbox", inbox);
		r.put("assets", Json.list(show.json("data/assets.json")));
		r.put("si", a.seq);
		r.put("ei", a.inboxSeq);
		r.put("fm_id", a.fmid);
		r.put("person_id", personId(a));
		r.put("beta", false);
		r.put("targeted_alerts", new ArrayList<>());
		r.put("profile", profile(a));
		r.put("pversion", a.pversion);
		r.put("unlocked_features", new LinkedHashMap<>());
		r.put("linked_staff_id", "");
		r.put("linked_staff_exhibitor_id", "");
		return r;
	}

	private void setProfile(Account a, Map<String, Object> p) {
		for (String[] k : PROFILE_KEYS) {
			if (p.containsKey(k[0])) a.profile.put(k[1], p.get(k[0]));
		}
		Long sd = deviceDate(p.get("sd"), true);
		if (sd != null) a.profile.put("status_date", serverDate(sd));
		if (p.containsKey("pub")) a.listed = Json.bool(p.get("pub"));
		a.everListed |= a.listed;
		a.pversion++;
		a.profileTime = System.currentTimeMillis() / 1000;
	}

	synchronized void setPicture(Account a, String url) {
		a.profile.put("profile_image_url", url);
		a.pversion++;
		a.profileTime = System.currentTimeMillis() / 1000;
	}

	private Map<String, Object> profile(Account a) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (String[] k : PROFILE_KEYS) m.put(k[1], k[1].equals("custom_profile") ? Json.obj(a.profile.get(k[1])) : orEmpty(a.profile.get(k[1])));
		m.put("status_date", orEmpty(a.profile.get("status_date")));
		m.put("profile_image_url", orEmpty(a.profile.get("profile_image_url")));
		m.put("publish_profile", a.listed);
		return m;
	}

	private static String personId(Account a) {
		return "a" + a.fmid;
	}

	/** api/data/persons: the show's people on a first sync, then the accounts that (un)listed themselves since. */
	synchronized Map<String, Object> persons(long since) throws Exception {
		List<Object> rows = new ArrayList<>();
		if (since < started) {
			for (Map<String, Object> person : show.query("SELECT * FROM people")) {
				Map<String, Object> value = new LinkedHashMap<>(person);
				value.put("deleted", false);
				value.put("groups", new ArrayList<>());
				for (Map<String, Object> g : show.query("SELECT groupName FROM peopleGroups WHERE personId = (SELECT rowid FROM people WHERE serverId = ?)", person.get("serverId"))) {
					Json.list(value.get("groups")).add(g.get("groupName"));
				}
				rows.add(Json.map("id", person.get("serverId"), "value", value));
			}
		}
		for (Account a : accounts.values()) {
			if (!a.everListed || a.profileTime < since) continue;
			Map<String, Object> pr = profile(a);
			String name = (pr.get("first_name") + " " + pr.get("last_name")).trim();
			rows.add(Json.map("id", personId(a), "value", Json.map("deleted", !a.listed, "name", name, "title", pr.get("title"),
					"company", pr.get("company"), "email", pr.get("email"), "phone", pr.get("phone"), "attendee_id", a.fmid,
					"twitter", pr.get("twitter_profile"), "facebook", pr.get("facebook_profile"), "linkedin", pr.get("linkedin_profile"),
					"photo_url", pr.get("profile_image_url"), "best_sort_text", pr.get("last_name") + " " + pr.get("first_name"), "hide", 0)));
		}
		return Json.map("total_rows", rows.size(), "offset", 0, "rows", rows);
	}

	private static String pair(String a, String b) {
		return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
	}

	boolean friends(String a, String b) {
		return friendships.contains(pair(a, b));
	}

	/** android/friends: the device says with whom it shares its schedule; the answer is its whole friend list and requests. */
	synchronized Map<String, Object> friendList(Account a, Map<String, Object> body) {
		for (Object o : Json.list(body.get("friends"))) {
			Map<String, Object> f = Json.obj(o);
			a.shareTo.put(Json.str(f.get("id")), Json.bool(f.get("publish_schedule_to")));
		}
		List<Object> list = new ArrayList<>();
		for (Account f : accounts.values()) {
			if (f == a || !friends(a.fmid, f.fmid)) continue;
			Map<String, Object> pr = profile(f);
			boolean sharing = f.shareTo.getOrDefault(a.fmid, false);
			List<Object> schedule = new ArrayList<>();
			for (Map<String, Object> it : sharing ? f.items.values() : new ArrayList<Map<String, Object>>()) schedule.add(friendItem(it));
			list.add(Json.map("id", f.fmid, "first_name", pr.get("first_name"), "last_name", pr.get("last_name"), "title", pr.get("title"),
					"company", pr.get("company"), "email", pr.get("email"), "phone", pr.get("phone"), "twitter_profile", pr.get("twitter_profile"),
					"facebook_profile", pr.get("facebook_profile"), "linkedin_profile", pr.get("linkedin_profile"),
					"profile_image_url", pr.get("profile_image_url"), "profile_thumb_url", pr.get("profile_image_url"), "status", pr.get("status"),
					"status_date", pr.get("status_date"), "status_exhibitor_id", "", "sharing_schedule", sharing,
					"sending_schedule", a.shareTo.getOrDefault(f.fmid, false), "ts", f.pversion, "custom_profile", pr.get("custom_profile"), "schedule", schedule));
		}
		List<Object> reqs = new ArrayList<>();
		for (Map<String, Object> rq : requests) {
			if (!rq.get("to").equals(a.fmid)) continue;
			Account from = account((String) rq.get("from"));
			Map<String, Object> pr = from == null ? profile(new Account()) : profile(from);
			reqs.add(Json.map("id", rq.get("from"), "first_name", pr.get("first_name"), "last_name", pr.get("last_name"), "title", pr.get("title"),
					"company", pr.get("company"), "key", rq.get("key"), "profile_image_url", pr.get("profile_image_url"), "ignored", rq.get("ignored")));
		}
		return Json.map("ts", Long.toString(++counter), "friends", list, "requests", reqs);
	}

	private Map<String, Object> friendItem(Map<String, Object> it) {
		Map<String, Object> m = new LinkedHashMap<>(it);
		m.put("description", it.get("notes"));
		String ssid = (String) it.get("schedule_id");
		try {
			if (!ssid.isEmpty()) {
				for (Map<String, Object> s : show.query("SELECT s.title, sc.date, sc.duration, sc.locationDescription FROM schedules sc JOIN sessions s ON s.rowid = sc.sessionId WHERE sc.serverId = ?", ssid)) {
					m.put("title", s.get("title"));
					m.put("start", serverDate(((Number) s.get("date")).longValue() * 1000));
					m.put("minutes_long", s.get("duration"));
					m.put("location_description", orEmpty(s.get("locationDescription")));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return m;
	}

	/** friends/request: "" when stored, else the reason it was refused. */
	synchronized String request(String from, String to) {
		if (account(from) == null) return "Unknown attendee";
		if (from.equals(to)) return "You cannot be your own friend";
		if (friends(from, to)) return "You are already friends";
		for (Map<String, Object> rq : requests) {
			if (rq.get("from").equals(from) && rq.get("to").equals(to)) return "";
		}
		requests.add(Json.map("from", from, "to", to, "key", Long.toHexString(random.nextLong()), "ignored", false));
		return "";
	}

	/** friends/approveRequest and ignoreRequest: true when the request and its key hash match. */
	synchronized boolean answerRequest(String me, String them, String keyHash, boolean approve) throws Exception {
		for (Map<String, Object> rq : requests) {
			if (!rq.get("from").equals(them) || !rq.get("to").equals(me)) continue;
			byte[] sha = java.security.MessageDigest.getInstance("SHA-1").digest((rq.get("key") + me).getBytes("UTF-8"));
			if (!ShowData.hex(sha).equals(keyHash)) return false;
			if (approve) {
				friendships.add(pair(me, them));
				requests.remove(rq);
			} else {
				rq.put("ignored", true);
			}
			return true;
		}
		return false;
	}

	synchronized boolean defriend(Account a, String friend) {
		a.shareTo.remove(friend);
		Account f = account(friend);
		if (f != null) f.shareTo.remove(a.fmid);
		return friendships.remove(pair(a.fmid, friend));
	}

	synchronized String newToken(Account a) {
		String t;
		do {
			t = Integer.toString(100000 + random.nextInt(900000));
		} while (tokens.containsKey(t));
		tokens.put(t, a.fmid);
		return t;
	}

	/** android/acceptFriend: null for an unknown code, else "OK" or why not. */
	synchronized String acceptToken(Account a, String token) {
		String owner = tokens.get(token);
		if (owner == null) return null;
		if (owner.equals(a.fmid)) return "This is your own code";
		tokens.remove(token);
		friendships.add(pair(owner, a.fmid));
		return "OK";
	}

	/** android/sendMessage: false when the receiver is unknown. */
	synchronized boolean message(Account from, String to, String subject, String text, String meetingId) {
		Account r = account(to);
		if (r == null) return false;
		r.inbox.add(Json.map("_id", "m" + ++counter, "date", serverDate(System.currentTimeMillis()), "read_by", new ArrayList<>(),
				"from_attendee_id", from.fmid, "from_exhibitor_id", "", "message", orEmpty(text), "subject", orEmpty(subject),
				"meeting_id", meetingId, "deleted", "0", "seq", ++r.inboxSeq));
		return true;
	}

	private void requestMeeting(Account a, Map<String, Object> m) {
		Long date = deviceDate(m.get("date"), false);
		String with = orEmpty(m.get("attendee_id"));
		Map<String, Object> meeting = Json.map("_id", "mt" + ++counter, "topic", orEmpty(m.get("topic")), "duration", m.get("duration"),
				"status", "pending", "location", orEmpty(m.get("location")), "exhibitor_id", orEmpty(m.get("exhibitor_id")),
				"date", date == null ? "" : serverDate(date), "attendees", new ArrayList<>(), "comments_list", new ArrayList<>(),
				"hidden_for", new ArrayList<>());
		Json.list(meeting.get("attendees")).add(attendee(a, true, false));
		Account other = account(with);
		if (other != null && other != a) {
			Json.list(meeting.get("attendees")).add(attendee(other, false, !((String) meeting.get("exhibitor_id")).isEmpty()));
			message(a, other.fmid, "Meeting Request", (String) meeting.get("topic"), (String) meeting.get("_id"));
		}
		meetings.add(meeting);
	}

	private Map<String, Object> attendee(Account a, boolean accepted, boolean staff) {
		Map<String, Object> pr = profile(a);
		return Json.map("name", (pr.get("first_name") + " " + pr.get("last_name")).trim(), "attendee_id", a.fmid,
				"picture_url", pr.get("profile_image_url"), "title", pr.get("title"), "phone", pr.get("phone"), "company", pr.get("company"),
				"email", pr.get("email"), "accepted", accepted ? "true" : "false", "staff", staff);
	}

	private void respond(Account a, Map<String, Object> r) {
		for (Map<String, Object> m : meetings) {
			if (!m.get("_id").equals(Json.str(r.get("meeting_id")))) continue;
			String response = orEmpty(r.get("response"));
			boolean all = true;
			for (Object o : Json.list(m.get("attendees"))) {
				Map<String, Object> at = Json.obj(o);
				if (at.get("attendee_id").equals(a.fmid) && !response.isEmpty()) at.put("accepted", response.equals("accept") ? "true" : "false");
				all &= "true".equals(at.get("accepted"));
			}
			if (response.equals("decline_and_hide")) {
				m.put("status", "declined");
				Json.list(m.get("hidden_for")).add(a.fmid);
			} else if (all) {
				m.put("status", "accepted");
			}
			for (Object o : Json.list(r.get("comments"))) {
				Json.list(m.get("comments_list")).add(Json.map("date", serverDate(System.currentTimeMillis()), "attendee_id", a.fmid, "text", orEmpty(Json.obj(o).get("text"))));
			}
		}
	}

	private List<Object> meetings(Account a) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> m : meetings) {
			boolean mine = false;
			for (Object o : Json.list(m.get("attendees"))) mine |= a.fmid.equals(Json.obj(o).get("attendee_id"));
			if (!mine) continue;
			Map<String, Object> v = new LinkedHashMap<>(m);
			v.remove("hidden_for");
			v.remove("comments_list");
			v.put("hidden", Json.list(m.get("hidden_for")).contains(a.fmid) ? "true" : "false");
			v.put("comments", m.get("comments_list"));
			out.add(v);
		}
		return out;
	}

	static String orEmpty(Object o) {
		String s = Json.str(o);
		return s == null ? "" : s;
	}

	static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return 0;
		}
	}
}
