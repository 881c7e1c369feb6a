/*
 * A SAX handler for the app server's sohumonth.php answer: each "year" element (attribute
 * "value") becomes a Date holding the texts of its "month" children; "plist_id" sets plist_id.
 */
package com.renrevan.sohu;

import java.util.ArrayList;

import org.xml.sax.Attributes;

import com.renrevan.dayday.TextHandler;

public class MonthHandler extends TextHandler {
	public ArrayList<Date> dates = new ArrayList<Date>();
	public String plist_id;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equals("year"))
			dates.add(new Date(attributes.getValue("value")));
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("month"))
			dates.get(dates.size() - 1).months.add(text.toString().trim());
		else if (qName.equals("plist_id"))
			plist_id = text.toString().trim();
	}
}
