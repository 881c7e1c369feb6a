/*
 * Stand-in for the Umeng update server (an outside service; its SDK stand-in is in
 * stubs/java/com/umeng). update.umeng.example/check?package=&versionCode= compares the caller's
 * version with the latest one held in update.properties and answers, as properties, update=Yes
 * with the newer version's name, notes and download path, or update=No. Not part of the app.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

public class UmengServer {
	/** The latest version held: update.properties, read again on each start. */
	public static final Properties LATEST = new Properties();

	static void register() throws IOException {
		LATEST.clear();
		try (Reader r = Files.newBufferedReader(Paths.get("stubs/server/update.properties"))) {
			LATEST.load(r);
		}
		StubServer.route(UmengServer::update, "update.umeng.example");
	}

	private static void update(HttpExchange ex) throws IOException {
		Map<String, String> q = StubServer.query(ex);
		boolean newer = LATEST.getProperty("package").equals(q.get("package"))
				&& Integer.parseInt(LATEST.getProperty("versionCode")) > Integer.parseInt(q.get("versionCode"));
		Properties answer = new Properties();
		answer.setProperty("update", newer ? "Yes" : "No");
		if (newer)
			for (String key : new String[] { "versionName", "notes", "path" })
				answer.setProperty(key, LATEST.getProperty(key));
		StringWriter out = new StringWriter();
		answer.store(out, null);
		StubServer.send(ex, 200, "text/plain", out.toString());
	}
}
