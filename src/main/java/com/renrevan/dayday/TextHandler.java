package com.renrevan.dayday;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers that read element texts: text holds the characters since the last start
 * tag, so at an end tag of a leaf element it is that element's text.
 */
public class TextHandler extends DefaultHandler {
	protected StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}
}
