/*
 * A SAX handler for the app server's sohumonth.php answer: each "year" element (attribute
 * "value") becomes a Date holding the texts of its "month" children; "plist_id" sets plist_id.
 */
package com.renrevan.sohu;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class MonthHandler extends DefaultHandler {
	public ArrayList<Date> dates = new ArrayList<Date>();
	public String plist_id;
	private StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		if (qName.equals("year"))
			dates.add(new Date(attributes.getValue("value")));
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("month"))
			dates.get(dates.size() - 1).months.add(text.toString().trim());
		else if (qName.equals("plist_id"))
			plist_id = text.toString().trim();
	}
}
