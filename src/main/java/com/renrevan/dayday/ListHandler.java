/*
 * A SAX handler that builds a list of Video objects from the server's XML. A "root" start tag
 * creates a fresh list, and each "video" start tag creates a new Video. Child elements fill that
 * Video's fields, and the closing "video" tag adds it to the list. A "total" element sets total.
 * Text is collected in chunks and joined when each element ends.
 */
package com.renrevan.dayday;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ListHandler extends DefaultHandler{
	int total;
	ArrayList<Video> videos;
	/**
	 * Cleared at every start and end tag, so the joined text belongs to the element just closed.
	 */
	ArrayList<String> temparr=new ArrayList<String>();
	String tempName;
	Video video;
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		// text of one element may arrive in several chunks
		String tempStr=new String(ch,start,length);
		temparr.add(tempStr);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		StringBuffer sb=new StringBuffer();
		for(String s:temparr){
			sb.append(s);
		}
		String content=sb.toString();
		// Drops carriage returns, newlines and tabs, so "\n\tAbc\n" becomes "Abc"; spaces are
		// kept.
		content=content.replaceAll("[\\r\\n\\t]+?", "");
		temparr.clear();
		if(qName.equals("vid")){
			video.vid=content;
		}else if(qName.equals("title")){
			video.title=content;
		}else if(qName.equals("actor")){
			video.actor=content;
		}else if(qName.equals("director")){
			video.director=content;
		}else if(qName.equals("type")){
			// "type", "site" and "total" go through Integer.parseInt; non-numeric text throws
			// NumberFormatException and ends the parse.
			video.type=Integer.parseInt(content);
		}else if(qName.equals("area")){
			video.area=content;
		}else if(qName.equals("picurl")){
			video.picurl=content;
		}else if(qName.equals("videoid")){
			video.videoid=content;
		}else if(qName.equals("year")){
			video.year=content;
		}else if(qName.equals("intro")){
			video.intro=content;
		}else if(qName.equals("site")){
			video.site=Integer.parseInt(content);
		}else if(qName.equals("video")){
			// A Video joins the list only when its closing tag is reached.
			videos.add(video);
		}else if(qName.equals("total")){
			total=Integer.parseInt(content);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		tempName=qName;
		// Whitespace between the previous tag and this one is no part of this element's text.
		temparr.clear();
		// A "root" start tag replaces any earlier list, so one parse yields one list.
		if(tempName.equals("root")){
			videos=new ArrayList<Video>();
		}
		if(tempName.equals("video")){
			video=new Video();
		}
	}
	

}
