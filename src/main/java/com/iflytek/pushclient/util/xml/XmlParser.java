/*
 * Turns an XML string into an XmlDocument tree with Android's pull parser, handling START_TAG
 * events at the top level and recursing through parseElement for nested content. The latest
 * successfully parsed string and its document sit in a single-entry static cache. A call with an
 * equal string returns that same document object, so changes one caller makes to it are seen by
 * the next. XML, I/O and null-pointer errors are printed, and the partly built document is
 * returned without being cached.
 */
package com.iflytek.pushclient.util.xml;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
	/**
	 * Shared by all threads; reads and writes go through the two synchronized helpers.
	 */
	private static String cachedSource = null;
	private static XmlDocument cachedDocument = null;

	/**
	 * 对传入的XML字符串进行解析
	 * 
	 * @param in
	 * @return XmlDocument
	 */
	public static XmlDocument parse(String in) {
	
		// A cache hit skips parsing and returns the shared instance.
		XmlDocument document = getCachedDocument(in);
		
		if (null != document) {
			return document;
		}

		document = new XmlDocument();
		XmlPullParser parser = Xml.newPullParser();

		ByteArrayInputStream is = null;
		try {
			is = new ByteArrayInputStream(in.getBytes());
			parser.setInput(is, "utf-8");
			
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				// Only start tags matter at this level; text and end tags outside any element are
				// skipped.
				case XmlPullParser.START_TAG:
					document.startElement(parser.getName());
					// parseElement consumes events up to this element's matching end tag, so the
					// next call to next() continues after it.
					parseElement(parser, document.getCurrentElement());
					break;
				}
				eventType = parser.next();
			}
			
			// Reached only when parsing finished without an exception.
			cacheDocument(document, in);
		
			is.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return document;
	}
	
	private static synchronized XmlDocument getCachedDocument(String source) {
		// Uses equals, so any equal string is a hit, not only the same instance.
		if (null != cachedSource && cachedSource.equals(source)) {
			return cachedDocument;
		}
		
		return null;
	}
	
	private static synchronized void cacheDocument(XmlDocument document, String source) {
		cachedDocument = document;
		cachedSource = source;
	}

	/**
	 * 对XML子元素进行迭代解析
	 * 
	 * @param parser
	 * @param element
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static void parseElement(XmlPullParser parser, XmlElement element)
			throws XmlPullParserException, IOException {
		// Attributes must be read now, while the parser still sits on the start tag.
		parseAttributes(parser, element);

		int eventType = parser.next();
		// Each nested START_TAG is handled by a recursive call that consumes its own END_TAG, so
		// the first END_TAG seen here closes this element.
		while (eventType != XmlPullParser.END_TAG) {
			switch (eventType) {
			case XmlPullParser.TEXT:
				// Each text event overwrites the value, so for <a>x<b/>y</a> the value ends as y.
				element.setValue(parser.getText());
				break;
			case XmlPullParser.START_TAG:
				XmlElement subElement = element.addSubElement(parser.getName());
				parseElement(parser, subElement);
				break;
			}

			eventType = parser.next();
		}
	}

	/**
	 * 解析Elements属性
	 * 
	 * @param parser
	 * @param element
	 */
	private static void parseAttributes(XmlPullParser parser, XmlElement element) {
		int attributeCount = parser.getAttributeCount();
		for (int i = 0; i < attributeCount; i++) {
			element.addAttribute(parser.getAttributeName(i),
					parser.getAttributeValue(i));
		}
	}
}
