/*
 * Checks the EAP builders byte by byte: code, identifier, EAP length and the MS-CHAPv2 body of
 * Challenge, Success and Failure, plus the header-only Success and Failure and the TTLS identity
 * response. It also checks lookups of EAP types and MS-CHAPv2 op-codes by number.
 */
package org.valtelor.packet.EAP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.valtelor.packet.EAP.mschap.Mschapv2OpCode;

class EapMessageFactoryTest {

    private static final byte[] CHALLENGE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, (byte) 0xFF};

    @Test
    void mschapv2BuildersWriteCodesLengthsAndBodies() {
        // Identifier 257 is stored as a byte and reads back as 1. Length 26 is 5 bytes of EAP
        // header and type plus a 21-byte body: op-code 1, MS-CHAPv2 ID, 2-byte length 21, value
        // size 16 and the 16 challenge bytes.
        EAP challenge = EapMessageFactory.eapMschapv2Challenge(257, CHALLENGE);
        assertEquals(1, challenge.getCode());
        assertEquals(1, challenge.getId());
        assertEquals(26, challenge.getType());
        assertEquals(26, challenge.getLength());
        assertArrayEquals(new byte[] {1, 1, 0, 21, 16}, Arrays.copyOf(challenge.getData(), 5));
        assertArrayEquals(CHALLENGE, Arrays.copyOfRange(challenge.getData(), 5, 21));

        EAP success = EapMessageFactory.eapMschapv2Success(2, "S=OK");
        // 13 = 5 + 8, the body being op-code 3, ID, length 8 and the 4-byte message.
        assertEquals(13, success.getLength());
        assertArrayEquals(new byte[] {3, 1, 0, 8, 'S', '=', 'O', 'K'}, success.getData());

        String text = "E=691 R=1 C=000102030405060708090A0B0C0D0EFF V=3 M=Wrong password";
        assertEquals(text, EapMessageFactory.mschapv2Failure(691, 1, CHALLENGE, 3, "Wrong password"));
        EAP failure = EapMessageFactory.eapMschapv2Failure(3, 691, 1, CHALLENGE, 3, "Wrong password");
        // The failure body is op-code 4, ID and a 2-byte length, followed by the RFC 2759 text
        // that mschapv2Failure builds.
        assertEquals(5 + 4 + text.length(), failure.getLength());
        assertEquals(4, failure.getData()[0]);
        assertEquals(text, new String(failure.getData(), 4, text.length()));
    }

    @Test
    void headerOnlyAndTtlsBuilders() {
        assertEquals(3, EapMessageFactory.eapSuccess(9).getCode());
        assertEquals(4, EapMessageFactory.eapSuccess(9).getLength());
        assertEquals(4, EapMessageFactory.eapFailure(9).getCode());
        EAP ttls = EapMessageFactory.eapTtlsIdentityResponse(new byte[] {0x20}, 4);
        assertEquals(21, ttls.getType());
        assertEquals(6, ttls.getLength());
    }

    @Test
    void typesAndOpCodesAreLookedUpByNumber() {
        assertEquals(EapType.TTLS, EapType.fromValue(21));
        assertEquals(Mschapv2OpCode.FAILURE, Mschapv2OpCode.fromValue(4));
        assertThrows(IllegalArgumentException.class, () -> EapType.fromValue(99));
    }
}
