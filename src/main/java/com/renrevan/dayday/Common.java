package com.renrevan.dayday;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.adsmogo.adview.AdsMogoLayout;
import com.renrevan.qiyi.QiYi;
import com.renrevan.sohu.Sohu;

/**
 * Shared helpers of the screens: the tab bar, the exit confirmation, HTTP fetches, the cover
 * cache, file names and the episode lists.
 */
public class Common {
	/** True while external storage is mounted and writable; refreshed by clearCache and new Common. */
	public static boolean sdok;
	static final String CACHE_DIR = "/sdcard/ppcache/";
	/** Covers older than this are removed by clearCache. */
	static final long CACHE_AGE = 7L * 24 * 60 * 60 * 1000;
	private Context context;

	public Common(Context ctx) {
		context = ctx;
		checkSd();
	}

	private static void checkSd() {
		sdok = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Tab i opens targets[i]; the screen's own tab does nothing. */
	public void setMenuListener(LinearLayout[] tabs, final Class<?>[] targets) {
		for (int i = 0; i < tabs.length; i++) {
			final Class<?> target = targets[i];
			tabs[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!target.isInstance(context))
						context.startActivity(new Intent(context, target));
				}
			});
		}
	}

	/** Back on a tab: asks, then stops the download service and closes every screen. */
	public void backKey() {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle("退出确认");
		ad.setMessage("是否退出？");
		ad.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				context.stopService(new Intent(context, DownService.class));
				context.sendBroadcast(new Intent(context.getString(R.string.exitFilter)));
			}
		});
		ad.setNegativeButton("取消", null);
		ad.show();
	}

	/**
	 * The body of url as text, or null on any failure. asBrowser asks for a browser's User-Agent, for
	 * the video sites' own pages.
	 */
	public static String getHtml(String url, boolean asBrowser) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(encodeNonAscii(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (asBrowser)
				conn.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows NT 6.1; rv:8.0) Gecko/20100101 Firefox/8.0");
			if (conn.getResponseCode() != 200)
				return null;
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) > 0)
				bos.write(buf, 0, len);
			is.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** url with its non-ASCII characters percent-encoded as UTF-8, as a browser sends them. */
	static String encodeNonAscii(String url) throws java.io.UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (char c : url.toCharArray())
			sb.append(c < 128 ? String.valueOf(c) : URLEncoder.encode(String.valueOf(c), "UTF-8"));
		return sb.toString();
	}

	/** Like getHtml, through the app's two proxies first and then directly. */
	public static String getHtmlByProxy(String url, boolean asBrowser) {
		String content = getHtml("http://video.proxy.example/levideo/remote.php?url="
				+ URLEncoder.encode(url), asBrowser);
		if (content == null)
			content = getHtml("http://server2.proxy.example/levideo/remote.php?url="
					+ URLEncoder.encode(url), asBrowser);
		if (content == null)
			content = getHtml(url, asBrowser);
		return content;
	}

	/** Checks the storage and removes covers older than CACHE_AGE from the cache folder. */
	public static void clearCache() {
		checkSd();
		File[] files = new File(CACHE_DIR).listFiles();
		if (files == null)
			return;
		long now = System.currentTimeMillis();
		for (File f : files)
			if (now - f.lastModified() > CACHE_AGE)
				f.delete();
	}

	public static void ShowHelp(Context context) {
		View help = LayoutInflater.from(context).inflate(R.layout.help, null);
		new AlertDialog.Builder(context).setTitle("帮助").setView(help)
				.setPositiveButton("确定", null).show();
	}

	/** A map sent through an Intent may come back as a plain HashMap. */
	public static MyHashMap<String, Object> hash2my(HashMap<String, Object> m) {
		MyHashMap<String, Object> my = new MyHashMap<String, Object>();
		my.putAll(m);
		return my;
	}

	/** title with the characters a file system refuses replaced, plus "." and ext. */
	public static String ProduceFilename(String title, String ext) {
		return title.replaceAll("[\\\\/:*?\"<>|\\s]", "_") + "." + ext;
	}

	/**
	 * The episodes of an album: Sohu (3) and QiYi (4) from their sites, the others from the app's
	 * server, in QiYi's list format.
	 */
	public static ArrayList<VideoInfo> getVideoList(String id, int site, int type,
			Context ctx, String title) {
		switch (site) {
		case 3:
			return Sohu.getList(id, type);
		case 4:
			return QiYi.getList(id);
		}
		String query = "/levideo/videolist.php?id=" + URLEncoder.encode(id) + "&site=" + site
				+ "&type=" + type;
		String content = getHtml("http://video.site.example" + query, false);
		if (content == null)
			content = getHtml("http://server2.site.example" + query, false);
		if (content == null)
			return null;
		try {
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			com.renrevan.qiyi.ListHandler listh = new com.renrevan.qiyi.ListHandler();
			reader.setContentHandler(listh);
			reader.parse(new InputSource(new StringReader(content)));
			return listh.vlist;
		} catch (Exception e) {
			return null;
		}
	}

	/** The ad mediation's id of this app (a placeholder). */
	static final String ADSMOGO_APP_ID = "YOUR_ADSMOGO_APP_ID";

	public static void LoadAd(Activity activity, LinearLayout container) {
		container.addView(new AdsMogoLayout(activity, ADSMOGO_APP_ID, 2, false), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public static void Destroy(Activity activity) {
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.ad);
		if (container == null)
			return;
		for (int i = container.getChildCount() - 1; i >= 0; i--)
			if (container.getChildAt(i) instanceof AdsMogoLayout) {
				((AdsMogoLayout) container.getChildAt(i)).clearThread();
				container.removeViewAt(i);
			}
	}
}
