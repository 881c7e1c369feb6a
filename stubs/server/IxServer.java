/*
 * Stand-in for the IxriLix ad server (an outside ad service, not rebuilt here; see StubServer).
 * Its data: an ad space whose id contains "video" gets a video ad, one containing "html5" an HTML5
 * full-screen ad, any other a JPG full-screen ad. Each answer is built from the request: addresses
 * point back at the host that was asked, the "fc" counter is the request's plus one, and the
 * image, page and video are made from the ad space id. Every request is recorded in HITS; the
 * others (tracks, clicks) are answered with an empty 200. Not part of the app.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class IxServer {
	/** The recorded hits, as "path?query". */
	public static final List<String> HITS = Collections.synchronizedList(new ArrayList<>());

	static void register() {
		StubServer.route(IxServer::handle, "adserver.example", "debug.adserver.example");
	}

	private static void handle(HttpExchange ex) throws IOException {
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		String path = ex.getRequestURI().getPath();
		String id = path.replaceAll("^.*/|\\.\\w+$", "");
		String q = ex.getRequestURI().getRawQuery();
		HITS.add(q == null ? path : path + "?" + q);
		if (path.equals("/a.htm"))
			answerAd(ex, base, StubServer.query(ex));
		else if (path.startsWith("/img/")) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.8f, 0.9f);
			for (int y = 0; y < 64; y++)
				for (int x = 0; x < 64; x++)
					img.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			StubServer.send(ex, 200, "image/jpeg", out.toByteArray());
		} else if (path.startsWith("/h5/"))
			StubServer.send(ex, 200, "text/html", "<html><body><a href=\"" + base + "/click/" + id + "\">IxriLix "
					+ id + "</a></body></html>");
		else if (path.startsWith("/video/"))
			StubServer.send(ex, 200, "video/mp4", ("IxriLix video " + id + "\n").repeat(64));
		else
			StubServer.send(ex, 200, "text/plain", "");
	}

	private static void answerAd(HttpExchange ex, String base, Map<String, String> q) throws IOException {
		String aid = q.getOrDefault("aid", "");
		if (aid.isEmpty()) {
			StubServer.send(ex, 404, "text/plain", "no ad space");
			return;
		}
		int fc = q.getOrDefault("fc", "").matches("\\d+") ? Integer.parseInt(q.get("fc")) : 0;
		StringBuilder json = new StringBuilder("{\"fc\":\"" + (fc + 1) + "\"");
		add(json, "reportBaseUrl", base + "/track/" + aid + "?e=");
		add(json, "adClickUrl", base + "/click/" + aid);
		add(json, "thdClkTrack", base + "/thd/clk1/" + aid + ";" + base + "/thd/clk2/" + aid);
		if (aid.contains("video")) {
			add(json, "adType", "VIDEO");
			add(json, "videoAddr", base + "/video/" + aid + ".mp4");
			for (String e : new String[] { "Started", "Ended", "Closed" })
				add(json, "video" + e + "Track", base + "/thd/" + e.toLowerCase() + "1/" + aid + ";" + base + "/thd/"
						+ e.toLowerCase() + "2/" + aid);
		} else {
			boolean html5 = aid.contains("html5");
			add(json, "adType", html5 ? "HTML5" : "JPG");
			add(json, "imgAddr", base + (html5 ? "/h5/" + aid + ".htm" : "/img/" + aid + ".jpg"));
			add(json, "refTime", "3");
			add(json, "thdImpTrack", base + "/thd/imp1/" + aid + ";" + base + "/thd/imp2/" + aid);
		}
		StubServer.send(ex, 200, "application/json", json.append('}').toString());
	}

	private static void add(StringBuilder json, String key, String value) {
		json.append(",\"").append(key).append("\":\"").append(value).append('"');
	}
}
