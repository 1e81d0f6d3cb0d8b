/*
 * Checks the wire form of a tagged string attribute. Tag 2 puts one byte between the header and
 * "vlan", giving length 7, while tag 0 leaves the tag out and gives length 6. Encoding with no
 * type set throws IllegalArgumentException.
 */
package org.valtelor.attribute;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TaggedStringAttributeTest {

    @Test
    void writeAttributeWritesTheTagOnlyWhenSet() {
        TaggedStringAttribute attribute = new TaggedStringAttribute();
        attribute.setAttributeType(81);
        attribute.setAttributeValue("vlan", 2);
        assertArrayEquals(new byte[] {81, 7, 2, 'v', 'l', 'a', 'n'}, attribute.writeAttribute());
        attribute.setAttributeValue("vlan", 0);
        assertArrayEquals(new byte[] {81, 6, 'v', 'l', 'a', 'n'}, attribute.writeAttribute());
    }

    @Test
    void writeAttributeRefusesAnUnsetType() {
        TaggedStringAttribute attribute = new TaggedStringAttribute();
        attribute.setAttributeValue("vlan", 2);
        assertThrows(IllegalArgumentException.class, attribute::writeAttribute);
    }
}
