/*
 * Stand-in for the Umeng update and feedback servers (outside services; their SDK stand-ins are in
 * stubs/java/com/umeng). update.umeng.example/check?package=&versionCode= compares the caller's
 * version with the latest one held in update.properties and answers, as properties, update=Yes
 * with the newer version's name, notes and download path, or update=No. A POST to
 * feedback.umeng.example/feedback?package= records its body in FEEDBACK. Not part of the app.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UmengServer {
	/** The latest version held: update.properties, read again on each start. */
	public static final Properties LATEST = new Properties();
	/** The feedback received, as "package: text". */
	public static final List<String> FEEDBACK = Collections.synchronizedList(new ArrayList<>());

	static void register() throws IOException {
		LATEST.clear();
		try (Reader r = Files.newBufferedReader(Paths.get("stubs/server/update.properties"))) {
			LATEST.load(r);
		}
		StubServer.route(UmengServer::update, "update.umeng.example");
		StubServer.route(UmengServer::feedback, "feedback.umeng.example");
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

	private static void feedback(HttpExchange ex) throws IOException {
		String pkg = StubServer.query(ex).get("package");
		if (!ex.getRequestMethod().equals("POST") || pkg == null) {
			StubServer.send(ex, 400, "text/plain", "post feedback with its package");
			return;
		}
		FEEDBACK.add(pkg + ": " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		StubServer.send(ex, 200, "text/plain", "ok");
	}
}
