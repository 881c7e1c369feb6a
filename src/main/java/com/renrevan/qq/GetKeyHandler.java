/*
 * A SAX handler for QQ's getkey answer: key is the text of the "key" element, or null when the
 * answer has none.
 */
package com.renrevan.qq;

import com.renrevan.dayday.TextHandler;

public class GetKeyHandler extends TextHandler {
	public String key;

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("key") && text.toString().trim().length() > 0)
			key = text.toString().trim();
	}
}
