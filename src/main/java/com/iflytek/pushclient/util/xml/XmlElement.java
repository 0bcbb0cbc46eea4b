/*
 * One node of a parsed XML tree: a name, a text value, attributes in insertion order, and children
 * grouped by tag name. addSubElement creates and returns the child so the caller can fill it,
 * which is how XmlParser builds nested elements while walking the input.
 */
package com.iflytek.pushclient.util.xml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmlElement {
	private String name;

	private String value;

	/**
	 * A repeated attribute key replaces the earlier entry but keeps its original position.
	 */
	private LinkedHashMap<String, XmlAttribute> attributes = new LinkedHashMap<String, XmlAttribute>();

	/**
	 * Each tag name maps to all children with that name in document order, e.g. two item children
	 * give one list of size 2.
	 */
	private LinkedHashMap<String, List<XmlElement>> subElements = new LinkedHashMap<String, List<XmlElement>>();

	public XmlElement(String name) {
		this.name = name;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}

	public XmlAttribute addAttribute(String key, String value) {
		XmlAttribute attribute = new XmlAttribute(key, value);
		attributes.put(key, attribute);
		return attribute;
	}

	public XmlElement addSubElement(String name) {
		XmlElement element = new XmlElement(name);
		List<XmlElement> items = subElements.get(name);
		if (null == items) {
			// CopyOnWriteArrayList lets readers iterate a list while children are added to it.
			items = new CopyOnWriteArrayList<XmlElement>();
			items.add(element);
		} else {
			items.add(element);
		}
		subElements.put(name, items);

		return element;
	}

	/**
	 * Returns null, not an empty list, when no child has that name.
	 */
	public List<XmlElement> getSubElements(String key) {
		return subElements.get(key);
	}

	@Override
	public String toString() {
		return "XmlElement [mName=" + name + ", mValue=" + value
				+ ", mAttribute=" + attributes + ", mSubElements="
				+ subElements + "]";
	}

}
