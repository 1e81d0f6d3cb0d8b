package org.valtelor.attribute;

import java.nio.charset.StandardCharsets;

/**
 * An attribute whose value is a UTF-8 string.
 */
public class StringAttribute extends RadiusAttribute {

	/**
	 * Sets the value as its UTF-8 bytes.
	 * @param value string to set
	 */
	public void setAttributeValue(String value) {
		attributeData = value.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Sets the value; a plain string attribute has no tag field, so the tag is not written.
	 * @param value string to set
	 * @param tag tag byte
	 */
	public void setAttributeValue(String value, int tag) {
		setAttributeValue(value);
	}

}
