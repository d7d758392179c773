// Stand-in for the app's backend: HTTPS server, hosts, routing, envelope, tokens and main.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The app's backend, in memory. Requests arrive through the JVM's HTTPS proxy setting, so the Host
 * header tells the hosts apart: api.* is the JSON API, static.* serves images, m.* serves pages.
 */
public class Backend {

	/** One API endpoint: returns the envelope's msg or throws {@link Fail}. */
	interface Api {
		Object call(Req r);
	}

	/** An answer with a code other than "1"; msg is always a string. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Fail(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static Fail fail(String msg) {
		return new Fail("0", msg);
	}

	/** One request: its parameters (query and body), files and the user its token names. */
	static final class Req {
		final Map<String, String> params = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final Map<String, String> fileNames = new HashMap<>();
		Map<String, Object> user;

		String p(String key) {
			String v = params.get(key);
			return v == null ? "" : v.trim();
		}

		boolean has(String key) {
			return params.containsKey(key);
		}

		String need(String key, String msg) {
			String v = p(key);
			if (v.isEmpty()) {
				throw fail(msg);
			}
			return v;
		}

		String token() {
			return p("token");
		}

		/** The logged-in user: no token gives an ordinary error, an unknown token 4004. */
		Map<String, Object> me() {
			if (user != null) {
				return user;
			}
			String t = token();
			if (t.isEmpty() || "null".equals(t)) {
				throw new Fail("4001", "请先登录");
			}
			throw new Fail("4004", "登录已过期，请重新登录");
		}

		String uid() {
			return State.s(me(), "user_id");
		}

		/** The viewer's id, or "" when not logged in. */
		String viewer() {
			return user == null ? "" : State.s(user, "user_id");
		}

		int page() {
			return Math.max(1, State.n(p("page")));
		}

		int size() {
			int n = State.n(has("perpage") ? p("perpage") : p("limit"));
			return n > 0 ? n : 10;
		}
	}

	static final String WEB_ROOT = "https://m.store-demo.example/";

	private static SSLContext tls;

	final State st = new State();
	final Account account = new Account(this);
	final Community community = new Community(this);
	final Shop shop = new Shop(this);
	private final Map<String, Api> routes = new HashMap<>();
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final HttpServer http;
	private final ServerSocket front;

