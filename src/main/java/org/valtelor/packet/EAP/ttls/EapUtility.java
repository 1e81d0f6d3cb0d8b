/*
 * Rebuilds one EAP packet from a request's EAP-Message attributes, which may split it across
 * several attributes, and parses its header and type. For TLS or TTLS it also reads the flags and
 * the TLS payload. The result is stored on the request as an EapTtlsFields. Missing, short or
 * truncated input leaves the request untouched.
 */
package org.valtelor.packet.EAP.ttls;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.valtelor.attribute.RadiusAttribute;
import org.valtelor.packet.AccessRequest;
import org.valtelor.packet.EAP.EapType;

public class EapUtility {

    /**
     * Reassembles the EAP-Message attributes (type 79) of the request and stores the parsed
     * EAP header and, for TLS/TTLS, the flags and TLS payload on the request.
     */
    public static void populateEapFields(final AccessRequest accessRequest) {
        // Concatenation follows list order, so the list must keep the attributes in packet order;
        // an EAP packet over 253 bytes spans several attributes.
        final List<RadiusAttribute> eapAttributes = accessRequest.getAttributes(79);
        if (eapAttributes == null || eapAttributes.isEmpty()) {
            return;
        }
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (final RadiusAttribute attr : eapAttributes) {
            buffer.write(attr.getAttributeData(), 0, attr.getAttributeData().length);
        }
        final byte[] eapMessage = buffer.toByteArray();
        if (eapMessage.length < 4) {
            return;
        }
        final byte code = eapMessage[0];
        final byte identifier = eapMessage[1];
        // Big-endian 16-bit length, e.g. bytes 0x01 0x61 give 353, the size of a packet split into
        // 253- and 100-byte attributes.
        final int length = ((eapMessage[2] & 0xFF) << 8) |
                (eapMessage[3] & 0xFF);
        // A length beyond the reassembled bytes means the packet is cut short, so nothing is
        // stored; bytes past the length are ignored by the copy below.
        if (length > eapMessage.length) {
            return;
        }
        // These defaults remain for Success or Failure codes and 4-byte packets: type -1 and empty
        // arrays.
        byte type = -1;
        byte[] data = new byte[0];
        byte tlsFlags = 0;
        byte[] tlsData = new byte[0];

        // Only Request (1) and Response (2) packets carry a type and data
        if ((code == 1 || code == 2) && length >= 5 ) {
            type = eapMessage[4];
            // Data runs from after the type byte up to the length field, e.g. length 10 gives
            // bytes 5 to 9.
            final int dataLength = length - 5;
            if (dataLength > 0) {
                data = Arrays.copyOfRange(eapMessage, 5, 5 + dataLength);
            }
            if ((type == EapType.TLS.getTypeValue() || type == EapType.TTLS.getTypeValue()) && data.length > 0) {
                tlsFlags = data[0];
                int offset = 1;
                // Length-included flag: a 4-byte TLS message length follows the flags
                if ((tlsFlags & 0x80) != 0) {
                    // With the length bit set, TLS data starts at data[5], otherwise at data[1]; a
                    // fragment holding only flags and length leaves tlsData empty.
                    offset += 4;
                }
                if (data.length > offset) {
                    tlsData = Arrays.copyOfRange(data, offset, data.length);
                }
            }
        }

        final EapTtlsFields fields = new EapTtlsFields();
        fields.setCode(code);
        fields.setId(identifier);
        fields.setType(type);
        // Lengths above 32767 become negative in the short cast.
        fields.setLength((short)length);
        fields.setData(data);
        fields.setFlags(tlsFlags);
        fields.setTtlsData(tlsData);
        accessRequest.setEapTtlsFields(fields);
    }
}
