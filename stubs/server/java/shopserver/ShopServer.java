// Stand-in for the shop's servers that the app talks to: the store site (pages, login.cgi,
// push_regist.cgi, account.cgi), the download servers (csrv.cgi, view_pack biblio, index, cover and
// content of the books it holds), the billing server (pay_st.cgi), the track-log server, the
// app-rating server and the viewer's font server (fonts.example/Fonts/). It holds its own data
// folder (stubs/server/data: users.txt, books/<prd_id>/, rating.properties, fonts/) and writes what
// it receives under target/shop-server/. HTTPS on 443 with the self-signed certificate the build
// makes (target/shop-server/server.p12), HTTP on 80; the host names reach it through the JVM hosts
// file stubs/server/hosts.
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer implements HttpHandler {

	private static final String PASSWORD = "shopserver";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static ShopServer running;

	private final File data;
	private final File out;
	/** USC1 cookie value -> user id */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** download token -> "prd_id,user id" */
	private final Map<String, String> downloads = new ConcurrentHashMap<>();
	/** billing session id -> user id */
	private final Map<String, String> billSessions = new ConcurrentHashMap<>();
	/** "user id,rating_id" of the rating requests answered */
	private final Map<String, String> rated = new ConcurrentHashMap<>();

	private ShopServer(File data, File out) {
		this.data = data;
		this.out = out;
	}

	/** Starts the server once per JVM; if another process already serves the ports, uses that one. */
	public static synchronized void start() {
		if (running != null) {
			return;
		}
		File base = new File(System.getProperty("shop.server.base", "."));
		running = new ShopServer(new File(base, "stubs/server/data"), new File(base, "target/shop-server"));
		running.out.mkdirs();
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(running.sslContext()));
			for (HttpServer server : new HttpServer[] { http, https }) {
				server.createContext("/", running);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "shop-server");
					t.setDaemon(true);
					return t;
				}));
				server.start();
			}
		} catch (BindException e) {
			System.err.println("shop server: ports 80/443 in use, using the server already running there");
		} catch (Exception e) {
			throw new IllegalStateException("shop server did not start", e);
		}
	}

	private SSLContext sslContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(out, "server.p12"))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
			if (host.equals("track1.tracker.example") && path.equals("/track/sc/app_rtrckrcv.php")) {
				trackLog(ex, body);
			} else if (host.equals("review-tracker.example") && path.startsWith("/app_review/sc/")) {
				rating(ex, path.substring("/app_review/sc/".length()), form);
			} else if (host.equals("bill.bookshop.example") && path.endsWith("/sc/pay_st.cgi")) {
				billing(ex, form);
			} else if (host.equals("fonts.example") && path.startsWith("/Fonts/")) {
				font(ex, path.substring("/Fonts/".length()));
			} else if (path.startsWith("/cover/")) {
				cover(ex, path.substring("/cover/".length()).replace(".jpg", ""));
			} else if (path.equals("/sc/dc/csrv.cgi")) {
				csrv(ex);
			} else if (path.startsWith("/sc/view_pack/")) {
				viewPack(ex, host, path, form);
			} else if (path.startsWith("/sc/dl/")) {
				bookFile(ex, path);
			} else if (path.endsWith("/login.cgi") && ex.getRequestMethod().equals("POST")) {
				login(ex, form);
			} else if (path.endsWith("/push_regist.cgi")) {
				pushRegist(ex, form);
			} else if (host.endsWith("bookshop.example") || host.endsWith("books.example") || host.endsWith("bookstore.example")) {
				storePage(ex, host, path);
			} else {
				reply(ex, 404, "text/plain", "no such page\n");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", "server error\n");
		} finally {
			ex.close();
		}
	}

	// ---- store site -------------------------------------------------------------------------

	private void login(HttpExchange ex, Map<String, String> form) throws IOException {
		String uid = null;
		for (String line : lines(new File(data, "users.txt"))) {
			String[] f = line.split("\t");
			if (f.length == 3 && f[0].equalsIgnoreCase(form.getOrDefault("id", ""))
					&& f[1].equals(form.getOrDefault("pw", ""))) {
				uid = f[2];
			}
		}
		if (!"std".equals(form.get("mode")) || uid == null) {
			setCookies(ex, "USC1=off; path=/; domain=.bookshop.example");
			reply(ex, 200, "text/html", "<html><body>\n<result>\nresult=NG\n"
					+ "err_msg=The mail address or the password is not right.\n</body></html>\n");
			return;
		}
		String usc = token(24) + uid;
		sessions.put(usc, uid);
		setCookies(ex, "USC1=" + usc + "; path=/; domain=.bookshop.example", "chk=1; path=/; domain=.bookshop.example");
		record("logins.txt", uid + "\t" + form.get("id"));
		reply(ex, 200, "text/html", "<html><body>\n<result>\nresult=OK\n</body></html>\n");
	}

	private void pushRegist(HttpExchange ex, Map<String, String> form) throws IOException {
		String usc = form.getOrDefault("usc", "");
		String token = form.getOrDefault("dev_token", "");
		if (token.length() < 2 || (usc.length() > 0 && !sessions.containsKey(usc))) {
			reply(ex, 403, "text/plain", "result=NG\n");
			return;
		}
		String uid = usc.length() > 0 ? sessions.get(usc) : "0";
		record("push_tokens.txt", uid + "\t" + token + "\t" + form.getOrDefault("old_dev_token", ""));
		reply(ex, 200, "text/plain", "result=OK\n");
	}

	/** Store pages for the WebView: the account page records the push headers it is loaded with. */
	private void storePage(HttpExchange ex, String host, String path) throws IOException {
		StringBuilder page = new StringBuilder("<html><body><h1>Bookshop</h1>\n");
		String uid = sessions.get(cookie(ex, "USC1"));
		if (path.endsWith("account.cgi")) {
			String token = ex.getRequestHeaders().getFirst("X_HD_DEV_TKN");
			if (uid == null) {
				page.append("<a href=\"https://www.bookshop.example/renta/sc/login.cgi\">Log in</a>\n");
			} else if (token != null) {
				record("push_tokens.txt", uid + "\t" + token + "\t");
				page.append("<p>Notifications: ").append(ex.getRequestHeaders().getFirst("X_HD_DEV_NOTIFICATION_ENABLED")).append("</p>\n");
			}
		} else {
			for (String prd : books()) {
				Properties book = book(prd);
				String[] id = prd.split("-");
				page.append("<a href=\"https://dcs.bookshop.example/sc/dc/csrv.cgi?pid=1-").append(id[1]).append('-').append(id[2])
						.append("&br_id=1\">").append(book.getProperty("title")).append("</a><br>\n");
			}
			page.append(uid == null ? "<a href=\"https://www.bookshop.example/renta/sc/login.cgi\">Log in</a>\n"
					: "<a href=\"https://bill.bookshop.example/ecs5/164/sc/pay_st.cgi?item_id=point_500\">Buy points</a>\n");
		}
		reply(ex, 200, "text/html", page.append("</body></html>\n").toString());
	}

	// ---- downloads --------------------------------------------------------------------------

	/** A content link: sends the WebView on to the download server's view_pack page for this user. */
	private void csrv(HttpExchange ex) throws IOException {
		Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
		String[] pid = q.getOrDefault("pid", "").split("-");
		if (pid.length != 3) {
			reply(ex, 400, "text/plain", "no product\n");
			return;
		}
		String prd = "9-" + pid[1] + "-" + pid[2];
		String uid = sessions.getOrDefault(cookie(ex, "USC1"), "0");
		String token = token(16);
		downloads.put(token, prd + "," + uid);
		ex.getResponseHeaders().add("Location", "https://dre.ebookbank.jp/sc/view_pack/renta/" + prd + "/1/" + uid + "/"
				+ token + "/index.cgi?t=" + token);
		reply(ex, 302, "text/plain", "");
	}

	private void viewPack(HttpExchange ex, String host, String path, Map<String, String> form) throws IOException {
		String[] p = path.split("/");
		if (!ex.getRequestMethod().equals("POST")) {
			reply(ex, 200, "text/html", "<html><body>Preparing your book...</body></html>\n");
			return;
		}
		String grant = p.length == 9 ? downloads.get(p[7]) : null;
		Properties book = p.length == 9 ? book(p[4]) : null;
		if (!"dl".equals(form.get("appact")) || grant == null || !grant.equals(p[4] + "," + p[6])) {
			reply(ex, 200, "text/plain", "result\tNG,code\tE403,message\tThis download link is not valid.\n");
			return;
		}
		if (book == null) {
			reply(ex, 200, "text/plain", "result\tNG,code\tE404,message\tThis book is not sold here.\n");
			return;
		}
		String prd = p[4];
		String dl = "https://" + host + "/sc/dl/" + p[7] + "/" + prd;
		String limit = "";
		if (book.getProperty("rental_days") != null) {
			SimpleDateFormat jst = new SimpleDateFormat("yyyyMMddHHmmss");
			jst.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
			limit = jst.format(new Date(System.currentTimeMillis() + Long.parseLong(book.getProperty("rental_days")) * 86400000L));
		}
		String viewType = book.getProperty("view_type", "");
		reply(ex, 200, "text/plain", "result\tOK,prd_id\t" + prd + ",title\t" + book.getProperty("title")
				+ ",ext\t" + book.getProperty("ext") + ",openlr\t" + book.getProperty("openlr", "1")
				+ ",page_max\t" + parts(prd).size() + ",description\t" + book.getProperty("description", "")
				+ ",url_idx\t" + dl + ".idx,url_dat\t" + dl + "." + (book.getProperty("ext").equals("jpg") ? "res" : "epub")
				+ ",image\thttps://img.ebookbank.jp/cover/" + prd + ".jpg"
				+ (viewType.isEmpty() ? "" : ",view_type\t" + viewType) + ",limit_dt\t" + limit + "\n");
	}

	/** Index ("page,offset,length" per page) and content (the page images joined, or the EPUB). */
	private void bookFile(HttpExchange ex, String path) throws IOException {
		String[] p = path.split("/");
		String grant = p.length == 5 ? downloads.get(p[3]) : null;
		String prd = p.length == 5 ? p[4].replaceFirst("\\.[a-z]+$", "") : "";
		if (grant == null || !grant.startsWith(prd + ",") || book(prd) == null) {
			reply(ex, 403, "text/plain", "code,E403,not allowed\n");
			return;
		}
		List<File> parts = parts(prd);
		if (p[4].endsWith(".idx")) {
			StringBuilder idx = new StringBuilder();
			long offset = 0;
			for (int i = 0; i < parts.size(); i++) {
				idx.append(i + 1).append(',').append(offset).append(',').append(parts.get(i).length()).append('\n');
				offset += parts.get(i).length();
			}
			reply(ex, 200, "text/plain", idx.toString());
			return;
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (File part : parts) {
			content.write(Files.readAllBytes(part.toPath()));
		}
		record("downloads.txt", grant + "\t" + content.size());
		reply(ex, 200, "application/octet-stream", content.toByteArray());
	}

	private void cover(HttpExchange ex, String prd) throws IOException {
		File cover = new File(new File(data, "books/" + prd), "cover.jpg");
		if (prd.contains("/") || prd.contains("..") || !cover.isFile()) {
			reply(ex, 404, "text/plain", "no cover\n");
			return;
		}
		reply(ex, 200, "image/jpeg", Files.readAllBytes(cover.toPath()));
	}

	/** A font archive the viewer's font list names, from data/fonts (the maker's archives are not here). */
	private void font(HttpExchange ex, String name) throws IOException {
		File zip = new File(new File(data, "fonts"), name);
		if (name.contains("/") || name.contains("..") || !zip.isFile()) {
			reply(ex, 404, "text/plain", "no such font\n");
			return;
		}
		reply(ex, 200, "application/zip", Files.readAllBytes(zip.toPath()));
	}

	private List<String> books() {
		String[] names = new File(data, "books").list();
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	private Properties book(String prd) throws IOException {
		File f = new File(data, "books/" + prd + "/book.properties");
		if (prd.contains("/") || prd.contains("..") || !f.isFile()) {
			return null;
		}
		return properties(f);
	}

	private List<File> parts(String prd) {
		File dir = new File(data, "books/" + prd);
		File epub = new File(dir, "book.epub");
		if (epub.isFile()) {
			return List.of(epub);
		}
		File[] pages = new File(dir, "pages").listFiles();
		Arrays.sort(pages);
		return Arrays.asList(pages);
	}

	// ---- billing ----------------------------------------------------------------------------

	private void billing(HttpExchange ex, Map<String, String> form) throws IOException {
		String uid = sessions.get(cookie(ex, "USC1"));
		String mode = form.getOrDefault("mode", "");
		if (uid == null) {
			reply(ex, 200, "text/plain", "result=NG\nstatus=" + mode + "\ncode=NOSESSION\nmsg=Please log in to the shop again.\n");
		} else if (mode.equals("chk_session")) {
			String ss = token(20);
			billSessions.put(ss, uid);
			reply(ex, 200, "text/plain", "result=OK\nstatus=" + mode + "\nss_id=" + ss + "\n");
		} else if (mode.equals("send_data") || mode.equals("re_send_data")) {
			String json = form.getOrDefault("purchase_data", "");
			String order = jsonValue(json, "orderId");
			// a re-post comes in a later session than the purchase it confirms
			boolean session = mode.equals("re_send_data") || uid.equals(billSessions.get(form.getOrDefault("ss_id", "")));
			if (!session || order == null) {
				reply(ex, 200, "text/plain", "result=NG\nstatus=" + mode + "\ncode=BADPURCHASE\nmsg=The purchase could not be confirmed.\n");
			} else if (lines(new File(out, "purchases.txt")).stream().anyMatch(l -> l.startsWith(order + "\t"))) {
				reply(ex, 200, "text/plain", "result=NG\nstatus=" + mode + "\ncode=ALREADYEXISTS\n");
			} else {
				record("purchases.txt", order + "\t" + uid + "\t" + jsonValue(json, "productId"));
				reply(ex, 200, "text/plain", "result=OK\nstatus=" + mode + "\n");
			}
		} else {
			reply(ex, 200, "text/plain", "result=NG\nstatus=" + mode + "\ncode=BADMODE\n");
		}
	}

	// ---- track log and rating ---------------------------------------------------------------

	private void trackLog(HttpExchange ex, byte[] body) throws IOException {
		String text = new String(body, StandardCharsets.UTF_8);
		String uuid = ex.getRequestHeaders().getFirst("x-hd-vuuid");
		if (!text.startsWith("data=") || uuid == null) {
			reply(ex, 400, "text/plain", "bad request\n");
			return;
		}
		List<String> got = new ArrayList<>();
		for (String line : text.substring(5).split("\n")) {
			if (!line.isEmpty() && !line.matches("[0-9a-f]+-[0-9a-f]+-[0-9a-f]*")) {
				reply(ex, 400, "text/plain", "bad line\n");
				return;
			}
			if (!line.isEmpty()) {
				got.add(ex.getRequestHeaders().getFirst("x-hd-uid") + "\t" + uuid + "\t" + line);
			}
		}
		for (String line : got) {
			record("track.txt", line);
		}
		reply(ex, 200, "text/plain", "OK\n");
	}

	private void rating(HttpExchange ex, String script, Map<String, String> form) throws IOException {
		Properties r = properties(new File(data, "rating.properties"));
		String uidHex = ex.getRequestHeaders().getFirst("x-hd-uid");
		if (uidHex == null) {
			reply(ex, 403, "text/plain", "");
			return;
		}
		String uid = String.valueOf(Long.parseLong(uidHex, 16));
		String answered = uid + "," + r.getProperty("rating_id");
		if (script.equals("is_show_app_rating.php")) {
			if (rated.containsKey(answered)) {
				reply(ex, 200, "application/json", "{\"show\":false}\n");
			} else if (Integer.parseInt(form.getOrDefault("week_app_use_count", "0")) < Integer.parseInt(r.getProperty("min_week_use"))) {
				reply(ex, 200, "application/json", "{\"result\":\"FAILURE\",\"err_message\":\"Spent_time: not used enough this week\"}\n");
			} else {
				reply(ex, 200, "application/json", "{\"show\":true,\"rating_id\":" + q(r.getProperty("rating_id"))
						+ ",\"title\":" + q(r.getProperty("title")) + ",\"message\":" + q(r.getProperty("message"))
						+ ",\"timing\":" + q(r.getProperty("timing")) + ",\"yes_button\":" + q(r.getProperty("yes_button"))
						+ ",\"skip_button\":" + q(r.getProperty("skip_button")) + ",\"no_button\":" + q(r.getProperty("no_button")) + "}\n");
			}
		} else if (script.equals("receive_rating.php") && form.containsKey("rating")) {
			rated.put(uid + "," + form.get("rating_id"), form.get("rating"));
			record("ratings.txt", uid + "\t" + form.get("rating_id") + "\t" + form.get("rating") + "\t" + form.get("button"));
			String reply = "{\"show\":true";
			if (Float.parseFloat(form.get("rating")) < 3) {
				reply += ",\"feedback_id\":" + q(r.getProperty("feedback_id")) + ",\"title\":" + q(r.getProperty("feedback_title"))
						+ ",\"message\":" + q(r.getProperty("feedback_message")) + ",\"place_holder\":" + q(r.getProperty("feedback_place_holder"))
						+ ",\"yes_button\":" + q(r.getProperty("feedback_yes_button")) + ",\"skip_button\":" + q(r.getProperty("feedback_skip_button"))
						+ ",\"no_button\":" + q(r.getProperty("feedback_no_button"));
			}
			reply(ex, 200, "application/json", reply + "}\n");
		} else if (script.equals("receive_feedback.php") && form.containsKey("feedback_id")) {
			record("feedback.txt", uid + "\t" + form.get("feedback_id") + "\t" + form.get("button") + "\t" + form.getOrDefault("feedback", ""));
			reply(ex, 200, "application/json", "{\"result\":\"OK\"}\n");
		} else if (script.equals("log_appstore_dialogue.php") && form.containsKey("button")) {
			record("store_dialog.txt", uid + "\t" + form.get("rating_id") + "\t" + form.get("date") + "\t" + form.get("button"));
			reply(ex, 200, "application/json", "{\"result\":\"OK\"}\n");
		} else {
			reply(ex, 404, "text/plain", "");
		}
	}

	// ---- helpers ----------------------------------------------------------------------------

	private synchronized void record(String name, String line) throws IOException {
		try (FileWriter w = new FileWriter(new File(out, name), StandardCharsets.UTF_8, true)) {
			w.write(line.replace("\n", " ") + "\n");
		}
	}

	private static List<String> lines(File f) throws IOException {
		List<String> result = new ArrayList<>();
		if (f.isFile()) {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				if (!line.isEmpty() && !line.startsWith("#")) {
					result.add(line);
				}
			}
		}
		return result;
	}

	private static Properties properties(File f) throws IOException {
		Properties p = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			p.load(in);
		}
		return p;
	}

	private static Map<String, String> parseForm(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null) {
			return m;
		}
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				try {
					m.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
				} catch (Exception e) {
					m.put(kv[0], kv[1]);
				}
			}
		}
		return m;
	}

	private static String cookie(HttpExchange ex, String name) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1];
				}
			}
		}
		return "";
	}

	/**
	 * Set-Cookie headers under that exact name, as shop servers send them (HttpServer would send
	 * "Set-cookie", which the JDK's client, unlike Android's, does not find under "Set-Cookie").
	 */
	@SuppressWarnings("unchecked")
	private static void setCookies(HttpExchange ex, String... cookies) {
		try {
			java.lang.reflect.Field map = com.sun.net.httpserver.Headers.class.getDeclaredField("map");
			map.setAccessible(true);
			((Map<String, List<String>>) map.get(ex.getResponseHeaders())).put("Set-Cookie", new ArrayList<>(Arrays.asList(cookies)));
		} catch (ReflectiveOperationException | RuntimeException e) {
			ex.getResponseHeaders().put("Set-Cookie", new ArrayList<>(Arrays.asList(cookies)));
		}
	}

	/** The string value of a top-level key in a flat JSON object, or null. */
	private static String jsonValue(String json, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String token(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
		reply(ex, status, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
