/*
 * Builds an XmlElement tree as elements are started: root keeps the first element started, and
 * currentElement marks where the next started element goes. The only assignments to currentElement
 * are in startElement, so each call nests the new element under the one before it.
 */
package com.iflytek.pushclient.util.xml;

/**
 * The parsed tree. XmlParser starts only the top-level element here; its children are added
 * to that element while it is parsed.
 */
public class XmlDocument {
	private XmlElement root;

	private XmlElement currentElement;

	/**
	 * The first element becomes the root; a later one is added under the current element.
	 */
	public XmlElement startElement(String name) {
		if (root == null) {
			root = new XmlElement(name);
			currentElement = root;
		} else {
			// The new child becomes currentElement, so a following startElement is nested one
			// level deeper still.
			currentElement = currentElement.addSubElement(name);
		}
		return currentElement;
	}

	public XmlElement getCurrentElement() {
		return currentElement;
	}

	public XmlElement getRoot() {
		return root;
	}
}
