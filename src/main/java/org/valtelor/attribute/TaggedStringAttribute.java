package org.valtelor.attribute;

/**
 * Class representing an attribute that contains an optional tag and
 * a string.
 */
public class TaggedStringAttribute extends StringAttribute {

	private int tag = 0x00;

	/**
	 * Returns the wire encoding of this RADIUS attribute.
	 * Correctly handles the optional tag field.
	 */
	@Override
	public byte[] writeAttribute() {
		// check parameters
		if (getAttributeType() == -1)
			throw new IllegalArgumentException("attribute type not set");
		if (attributeData == null)
			throw new NullPointerException("attribute data not set");

		// Tag 0 means no tag, so the superclass writes the plain untagged form.
		if (tag == 0x00) {
			return super.writeAttribute();
		} else {
			// The layout is type, length and tag, followed by the string bytes.
			byte[] attr = new byte[3 + attributeData.length];
			attr[0] = (byte) getAttributeType();
			// The length counts the three header bytes, so 10 data bytes give 13.
			attr[1] = (byte) (3 + attributeData.length);
			attr[2] = (byte) tag;
			System.arraycopy(attributeData, 0, attr, 3, attributeData.length);
			return attr;
		}
	}

	/**
	 * Set the string value with the tag.
	 * @param value string to set
	 * @param tag tag byte
	 */
	@Override
	public void setAttributeValue(String value, int tag) {
		super.setAttributeValue(value); // sets also attributeData
		this.tag = tag;
	}

}
