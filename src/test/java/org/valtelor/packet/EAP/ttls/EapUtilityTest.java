/*
 * Checks that populateEapFields joins the EAP-Message attributes of an Access-Request in order and
 * stores the resulting EAP and TTLS fields on the request. It stores nothing when the joined bytes
 * fall short of the declared EAP length.
 */
package org.valtelor.packet.EAP.ttls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.valtelor.attribute.RadiusAttribute;
import org.valtelor.packet.AccessRequest;

class EapUtilityTest {

    @Test
    void fragmentsAreReassembledIntoTtlsFields() {
        // EAP-Response id 5, length 15, TTLS, flags with the length bit, TLS length 5, then "hello".
        AccessRequest request = new AccessRequest(1, List.of(
                new RadiusAttribute(1, "bob".getBytes()),
                new RadiusAttribute(79, new byte[] {2, 5, 0, 15, 21, (byte) 0x80, 0, 0}),
                new RadiusAttribute(79, new byte[] {0, 5, 'h', 'e', 'l', 'l', 'o'})));

        // The two values are 8 and 7 bytes, joined to the 15 that the EAP header declares; the
        // User-Name attribute takes no part.
        EapUtility.populateEapFields(request);

        EapTtlsFields fields = request.getEapTtlsFields();
        assertEquals(2, fields.getCode());
        assertEquals(5, fields.getId());
        assertEquals(15, fields.getLength());
        assertEquals(21, fields.getType());
        assertEquals((byte) 0x80, fields.getFlags());
        assertArrayEquals("hello".getBytes(), fields.getTtlsData());
    }

    @Test
    void truncatedMessageIsDropped() {
        // Six bytes against a declared 15, so the fields stay null.
        AccessRequest request = new AccessRequest(1, List.of(new RadiusAttribute(79, new byte[] {2, 5, 0, 15, 21, 0})));
        EapUtility.populateEapFields(request);
        assertNull(request.getEapTtlsFields());
    }
}
