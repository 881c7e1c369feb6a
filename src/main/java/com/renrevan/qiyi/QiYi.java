/*
 * Fetches video listings and stream addresses from a remote API. getList requests an album's
 * listing through Common.getHtmlByProxy and parses the XML reply with a SAX reader whose
 * ListHandler collects the VideoInfo entries. getVideoUrl fetches a page and extracts the first
 * stream address with a regex. Both methods swallow exceptions.
 */
package com.renrevan.qiyi;

import com.renrevan.dayday.Common;
import com.renrevan.dayday.VideoInfo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class QiYi {
	public static ArrayList<VideoInfo> getList(String leid) {
		ArrayList<VideoInfo> list = new ArrayList<>();
		String url="http://iface.qiyi.com/api/iface3?key=YOUR_API_KEY&album_id="+leid+"&tv_id=&network=1&ua=samsung-GT-I9100&os=2.3.5&version=2.1";
    	System.out.println(url);
    	String content=Common.getHtmlByProxy(url,false);
    	
		try{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser sp = factory.newSAXParser();
			XMLReader reader = sp.getXMLReader();
			// Do not resolve external entities from the remote document
			try {
				// A reader that does not support these features throws here; that is ignored and
				// parsing continues with its defaults.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			ListHandler listh = new ListHandler();
			reader.setContentHandler(listh);
			reader.parse(new InputSource(new StringReader(content)));
			// Any failure, including null content, lands in the empty catch, so the caller gets
			// the empty list created above.
			list=listh.vlist;
		}catch(Exception e){
			
		}
		return list;
	}
	public static String getVideoUrl(String vid) {
		String videourl = null;
		String content = Common.getHtmlByProxy(vid, false);
		try {
			// The lazy match stops at the first closing quote, so the input "l":"abc","m":"x"
			// yields abc; with no match the method returns null.
			Pattern p = Pattern.compile("\"l\":\"([\\S]+?)\"");
			Matcher match = p.matcher(content);
			if (match.find()) {
				videourl = match.group(1);
			}
		} catch (Exception e) {
		}
		return videourl;
	}
}
