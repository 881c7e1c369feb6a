/*
 * A SAX handler for an album's episode list: each "video" element becomes a VideoInfo whose num
 * and vid are the texts of its "num" and "vid" children, added to vlist when it closes.
 */
package com.renrevan.qiyi;

import java.util.ArrayList;

import org.xml.sax.Attributes;

import com.renrevan.dayday.TextHandler;
import com.renrevan.dayday.VideoInfo;

public class ListHandler extends TextHandler {
	public ArrayList<VideoInfo> vlist = new ArrayList<VideoInfo>();
	private VideoInfo video;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equals("video"))
			video = new VideoInfo();
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("num"))
			video.num = text.toString().trim();
		else if (qName.equals("vid"))
			video.vid = text.toString().trim();
		else if (qName.equals("video"))
			vlist.add(video);
	}
}
