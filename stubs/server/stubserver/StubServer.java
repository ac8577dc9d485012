package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in servers for LoveMatch, one process on 127.0.0.1:80 serving every host by its Host header
 * (stubs/hosts maps the hosts the app names to this machine):
 * - the match site's replacement (phonepei.supfree.net /nick.asp, qqpei.supfree.net /hai.asp): it
 *   computes a match score from the two numbers it is given and answers with the result page the app
 *   parses; input that is not a number gets a page without a result;
 * - the ad server's plain stand-in (every other host): /json/usereg.jsp, /json/advertise.jsp
 *   (type 0 or 1), /json/push_list.jsp and /json/push_down_test.jsp from the JSON files in
 *   stubs/data, and the logos and APK files under stubs/data/files (with Content-Length and Range).
 * Run it alone with: java stubs/server/stubserver/StubServer.java
 */
public class StubServer {
	private static HttpServer server;
	private static final Map<String, String> overrides = new ConcurrentHashMap<>();
	/** Every request served, as host + path + query. */
	public static final List<String> requests = new CopyOnWriteArrayList<>();
	private static final Charset GB2312 = Charset.forName("GB2312");
	/** How long the match site waits before it answers, in ms; 0 until a test sets it. */
	public static volatile int pageDelay;
	/** Whether the file server honours Range; a test may switch it off, as some servers do. */
	public static volatile boolean ranges = true;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stub server on 127.0.0.1:80, data in " + dataDir());
	}

	/** Starts the server once; false when the port is already taken (another stub server runs). */
	public static synchronized boolean start() throws IOException {
		if (server != null) {
			return true;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
		} catch (java.net.BindException e) {
			return false;
		}
		server.createContext("/", StubServer::handle);
		server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
		server.start();
		return true;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Serves body in place of the data file name (such as usereg.json) or of the match site's page
	 * (nick.asp, hai.asp) until reset(). */
	public static void override(String name, String body) {
		overrides.put(name, body);
	}

	public static void reset() {
		overrides.clear();
		requests.clear();
		pageDelay = 0;
		ranges = true;
	}

	static File dataDir() {
		return new File(System.getProperty("stubs.data", "stubs/data"));
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			requests.add(host + path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
			if (host.equals("phonepei.supfree.net") && path.equals("/nick.asp")) {
				page(ex, overrides.getOrDefault("nick.asp", phonePage(query.get("phone1"), query.get("phone2"))));
			} else if (host.equals("qqpei.supfree.net") && path.equals("/hai.asp")) {
				page(ex, overrides.getOrDefault("hai.asp", qqPage(query.get("qq1"), query.get("qq2"))));
			} else if (path.startsWith("/json/")) {
				String name = path.substring(6).replace(".jsp", "");
				if (name.equals("advertise")) {
					name += query.get("type");
				}
				json(ex, name + ".json");
			} else if (path.startsWith("/files/")) {
				file(ex, new File(new File(dataDir(), "files"), new File(path).getName()));
			} else {
				notFound(ex);
			}
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	/** The score of two numbers: a rule of the stand-in's own, the same whichever number comes first. */
	static int score(String a, String b) {
		int sa = 0, sb = 0, same = 0;
		for (int i = 0; i < a.length(); i++) {
			sa += a.charAt(i) - '0';
		}
		for (int i = 0; i < b.length(); i++) {
			sb += b.charAt(i) - '0';
			if (i < a.length() && a.charAt(i) == b.charAt(i)) {
				same++;
			}
		}
		return (sa * sb + sa + sb + same * 7) % 101;
	}

	private static final String[] LEVELS = { "缘分尚浅", "需要磨合", "相敬如宾", "情投意合", "天作之合" };
	private static final String[] WORDS = {
		"你们的缘分还需要时间慢慢培养，多一些耐心和关心。",
		"你们性格差异较大，多沟通、多包容，感情会越来越好。",
		"你们相处融洽，彼此尊重，是让人羡慕的一对。",
		"你们心意相通，默契十足，一起努力会收获幸福。",
		"你们是命中注定的一对，珍惜眼前人，幸福一生。" };

	private static int level(int score) {
		return score >= 90 ? 4 : score >= 75 ? 3 : score >= 60 ? 2 : score >= 40 ? 1 : 0;
	}

	private static boolean number(String s) {
		return s != null && s.matches("\\d{1,15}");
	}

	/** The site's page around its content; input that is not a number gets no result in it. */
	private static String html(String title, String content) {
		return "<html><head><title>" + title + "</title></head><body>\n<div class=\"top\">" + title
				+ "</div>\n" + content + "\n</body></html>";
	}

	private static final String NO_RESULT = "<p>请输入正确的号码后再测试。</p>";

	static String phonePage(String a, String b) {
		if (!number(a) || !number(b)) {
			return html("手机号码配对", NO_RESULT);
		}
		int score = score(a, b);
		int level = level(score);
		return html("手机号码配对", "<div class=\"cdiv\"><p class=\"bred botitle16\">配对指数" + score + "分："
				+ LEVELS[level] + "</p><p class=\"bblue\">" + WORDS[level] + "</p></div>");
	}

	static String qqPage(String a, String b) {
		if (!number(a) || !number(b)) {
			return html("QQ号码配对", NO_RESULT);
		}
		int score = score(a, b);
		int level = level(score);
		return html("QQ号码配对", "<div class=\"cdiv\"><b>配对指数：</b><span class=\"score\">" + score + "分</span><br>"
				+ "<b>缘分等级：</b>" + LEVELS[level] + "<br>"
				+ "<b>缘分评语：</b>" + WORDS[level] + "<br>"
				+ "<b>幸运数字：</b><span><b>" + (score % 9 + 1) + "</b></span>，多用它会带来好运。</div>");
	}

	private static void page(HttpExchange ex, String html) throws IOException {
		try {
			Thread.sleep(pageDelay);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		send(ex, 200, "text/html; charset=gb2312", html.getBytes(GB2312));
	}

	private static void json(HttpExchange ex, String name) throws IOException {
		String body = overrides.get(name);
		File f = new File(dataDir(), name);
		if (body == null && f.isFile()) {
			body = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		}
		if (body == null) {
			notFound(ex);
		} else {
			send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void file(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			notFound(ex);
			return;
		}
		byte[] all = Files.readAllBytes(f.toPath());
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		// Only the open-ended form bytes=N- is honoured. A bounded or suffix range gets the whole
		// file with 200, where servers that support those forms answer them with 206.
		if (ranges && range != null && range.matches("bytes=\\d+-")) {
			from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), all.length);
		}
		String type = f.getName().endsWith(".png") ? "image/png" : "application/vnd.android.package-archive";
		if (from > 0) {
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
		}
		send(ex, from > 0 ? 206 : 200, type, java.util.Arrays.copyOfRange(all, from, all.length));
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
