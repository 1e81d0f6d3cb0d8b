/*
 * Starts an external RADIUS server process from the test resources once and waits for its
 * readiness line. It then sends real requests through the broker and checks reply types,
 * Reply-Message, decrypted MPPE keys and the EAP challenge path, plus failures for a wrong secret
 * and a silent port. The process is destroyed after the last test.
 */
package org.valtelor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valtelor.attribute.RadiusAttribute;
import org.valtelor.attribute.StringAttribute;
import org.valtelor.packet.AccessRequest;
import org.valtelor.packet.RadiusPacket;

/**
 * Forwards requests to FreeRADIUS, started from src/test/resources/freeradius on 127.0.0.1:18120.
 */
class ForwardingTest {

    private static final String HOST = "127.0.0.1";
    private static final int PORT = 18120;
    private static final String SECRET = "testing123";
    private static Process freeRadius;

    private final RadiusBrokerSocketManager broker = new RadiusBrokerSocketManager(5);

    @BeforeAll
    static void startFreeRadius() throws Exception {
        // Standard error is merged into standard output, so a single reader sees all server
        // output, including the readiness line.
        freeRadius = new ProcessBuilder("freeradius", "-X", "-d", ".")
                .directory(new File("src/test/resources/freeradius")).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(freeRadius.getInputStream()));
        String line;
        // Reads until the readiness line or end of stream. If the process exits first, line is
        // null and the assertion below fails.
        while ((line = output.readLine()) != null && !line.contains("Ready to process requests")) {
        }
        assertNotNull(line, "FreeRADIUS did not start");
        // Output keeps being read and discarded so the server never stalls on a full pipe. As a
        // daemon, the reader does not keep the JVM alive.
        Thread drain = new Thread(() -> output.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    @AfterAll
    static void stopFreeRadius() {
        freeRadius.destroy();
    }

    private static AccessRequest request(String userName, RadiusAttribute... more) {
        StringAttribute name = new StringAttribute();
        name.setAttributeType(1);
        name.setAttributeValue(userName);
        List<RadiusAttribute> attributes = new ArrayList<>(List.of(name));
        attributes.addAll(List.of(more));
        // Every request uses identifier 42 and puts the User-Name first, before any extra
        // attributes.
        return new AccessRequest(42, attributes);
    }

    @Test
    void acceptedEapRequestGetsDecryptedKeys() throws Exception {
        RadiusPacket reply = broker.sendAndReceive(request("alice"), HOST, PORT, SECRET, false, true);

        // Expects Access-Accept (2) with a Reply-Message (18) and both MPPE keys decrypted to
        // fixed expected bytes.
        assertEquals(2, reply.getPacketType());
        assertEquals("Welcome alice", new String(reply.getAttribute(18).getAttributeData()));
        assertArrayEquals(HexFormat.of().parseHex("000102030405060708090a0b0c0d0e0f"), reply.getMppeSendKeyDecrypted());
        assertArrayEquals(HexFormat.of().parseHex("101112131415161718191a1b1c1d1e1f202122232425262728292a2b2c2d2e2f"),
                reply.getMppeRecvKeyDecrypted());
    }

    @Test
    void rejectedUserGetsAccessReject() throws Exception {
        RadiusPacket reply = broker.sendAndReceive(request("bob"), HOST, PORT, SECRET, false, false);

        assertEquals(3, reply.getPacketType());
        assertEquals("Go away bob", new String(reply.getAttribute(18).getAttributeData()));
    }

    @Test
    void forcedMessageAuthenticatorIsAccepted() throws Exception {
        RadiusPacket reply = broker.sendAndReceive(request("alice"), HOST, PORT, SECRET, true, false);

        assertEquals(2, reply.getPacketType());
    }

    @Test
    void eapIdentityGetsMd5Challenge() throws Exception {
        // EAP-Response (2), id 1, length 10, type Identity (1), then the 5-byte identity; the
        // request also carries a zeroed Message-Authenticator.
        byte[] identity = {2, 1, 0, 10, 1, 'c', 'a', 'r', 'o', 'l'};
        AccessRequest request = request("carol", new RadiusAttribute(79, identity), new RadiusAttribute(80, new byte[16]));

        RadiusPacket reply = broker.sendAndReceive(request, HOST, PORT, SECRET, false, true);

        // Expects Access-Challenge (11) carrying an EAP-Request (1) of type MD5-Challenge (4), a
        // State (24) and a Message-Authenticator. The request's own list must still hold its 3
        // attributes afterwards.
        assertEquals(11, reply.getPacketType());
        byte[] eap = reply.getAttribute(79).getAttributeData();
        assertEquals(1, eap[0]);
        assertEquals(4, eap[4]);
        assertNotNull(reply.getAttribute(24));
        assertNotNull(reply.getAttribute(80));
        assertEquals(3, request.getAttributes().size());
        assertNotNull(request.getAttribute(80));

        // Neither forced nor flagged as EAP: the reply's Message-Authenticator is dropped.
        assertNull(broker.sendAndReceive(request, HOST, PORT, SECRET, false, false).getAttribute(80));
    }

    @Test
    void wrongSecretOrSilentServerFails() {
        assertThrows(RadiusException.class,
                () -> broker.sendAndReceive(request("alice"), HOST, PORT, "wrong", false, false));

        // With nothing listening on the next port, the send must end in SocketTimeoutException,
        // and only after at least 900 ms.
        long start = System.nanoTime();
        assertThrows(SocketTimeoutException.class,
                () -> new RadiusBrokerSocketManager(1).sendAndReceive(request("alice"), HOST, PORT + 1, SECRET, false, false));
        assertTrue(System.nanoTime() - start >= 900_000_000L);
    }
}
