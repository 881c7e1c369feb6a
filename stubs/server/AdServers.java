/*
 * Stand-in for the remote ad servers the ad-mediation code (com.adsmogo) calls over HTTP: the
 * mediation's config/count server (cfg.*) and custom ad server (cus.*), and the Aduu, Casee,
 * Fractal, LmMob, Suizong and WeiQian (port 8090) ad APIs. Written from the callers, not from
 * any real server. Each answers one ad in the form its adapter reads, computed from the request
 * (ids echoed, links built from the Host); a request without a key gets that API's "no ad".
 * Images are generated PNGs (/img?s=WxH), links lead to a plain landing page here. Not part of the app.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

class AdServers {
	/** The networks a config names: ration type, name, and the form of its key. */
	private static final Object[][] NETWORKS = {
			{ 29, "Domob", "plain" }, { 33, "Adwo", "plain" }, { 44, "Baidu", "AppID,AppSEC" },
			{ 63, "Miidi", "appID,appPassword" }, { 28, "AdTouch", "plain" }, { 36, "AppMedia", "plain" },
			{ 56, "WeiQian", "AppID,PublisherID" }, { 57, "WeiQianAPI", "AppID,PublisherID" },
			{ 32, "AirAD", "plain" }, { 12, "MdotM", "plain" }, { 50, "Fractal", "plain" },
			{ 52, "FractalSDK", "plain" }, { 59, "AllYes", "plain" }, { 6, "Millennial", "plain" },
			{ 60, "Aduu", "appid,appsecret" }, { 41, "Casee", "plain" }, { 46, "LmMob", "plain" },
			{ 51, "Suizong", "plain" }, { 9, "Custom", "plain" }, { 27, "House", "plain" },
			{ 45, "Exchange", "plain" }, { 48, "Premium", "plain" }, { 54, "Recommend", "plain" }, { 21, "IxriLix", "plain" } };
	/** The types whose adapters have a full-screen branch (ad type 128). */
	private static final String FULL_SCREEN_TYPES = ",33,50,52,6,21,";
	/** When the configs were last changed: the server's start. */
	private static String configTime;
	/** Counts reported to the config server, by kind and nid. */
	private static final Map<String, Integer> COUNTS = new ConcurrentHashMap<>();

	static void register() throws IOException {
		configTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		StubServer.route(AdServers::config, "cfg.mediation.example", "cfg.mediation.example.net");
		StubServer.route(AdServers::custom, "cus.mediation.example", "cus.mediation.example.net");
		StubServer.route(AdServers::aduu, "api.adcome.cn");
		StubServer.route(AdServers::casee, "wap.casee.cn");
		StubServer.route(AdServers::fractal, "www.admarket.mobi");
		StubServer.route(AdServers::lmMob, "adserving.imMob.cn", "adserving.immob.cn");
		StubServer.route(AdServers::suizong, "api.suizong.com");
		StubServer.route(AdServers::weiQian, "s2s.adwaken.cn");
		StubServer.listen(8090);
	}

	// ---- the mediation's own servers

	/** /config: the rations for the app and ad type, or ["empty"] when the caller's copy is current; /count: counts. */
	private static void config(HttpExchange ex) throws IOException {
		Map<String, String> q = StubServer.query(ex);
		String path = ex.getRequestURI().getPath();
		if (path.equals("/count")) {
			int n = COUNTS.merge(q.get("kind") + "|" + q.get("nid"), 1, Integer::sum);
			StubServer.send(ex, 200, "text/plain", String.valueOf(n));
			return;
		}
		String appid = q.get("appid");
		if (!path.equals("/config") || appid == null || appid.isEmpty()) {
			StubServer.send(ex, 404, "text/plain", "no such app");
			return;
		}
		if (configTime.equals(q.get("timestamp"))) {
			StubServer.send(ex, 200, "application/json", "[\"empty\"]");
			return;
		}
		boolean fullScreen = "128".equals(q.get("adtype"));
		StringBuilder rations = new StringBuilder();
		int priority = 0;
		for (Object[] n : NETWORKS) {
			if (fullScreen && !FULL_SCREEN_TYPES.contains("," + n[0] + ","))
				continue;
			String id = appid + "-" + n[0];
			String key = id;
			if (!n[2].equals("plain")) {
				String[] names = ((String) n[2]).split(",");
				key = obj(names[0], id, names[1], "secret-" + id).toString();
			}
			rations.append(rations.length() == 0 ? "" : ",").append(obj("nid", "n" + id, "type", n[0],
					"nname", n[1], "weight", 10, "priority", ++priority, "testmodel", 0, "key", key));
		}
		Raw white = obj("red", 255, "green", 255, "blue", 255, "alpha", 1);
		Raw black = obj("red", 0, "green", 0, "blue", 0, "alpha", 1);
		Raw extra = obj("cycle_time", 30, "location_on", 0, "transition", 3, "improve_click", 0,
				"closead_on", 0, "adf", 0, "timestamp", configTime, "version", "1", "sdkver", q.get("ver"),
				"package", "", "background_color_rgb", white, "text_color_rgb", black);
		send(ex, obj("extra", extra, "rations", new Raw("[" + rations + "]")));
	}

	/**
	 * The custom ad server. Each kind of ration gets its own form: custom an image banner, house
	 * an icon with text, exchange HTML, premium a GIF-style image page, recommend an app to
	 * download (icon with text, opened in the info dialog).
	 */
	private static void custom(HttpExchange ex) throws IOException {
		if (common(ex))
			return;
		Map<String, String> q = StubServer.query(ex);
		String path = ex.getRequestURI().getPath();
		String nid = q.getOrDefault("nid", "");
		if (q.get("appid") == null || q.get("appid").isEmpty()) {
			StubServer.send(ex, 200, "application/json", "{}");
			return;
		}
		String cid = "c" + (nid.isEmpty() ? q.get("appid") : nid);
		String base = base(ex);
		int adType = path.equals("/exchange") ? 6 : path.equals("/premium") ? 7 : path.equals("/custom") ? 1 : 2;
		boolean app = path.equals("/recommend");
		String link = app ? base + "/app/" + cid + ".apk" : base + "/land?id=" + cid;
		String text = "Ad " + cid + " for " + q.get("appid");
		String html = "<a href='" + link + "'><img src='" + base + "/img?s=320x50&id=" + cid + "'/>" + text + "</a>";
		send(ex, obj("ad_type", adType, "cid", cid, "img_url", base + "/img?s=320x50&id=" + cid,
				"img_url1", base + "/img?s=640x100&id=" + cid, "AppIcon", base + "/img?s=76x76&id=" + cid,
				"AppName", "App " + cid, "redirect_url", link, "AppDes", "The app of " + text,
				"ad_text", adType == 6 ? html : text, "link_type", app ? 2 : 1, "launch_type", 1,
				"AppImage", new Raw("[" + val(base + "/img?s=104x156&id=" + cid) + "]"), "al", app ? 1 : 0,
				"pn", app ? "com.example." + cid.replaceAll("\\W", "") : ""));
	}

	// ---- the networks' APIs

	/** Aduu: POST /v1/adlist (form) gives a picture ad, /v1/evt acknowledges an event. */
	private static void aduu(HttpExchange ex) throws IOException {
		if (common(ex))
			return;
		Map<String, String> f = form(ex);
		String appid = f.getOrDefault("appid", "");
		if (ex.getRequestURI().getPath().equals("/v1/evt")) {
			send(ex, obj("result", f.get("reqid") == null ? "1" : "0"));
		} else if (appid.isEmpty()) {
			send(ex, obj("result", "1", "msg", "no appid"));
		} else {
			String adid = "a" + appid;
			Raw ad = obj("showtype", "2", "adid", adid, "feecode", "0", "feetype", "1", "clicktype", "1",
					"clickcontent", base(ex) + "/land?id=" + adid, "pic", base(ex) + "/img?s=320x50&id=" + adid);
			send(ex, obj("reqid", appid + "-" + f.get("timestamp"), "ads", new Raw("[" + ad + "]")));
		}
	}

	/** Casee: GET /mo/Mogo.ad?_m=getAd&appid= gives an image ad, or "ad is null". */
	private static void casee(HttpExchange ex) throws IOException {
		if (common(ex))
			return;
		String appid = StubServer.query(ex).getOrDefault("appid", "");
		if (appid.isEmpty()) {
			StubServer.send(ex, 200, "text/plain", "ad is null");
			return;
		}
		String adid = "c" + appid;
		send(ex, obj("adid", adid, "adurl", base(ex) + "/land?id=" + adid, "adname", "Casee ad " + adid,
				"url", base(ex) + "/land?id=" + adid, "ulogo", base(ex) + "/img?s=320x50&id=" + adid));
	}

	/** Fractal: POST /ftad/apiadreq (form) gives a picture ad, or for adtype 4 an interstitial. */
	private static void fractal(HttpExchange ex) throws IOException {
		if (common(ex))
			return;
		Map<String, String> f = form(ex);
		String pid = f.getOrDefault("pid", "");
		if (pid.isEmpty()) {
			send(ex, obj("ftad", obj("adcontents", obj("adcontent", new Raw("[]")))));
			return;
		}
		String id = "f" + pid;
		boolean inter = ("," + f.get("adtype") + ",").contains(",4,");
		String img = base(ex) + (inter ? "/img?s=300x250&id=" : "/img?s=320x50&id=") + id;
		Raw ad = obj("adviewtype", inter ? 4 : 3, "adtitle", "Fractal ad " + id, "addesc", "",
				"adviewurl1", img, "adviewurl2", "", "adviewparam1", "", "adviewparam2", "",
				"adclicktype", "1", "adclickslogan", "", "adclickurl1", base(ex) + "/land?id=" + id,
				"adclickurl2", "", "adclickurl3", "", "beacon", base(ex) + "/beacon?id=" + id);
		send(ex, obj("ftad", obj("adcontents", obj("adcontent", new Raw("[" + ad + "]")))));
	}

	/** LmMob: GET /queryad?adu=&sw=&sh= gives an image ad, or nothing. */
	private static void lmMob(HttpExchange ex) throws IOException {
		if (common(ex))
			return;
		Map<String, String> q = StubServer.query(ex);
		String adu = q.getOrDefault("adu", "");
		if (adu.isEmpty()) {
			StubServer.send(ex, 200, "application/json", "");
			return;
		}
		String id = "l" + adu;
		send(ex, obj("type", "3", "showImg", base(ex) + "/img?s=" + q.get("sw") + "x" + q.get("sh") + "&id=" + id,
				"clickUrl", base(ex) + "/land?id=" + id));
	}

	/**
	 * Suizong: POSTs to /mobile/ADServer*API carry their parameters as request headers and get
	 * theirs back in response headers; GetBody answers the ad's HTML.
	 */
	private static void suizong(HttpExchange ex) throws IOException {
		if (common(ex))
			return;
		String path = ex.getRequestURI().getPath();
		String appkey = String.valueOf(ex.getRequestHeaders().getFirst("appkey"));
		String adid = String.valueOf(ex.getRequestHeaders().getFirst("adid"));
		Map<String, String> h = new HashMap<>();
		String body = "";
		if (path.endsWith("/ADServerGetAPI")) {
			if (appkey.isEmpty() || appkey.equals("null")) {
				h.put("status", "2");
				h.put("msg", "no appkey");
			} else {
				h.put("status", "1");
				h.put("adid", "s" + appkey);
				h.put("updatetime", configTime.replace(' ', 'T'));
				h.put("width", ex.getRequestHeaders().getFirst("aw"));
				h.put("height", ex.getRequestHeaders().getFirst("ah"));
				h.put("refresh", "30");
				h.put("imps_url", base(ex) + "/beacon?id=s" + appkey);
				h.put("click_url", base(ex) + "/land?id=s" + appkey);
				h.put("price_type", "1");
				h.put("price", "0");
			}
		} else if (path.endsWith("/ADServerGetBodyAPI")) {
			body = "<a href='" + base(ex) + "/land?id=" + adid + "'><img width='320' height='48' src='" + base(ex)
					+ "/img?s=320x48&id=" + adid + "'/></a>";
		} else {
			h.put("result", "1");
		}
		for (Map.Entry<String, String> e : h.entrySet())
			if (e.getValue() != null)
				ex.getResponseHeaders().set(e.getKey(), e.getValue());
		StubServer.send(ex, 200, "text/html", body);
	}

	/**
	 * WeiQian (port 8090): GET /wqs2s/getad?key=&as= gives an image ad with its view and click
	 * beacons; an ad space named by a link (scheme:...) has that link as its click address.
	 */
	private static void weiQian(HttpExchange ex) throws IOException {
		if (common(ex))
			return;
		Map<String, String> q = StubServer.query(ex);
		String key = q.getOrDefault("key", ""), as = q.getOrDefault("as", "");
		if (key.isEmpty() || as.isEmpty()) {
			send(ex, obj("status", "error", "message", "no publisher id"));
			return;
		}
		String id = "w" + as;
		Raw view = obj("type", "view", "url", base(ex) + "/beacon?kind=view&id=" + id);
		Raw click = obj("type", "click", "url", base(ex) + "/beacon?kind=click&id=" + id);
		Raw ad = obj("type", "image", "url", base(ex) + "/img?s=320x50&id=" + id,
				"clickUrl", as.matches("[a-z]+:.+") ? as : base(ex) + "/land?id=" + id, "beacons", new Raw("[" + view + "," + click + "]"));
		send(ex, obj("status", "ok", "ads", new Raw("[" + ad + "]")));
	}

	// ---- what every ad host serves: images, landing pages, beacons, app files

	/** Answers /img, /land, /beacon and /app/ requests; false for any other path. */
	private static boolean common(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = StubServer.query(ex);
		String id = q.getOrDefault("id", "");
		if (path.equals("/img")) {
			String[] s = q.getOrDefault("s", "320x50").split("x");
			BufferedImage img = new BufferedImage(Integer.parseInt(s[0]), Integer.parseInt(s[1]),
					BufferedImage.TYPE_INT_RGB);
			int rgb = (ex.getRequestHeaders().getFirst("Host") + id).hashCode() & 0x7f7f7f;
			for (int y = 0; y < img.getHeight(); y++)
				for (int x = 0; x < img.getWidth(); x++)
					img.setRGB(x, y, rgb);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			// not image/png: the JVM's URL.getContent() would hand the adapters an image producer
			// where Android hands them the stream they read
			StubServer.send(ex, 200, "application/octet-stream", png.toByteArray());
		} else if (path.equals("/land")) {
			StubServer.send(ex, 200, "text/html", "<html><body><h1>Ad " + id.replaceAll("[<>&'\"]", "")
					+ "</h1></body></html>");
		} else if (path.equals("/beacon")) {
			StubServer.send(ex, 200, "text/plain", "1");
		} else if (path.startsWith("/app/")) {
			StubServer.send(ex, 200, "application/vnd.android.package-archive",
					path.getBytes(StandardCharsets.UTF_8));
		} else {
			return false;
		}
		return true;
	}

	private static String base(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host");
	}

	/** The form parameters of a POST body. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> m = new HashMap<>();
		for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static void send(HttpExchange ex, Raw json) throws IOException {
		StubServer.send(ex, 200, "application/json", json.toString());
	}

	// ---- a little JSON writing

	/** JSON text that is written as it is. */
	private record Raw(String json) {
		@Override
		public String toString() {
			return json;
		}
	}

	/** A JSON object from name, value pairs: strings are quoted, numbers and Raw written as they are. */
	private static Raw obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			b.append(i == 0 ? "" : ",").append(val(kv[i])).append(':').append(val(kv[i + 1]));
		return new Raw(b.append('}').toString());
	}

	private static String val(Object v) {
		if (!(v instanceof String))
			return String.valueOf(v);
		StringBuilder b = new StringBuilder("\"");
		for (char c : ((String) v).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}
}
