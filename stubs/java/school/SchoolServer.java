/*
 * A stand-in for the school's server, used by the tests and by the start command; it is not part of the app.
 * It answers the app's calls on 127.0.0.1:80 (http) and 127.0.0.1:443 (https), routed by the request's Host
 * header and path (stubs/hosts maps the school's names to 127.0.0.1). Its state lives in memory, seeded from
 * stubs/school.json, and every reply is computed from that state and the request.
 * Tests: start() once per JVM (shared across Robolectric sandboxes through System.getProperties()),
 * reset() to reseed, setPaid(lessonId) to let the billing stand-in answer "paid" for that lesson.
 */
package school;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SchoolServer implements HttpHandler {
	private static final String KEY = "school.server.instance";
	private static final String TIMEOUT = "登录超时，请重新登录";
	private static final String LMS = "/mobileapp/lms/", STU = LMS + "student/Userselectlessonmobile/",
			EVT = LMS + "student/Userevtlessonmobile/", EVAL = LMS + "eval/Evalmobile/",
			EXAM = "/exam/mobileapp/exam/", TC = "/mobileapp/tms/trainclass/Trainclassmobile/";
	private static final String LEARNING = "http://learning.example", LMSH = "http://lms.example",
			PORTAL = "http://portal.example", TRAINING = "http://training.example", ELEARNING = "http://elearning.example";
	private static final Pattern FILE = Pattern.compile("/upload/(pic/lesson-|photo/user-|offline/)(\\w+)\\.(png|zip|mp4)");
	private static final boolean LOG = System.getProperty("stub.log") != null;

	interface Call { Object run(JSONObject user, Map<String, String> p) throws Exception; }

	private final Map<String, Call> calls = new HashMap<>();
	private final Set<String> open = new HashSet<>();

	// State, rebuilt by reseed()
	private long t0;
	private JSONObject version, papers;
	private final Map<String, JSONObject> users = new LinkedHashMap<>(), lessons = new LinkedHashMap<>(),
			exams = new LinkedHashMap<>(), evals = new LinkedHashMap<>(), classes = new LinkedHashMap<>(),
			progress = new HashMap<>(), results = new HashMap<>();
	private final List<JSONObject> selections = new ArrayList<>(), comments = new ArrayList<>(), notices = new ArrayList<>();
	private final Map<String, String> marks = new HashMap<>();
	private final Set<String> evalDone = new HashSet<>(), paid = new HashSet<>();

	public SchoolServer() throws Exception {
		on(true, LMSH, "/mobileapp/login/login/loginValidation.do", (u, p) -> login(p, false));
		on(true, PORTAL, "/mobileapp/login/login/loginValidation.do", (u, p) -> login(p, true));
		on("http://app-server.example", "/mobileapp/android/Version/updateVersion.do", (u, p) -> data(version));
		on(LEARNING, LMS + "notice/Studentmobile/list.do", this::notices);
		on(PORTAL, LMS + "notice/Studentmobile/show.do", this::notice);
		on(LEARNING, STU + "mobileList.do", this::myLessons);
		on(LEARNING + "," + LMSH, LMS + "lesson/Lessonmobile/mobileSelectLessonlist.do", this::catalogue);
		on(ELEARNING, STU + "show.do", this::lesson);
		on(ELEARNING, STU + "studyDetail.do", this::study);
		on(ELEARNING, STU + "tcStudyDetail.do", this::study);
		on(LEARNING, STU + "selectlearnlesson.do", this::select);
		on(LEARNING, STU + "buyLearnLesson.do", this::buy);
		on(LEARNING, EVT + "showUserevtlesson.do", this::comments);
		on("https://learning.example", EVT + "insert.do", this::comment);
		on(PORTAL, EXAM + "examuser/Arrangemobile/listIng.do", (u, p) -> examList(u, false));
		on(PORTAL, EXAM + "examuser/Arrangemobile/listEnd.do", (u, p) -> examList(u, true));
		on(TRAINING, EXAM + "examuser/Arrangemobile/info.do", this::examInfo);
		on(TRAINING, EXAM + "examreply/ExamReplyMobile/getServerTime.do", (u, p) -> data(o("serverTime", now())));
		on(LEARNING, EXAM + "examreply/ExamReplyMobile/enter.do", (u, p) -> enter(u, exams.get(p.get("arrangeId")), "考试不存在"));
		on(LEARNING, EXAM + "examreply/ExamReplyMobile/saveReplies.do", this::save);
		on(LEARNING, EVAL + "enter.do", (u, p) -> enter(u, evals.get(p.get("arrangeId")), "评估不存在"));
		on(LEARNING, EVAL + "enterEvalOfLesson.do", (u, p) -> enter(u, evalOf(p.get("lessonId")), "该课程暂无评估"));
		on(LEARNING, EVAL + "saveReplies.do", this::save);
		on(TRAINING, TC + "useracquiretrainclass.do", this::classes);
		on(LEARNING, TC + "entertrainclass.do", this::classLessons);
		on(TRAINING, TC + "tcevalarranges.do", this::classEvals);
		on(LEARNING + "," + LMSH, LMS + "student/Learnmobile/updateLearn.do", this::updateLearn);
		reseed();
	}

	private void on(String hosts, String path, Call c) { on(false, hosts, path, c); }

	private void on(boolean noToken, String hosts, String path, Call c) {
		for (String h : hosts.split(",")) { // each call is served over https as well
			for (String k : Arrays.asList(h + path, h.replaceFirst("^http:", "https:") + path)) {
				calls.put(k, c);
				if (noToken) open.add(k);
			}
		}
	}

	// ---- start, JVM-wide instance and test hooks ----

	/** Runs the stand-in standalone and blocks. */
	public static void main(String[] args) throws Exception {
		start();
		System.err.println("school stand-in serving on 127.0.0.1:80 and :443");
		new CountDownLatch(1).await();
	}

	/** Starts the stand-in once per JVM; later calls (from any classloader) find the running instance. */
	public static void start() {
		Properties sp = System.getProperties();
		synchronized (sp) {
			if (sp.get(KEY) != null) return;
			try {
				SchoolServer s = new SchoolServer();
				Thread t = new Thread(s::listen, "school-start"); // a daemon starter makes the servers' threads daemons
				t.setDaemon(true);
				t.start();
				t.join();
				sp.put(KEY, s);
			} catch (Exception e) {
				throw new IllegalStateException("school stand-in failed to start", e);
			}
		}
	}

	/** Reseeds all state of the JVM-wide instance from the seed file. */
	public static void reset() { call("reseed"); }

	/** Makes the billing stand-in answer "paid" for this lesson (until the next reset). */
	public static void setPaid(String lessonId) { call("pay", lessonId); }

	private static void call(String method, String... args) {
		start();
		Object s = System.getProperties().get(KEY);
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		try {
			s.getClass().getMethod(method, types).invoke(s, (Object[]) args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized void pay(String lessonId) { paid.add(lessonId); }

	private void listen() {
		try {
			InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
			Executor pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "school-http");
				t.setDaemon(true);
				return t;
			});
			try {
				HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
				http.createContext("/", this);
				http.setExecutor(pool);
				http.start();
			} catch (IOException e) { // e.g. BindException: another process serves port 80
				System.err.println("school stand-in: http not started: " + e);
			}
			try {
				HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(tls()));
				https.createContext("/", this);
				https.setExecutor(pool);
				https.start();
			} catch (Exception e) {
				System.err.println("school stand-in: https not started: " + e);
			}
		} catch (IOException e) {
			System.err.println("school stand-in: " + e);
		}
	}

	private static SSLContext tls() throws Exception {
		char[] pw = System.getProperty("stub.password", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---- seeding ----

	/** -Dstub.data, else school.json beside the hosts file (-Djdk.net.hosts.file), else stubs/school.json. */
	private static File seedFile() {
		String f = System.getProperty("stub.data");
		return f != null ? new File(f) : new File(new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).getAbsoluteFile().getParentFile(), "school.json");
	}

	public synchronized void reseed() throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile().toPath()), UTF_8));
		t0 = now() / 60000 * 60000;
		for (Map<?, ?> m : Arrays.asList(users, lessons, exams, evals, classes, progress, results, marks)) m.clear();
		for (Set<?> s : Arrays.asList(evalDone, paid)) s.clear();
		for (List<?> l : Arrays.asList(selections, comments, notices)) l.clear();
		version = seed.getJSONObject("version");
		papers = seed.getJSONObject("papers");
		JSONObject defaults = seed.getJSONObject("lessonDefaults");
		for (JSONObject l : list(seed.getJSONArray("lessons"))) {
			for (Iterator<String> k = defaults.keys(); k.hasNext(); ) {
				String key = k.next();
				if (!l.has(key)) put(l, key, defaults.get(key));
			}
			lessons.put(l.getString("id"), l);
		}
		for (JSONObject u : list(seed.getJSONArray("users"))) users.put(put(u, "id", u.getString("usId")).getString("id"), u);
		for (JSONObject e : list(seed.getJSONArray("exams"))) {
			put(e, "begin", t0 + e.getLong("beginOffsetMinutes") * 60000);
			put(e, "end", t0 + e.getLong("endOffsetMinutes") * 60000);
			JSONObject m = e.optJSONObject("marks");
			for (Iterator<String> k = m == null ? new JSONObject().keys() : m.keys(); k.hasNext(); ) {
				String us = k.next();
				marks.put(e.getString("id") + "/" + us, m.getString(us));
			}
			exams.put(e.getString("id"), e);
		}
		for (JSONObject e : list(seed.getJSONArray("evals"))) {
			evals.put(e.getString("id"), e);
			JSONArray done = e.optJSONArray("submitted");
			for (int i = 0; done != null && i < done.length(); i++) evalDone.add(e.getString("id") + "/" + done.getString(i));
		}
		for (JSONObject c : list(seed.getJSONArray("classes"))) classes.put(c.getString("id"), c);
		for (JSONObject s : list(seed.getJSONArray("selections"))) {
			selections.add(s);
			put(prog(s.getString("usId"), s.getString("lessonId")), "secs", s.optLong("learnSeconds"), "count",
					s.optInt("learnCount"), "last", s.optString("lastDate"));
		}
		comments.addAll(list(seed.getJSONArray("comments")));
		notices.addAll(list(seed.getJSONArray("notices")));
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = ex.getRequestURI().getPath();
			String key = (ex instanceof HttpsExchange ? "https://" : "http://") + host + path;
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
			if (LOG) System.err.println("school stand-in: " + ex.getRequestMethod() + " " + key + " " + p.keySet());
			if (key.startsWith(LEARNING + "/upload/")) {
				file(ex, path);
				return;
			}
			Call c = calls.get(key);
			if (c == null) {
				send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
				return;
			}
			Object out;
			synchronized (this) {
				JSONObject u = userByToken(p.get("m0biletoken"));
				out = u == null && !open.contains(key)
						? o("sessionTimeout", "true", "error", TIMEOUT, "data", o("error", TIMEOUT)) : c.run(u, p);
			}
			if (out instanceof String) send(ex, 200, "text/html;charset=utf-8", ((String) out).getBytes(UTF_8));
			else send(ex, 200, "application/json;charset=utf-8", ascii(out.toString()).getBytes(US_ASCII));
		} catch (IOException e) { // the client went away, e.g. a download that wanted only the headers
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** JSON with every non-ASCII character escaped, so the client's charset does not matter. */
	private static String ascii(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) b.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return b.toString();
	}

	// ---- files: placeholder pictures, offline zip and video; whole (200) or ranged (206) ----

	private void file(HttpExchange ex, String path) throws IOException {
		byte[] b;
		synchronized (this) {
			b = fileBytes(path);
		}
		if (b == null) {
			send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
			return;
		}
		// Not image/png: the JVM's URL.getContent() would then hand back an image producer, not the
		// stream an Android device gives the app's image loader.
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String type = path.endsWith(".png") ? "application/octet-stream" : path.endsWith(".zip") ? "application/zip" : "video/mp4";
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
		if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
			send(ex, 200, type, b);
			return;
		}
		int n = b.length, from, to;
		if (m.group(1).isEmpty()) {
			from = Math.max(0, n - Integer.parseInt(m.group(2)));
			to = n - 1;
		} else {
			from = Integer.parseInt(m.group(1));
			to = m.group(2).isEmpty() ? n - 1 : (int) Math.min(Long.parseLong(m.group(2)), n - 1);
		}
		if (from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + n);
			send(ex, 416, type, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + n);
		send(ex, 206, type, Arrays.copyOfRange(b, from, to + 1));
	}

	private byte[] fileBytes(String path) throws IOException {
		Matcher m = FILE.matcher(path);
		if (!m.matches()) return null;
		String id = m.group(2), ext = m.group(3);
		if (m.group(1).startsWith("pic")) return lessons.containsKey(id) && ext.equals("png") ? png(id.hashCode(), 96, 72) : null;
		if (m.group(1).startsWith("photo")) return users.containsKey(id) && ext.equals("png") ? png(~id.hashCode(), 64, 64) : null;
		JSONObject l = lessons.get(id);
		String off = l == null ? "" : l.optString("offline");
		if (ext.equals("zip") && off.equals("zip")) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(bo)) {
				ZipEntry e = new ZipEntry("enter.htm");
				e.setTime(1704067200000L); // fixed, so every (ranged) request gets the same bytes
				z.putNextEntry(e);
				z.write(("<html><head><meta charset=\"utf-8\"><title>" + l.optString("name") + "</title></head><body><h3>"
						+ l.optString("name") + "</h3><p>" + l.optString("brief") + "</p></body></html>").getBytes(UTF_8));
			}
			return bo.toByteArray();
		}
		if (ext.equals("mp4") && off.equals("video")) { // an MP4 "ftyp" box followed by a "free" box of filler
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bo);
			d.writeInt(24);
			d.writeBytes("ftypisom");
			d.writeInt(512);
			d.writeBytes("isommp41");
			d.writeInt(8 + 6000);
			d.writeBytes("free");
			for (int i = 0; i < 6000; i++) d.write(i * 31 + id.hashCode());
			return bo.toByteArray();
		}
		return null;
	}

	/** A solid-colour RGB PNG; the colour comes from a small palette picked by seed. */
	private static byte[] png(int seed, int w, int h) throws IOException {
		int[] palette = {0x3f7fbf, 0xbf5f3f, 0x3fa05f, 0x8f5fbf, 0xc0a030, 0x30a0a0, 0xa03070};
		int rgb = palette[Math.floorMod(seed, palette.length)];
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
			}
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bo);
		d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		ByteArrayOutputStream hdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(hdr);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] {8, 2, 0, 0, 0});
		chunk(d, "IHDR", hdr.toByteArray());
		chunk(d, "IDAT", raw.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return bo.toByteArray();
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(US_ASCII));
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	// ---- calls ----

	/** Name and password; the portal also takes pwdnumber = 777 * its clock in ms, within 5 minutes of ours. */
	private Object login(Map<String, String> p, boolean portal) {
		JSONObject u = null;
		for (JSONObject x : users.values()) if (x.optString("username").equals(p.get("j_username"))) u = x;
		if (u == null) return err("用户名或密码错误");
		String pwd = p.get("pwdnumber");
		if (pwd != null && p.get("j_password") == null) {
			long ms;
			try {
				ms = Long.parseLong(pwd.trim()) / 777;
			} catch (NumberFormatException e) {
				ms = 0;
			}
			if (!portal || Math.abs(now() - ms) > 5 * 60000) return err("认证已失效，请重新登录");
		} else if (!u.optString("password").equals(p.get("j_password"))) {
			return err("用户名或密码错误");
		}
		return data(o("usId", id(u), "name", u.optString("name"),
				"usercode", u.optString("usercode"), "orgname", u.optString("orgname"), "mobile", u.optString("mobile"),
				"phone", u.optString("phone"), "photo", LEARNING + "/upload/photo/user-" + id(u) + ".png",
				"usertype1", u.optString("usertype1"), "m0biletoken", token(u)));
	}

	private Object notices(JSONObject u, Map<String, String> p) {
		JSONArray out = new JSONArray();
		for (JSONObject n : notices)
			if (has(n.optJSONArray("users"), id(u)))
				out.put(o("noticeId", n.optString("id"), "noticeuserId", n.optString("id") + "-" + id(u),
						"title", n.optString("title"), "createdate", n.optString("createdate")));
		return o("data", out);
	}

	private Object notice(JSONObject u, Map<String, String> p) {
		for (JSONObject n : notices)
			if (has(n.optJSONArray("users"), id(u)) && (n.optString("id") + "-" + id(u)).equals(p.get("noticeuserId")))
				return data(o("title", n.optString("title"), "content", n.optString("content")));
		return err("消息不存在");
	}

	private Object myLessons(JSONObject u, Map<String, String> p) {
		JSONArray out = new JSONArray();
		for (JSONObject s : selections) {
			JSONObject l = lessons.get(s.optString("lessonId"));
			if (!s.optString("usId").equals(id(u)) || l == null) continue;
			JSONObject pr = prog(id(u), id(l));
			out.put(o("lesson_name", l.optString("name"), "lesson_id", id(l), "domain_id", l.optString("domainId"),
					"totalTime", l.optString("totalTime"), "pic", pic(l), "selectdate", s.optString("selectdate"),
					"userselectlesson_id", id(u) + "-" + id(l), "lesson_code", "K" + id(l), "status", status(l, pr),
					"currentProgress", pct(l, pr), "currentTime", String.valueOf(pr.optLong("secs") / 60)));
		}
		return o("data", out);
	}

	private Object catalogue(JSONObject u, Map<String, String> p) {
		String name = p.get("lessonName");
		List<JSONObject> ls = new ArrayList<>();
		for (JSONObject l : lessons.values()) if (name == null || l.optString("name").contains(name.trim())) ls.add(l);
		if ("1".equals(p.get("orderName"))) ls.sort(Comparator.comparingInt(l -> -selCount(id(l))));
		if ("2".equals(p.get("orderName"))) ls.sort(Comparator.comparing((JSONObject l) -> l.optString("publishdate")).reversed());
		int from = num(p.get("startPage"), 0), to = Math.min(num(p.get("endPage"), ls.size()), ls.size());
		JSONArray out = new JSONArray().put(o("pageCount", String.valueOf(ls.size())));
		for (int i = Math.max(0, from); i < to; i++) {
			JSONObject l = ls.get(i);
			out.put(o("lessonId", id(l), "domain_id", l.optString("domainId"), "name", l.optString("name"),
					"starLevelNumber", stars(id(l)), "isSelected", isSelected(u, l), "publishdate", l.optString("publishdate"),
					"pic", pic(l), "brief", l.optString("brief"), "salesprice", l.optString("price"),
					"evtCount", String.valueOf(lessonComments(id(l)).size()), "sellessonCount", String.valueOf(selCount(id(l)))));
		}
		return o("data", out);
	}

	private Object lesson(JSONObject u, Map<String, String> p) {
		JSONObject l = lessons.get(p.get("lessonId"));
		if (l == null) return err("课程不存在");
		JSONObject pr = prog(id(u), id(l));
		String[] ev = evalState(u, l);
		boolean off = !l.optString("offline").isEmpty();
		String ext = "video".equals(l.optString("offline")) ? "mp4" : "zip";
		return data(o("lessonId", id(l), "pic", pic(l), "domainId", l.optString("domainId"), "brief", l.optString("brief"),
				"categoryNames", l.optString("categoryNames"), "domainName", l.optString("domainName"),
				"publishdate", l.optString("publishdate"), "classHour", l.optString("classHour"), "credit", l.optString("credit"),
				"teachers", l.optString("teachers"), "sellessonCount", String.valueOf(selCount(id(l))),
				"isSelected", isSelected(u, l), "name", l.optString("name"),
				"evtCount", String.valueOf(lessonComments(id(l)).size()), "starLevelNumber", stars(id(l)),
				"lessonGkey", "G" + id(l), "lessonOrigin", l.optString("lessonOrigin"), "coursewareId", l.optString("coursewareId"),
				"tclessonId", p.getOrDefault("tclessonId", "0"), "online", l.optString("online"),
				"offline", off ? LEARNING + "/upload/offline/" + id(l) + "." + ext : "",
				"offlineMessage", off ? "" : "该课程暂无离线课件", "filenameext", off ? ext : "", "enterurlmobile", "",
				"evlStatus", ev[0], "evlMessage", ev[1], "examStatus", "false", "examMessage", "该课程暂无考试",
				"exitplaytime", pr.optString("exit", "0"), "iEnty", l.optString("iEnty"),
				"total_time", l.optString("totalTime"), "total_open_amount", String.valueOf(pr.optInt("count"))));
	}

	private Object study(JSONObject u, Map<String, String> p) {
		JSONObject l = lessons.get(p.get("lessonId"));
		if (l == null) return err("课程不存在");
		JSONObject pr = prog(id(u), id(l));
		return data(o("status", status(l, pr), "currentProgress", pct(l, pr),
				"studyTime", String.valueOf(pr.optLong("secs") / 60), "evlMessage", evalState(u, l)[1]));
	}

	private Object select(JSONObject u, Map<String, String> p) {
		JSONObject l = lessons.get(p.get("lessonId"));
		if (l == null) return err("课程不存在");
		switch (isSelected(u, l)) {
			case "1": return err("您已选过该课程");
			case "3": return err("该课程不出售");
			case "0": return err("该课程需购买后学习");
		}
		addSelection(u, l);
		return data(o("status", "选课成功"));
	}

	/** The billing stand-in: a page whose only way on is success.jsp?type=3 (unpaid, failed), or type=4 once setPaid. */
	private Object buy(JSONObject u, Map<String, String> p) {
		JSONObject l = lessons.get(p.get("lessonId"));
		boolean ok = l != null && paid.contains(id(l));
		if (ok && !"1".equals(isSelected(u, l))) addSelection(u, l);
		String next = LEARNING + STU + "success.jsp?type=" + (ok ? 4 : 3) + "&lessonId=" + p.get("lessonId");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"2;url=" + next
				+ "\"><title>购买课程</title></head><body><p>" + (l == null ? "课程不存在" : l.optString("name") + " ￥"
				+ l.optString("price")) + "</p><p>" + (ok ? "已支付" : "未支付：此环境不接入支付") + "</p><a href=\""
				+ next + "\">返回</a></body></html>";
	}

	private Object comments(JSONObject u, Map<String, String> p) {
		List<JSONObject> cs = lessonComments(p.get("lessonId"));
		cs.sort(Comparator.comparing((JSONObject c) -> c.optString("evtDate")).reversed());
		JSONArray out = new JSONArray();
		for (JSONObject c : cs) {
			JSONObject w = users.get(c.optString("usId"));
			out.put(o("userId", c.optString("usId"), "userName", w == null ? "" : w.optString("name"),
					"evtDate", c.optString("evtDate"), "content", c.optString("content"),
					"userPhoto", LEARNING + "/upload/photo/user-" + c.optString("usId") + ".png", "score", c.optString("score")));
		}
		return o("data", out);
	}

	private Object comment(JSONObject u, Map<String, String> p) {
		JSONObject l = lessons.get(p.get("lessonId"));
		String text = plain(p.getOrDefault("content", "")).trim();
		int score = num(p.get("score"), 0);
		if (l == null) return err("课程不存在");
		if (score <= 0 || text.isEmpty()) return err(score <= 0 ? "请先进行评分" : "评论内容不能为空");
		for (JSONObject c : lessonComments(id(l))) if (c.optString("usId").equals(id(u))) return err("您已经评论过该课程");
		comments.add(o("lessonId", id(l), "usId", id(u), "score", score, "content", text, "evtDate", fmt("yyyy-MM-dd HH:mm", now())));
		return data(o("msg", "评论成功"));
	}

	/** The comment text as sent, or decoded when it arrives Base64-encoded (and URL-encoded). */
	private static String plain(String s) {
		String t = dec(s);
		if (!t.matches("[A-Za-z0-9+/]+={0,2}") || t.length() % 4 != 0) return s;
		try {
			return UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.getDecoder().decode(t))).toString();
		} catch (Exception e) {
			return s;
		}
	}

	private Object examList(JSONObject u, boolean ended) {
		JSONArray out = new JSONArray();
		for (JSONObject e : exams.values()) {
			if (!has(e.optJSONArray("users"), id(u))) continue;
			boolean over = now() > e.optLong("end") || marks.containsKey(id(e) + "/" + id(u));
			if (over == ended)
				out.put(o("arrangeId", id(e), "title", e.optString("title"), "beginTime", fmt("yyyy-MM-dd HH:mm", e.optLong("begin")),
						"endTime", fmt("yyyy-MM-dd HH:mm", e.optLong("end")), "paperAnswerTime", e.optString("paperAnswerTime"),
						"mark", marks.getOrDefault(id(e) + "/" + id(u), "")));
		}
		return o("data", out);
	}

	private Object examInfo(JSONObject u, Map<String, String> p) {
		JSONObject e = exams.get(p.get("arrangeId"));
		if (e == null || !has(e.optJSONArray("users"), id(u))) return err("考试不存在");
		return data(o("title", e.optString("title"), "beginTime", fmt("yyyy-MM-dd HH:mm", e.optLong("begin")),
				"endTime", fmt("yyyy-MM-dd HH:mm", e.optLong("end")), "paperAnswerTime", e.optString("paperAnswerTime"),
				"mark", marks.getOrDefault(id(e) + "/" + id(u), ""), "passMark", e.optString("passMark"),
				"isMobile", String.valueOf(e.optBoolean("isMobile"))));
	}

	/** enter.do of an exam or a questionnaire (evaluation): the paper and the user's result to answer into. */
	private Object enter(JSONObject u, JSONObject a, String missing) {
		boolean exam = a != null && a.has("begin");
		if (a == null || !allowed(u, a)) return err(missing);
		long now = now();
		if (exam && now < a.optLong("begin")) return err("考试尚未开始");
		if (exam && now > a.optLong("end")) return err("考试已结束");
		if (exam && !a.optBoolean("isMobile")) return err("该考试仅支持电脑端");
		if (exam ? marks.containsKey(id(a) + "/" + id(u)) : evalDone.contains(id(a) + "/" + id(u)))
			return err(exam ? "您已交卷" : "您已参与过该评估");
		String rid = (exam ? "R" : "E") + id(a) + "-" + id(u);
		JSONObject r = results.computeIfAbsent(rid, k -> o("usId", id(u), "arrangeId", id(a), "exam", exam, "start", now, "answers", new JSONObject()));
		long end = exam ? Math.min(r.optLong("start") + a.optLong("paperAnswerTime") * 60000, a.optLong("end")) : now + 30L * 86400000;
		JSONArray items = new JSONArray(), src = papers.optJSONArray(a.optString("paper"));
		String part = "";
		for (int i = 0; i < src.length(); i++) {
			JSONObject s = src.optJSONObject(i);
			String pid = a.optString("paper") + "-" + (i + 1);
			if (!s.has("q")) { // a part heading
				part = pid;
				items.put(o("content", s.optString("content"), "paperItemId", pid, "paperItemType", "3", "score", "", "type", "0"));
				continue;
			}
			JSONArray ch = new JSONArray(), c = s.optJSONArray("choices");
			for (int k = 0; c != null && k < c.length(); k++) ch.put(o("title", c.optString(k), "value", String.valueOf(k + 1)));
			items.put(o("content", s.optString("content"), "paperItemId", pid, "paperItemType", "1", "score", s.optString("score"),
					"type", s.optString("type"), "parentId", part, "questionId", s.optString("q"), "answerTime", "0", "choices", ch));
		}
		return data(o("paperAnswerTime", a.optString("paperAnswerTime", "0"), "resultId", rid, "endTime", end, "serverTime", now,
				"result", o("arrangeId", id(a), "paperId", a.optString("paper"), "content", items)));
	}

	private Object save(JSONObject u, Map<String, String> p) throws JSONException {
		JSONObject r = results.get(p.get("resultId"));
		if (r == null || !r.optString("usId").equals(id(u))) return err("答卷不存在");
		boolean exam = r.optBoolean("exam");
		JSONObject a = (exam ? exams : evals).get(r.optString("arrangeId"));
		String done = id(a) + "/" + id(u);
		if (exam ? marks.containsKey(done) : evalDone.contains(done)) return err(exam ? "您已交卷" : "您已参与过该评估");
		JSONObject answers = r.getJSONObject("answers");
		JSONObject d = p.get("data") == null || !p.get("data").trim().startsWith("{") ? new JSONObject() : new JSONObject(p.get("data"));
		JSONArray rs = d.optJSONArray("replies");
		if (rs == null && d.optJSONObject("replies") != null) rs = new JSONArray().put(d.optJSONObject("replies"));
		for (int i = 0; rs != null && i < rs.length(); i++)
			if (rs.optJSONObject(i) != null) answers.put(rs.optJSONObject(i).optString("q"), rs.optJSONObject(i).optString("r"));
		if (!"1".equals(p.get("finish"))) return data(o("msg", "保存成功"));
		if (!exam) {
			evalDone.add(done);
			return data(o("msg", "提交成功，感谢您的参与"));
		}
		int mark = 0;
		boolean written = false;
		for (JSONObject s : list(papers.getJSONArray(a.optString("paper")))) {
			if (!s.has("q")) continue;
			int type = (int) (Long.parseLong(s.getString("type")) % 100);
			String given = answers.optString(s.getString("q")).trim(), key = s.optString("key");
			if (key.isEmpty()) written = true; // written answers are not auto-graded
			else if (type == 2 ? num(given, -1) == num(key, -2) : given.equals(key)) mark += s.optInt("score");
		}
		marks.put(done, String.valueOf(mark));
		return data(o("msg", "交卷成功，您的成绩为" + mark + "分" + (written ? "（简答题待阅卷）" : "")));
	}

	private Object classes(JSONObject u, Map<String, String> p) {
		JSONArray out = new JSONArray();
		for (JSONObject c : classes.values())
			if (has(c.optJSONArray("users"), id(u)))
				out.put(o("trainclassId", id(c), "beginDate", c.optString("beginDate"), "endDate", c.optString("endDate"),
						"trainName", c.optString("trainName"), "sponsorName", c.optString("sponsorName")));
		return o("data", out);
	}

	private Object classLessons(JSONObject u, Map<String, String> p) {
		JSONObject c = classes.get(p.get("trainclassId"));
		if (c == null || !has(c.optJSONArray("users"), id(u))) return o("error", "培训班不存在");
		JSONArray out = new JSONArray();
		for (JSONObject t : list(c.optJSONArray("lessons"))) {
			JSONObject l = lessons.get(t.optString("lessonId")), row = o("sign", t.optString("sign", "0"),
					"teacherName", t.optString("teacherName"), "teacherId", t.optString("teacherId"),
					"tclessonId", t.optString("tclessonId"), "trainclassId", id(c));
			if (l == null) { // face-to-face
				put(row, "isOnline", "false", "lessonName", t.optString("lessonName"), "lessonId", "", "domainId", "",
						"passedstatus", t.optString("passedstatus", "0"), "beginTime", t.optString("beginTime"),
						"endTime", t.optString("endTime"), "totalTime", "");
			} else {
				JSONObject pr = prog(id(u), id(l));
				boolean passed = pct(l, pr).equals("100.0");
				put(row, "isOnline", "true", "lessonName", l.optString("name"), "lessonId", id(l), "domainId", l.optString("domainId"),
						"passedstatus", passed ? "1" : "0", "beginTime", pr.optString("last"), "endTime", passed ? pr.optString("done", pr.optString("last")) : "",
						"totalTime", l.optString("totalTime"));
			}
			out.put(row);
		}
		return o("data", out);
	}

	private Object classEvals(JSONObject u, Map<String, String> p) {
		JSONObject c = classes.get(p.get("trainclassId"));
		if (c == null || !has(c.optJSONArray("users"), id(u))) return o("error", "培训班不存在");
		JSONArray out = new JSONArray();
		for (JSONObject e : evals.values())
			if (id(c).equals(e.optString("trainclassId")))
				out.put(o("title", e.optString("title"), "refname", e.optString("refname"), "arrangeId", id(e),
						"stuSubmit", evalDone.contains(id(e) + "/" + id(u)) ? "1" : "0", "refObjType", e.optString("refObjType")));
		return o("data", out);
	}

	private Object updateLearn(JSONObject u, Map<String, String> p) throws JSONException {
		String raw = p.getOrDefault("data", "").trim();
		Object recs = raw.startsWith("{") ? new JSONObject(raw).opt("data") : null;
		JSONArray in = recs instanceof JSONArray ? (JSONArray) recs : new JSONArray();
		if (recs instanceof JSONObject) in.put(recs);
		JSONArray out = new JSONArray();
		for (JSONObject rec : list(in)) {
			String lid = rec.optString("lessonId"), date = rec.optString("learnDate");
			String day = date.length() >= 10 ? date.substring(0, 10) : fmt("yyyy-MM-dd", now());
			JSONObject l = lessons.get(lid);
			if (l != null) {
				JSONObject pr = prog(id(u), lid);
				put(pr, "secs", pr.optLong("secs") + rec.optLong("learntime"), "count", pr.optInt("count") + rec.optInt("learncount"),
						"last", day, "exit", rec.optString("exitplaytime", "0"));
				if (!pr.has("done") && pct(l, pr).equals("100.0")) put(pr, "done", day); // the day it was completed
			}
			out.put(o("status", l == null ? "同步失败" : "同步成功", "lessonId", lid, "learnDate", day));
		}
		return o("data", out);
	}

	// ---- helpers over the state ----

	private JSONObject userByToken(String token) {
		for (JSONObject u : users.values()) if (token(u).equals(token)) return u;
		return null;
	}

	private static String token(JSONObject u) { return "tok-" + id(u); }

	private static String id(JSONObject x) { return x.optString("id"); }

	private static String pic(JSONObject l) { return LEARNING + "/upload/pic/lesson-" + id(l) + ".png"; }

	private JSONObject prog(String us, String lid) {
		return progress.computeIfAbsent(us + "/" + lid, k -> o("secs", 0, "count", 0, "last", "", "exit", "0"));
	}

	private static String pct(JSONObject l, JSONObject pr) {
		double total = Math.max(1, l.optInt("totalTime")) * 60.0;
		return String.format(Locale.ROOT, "%.1f", Math.min(100, pr.optLong("secs") * 100 / total));
	}

	private static String status(JSONObject l, JSONObject pr) {
		return pct(l, pr).equals("100.0") ? "已完成" : pr.optLong("secs") > 0 ? "学习中" : "未学习";
	}

	/** "1" selected, "3" not for sale, "0" to be bought, "-1" free to select. */
	private String isSelected(JSONObject u, JSONObject l) {
		for (JSONObject s : selections)
			if (s.optString("usId").equals(id(u)) && s.optString("lessonId").equals(id(l))) return "1";
		if ("no".equals(l.optString("sale"))) return "3";
		return Double.parseDouble(l.optString("price", "0")) > 0 ? "0" : "-1";
	}

	private void addSelection(JSONObject u, JSONObject l) {
		selections.add(o("usId", id(u), "lessonId", id(l), "selectdate", fmt("yyyy-MM-dd", now())));
	}

	private int selCount(String lid) {
		int n = 0;
		for (JSONObject s : selections) if (s.optString("lessonId").equals(lid)) n++;
		return n;
	}

	private List<JSONObject> lessonComments(String lid) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject c : comments) if (c.optString("lessonId").equals(lid)) out.add(c);
		return out;
	}

	private String stars(String lid) {
		List<JSONObject> cs = lessonComments(lid);
		double sum = 0;
		for (JSONObject c : cs) sum += c.optInt("score");
		return String.format(Locale.ROOT, "%.1f", cs.isEmpty() ? 0 : sum / cs.size());
	}

	private JSONObject evalOf(String lessonId) {
		for (JSONObject e : evals.values()) if (e.optString("lessonId").equals(lessonId) && lessonId != null) return e;
		return null;
	}

	private String[] evalState(JSONObject u, JSONObject l) {
		JSONObject e = evalOf(id(l));
		if (e == null) return new String[] {"false", "该课程暂无评估"};
		if (evalDone.contains(id(e) + "/" + id(u))) return new String[] {"false", "您已参与过该课程评估"};
		return new String[] {"true", "请参与课程评估"};
	}

	/** Exams name their users; class questionnaires belong to the class's users; lesson questionnaires are open to all. */
	private boolean allowed(JSONObject u, JSONObject a) {
		if (a.has("users")) return has(a.optJSONArray("users"), id(u));
		JSONObject c = classes.get(a.optString("trainclassId"));
		return c == null ? a.has("lessonId") : has(c.optJSONArray("users"), id(u));
	}

	// ---- small JSON and value helpers ----

	private static long now() { return System.currentTimeMillis(); }

	private static String fmt(String pattern, long ms) { return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(ms)); }

	private static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	private static boolean has(JSONArray a, String v) {
		for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equals(v)) return true;
		return false;
	}

	private static List<JSONObject> list(JSONArray a) {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
		return out;
	}

	private static JSONObject data(Object d) { return o("data", d); }

	private static JSONObject err(String msg) { return data(o("error", msg)); }

	private static JSONObject o(Object... kv) { return put(new JSONObject(), kv); }

	private static JSONObject put(JSONObject j, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
			return j;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
