/*
 * Parses a provider XML stream with a pull parser into Domain objects. Each domain start tag opens
 * a new entry, and the text inside a known child tag fills the matching field of the current
 * entry. Any error is logged, and the entries read so far are returned, so the result is never
 * null but may be partial.
 */
package com.obdefen.ephone.util;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the SIP provider list (res/raw/domain): a domain element a provider, holding one element
 * for each field of Domain.
 */
public class FileUtil {

	public ArrayList<Domain> getDomain(InputStream is) {
		ArrayList<Domain> list = new ArrayList<Domain>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			Domain domain = null;
			// Holds the name of the open element and is cleared at every end tag. Whitespace text
			// between elements therefore never lands in a field.
			String tag = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tag = parser.getName();
					if ("domain".equals(tag)) {
						domain = new Domain();
						list.add(domain);
					}
				} else if (eventType == XmlPullParser.TEXT && domain != null && tag != null) {
					// Text is trimmed. Text before the first domain element is ignored, and a
					// field tag that appears twice keeps the last value.
					String text = parser.getText().trim();
					if ("SipPageFlag".equals(tag)) domain.SipPageFlag = text;
					else if ("kSipAPNS".equals(tag)) domain.kSipAPNS = text;
					else if ("kSipDetectNat".equals(tag)) domain.kSipDetectNat = text;
					else if ("kSipDomain".equals(tag)) domain.kSipDomain = text;
					else if ("kSipProxySrv".equals(tag)) domain.kSipProxySrv = text;
					else if ("kSipRegTimeout".equals(tag)) domain.kSipRegTimeout = text;
					else if ("kSipSound".equals(tag)) domain.kSipSound = text;
					else if ("sip_instruction".equals(tag)) domain.sip_instruction = text;
					else if ("sip_provider".equals(tag)) domain.sip_provider = text;
				} else if (eventType == XmlPullParser.END_TAG) {
					tag = null;
				}
				eventType = parser.next();
			}
			is.close();
		} catch (Exception e) {
			ObdefenLog.e("FileUtil", "getDomain() Exception:" + e.toString());
		}
		return list;
	}
}
