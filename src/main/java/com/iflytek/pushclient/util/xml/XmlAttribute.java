/*
 * Holds one attribute's key and value, both set only by the constructor; toString joins them as
 * key=value without quotes or escaping.
 */
package com.iflytek.pushclient.util.xml;

public class XmlAttribute {
	private String key;

	private String value;

	public XmlAttribute(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