	/**
	 * Starts the server on 127.0.0.1 and the given port (0 = any free port). The port is a small
	 * front that ends the proxy's TLS tunnel, percent-encodes raw request lines (the app sends GET
	 * values unencoded, which com.sun.net.httpserver refuses) and hands each connection to the
	 * HttpServer behind it.
	 */
	public Backend(int port) throws IOException {
		account.routes(routes);
		community.routes(routes);
		shop.routes(routes);
		routes.put("upload", this::upload);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
		front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (!front.isClosed()) {
				try {
					Socket client = front.accept();
					daemon(() -> relay(client));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	public static Backend start(int port) throws IOException {
		return new Backend(port);
	}

	public int getPort() {
		return front.getLocalPort();
	}

	public void stop() {
		try {
			front.close();
		} catch (IOException e) {
			// already closed
		}
		http.stop(0);
	}

	/** For tests: the last SMS code sent to this mobile, or null. */
	public synchronized String smsCode(String mobile) {
		return st.smsCodes.get(mobile);
	}

	/** For tests: marks an unpaid order paid, as a payment would. False if it is not unpaid. */
	public synchronized boolean markOrderPaid(String orderNum) {
		return shop.markPaid(orderNum);
	}

	/** For tests: forgets every issued token, so the next request with one gets 4004. */
	public synchronized void dropTokens() {
		st.tokens.clear();
	}

	public static void main(String[] args) throws IOException {
		Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Backend stand-in listening on port " + b.getPort());
		System.out.println("Run the app with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + b.getPort()
				+ ", trusting stubs/server/backend.keystore (password backend)");
	}

	/**
	 * The stand-in's TLS: the self-signed certificate for *.store-demo.example in backend.keystore.
	 * It serves the tunnel here, and a client that trusts the stand-in uses it too.
	 */
	public static synchronized SSLContext tls() {
		if (tls == null) {
			try (InputStream in = Backend.class.getResourceAsStream("backend.keystore")) {
				char[] password = "backend".toCharArray();
				KeyStore store = KeyStore.getInstance("PKCS12");
				store.load(in, password);
				KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keys.init(store, password);
				TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trust.init(store);
				tls = SSLContext.getInstance("TLS");
				tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return tls;
	}

	// ------------------------------------------------------------------ HTTP

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "backend-stand-in");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * One connection: the proxy's CONNECT answered and TLS begun on it, then a mended request line,
	 * the headers with Connection: close, then the bytes as they come.
	 */
	private void relay(Socket client) {
		try (Socket raw = client; Socket inner = new Socket(InetAddress.getByName("127.0.0.1"), http.getAddress().getPort())) {
			Socket c = raw;
			String line = readLine(raw.getInputStream());
			if (line.startsWith("CONNECT ")) {
				while (!readLine(raw.getInputStream()).isEmpty()) {
					// the proxy request's headers
				}
				raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				SSLSocket secure = (SSLSocket) tls().getSocketFactory().createSocket(raw, null, raw.getPort(), true);
				secure.setUseClientMode(false);
				c = secure;
				line = readLine(c.getInputStream());
			}
			InputStream in = c.getInputStream();
			OutputStream toInner = inner.getOutputStream();
			int a = line.indexOf(' '), b = line.lastIndexOf(' ');
			if (a > 0 && b > a) {
				line = line.substring(0, a + 1) + encodeUri(line.substring(a + 1, b)) + line.substring(b);
			}
			StringBuilder head = new StringBuilder(line).append("\r\n");
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
				if (!h.toLowerCase().startsWith("connection:")) {
					head.append(h).append("\r\n");
				}
			}
			head.append("Connection: close\r\n\r\n");
			toInner.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			toInner.flush();
			daemon(() -> {
				try {
					in.transferTo(toInner);
				} catch (IOException e) {
					// the connection ended
				}
			});
			inner.getInputStream().transferTo(c.getOutputStream());
			c.close();
		} catch (IOException e) {
			// the client went away
		}
	}

	/** A header line as ISO-8859-1 characters (one per byte), without its CRLF. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int ch = in.read(); ch >= 0 && ch != '\n'; ch = in.read()) {
			if (ch != '\r') {
				sb.append((char) ch);
			}
		}
		return sb.toString();
	}

	/** Percent-encodes every byte a URI may not hold raw; '%' and the URI's own marks stay. */
	static String encodeUri(String raw) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < raw.length(); i++) {
			char ch = raw.charAt(i);
			boolean escape = ch == '%' && !raw.substring(i + 1, Math.min(raw.length(), i + 3)).matches("[0-9A-Fa-f]{2}");
			if (ch > 0x20 && ch < 0x7f && "\"<>\\^`{|}".indexOf(ch) < 0 && !escape) {
				sb.append(ch);
			} else {
				sb.append(String.format("%%%02X", (int) ch & 0xff));
			}
		}
		return sb.toString();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null || host.isEmpty()) {
				host = ex.getRequestURI().getHost() == null ? "" : ex.getRequestURI().getHost();
			}
			host = host.toLowerCase().replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getRawPath();
			path = path == null ? "" : path.replaceFirst("^/+", "");
			if (host.startsWith("static.")) {
				image(ex, path);
			} else if (host.startsWith("m.")) {
				page(ex, path);
			} else {
				api(ex, path);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", "error".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String path) throws IOException {
		if (path.equals("login/agreement")) {
			page(ex, path);
			return;
		}
		Req r = new Req();
		parseForm(ex.getRequestURI().getRawQuery(), r.params);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			multipart(body, type, r);
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8), r.params);
		}
		Map<String, Object> out = new LinkedHashMap<>();
		synchronized (this) {
			String uid = st.tokens.get(r.token());
			r.user = uid == null ? null : State.byId(st.users, "user_id", uid);
			Api api = routes.get(path);
			try {
				if (api == null) {
					throw new Fail("404", "接口不存在: " + path);
				}
				Object msg = api.call(r);
				out.put("code", "1");
				out.put("msg", msg == null ? "" : msg);
			} catch (Fail f) {
				out.put("code", f.code);
				out.put("msg", f.getMessage());
			}
		}
		send(ex, 200, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
	}

	/** Query strings may arrive with raw values and a second '?', so '?' also splits pairs. */
	static void parseForm(String s, Map<String, String> into) {
		if (s == null) {
			return;
		}
		for (String pair : s.split("[&?]")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k), decode(v));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static void multipart(byte[] body, String type, Req r) {
		int bi = type.indexOf("boundary=");
		if (bi < 0) {
			return;
		}
		String boundary = type.substring(bi + 9).replaceAll("[\";].*$|\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int from = headEnd + 4, to = next - 2;
				byte[] data = new byte[Math.max(0, to - from)];
				System.arraycopy(body, from, data, 0, data.length);
				String name = attr(head, "name"), file = attr(head, "filename");
				if (name != null) {
					if (file != null) {
						r.files.put(name, data);
						r.fileNames.put(name, file);
					} else {
						r.params.put(name, new String(data, StandardCharsets.UTF_8));
					}
				}
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}

	// ------------------------------------------------------------------ upload and images

	/** upload?type=headimg: stores the part imgFile and answers its path below the static host. */
	private Object upload(Req r) {
		byte[] data = r.files.get("imgFile");
		if (data == null || data.length == 0) {
			throw fail("请选择要上传的图片");
		}
		String name = r.fileNames.get("imgFile");
		String ext = name != null && name.matches(".*\\.[A-Za-z0-9]{1,5}$") ? name.substring(name.lastIndexOf('.')).toLowerCase() : ".jpg";
		String path = "upload/" + State.date(State.now(), "yyyyMM") + "/" + st.next("file") + ext;
		st.files.put(path, data);
		return path;
	}

	private void image(HttpExchange ex, String path) throws IOException {
		byte[] data;
		synchronized (this) {
			data = st.files.get(path);
		}
		String type = "image/png";
		if (data != null) {
			String p = path.toLowerCase();
			type = p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg" : p.endsWith(".gif") ? "image/gif" : "image/png";
		} else {
			data = placeholder(path.hashCode());
		}
		send(ex, 200, type, data);
	}

	/** A small one-colour PNG; the colour follows the path so different images look different. */
	static byte[] placeholder(int seed) {
		int w = 64, h = 64;
		byte[] raw = new byte[h * (1 + w * 3)];
		int r = 120 + (seed & 0x7f), g = 120 + ((seed >> 8) & 0x7f), b = 120 + ((seed >> 16) & 0x7f);
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) r;
				raw[i++] = (byte) g;
				raw[i++] = (byte) b;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) {
			deflated.write(buf, 0, d.deflate(buf));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
		byte[] ihdr = {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0};
		chunk(png, "IHDR", ihdr);
		chunk(png, "IDAT", deflated.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		int len = data.length;
		out.write(new byte[] {(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len}, 0, 4);
		out.write(t, 0, 4);
		out.write(data, 0, len);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c}, 0, 4);
	}

	// ------------------------------------------------------------------ pages (m.* host)

	private void page(HttpExchange ex, String path) throws IOException {
		Map<String, String> q = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), q);
		String title, body;
		int status = 200;
		if (path.equals("login/agreement")) {
			title = "注册协议";
			body = "<p>欢迎注册且游。注册即表示您同意遵守本协议：</p><ol><li>请使用本人手机号注册，并妥善保管密码。</li>"
					+ "<li>您在社区发表的内容须遵守法律法规，不得侵犯他人权益。</li><li>我们依法保护您的个人信息。</li></ol>";
		} else if (path.equals("help/jifen")) {
			title = "积分规则";
			body = "<ul><li>注册：+200积分</li><li>完善个人资料：每项+20积分</li><li>发表游记、问答、捡人帖：+20积分</li>"
					+ "<li>打赏他人：每次-10积分，被打赏：+10积分</li><li>积分可在“我的积分”中兑换抵用券</li></ul>";
		} else if (path.equals("order/pay")) {
			String num = q.getOrDefault("order", "");
			Map<String, Object> o;
			synchronized (this) {
				o = State.byId(st.orders, "order_num", num);
			}
			title = "支付";
			if (o == null) {
				body = "<p>订单不存在</p>";
			} else {
				body = "<p>订单编号：" + esc(num) + "</p><p>商品：" + esc(State.s(o, "product_name")) + " × "
						+ esc(State.s(o, "quantity")) + "</p><p>应付金额：" + esc(State.s(o, "total")) + "元</p>"
						+ "<p>支付状态：" + ("A".equals(State.s(o, "state")) ? "未支付" : "已处理") + "</p>"
						+ "<p>支付宝网页支付暂不可用，订单保持未支付。</p>"
						+ "<p><a id=\"goto_order\" href=\"objc://goto_orderDetail\">查看订单详情</a></p>";
			}
		} else {
			status = 404;
			title = "页面不存在";
			body = "<p>页面不存在</p>";
		}
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
				+ "content=\"width=device-width\"><title>" + title + "</title></head><body><h3>" + title + "</h3>"
				+ body + "</body></html>";
		send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
