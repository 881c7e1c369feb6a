/*
 * A SAX handler for QQ's geturl and getclist answers: videourl is the text of the first "url"
 * element (getclist's is the file's address without a query), or null when there is none.
 */
package com.renrevan.qq;

import com.renrevan.dayday.TextHandler;

public class QQVideoUrlHandler extends TextHandler {
	public String videourl;

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("url") && videourl == null)
			videourl = text.toString().trim();
	}
}
