/*
 * Declares abstract hooks for subclasses and implements the client side of the wire format:
 * makeDatagramPacket encodes a request, and makeRadiusPacket decodes and verifies the reply to it.
 * The two share state through the request object. Encoding stores a fresh random Request
 * Authenticator on it, and verification hashes that stored value, so a request must be encoded
 * before its reply is checked. The MD5 and HMAC-MD5 helpers turn a missing algorithm into an
 * IllegalStateException.
 */
package org.valtelor.util;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.valtelor.RadiusDatagramEssentials;
import org.valtelor.attribute.RadiusAttribute;
import org.valtelor.packet.AccessRequest;
import org.valtelor.packet.RadiusPacket;
import org.valtelor.packet.RadiusResponseDto;

/**
 * Base of RADIUS servers: the hooks a server fills in, and the encoding of requests and decoding of
 * replies (RFC 2865 section 3, Message-Authenticator per RFC 3579 section 3.2).
 */
public abstract class RadiusServer {

    /**
     * One static generator supplies the 16 random authenticator bytes for every request this class
     * encodes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public abstract Map<String, Object> getSharedSecretAndForceMessageAuthenticator(InetSocketAddress client);

    public abstract String getSharedSecret(InetSocketAddress client);

    public abstract String getUserPassword(String userName);

    public abstract RadiusResponseDto authenticate(AccessRequest accessRequest, InetSocketAddress client, String request);

    public abstract void handleTwoFactorAuthentication(RadiusPacket response, RadiusDatagramEssentials essentials);

    public abstract void logPacketReceived(InetSocketAddress remoteAddress, RadiusPacket request);

    /**
     * Encodes the packet as a request with a fresh random Request Authenticator, which is kept on
     * the packet. A Message-Authenticator (80) is appended when forced or when the packet carries
     * an EAP-Message (79).
     */
    protected DatagramPacket makeDatagramPacket(RadiusPacket packet, String secret, InetAddress address, int port, Boolean forceMessageAuthenticator) {
        final byte[] authenticator = new byte[16];
        RANDOM.nextBytes(authenticator);
        // Encoding the same packet again replaces this value, so a reply to the earlier send then
        // fails the check in makeRadiusPacket.
        packet.setAuthenticator(authenticator);

        final ByteArrayOutputStream attributes = new ByteArrayOutputStream();
        for (final RadiusAttribute attribute : packet.getAttributes()) {
            attributes.writeBytes(attribute.writeAttribute());
        }
        // A null flag counts as false, and an EAP-Message (79) in the packet turns the attribute
        // on whatever the flag says.
        final boolean messageAuthenticator = Boolean.TRUE.equals(forceMessageAuthenticator) || packet.getAttribute(79) != null;
        if (messageAuthenticator) {
            // It is written after all other attributes, so its zeroed 16-byte value is exactly the
            // last 16 bytes of the packet, where the HMAC is later copied.
            attributes.writeBytes(new RadiusAttribute(80, new byte[16]).writeAttribute());
        }
        // The Length field counts header and attributes; one User-Name of 3 bytes encodes to 5
        // bytes, giving 25.
        final byte[] data = ByteBuffer.allocate(20 + attributes.size())
                .put((byte) packet.getPacketType())
                .put((byte) packet.getPacketIdentifier())
                .putShort((short) (20 + attributes.size()))
                .put(authenticator)
                .put(attributes.toByteArray())
                .array();
        if (messageAuthenticator) {
            // HMAC-MD5 over the whole packet with the Message-Authenticator value still zeroed.
            System.arraycopy(hmacMd5(secret, data), 0, data, data.length - 16, 16);
        }
        return new DatagramPacket(data, data.length, address, port);
    }

    /**
     * Decodes a reply to the request and checks its identifier and Response Authenticator.
     */
    protected RadiusPacket makeRadiusPacket(DatagramPacket packet, String secret, RadiusPacket request) throws RadiusException {
        // Copies only the received span, so a larger receive buffer adds no stray bytes.
        final byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
        if (data.length < 20) {
            throw new RadiusException("packet too short: " + data.length + " bytes");
        }
        final int type = data[0] & 0xFF;
        final int identifier = data[1] & 0xFF;
        final int length = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        // Bytes after the declared length are ignored by both the attribute loop and the hash
        // below.
        if (length < 20 || length > data.length) {
            throw new RadiusException("bad packet length " + length + ", received " + data.length + " bytes");
        }
        if (identifier != request.getPacketIdentifier()) {
            throw new RadiusException("bad packet identifier " + identifier + ", expected " + request.getPacketIdentifier());
        }
        final List<RadiusAttribute> attributes = new ArrayList<>();
        int pos = 20;
        while (pos < length) {
            // When only a type byte is left before the end, the length counts as 0 and is refused.
            // A Reply-Message (18) with length 9 at offset 20 of a 23-byte packet is refused
            // because 20 + 9 exceeds 23.
            final int attributeLength = pos + 1 < length ? data[pos + 1] & 0xFF : 0;
            if (attributeLength < 2 || pos + attributeLength > length) {
                throw new RadiusException("bad attribute length at offset " + pos);
            }
            attributes.add(new RadiusAttribute(data[pos] & 0xFF, Arrays.copyOfRange(data, pos + 2, pos + attributeLength)));
            pos += attributeLength;
        }
        // MD5 over code, identifier and length, the stored Request Authenticator, the attributes
        // up to the declared length and the secret must equal bytes 4 to 19. Structural errors
        // above are reported before this check.
        final MessageDigest md5 = md5();
        md5.update(data, 0, 4);
        md5.update(request.getAuthenticator());
        md5.update(data, 20, length - 20);
        md5.update(secret.getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(md5.digest(), Arrays.copyOfRange(data, 4, 20))) {
            throw new RadiusException("Response Authenticator does not match the shared secret");
        }
        return new RadiusPacket(type, identifier, attributes);
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The secret's UTF-8 bytes are the HMAC key, the same encoding the MD5 check uses.
     */
    private static byte[] hmacMd5(String secret, byte[] data) {
        try {
            final Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
