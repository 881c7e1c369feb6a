/*
 * Stand-in for the video sites and the app server's episode answers (see StubServer): the episode
 * lists (the app server's videolist.php, Sohu's JSON, QiYi's XML), QQ's geturl, getclist and getkey
 * answers, the QQ variety months and per-month columns, the Youku, QiYi and LeTV address pages,
 * the app's remote.php proxy (answered in-process from the same pages) and the media files, all
 * computed from catalog.tsv and the request. Not part of the app.
 *
 * Episode n of album id is "id_n", part p of a QQ variety episode "id_n_p". Media files live at
 * http://vod.media.example/{site}/{key}.{mp4|flv}; QQ's .flv needs the vkey that getkey gives, and
 * Sohu's addresses carry "iplimit", which the app strips, or there is no file. Files are served
 * at a modest rate and honour Range, so a download can be paused and resumed.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SiteServer {
	static final String MEDIA = "http://vod.media.example/";
	static final Pattern KEY = Pattern.compile("(\\d+)_(\\d+)(?:_(\\d+))?");

	static void register() {
		StubServer.route(SiteServer::handle, "video.site.example", "server2.site.example", "video.proxy.example",
				"server2.proxy.example", "m.yule.sohu.com", "iface.qiyi.com", "cache.video.qiyi.com",
				"vv.video.qq.com", "v.qq.com", "v.youku.com", "m.letv.com");
		StubServer.route(SiteServer::media, "vod.media.example");
	}

	static void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		URI uri = ex.getRequestURI();
		if (uri.getPath().equals("/levideo/remote.php") && host.endsWith(".proxy.example")) {
			uri = URI.create(StubServer.query(ex).get("url"));
			host = uri.getHost();
		}
		String body = answer(host, uri.getPath(), params(uri.getRawQuery()));
		if (body == null)
			StubServer.send(ex, 404, "text/plain", "not found");
		else
			StubServer.send(ex, 200, "text/plain; charset=utf-8", body);
	}

	static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				String[] p = kv.split("=", 2);
				m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8),
						p.length < 2 ? "" : URLDecoder.decode(p[1], StandardCharsets.UTF_8));
			}
		return m;
	}

	/** The page at host and path, or null when there is none. */
	static String answer(String host, String path, Map<String, String> q) {
		Matcher m;
		switch (host) {
		case "video.site.example":
		case "server2.site.example":
			if (path.equals("/levideo/videolist.php"))
				return videolist(q.get("id"), Integer.parseInt(q.get("site")));
			if (path.equals("/levideo/varietymonth_new.php"))
				return months(ContentServer.album(q.get("columnid")));
			return null;
		case "m.yule.sohu.com":
			return path.equals("/client/tv/listvideo.action") ? sohuList(q) : null;
		case "iface.qiyi.com":
			return path.equals("/api/iface3") ? qiyiList(ContentServer.album(q.get("album_id"))) : null;
		case "cache.video.qiyi.com":
			return (m = Pattern.compile("/m/([\\d_]+)/").matcher(path)).matches() && album(m.group(1), 4) != null
					? "{\"data\":{\"vid\":\"" + m.group(1) + "\",\"vp\":{\"l\":\"" + file(4, m.group(1)) + "\"}}}"
					: null;
		case "m.letv.com":
			return (m = Pattern.compile("/play/([\\d_]+)\\.html").matcher(path)).matches() && album(m.group(1), 0) != null
					? "<html><body>\n<p>\n" + file(0, m.group(1)) + "\n</p>\n</body></html>"
					: null;
		case "v.youku.com":
			if (!(m = Pattern.compile("/player/getPlayList/VideoIDS/([\\d_]+)(/ctype/mv)?").matcher(path)).matches())
				return null;
			ContentServer.Album a = album(m.group(1), 2);
			// An MV is listed only when asked for as one, and a video only when not.
			if (a == null || (a.type == 5) != (m.group(2) != null))
				return "{\"data\":[{\"error\":-6,\"error_msg\":\"not found\"}]}";
			return "{\"data\":[{\"videoid\":\"" + m.group(1) + "\",\"url\":\"" + file(2, m.group(1)) + "\"}]}";
		case "vv.video.qq.com":
			return qq(path, q);
		case "v.qq.com":
			return (m = Pattern.compile("/json/android/columnrelate/(\\d+)/(\\d{4}-\\d{2})\\.json").matcher(path))
					.matches() ? column(ContentServer.album(m.group(1)), m.group(2)) : null;
		}
		return null;
	}

	/** The album of key when it is an episode (or part) of an album of the given site, else null. */
	static ContentServer.Album album(String key, int site) {
		Matcher m = KEY.matcher(key == null ? "" : key);
		if (!m.matches())
			return null;
		ContentServer.Album a = ContentServer.album(m.group(1));
		int n = Integer.parseInt(m.group(2));
		if (a == null || a.site != site || n < 1 || n > a.episodes)
			return null;
		return m.group(3) == null || Integer.parseInt(m.group(3)) <= parts(n) ? a : null;
	}

	/** A QQ variety episode comes in two parts when its number is a multiple of three. */
	static int parts(int n) {
		return n % 3 == 0 ? 2 : 1;
	}

	static String file(int site, String key) {
		return MEDIA + site + "/" + key + ".mp4";
	}

	static String label(ContentServer.Album a, int n) {
		if (a.episodes == 1)
			return a.title;
		return a.type == 4 ? "第" + n + "期" : "《" + a.title + "》第" + n + "集";
	}

	/** What getFlvUrl takes as the address of an episode of the given site. */
	static String vid(int site, String key) {
		switch (site) {
		case 0:
			return "http://m.letv.com/play/" + key + ".html";
		case 5:
			return file(5, key);
		}
		return key;
	}

	/** The app server's list, in QiYi's format: an album's episodes, or a QQ cover's parts. */
	static String videolist(String id, int site) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><root>");
		Matcher m = KEY.matcher(id);
		if (m.matches() && m.group(3) == null && album(id, site) != null) {
			int n = Integer.parseInt(m.group(2));
			for (int p = 1; p <= parts(n); p++)
				video(sb, label(album(id, site), n) + "(" + p + ")", vid(site, id + "_" + p));
		} else {
			ContentServer.Album a = ContentServer.album(id);
			if (a != null && a.site == site)
				for (int n = 1; n <= a.episodes; n++)
					video(sb, label(a, n), vid(site, id + "_" + n));
		}
		return sb.append("</root>").toString();
	}

	static void video(StringBuilder sb, String num, String vid) {
		sb.append("<video><num>").append(ContentServer.xml(num)).append("</num><vid>").append(ContentServer.xml(vid))
				.append("</vid></video>");
	}

	static String qiyiList(ContentServer.Album a) {
		if (a == null || a.site != 4)
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root><code>A00001</code></root>";
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><root><code>A00000</code><videos>");
		for (int n = 1; n <= a.episodes; n++)
			video(sb, label(a, n), "http://cache.video.qiyi.com/m/" + a.id + "_" + n + "/");
		return sb.append("</videos></root>").toString();
	}

	static String sohuList(Map<String, String> q) {
		ContentServer.Album a = ContentServer.album(q.get("id"));
		int p = Integer.parseInt(q.getOrDefault("p", "1")), size = Integer.parseInt(q.getOrDefault("n", "20"));
		StringBuilder sb = new StringBuilder("[");
		if (a != null && a.site == 3)
			for (int n = (p - 1) * size + 1; n <= Math.min(p * size, a.episodes); n++)
				sb.append(sb.length() > 1 ? "," : "").append("{\"videoTitle\":\"").append(label(a, n))
						.append("\",\"playOrder\":").append(n).append(",\"mobileUrl\":\"")
						.append(MEDIA + "3/iplimit" + a.id + "_" + n + ".mp4").append("\"}");
		return sb.append("]").toString();
	}

	/** A QQ variety episode n is shown weekly from the first Friday of the album's year. */
	static LocalDate date(ContentServer.Album a, int n) {
		LocalDate d = LocalDate.of(Integer.parseInt(a.year), 1, 1);
		return d.plusDays((12 - d.getDayOfWeek().getValue()) % 7).plusWeeks(n - 1);
	}

	static String months(ContentServer.Album a) {
		Set<String> months = new LinkedHashSet<>();
		if (a != null && a.site == 1 && a.type == 4)
			for (int n = 1; n <= a.episodes; n++)
				months.add(date(a, n).toString().substring(0, 7));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><root>");
		for (String month : months)
			sb.append("<month>").append(month).append("</month>");
		return sb.append("</root>").toString();
	}

	static String column(ContentServer.Album a, String month) {
		if (a == null || a.site != 1 || a.type != 4)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int n = 1; n <= a.episodes; n++)
			if (date(a, n).toString().startsWith(month))
				sb.append(sb.length() > 0 ? "," : "").append("{\"date\":\"").append(date(a, n))
						.append("\",\"sectitle\":\"").append(label(a, n)).append("\",\"coverid\":\"").append(a.id)
						.append("_").append(n).append("\"}");
		return sb.length() == 0 ? null : "{\"items\":[" + sb + "]}";
	}

	/**
	 * QQ: geturl gives the file of a vid whose last number is odd; the others only through getclist
	 * (a .flv without query) and the key from getkey for "{vid}.flv".
	 */
	static String qq(String path, Map<String, String> q) {
		String vid = q.get("vid");
		String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?><root>";
		if (album(vid, 1) == null)
			return head + "<s>f</s><em>62</em></root>";
		boolean direct = Integer.parseInt(vid.substring(vid.lastIndexOf('_') + 1)) % 2 == 1;
		switch (path) {
		case "/geturl":
			return direct ? head + "<s>o</s><vd><vi><url>" + file(1, vid) + "</url></vi></vd></root>"
					: head + "<s>f</s><em>85</em></root>";
		case "/getclist":
			return head + "<s>o</s><vi><vid>" + vid + "</vid><ci><url>" + MEDIA + "1/" + vid + ".flv</url></ci></vi></root>";
		case "/getkey":
			return (vid + ".flv").equals(q.get("filename")) ? head + "<s>o</s><key>" + vkey(vid) + "</key></root>"
					: head + "<s>f</s><em>64</em></root>";
		}
		return null;
	}

	static String vkey(String vid) {
		return Integer.toHexString((vid + ".flv#vkey").hashCode());
	}

	static void media(HttpExchange ex) throws IOException {
		Matcher m = Pattern.compile("/(\\d)/([\\d_]+)\\.(mp4|flv)").matcher(ex.getRequestURI().getPath());
		if (!m.matches() || album(m.group(2), Integer.parseInt(m.group(1))) == null
				|| m.group(3).equals("flv") && !m.group(1).equals("1")) {
			StubServer.send(ex, 404, "text/plain", "not found");
			return;
		}
		String key = m.group(2);
		if (m.group(3).equals("flv") && !vkey(key).equals(params(ex.getRequestURI().getRawQuery()).get("vkey"))) {
			StubServer.send(ex, 403, "text/plain", "forbidden");
			return;
		}
		int size = 96 * 1024 + Math.abs(key.hashCode() % 64) * 1024, from = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher r = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
		if (r.matches())
			from = (int) Math.min(Long.parseLong(r.group(1)), size);
		if (from == size) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
			StubServer.send(ex, 416, "text/plain", new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", m.group(3).equals("flv") ? "video/x-flv" : "video/mp4");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (from > 0)
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
		ex.sendResponseHeaders(from > 0 ? 206 : 200, size - from);
		byte[] buf = new byte[4 * 1024];
		try (OutputStream os = ex.getResponseBody()) {
			for (int i = from; i < size;) {
				int len = Math.min(buf.length, size - i);
				for (int k = 0; k < len; k++)
					buf[k] = content(key, i + k);
				os.write(buf, 0, len);
				os.flush();
				i += len;
				Thread.sleep(25);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Byte i of the file of key. */
	static byte content(String key, int i) {
		return (byte) (i * 31 + key.hashCode() + (i >> 8));
	}
}
