/*
 * A SAX handler for the app server's varietymonth_new.php answer: months holds the text of each
 * "month" element in order, and is empty, not null, when there are none.
 */
package com.renrevan.qq;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class VarietyMonth extends DefaultHandler {
	public ArrayList<String> months = new ArrayList<String>();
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
		if (qName.equals("month"))
			months.add(text.toString().trim());
	}
}
