/*
 * Drives the protected encode and decode methods through RadiusBrokerSocketManager, which this
 * package can reach. A tagged attribute must encode into the expected header and bytes. A reply
 * must be refused when it is too short, has the wrong identifier, is signed with another secret or
 * holds an attribute that overruns the packet.
 */
package org.valtelor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.valtelor.attribute.RadiusAttribute;
import org.valtelor.attribute.TaggedStringAttribute;
import org.valtelor.packet.AccessRequest;
import org.valtelor.packet.RadiusPacket;

class RadiusServerTest {

    private final RadiusBrokerSocketManager server = new RadiusBrokerSocketManager(1);

    @Test
    void makeDatagramPacketWritesTheTaggedAttribute() {
        TaggedStringAttribute vlan = new TaggedStringAttribute();
        vlan.setAttributeType(81);
        vlan.setAttributeValue("vlan10", 1);
        AccessRequest request = new AccessRequest(7, List.of(vlan));

        // Length 29 is the 20-byte header plus the 9-byte attribute: type 81, length 9, tag 1 and
        // six value bytes.
        byte[] data = server.makeDatagramPacket(request, "s", InetAddress.getLoopbackAddress(), 1812, false).getData();

        assertArrayEquals(new byte[] {1, 7, 0, 29}, Arrays.copyOfRange(data, 0, 4));
        assertArrayEquals(request.getAuthenticator(), Arrays.copyOfRange(data, 4, 20));
        assertArrayEquals(new byte[] {81, 9, 1, 'v', 'l', 'a', 'n', '1', '0'}, Arrays.copyOfRange(data, 20, 29));
    }

    /**
     * A reply of the given bytes after the header, with a Response Authenticator made with the
     * given secret.
     */
    private static DatagramPacket reply(int identifier, String secret, RadiusPacket request, byte... attributes) throws Exception {
        // Only the low length byte is written, which holds while the reply stays under 256 bytes.
        // The authenticator is hashed the way makeRadiusPacket checks it and placed at bytes 4 to
        // 19.
        byte[] data = new byte[20 + attributes.length];
        data[0] = 2;
        data[1] = (byte) identifier;
        data[3] = (byte) data.length;
        System.arraycopy(attributes, 0, data, 20, attributes.length);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(data, 0, 4);
        md5.update(request.getAuthenticator());
        md5.update(attributes);
        md5.update(secret.getBytes());
        System.arraycopy(md5.digest(), 0, data, 4, 16);
        return new DatagramPacket(data, data.length);
    }

    @Test
    void makeRadiusPacketRefusesABadReply() throws Exception {
        RadiusPacket request = new RadiusPacket(1, 7, List.of(new RadiusAttribute(1, "bob".getBytes())));
        // Encoding first stores the Request Authenticator that both reply() and makeRadiusPacket
        // read.
        server.makeDatagramPacket(request, "s", InetAddress.getLoopbackAddress(), 1812, false);

        assertThrows(RadiusException.class, () -> server.makeRadiusPacket(new DatagramPacket(new byte[19], 19), "s", request));
        // Identifier 8 against the request's 7, then a well-formed reply signed with a secret
        // other than the one checked.
        assertThrows(RadiusException.class, () -> server.makeRadiusPacket(reply(8, "s", request), "s", request));
        assertThrows(RadiusException.class, () -> server.makeRadiusPacket(reply(7, "other", request), "s", request));
        // Reply-Message whose length byte runs past the end of the packet.
        assertThrows(RadiusException.class, () -> server.makeRadiusPacket(reply(7, "s", request, (byte) 18, (byte) 9, (byte) 'x'), "s", request));
    }
}
