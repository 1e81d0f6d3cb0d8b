/*
 * Checks decryptMppeKey against a local encryptor. A 32-byte key must round-trip, while inputs of
 * 17 or 35 bytes, or a key length that overruns the decrypted data, must be refused with
 * IllegalArgumentException.
 */
package org.valtelor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RadiusBrokerSocketManagerTest {

    private static final byte[] REQUEST_AUTHENTICATOR = "0123456789abcdef".getBytes();

    /**
     * Encrypts a key-length byte, the key and zero padding per RFC 2548 section 2.4.2.
     */
    private static byte[] encrypt(String secret, int keyLength, byte[] key, int blocks) throws Exception {
        byte[] plain = new byte[16 * blocks];
        plain[0] = (byte) keyLength;
        System.arraycopy(key, 0, plain, 1, key.length);
        byte[] attribute = new byte[2 + plain.length];
        // The two fixed leading bytes stay in clear and are hashed only into the first block's
        // mask.
        attribute[0] = (byte) 0x85;
        attribute[1] = 0x21;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(secret.getBytes());
        md5.update(REQUEST_AUTHENTICATOR);
        md5.update(attribute, 0, 2);
        // Each 16-byte mask is MD5 of the secret and the previous ciphertext block, the first
        // using the Request Authenticator and leading bytes instead. digest() resets the hash, so
        // each round starts fresh.
        for (int i = 0; i < plain.length; i += 16) {
            byte[] b = md5.digest();
            for (int j = 0; j < 16; j++) {
                attribute[2 + i + j] = (byte) (plain[i + j] ^ b[j]);
            }
            md5.update(secret.getBytes());
            md5.update(attribute, 2 + i, 16);
        }
        return attribute;
    }

    @Test
    void decryptMppeKeyRecoversTheKey() throws Exception {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) 0x5A);
        // One length byte plus 32 key bytes need 3 blocks, so the attribute is 2 + 48 = 50 bytes.
        byte[] attribute = encrypt("testing123", 32, key, 3);
        assertArrayEquals(key, RadiusBrokerSocketManager.decryptMppeKey("testing123", REQUEST_AUTHENTICATOR, attribute));
    }

    @Test
    void decryptMppeKeyRefusesBadLengths() throws Exception {
        // 17 and 35 bytes leave 15 and 33 bytes after the leading two, and neither is a whole
        // number of 16-byte blocks.
        assertThrows(IllegalArgumentException.class,
                () -> RadiusBrokerSocketManager.decryptMppeKey("s", REQUEST_AUTHENTICATOR, new byte[17]));
        assertThrows(IllegalArgumentException.class,
                () -> RadiusBrokerSocketManager.decryptMppeKey("s", REQUEST_AUTHENTICATOR, new byte[35]));
        // A key length of 32 does not fit into the 31 bytes after the length byte.
        byte[] tooLong = encrypt("s", 32, new byte[16], 2);
        assertThrows(IllegalArgumentException.class,
                () -> RadiusBrokerSocketManager.decryptMppeKey("s", REQUEST_AUTHENTICATOR, tooLong));
    }
}
