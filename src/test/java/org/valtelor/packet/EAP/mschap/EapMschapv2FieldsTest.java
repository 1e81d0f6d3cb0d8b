/*
 * Checks that an MS-CHAPv2 Response carried in EAP is parsed into its fields and serialized back
 * to the exact same bytes. Too-short data and an EAP type other than MS-CHAPv2 are refused with
 * IllegalArgumentException.
 */
package org.valtelor.packet.EAP.mschap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.valtelor.packet.EAP.EAP;

class EapMschapv2FieldsTest {

    /**
     * Builds an EAP Response (code 2) of type 26 around the given data; id and length keep their
     * default of 0.
     */
    private static EAP eap(byte[] data) {
        EAP eap = new EAP();
        eap.setCode((byte) 2);
        eap.setType((byte) 26);
        eap.setData(data);
        return eap;
    }

    @Test
    void responseIsParsedAndSerializedBack() {
        byte[] peerChallenge = new byte[16];
        Arrays.fill(peerChallenge, (byte) 0x11);
        byte[] ntResponse = new byte[24];
        Arrays.fill(ntResponse, (byte) 0x22);
        // OpCode, MS-CHAPv2 ID, Length, Value-Size, PeerChallenge, Reserved, NT-Response, Flags, Name
        byte[] data = ByteBuffer.allocate(57).put((byte) 2).put((byte) 9).putShort((short) 57).put((byte) 49)
                .put(peerChallenge).put(new byte[8]).put(ntResponse).put((byte) 0).put("bob".getBytes()).array();

        // The 57 bytes are a 4-byte header, value size 49, then 16 + 8 + 24 bytes and a flags
        // byte, with the 3-byte name filling the rest.
        EapMschapv2Fields fields = new EapMschapv2Fields(eap(data));

        assertEquals(Mschapv2OpCode.RESPONSE, Mschapv2OpCode.fromValue(fields.getOpCode()));
        assertEquals(9, fields.getMschapId());
        assertEquals(57, fields.getMschapLength());
        assertArrayEquals(peerChallenge, fields.getPeerChallenge());
        assertArrayEquals(ntResponse, fields.getNtResponse());
        assertEquals("bob", fields.getName());
        assertArrayEquals(data, EapMschapv2Fields.serializeMschapv2(fields));
    }

    @Test
    void shortOrForeignPacketsAreRefused() {
        // 53 bytes is one short of the 54-byte fixed part (4 + 1 + 49). Type 4 is refused even
        // with 60 bytes.
        assertThrows(IllegalArgumentException.class, () -> new EapMschapv2Fields(eap(new byte[53])));
        EAP md5 = eap(new byte[60]);
        md5.setType((byte) 4);
        assertThrows(IllegalArgumentException.class, () -> new EapMschapv2Fields(md5));
    }
}
