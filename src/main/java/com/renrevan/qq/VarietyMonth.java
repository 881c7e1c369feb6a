/*
 * A SAX handler for the app server's varietymonth_new.php answer: months holds the text of each
 * "month" element in order, and is empty, not null, when there are none.
 */
package com.renrevan.qq;

import java.util.ArrayList;

import com.renrevan.dayday.TextHandler;

public class VarietyMonth extends TextHandler {
	public ArrayList<String> months = new ArrayList<String>();

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("month"))
			months.add(text.toString().trim());
	}
}
