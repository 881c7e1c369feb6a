/*
 * Stand-in for the app's own content server (see StubServer): the recommended, category and
 * search lists in the app's list XML, and the cover images, all computed from catalog.tsv and
 * the request. Not part of the app.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

class ContentServer {
	static final int PAGE = 30;
	static final String COVERS = "http://video.videosite.example/levideo/pic/";
	static List<Album> catalog;

	static class Album {
		String id, title, actor, director, area, genre, year, singer, intro;
		int type, site, episodes;
	}

	static void register() throws IOException {
		catalog = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("stubs/server/catalog.tsv"))) {
			if (line.startsWith("#"))
				continue;
			String[] f = line.split("\t", -1);
			Album a = new Album();
			a.id = f[0];
			a.title = f[1];
			a.actor = f[2];
			a.director = f[3];
			a.type = Integer.parseInt(f[4]);
			a.area = f[5];
			a.genre = f[6];
			a.year = f[7];
			a.singer = f[8];
			a.site = Integer.parseInt(f[9]);
			a.episodes = Integer.parseInt(f[10]);
			a.intro = f[11];
			catalog.add(a);
		}
		StubServer.route(ContentServer::handle, "video.videosite.example", "server2.videosite.example",
				"video.example", "server2.example");
	}

	static Album album(String id) {
		for (Album a : catalog)
			if (a.id.equals(id))
				return a;
		return null;
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
		Matcher m;
		if ((m = Pattern.compile("/levideo/rec_(\\d+)\\.html").matcher(path)).matches())
			list(ex, Integer.parseInt(m.group(1)), a -> true);
		else if ((m = Pattern.compile("/levideo/list_(\\d+)_(\\d+)_([^_]*)_([^_]*)_([^_]*)_([^_]*)\\.html")
				.matcher(path)).matches()) {
			int type = Integer.parseInt(m.group(1));
			String genre = m.group(3).replace("RandB", "R&B"), area = m.group(4), year = m.group(5),
					singer = m.group(6);
			list(ex, Integer.parseInt(m.group(2)), a -> a.type == type
					&& (genre.isEmpty() || a.genre.equals(genre))
					&& (area.isEmpty() || a.area.equals(area)
							|| area.equals("港台") && (a.area.equals("香港") || a.area.equals("台湾")))
					&& (year.isEmpty() || a.year.equals(year)
							|| year.equals("lt2000") && Integer.parseInt(a.year) < 2000)
					&& (singer.isEmpty() || a.singer.equals(singer)));
		} else if ((m = Pattern.compile("/levideo/search_(.*)_(\\d+)_(name|actor|intro)\\.html").matcher(path))
				.matches()) {
			String key = m.group(1), by = m.group(3);
			list(ex, Integer.parseInt(m.group(2)), a -> !key.isEmpty()
					&& (by.equals("name") ? a.title : by.equals("actor") ? a.actor : a.intro).contains(key));
		} else if ((m = Pattern.compile("/levideo/pic/(\\w+)\\.png").matcher(path)).matches()
				&& album(m.group(1)) != null)
			StubServer.send(ex, 200, "image/png", png(Integer.parseInt(m.group(1)) * 0x3b5f17 & 0xffffff));
		else
			StubServer.send(ex, 404, "text/plain", "not found");
	}

	/** One page of the albums that match, with their total. */
	static void list(HttpExchange ex, int page, Predicate<Album> match) throws IOException {
		List<Album> found = new ArrayList<>();
		for (Album a : catalog)
			if (match.test(a))
				found.add(a);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><root><total>")
				.append(found.size()).append("</total>");
		for (Album a : found.subList(Math.min(page * PAGE, found.size()), Math.min((page + 1) * PAGE, found.size())))
			sb.append("<video><vid>").append(a.id).append("</vid><title>").append(xml(a.title))
					.append("</title><actor>").append(xml(a.actor)).append("</actor><director>")
					.append(xml(a.director)).append("</director><type>").append(a.type).append("</type><area>")
					.append(a.area).append("</area><picurl>").append(COVERS).append(a.id)
					.append(".png</picurl><videoid>").append(a.id).append("</videoid><year>").append(a.year)
					.append("</year><intro>").append(xml(a.intro)).append("</intro><site>").append(a.site)
					.append("</site></video>");
		StubServer.send(ex, 200, "text/xml; charset=utf-8", sb.append("</root>").toString());
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;");
	}

	/** A small solid PNG of the given colour. */
	static byte[] png(int rgb) throws IOException {
		int w = 30, h = 40;
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int o = y * (1 + 3 * w) + 1 + 3 * x;
				raw[o] = (byte) (rgb >> 16);
				raw[o + 1] = (byte) (rgb >> 8);
				raw[o + 2] = (byte) rgb;
			}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		byte[] buf = new byte[raw.length + 64];
		byte[] idat = java.util.Arrays.copyOf(buf, d.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8),
				(byte) data.length });
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
