/*
 * Forwards an Access-Request to an external RADIUS server over UDP and, for EAP exchanges,
 * recovers the MS-MPPE keys from the reply. sendAndReceive copies the request and strips its
 * Message-Authenticator. It then builds a datagram with the upstream secret through inherited
 * helpers, waits for one reply on a socket from createSocket and parses it back. For EAP, it reads
 * the Request Authenticator from the sent bytes and passes it with the secret to decryptMppeKey.
 * That method reverses the salted MD5 chaining and strips the length byte. The RadiusServer
 * callbacks are overridden with empty bodies, null or empty strings.
 */
package org.valtelor.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.valtelor.RadiusDatagramEssentials;
import org.valtelor.attribute.RadiusAttribute;
import org.valtelor.packet.AccessRequest;
import org.valtelor.packet.RadiusPacket;
import org.valtelor.packet.RadiusResponseDto;

@Slf4j
public class RadiusBrokerSocketManager extends RadiusServer {

    /**
     * Seconds; createSocket multiplies by 1000, so 0 disables the timeout and a receive can block
     * indefinitely.
     */
    private final int timeoutSeconds;

    public RadiusBrokerSocketManager(final int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public Map<String, Object> getSharedSecretAndForceMessageAuthenticator(InetSocketAddress client) {
        // Null rather than an empty map, so any caller reading keys from it must check for null
        // first.
        return null;
    }

    @Override
    public String getSharedSecret(InetSocketAddress client) {
        return "";
    }

    @Override
    public String getUserPassword(String userName) {
        return "";
    }

    @Override
    public RadiusResponseDto authenticate(AccessRequest accessRequest, InetSocketAddress client, String request) {
        return null;
    }

    @Override
    public void handleTwoFactorAuthentication(RadiusPacket response, RadiusDatagramEssentials essentials) {

    }

    @Override
    public void logPacketReceived(InetSocketAddress remoteAddress, RadiusPacket request) {

    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * Each call opens a new socket on an ephemeral local port; the caller owns it and must close
     * it.
     */
    public DatagramSocket createSocket() throws SocketException {
        try
        {
            final DatagramSocket socket = new DatagramSocket();
            socket.setSoTimeout(getTimeoutSeconds() * 1000);
            return socket;
        }
        catch(SocketException e){
            log.error("error creating or accessing the socket", e);
            throw e;
        }
    }

    public RadiusPacket sendAndReceive(final AccessRequest accessRequest,
                                       final String radiusHostAddress,
                                       final int radiusHostPort,
                                       final String radiusHostSecret,
                                       final Boolean forceMessageAuthenticator,
                                       final Boolean isEapRequest)
                                       throws IOException, RadiusException {
        try {
            DatagramSocket socket = createSocket();
            try {
                // Keeps the client's packet type, identifier and attributes for the upstream
                // request.
                RadiusPacket externalRadiusServerRequest = new RadiusPacket(accessRequest.getPacketType(), accessRequest.getPacketIdentifier(), accessRequest.getAttributes());

                final InetAddress externalRadiusServerAddress = InetAddress.getByName(radiusHostAddress);

                // The client's Message-Authenticator (80) was computed with the client's secret,
                // so it is held aside and removed before the packet is built with
                // radiusHostSecret.
                final RadiusAttribute msgAuthenticator = externalRadiusServerRequest.getAttribute(80);
                externalRadiusServerRequest.removeAttributes(80);

                DatagramPacket outgoingPacket = makeDatagramPacket(externalRadiusServerRequest, radiusHostSecret, externalRadiusServerAddress, radiusHostPort, forceMessageAuthenticator);
                // 4096 bytes is the RADIUS maximum packet size, so any valid reply fits.
                DatagramPacket incomingPacket = new DatagramPacket(new byte[4096], 4096);
                // One send and one blocking receive with no retransmission, so a lost packet
                // surfaces as SocketTimeoutException once the timeout expires.
                socket.send(outgoingPacket);
                socket.receive(incomingPacket);
                RadiusPacket externalResponse = makeRadiusPacket(incomingPacket, radiusHostSecret, externalRadiusServerRequest);

                // Both Boolean flags are unboxed here or below, so a null throws
                // NullPointerException; Message-Authenticator stays in the reply for EAP or when
                // forced.
                if(!forceMessageAuthenticator && !isEapRequest) {
                    log.debug("forceMessageAuthenticator set to false. Removing from response");
                    externalResponse.removeAttributes(80);
                }
                // The finally block closes the socket again on every path, including exceptions.
                socket.close();
                if(isEapRequest) {
                    // Request authenticator as sent on the wire (bytes 4..19 of the RADIUS header)
                    byte[] data = outgoingPacket.getData();
                    // MPPE keys are encrypted with the Request Authenticator of the request the
                    // upstream server received, so it is read from the sent bytes rather than from
                    // accessRequest.
                    byte[] wireRequestAuthenticator = Arrays.copyOfRange(data, 4, 20);
                    decryptAndSetMppeKeys(radiusHostSecret, wireRequestAuthenticator, externalResponse);
                    externalRadiusServerRequest.addAttribute(msgAuthenticator);
                }
                return externalResponse;
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
        catch (SocketTimeoutException e) {
            log.error("Request timed out for RADIUS server: {}", radiusHostAddress, e);
            throw e;
        }
        catch (IOException | RadiusException e) {
            log.error("Error during RADIUS communication", e);
            throw e;
        }
    }

    /**
     * Any exception while reading or decrypting either key is logged by message only and
     * swallowed, leaving the response's decrypted keys unset.
     */
    private void decryptAndSetMppeKeys(final String sharedSecret,
                                       final byte[] requestAuthenticator,
                                       final RadiusPacket response) {
        try {
            // Microsoft vendor (311) MS-MPPE-Send-Key (16) and MS-MPPE-Recv-Key (17)
            final RadiusAttribute mppeSendKeyAttr = response.getAttribute(311, 16);
            final RadiusAttribute mppeRecvKeyAttr = response.getAttribute(311, 17);

            final byte[] sendSaltCipher = mppeSendKeyAttr.getAttributeData();
            final byte[] recvSaltCipher = mppeRecvKeyAttr.getAttributeData();

            final byte[] decryptedSendKey = decryptMppeKey(sharedSecret, requestAuthenticator, sendSaltCipher);
            final byte[] decryptedRecvKey = decryptMppeKey(sharedSecret, requestAuthenticator, recvSaltCipher);

            response.setMppeSendKeyDecrypted(decryptedSendKey);
            response.setMppeRecvKeyDecrypted(decryptedRecvKey);
        }
        catch(Exception e){
            log.error("Exception occurred while decrypting mppe keys : {}", e.getMessage());
        }
    }

    /**
     * Decrypts an MS-MPPE key attribute value (2-byte salt followed by MD5-chained ciphertext)
     * and returns the key bytes following the leading key-length byte.
     */
    public static byte[] decryptMppeKey(String sharedSecret, byte[] requestAuthenticator, byte[] attributeBytes) throws Exception {
        // Needs at least a 2-byte salt and one 16-byte block, e.g. 34 bytes is the salt plus two
        // blocks.
        if (attributeBytes == null || attributeBytes.length < 18) {
            throw new IllegalArgumentException("Invalid attribute length. Must be 2 (salt) + N * 16. Got: " +
                    (attributeBytes == null ? "null" : attributeBytes.length));
        }
        if ((attributeBytes.length - 2) % 16 != 0) {
            throw new IllegalArgumentException("Invalid MPPE attribute: (length - 2) must be multiple of 16. Got: " +
                    attributeBytes.length);
        }

        byte[] salt = Arrays.copyOfRange(attributeBytes, 0, 2);
        // Only warns: decryption still runs with the given salt.
        if ((salt[0] & 0x80) == 0) {
            System.err.println("Warning: Salt high bit not set. Probably wrong offset / malformed attribute. Salt=" + toHex(salt));
        }
        byte[] cipherText = Arrays.copyOfRange(attributeBytes, 2, attributeBytes.length);

        // ISO-8859-1 maps each char up to U+00FF to one byte; other chars become '?'.
        byte[] secretBytes = sharedSecret.getBytes(StandardCharsets.ISO_8859_1);

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(secretBytes);
        md5.update(requestAuthenticator);
        md5.update(salt);
        // First block key is MD5(secret + Request Authenticator + salt).
        byte[] b = md5.digest();

        byte[] plainText = new byte[cipherText.length];

        for (int i = 0; i < 16; i++) {
            plainText[i] = (byte) (cipherText[i] ^ b[i]);
        }

        // Each later block key is MD5(secret + previous ciphertext block), e.g. with 32 ciphertext
        // bytes, block 16..31 uses MD5(secret + cipherText[0..15]).
        for (int i = 16; i < cipherText.length; i += 16) {
            md5.reset();
            md5.update(secretBytes);
            md5.update(cipherText, i - 16, 16);

            b = md5.digest();

            // The index bound never trims a block, since the ciphertext length is a multiple of
            // 16.
            for (int j = 0; j < 16 && (i + j) < cipherText.length; j++) {
                plainText[i + j] = (byte) (cipherText[i + j] ^ b[j]);
            }
        }

        // The first plaintext byte is the key length; bytes after the key are padding.
        int keyLength = (plainText[0] & 0xFF);

        // E.g. 32 plaintext bytes with first byte 16 return plainText[1..16] and drop the 15
        // padding bytes.
        if(keyLength != 0 && keyLength <= (plainText.length - 1)) {
            if (keyLength != 16 && keyLength != 32) {
                System.out.println("Notice: Decrypted Key-Length is " + keyLength + ". Unusual for classic MS-CHAPv2, but not necessarily invalid.");
            }
            return Arrays.copyOfRange(plainText, 1, 1 + keyLength);
        }
        else if (keyLength != 0 && keyLength <= (plainText.length - 1)) {
            throw new IllegalArgumentException("Decryption failed: Key length " + keyLength + " exceeds decrypted data size.");
        }
        else {
            log.error("MPPE decrypt FAILED. RA=" + toHex(requestAuthenticator) + ", attrLen=" + attributeBytes.length + ", attrBytes=" + toHex(attributeBytes) + ", plainText=" + toHex(plainText) + ", keyLength=" + keyLength + ", plainTextLen=" + plainText.length);
            throw new IllegalArgumentException("Decryption failed: Key length " + keyLength + " exceeds decrypted data size.");
        }
    }

    /**
     * Two lowercase hex digits per byte, so the string is twice the array length.
     */
    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

}
