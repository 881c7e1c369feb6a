/*
 * A SAX handler for QQ's getkey answer: key is the text of the "key" element, or null when the
 * answer has none.
 */
package com.renrevan.qq;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class GetKeyHandler extends DefaultHandler {
	public String key;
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
		if (qName.equals("key") && text.toString().trim().length() > 0)
			key = text.toString().trim();
	}
}
