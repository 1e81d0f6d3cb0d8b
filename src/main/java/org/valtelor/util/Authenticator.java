package org.valtelor.util;

import java.util.HexFormat;

/**
 * MS-CHAPv2 message texts.
 */
public final class Authenticator {

    private Authenticator() {
    }

    /**
     * Builds the MS-CHAPv2 failure text of RFC 2759 section 6, e.g.
     * "E=691 R=0 C=00112233445566778899AABBCCDDEEFF V=3 M=Authentication failed".
     */
    public static String createMschapv2FailureResponse(int errorCode, int retryFlag, byte[] serverChallenge16, int version, String humanMsg) {
        return "E=" + errorCode + " R=" + retryFlag + " C=" + HexFormat.of().withUpperCase().formatHex(serverChallenge16)
                + " V=" + version + " M=" + humanMsg;
    }
}
