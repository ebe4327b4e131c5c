/*
 * Loads one show or group folder into a fresh SQLite file. It runs the schema's statements, split
 * on ";", then inserts every rows/<table>.json file in a single transaction, storing booleans as
 * 1/0 and nested maps or lists as JSON text. It then reads the revision and keeps the file's bytes
 * both raw and gzipped. The theme JSON is built next, and the first 12 hex digits of its SHA-1
 * become themeId. Files pass through sub before they are parsed. Queries share the one connection
 * under the object's lock, and close releases it.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * One folder of the show folder: a show (show.json) or a group (group.json). Builds its database from
 * the schema and rows/&lt;table&gt;.json, and its theme from theme/theme.json, theme/theme.css and
 * theme/templates/&lt;name&gt;.html. "@server@" in any file stands for this server's address.
 */
final class ShowData {
	final String code;
	final File dir;
	final boolean group;
	final String base;
	final Map<String, Object> record;
	final byte[] db;
	final byte[] dbGz;
	final long revision;
	final String themeJson;
	final String themeId;
	private final Connection conn;
	private static final Pattern TOKEN = Pattern.compile("(\"?)@(now|date)([+-]\\d+)?@(\\1)");
	private static final long now = System.currentTimeMillis() / 1000;

	ShowData(File dir, File schema, File work, String base) throws Exception {
		this.dir = dir;
		this.code = dir.getName();
		this.base = base;
		this.group = new File(dir, "group.json").exists();
		this.record = Json.obj(json(group ? "group.json" : "show.json"));
		File dbFile = new File(work, code + ".sqlite3");
		conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getPath());
		try (Statement st = conn.createStatement()) {
			for (String sql : text(schema).split(";")) {
				if (!sql.isBlank()) st.execute(sql);
			}
		}
		File[] rowFiles = new File(dir, "rows").listFiles((d, n) -> n.endsWith(".json"));
		conn.setAutoCommit(false);
		for (File f : rowFiles == null ? new File[0] : rowFiles) {
			insertRows(f.getName().replace(".json", ""), Json.list(Json.parse(sub(text(f)))));
		}
		conn.commit();
		conn.setAutoCommit(true);
		List<Map<String, Object>> rev = query(group ? "SELECT revision FROM manifest LIMIT 1" : "SELECT currentRevision FROM shows LIMIT 1");
		revision = rev.isEmpty() || rev.get(0).values().iterator().next() == null ? 0 : ((Number) rev.get(0).values().iterator().next()).longValue();
		db = Files.readAllBytes(dbFile.toPath());
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(db);
		}
		dbGz = gz.toByteArray();
		themeJson = Json.write(theme());
		themeId = hex(MessageDigest.getInstance("SHA-1").digest(themeJson.getBytes(StandardCharsets.UTF_8))).substring(0, 12);
	}

	private void insertRows(String table, List<Object> rows) throws Exception {
		for (Object o : rows) {
			Map<String, Object> row = Json.obj(o);
			String cols = String.join(", ", row.keySet());
			String marks = String.join(", ", java.util.Collections.nCopies(row.size(), "?"));
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")")) {
				int k = 1;
				for (Object v : row.values()) {
					ps.setObject(k++, v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v instanceof Map || v instanceof List ? Json.write(v) : v);
				}
				ps.executeUpdate();
			}
		}
	}

	private Map<String, Object> theme() throws Exception {
		Map<String, Object> theme = Json.obj(json("theme/theme.json"));
		Map<String, Object> templates = new LinkedHashMap<>();
		File[] files = new File(dir, "theme/templates").listFiles((d, n) -> n.endsWith(".html"));
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) templates.put(f.getName().replace(".html", ""), sub(text(f)));
		}
		Map<String, Object> part = Json.obj(theme.computeIfAbsent("theme", k -> new LinkedHashMap<>()));
		part.put("templates", templates);
		File css = new File(dir, "theme/theme.css");
		Json.obj(theme.computeIfAbsent("manifest", k -> new LinkedHashMap<>())).put("css", css.exists() ? sub(text(css)) : "");
		return theme;
	}

	synchronized List<Map<String, Object>> query(String sql, Object... args) throws Exception {
		List<Map<String, Object>> out = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int k = 0; k < args.length; k++) ps.setObject(k + 1, args[k]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) row.put(rs.getMetaData().getColumnLabel(c), rs.getObject(c));
					out.add(row);
				}
			}
		}
		return out;
	}

	/** The folder's file at path as JSON, or null when there is none. */
	Object json(String path) throws Exception {
		File f = new File(dir, path);
		return f.exists() ? Json.parse(sub(text(f))) : null;
	}

	/** Fills in "@server@", "@now±seconds@" (epoch seconds at start; a number where it stood quoted) and "@date±days@" (yyyy-MM-dd). */
	String sub(String s) {
		Matcher m = TOKEN.matcher(s.replace("@server@", base));
		StringBuilder b = new StringBuilder();
		while (m.find()) {
			long n = m.group(3) == null ? 0 : Long.parseLong(m.group(3));
			String v = m.group(2).equals("now") ? Long.toString(now + n) : DateTimeFormatter.ISO_LOCAL_DATE.format(LocalDate.now(ZoneOffset.UTC).plusDays(n));
			m.appendReplacement(b, Matcher.quoteReplacement(m.group(1).isEmpty() || m.group(2).equals("date") ? m.group(1) + v + m.group(4) : v));
		}
		return m.appendTail(b).toString();
	}

	void close() throws Exception {
		conn.close();
	}

	static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}
}
