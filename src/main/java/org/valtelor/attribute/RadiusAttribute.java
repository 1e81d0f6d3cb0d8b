package org.valtelor.attribute;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A RADIUS attribute (RFC 2865 section 5): a type byte, a length byte and the value. The type
 * stays -1 until it is set.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RadiusAttribute {

	private int attributeType = -1;
	protected byte[] attributeData;

	/**
	 * Returns the wire encoding: type, length (2 header bytes plus the data) and data.
	 */
	public byte[] writeAttribute() {
		byte[] attr = new byte[2 + attributeData.length];
		attr[0] = (byte) attributeType;
		attr[1] = (byte) attr.length;
		System.arraycopy(attributeData, 0, attr, 2, attributeData.length);
		return attr;
	}

}
