/*
 * A SAX handler for QQ's geturl and getclist answers: videourl is the text of the first "url"
 * element (getclist's is the file's address without a query), or null when there is none.
 */
package com.renrevan.qq;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class QQVideoUrlHandler extends DefaultHandler {
	public String videourl;
	private StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("url") && videourl == null)
			videourl = text.toString().trim();
	}
}
