/*
 * Converts between an EAP packet of type 26 and the MS-CHAPv2 body carried in its Data. The
 * EAP-taking constructor reads one fixed Response layout from eap.getData(). serializeMschapv2
 * writes one of three layouts, chosen by opCode, and works out the length field again each time.
 * Lombok supplies the all-arguments constructor that callers use to build outgoing messages, along
 * with getters, equals, hashCode and toString. Every field is final, so an instance does not
 * change after construction.
 */
package org.valtelor.packet.EAP.mschap;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valtelor.packet.EAP.EAP;
import org.valtelor.packet.EAP.EapType;

/**
 * 保存 MS-CHAPv2 子报文的各个字段，包括：
 *   - OpCode（CHALLENGE/RESPONSE/SUCCESS/FAILURE）
 *   - MS-CHAPv2 Identifier（通常固定为 1）
 *   - MS-CHAPv2 Length
 *   - Value-Size
 *   - PeerChallenge（16 字节）
 *   - Reserved（8 字节，通常全 0）
 *   - NT-Response（24 字节）
 *   - Flags（1 字节）
 *   - Name（UTF-8 编码的字符串，比如服务器名或用户名）
 *
 */
@Data
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class EapMschapv2Fields {
    private static final Logger log = LoggerFactory.getLogger(EapMschapv2Fields.class);
    /**
     * Holds the MS-CHAPv2 OpCode byte; serializeMschapv2 accepts only 1 to 4 and throws for any
     * other value.
     */
    @Getter
    private final byte opCode;

    @Getter
    private final byte mschapId;

    /**
     * Holds the Length read off the wire. serializeMschapv2 never reads this field; it writes a
     * length computed from the layout and the name.
     */
    @Getter
    private final int mschapLength;

    /**
     * When this is 0, serializeMschapv2 derives the Value-Size from the arrays: 16 for CHALLENGE
     * and 49 for RESPONSE.
     */
    @Getter
    private final int valueSize;

    @Getter
    private final byte[] peerChallenge;

    /**
     * May be null for CHALLENGE, SUCCESS and FAILURE, because only the RESPONSE layout writes it.
     */
    @Getter
    private final byte[] ntResponse;

    @Getter
    private final byte flags;

    /**
     * Decoded from the wire as UTF-8 but encoded as US-ASCII when serialized, so a non-ASCII
     * character does not survive a round trip.
     */
    @Getter
    private final String name;

    /**
     * 从传入的 EAP 对象解析出 MS-CHAPv2 字段。
     * 前提：eap.getType() 必须是 EapType.MSCHAPV2 对应的 int（26）
     * eap.getData() 应该是完整的 MS-CHAPv2 子报文
     */
    public EapMschapv2Fields(EAP eap) {
        if (eap.getType() != EapType.MSCHAPV2.getTypeValue()) {
            log.warn("EAP packet type {} is not MS-CHAPv2 (26)", eap.getType() & 0xFF);
            throw new IllegalArgumentException("Not an EAP-MS-CHAPv2 packet");
        }

        byte[] d = eap.getData();
        // OpCode(1)+ID(1)+Len(2)+Value-Size(1)+PeerChall(16)+Reserved(8)+NT-Response(24)+Flags(1)
        final int minLength = 54;
        // 54 bytes is the full Response layout with an empty name. A 21-byte CHALLENGE body or a
        // short SUCCESS/FAILURE body is rejected here, so this constructor only parses peer
        // Responses. A null array also throws before any indexing.
        if (d == null || d.length < minLength) {
            log.warn("MS-CHAPv2 data too short: length={}, expected at least {}",
                    d == null ? null : d.length, minLength);
            throw new IllegalArgumentException("MS-CHAPv2 data too short");
        }
        int pos = 0;

        // 1) 读取 MS-CHAP Type (1 字节，在 EAP 头里，不在 data 里)，必须是 26
        int innerType = eap.getType() & 0xFF;
        if (innerType != EapType.MSCHAPV2.getTypeValue()) {
            log.warn("Inner EAP type {} does not match MS-CHAPv2 (26)", innerType);
            throw new IllegalArgumentException("Invalid inner EAP type: " + innerType);
        }

        // 2) OpCode (1 字节)
        this.opCode = d[pos++];
        // 3) MS-CHAPv2 Identifier (1 字节)
        this.mschapId = d[pos++];
        // 4) MS-CHAPv2 Length (2 字节)
        this.mschapLength = ((d[pos] & 0xFF) << 8) | (d[pos + 1] & 0xFF);
        pos += 2;
        // 5) Value-Size (1 字节)
        this.valueSize = d[pos++] & 0xFF;

        // 6) PeerChallenge (16 字节)
        this.peerChallenge = Arrays.copyOfRange(d, pos, pos + 16);
        // The copy does not depend on the value-size byte; exactly 16 bytes are always taken at
        // offset 5.
        pos += 16;

        // 7) Reserved (8 字节，一般为 0x00)
        pos += 8;

        // 8) NT-Response (24 字节)
        this.ntResponse = Arrays.copyOfRange(d, pos, pos + 24);
        // The 8 Reserved bytes skipped just before this are not stored, so serializing the object
        // again writes zeros in their place.
        pos += 24;

        // 9) Flags (1 字节)
        this.flags = d[pos++];

        // 10) Name (剩下的所有字节，编码为 UTF-8)
        byte[] nameBytes = Arrays.copyOfRange(d, pos, d.length);
        // Takes every byte after offset 54; a body of exactly 54 bytes gives an empty name.
        this.name = new String(nameBytes, StandardCharsets.UTF_8);
    }

    /**
     * 根据 EapMschapv2Fields 对象，序列化出 MS-CHAPv2 子报文 (byte[])。
     * 注意：序列化出来的字节是不带外层 Radius 的 EAP 包头的，
     * 只是 EAP 的 Data 部分。
     */
    public static byte[] serializeMschapv2(EapMschapv2Fields f) {
        byte opCode = f.getOpCode();
        byte id     = f.getMschapId();
        // Name 字段：转为 ASCII 字节数组
        String name = f.getName();
        // A null name serializes as zero bytes. US_ASCII encoding replaces each unmappable
        // character with '?'.
        byte[] nameBytes = (name != null)
                ? name.getBytes(StandardCharsets.US_ASCII)
                : new byte[0];

        byte[] result;
        // 1) 根据不同 OpCode，决定整个 MS-CHAPv2 子报文的结构与长度
        switch (opCode) {
            case 1: // CHALLENGE
                // 布局：
                //   OpCode      (1)
                //   MS-CHAPv2 ID(1)
                //   MS-CHAPv2 Length(2)
                //   Value-Size  (1)
                //   PeerChall  (16)
                //   Name        (nameBytes.length)
                // 子报文总长度 = 1+1+2+1 + 16 + nameBytes.length = 21 + nameBytes.length
                {
                    byte[] challenge = f.getPeerChallenge();
                    if (challenge == null || challenge.length != 16) {
                        log.warn(
                            "MSCHAPv2 CHALLENGE serialization failed: challenge length={}, expected=16",
                            challenge == null ? null : challenge.length
                        );
                        throw new IllegalArgumentException("MSCHAPv2 CHALLENGE must have 16-byte challenge");
                    }
                    // The buffer size comes from valueSize, but 16 challenge bytes are written, so
                    // the write only fills the buffer exactly when valueSize is 16.
                    int valueSize = f.getValueSize() != 0 ? f.getValueSize() : challenge.length;
                    // Example: a 16-byte challenge with an empty name gives 5 + 16 + 0 = 21.
                    int msLen = 5 + valueSize + nameBytes.length;
                    ByteBuffer bb = ByteBuffer.allocate(msLen);
                    // putShort writes msLen big-endian; a length above 65535 keeps only its low 16
                    // bits.
                    bb.put(opCode)
                            .put(id)
                            .putShort((short) msLen)
                            .put((byte) valueSize)
                            .put(challenge)
                            .put(nameBytes);

                    result = bb.array();
                }
                break;

            case 2: // RESPONSE
                // 布局：
                //   OpCode      (1)
                //   MS-CHAPv2 ID(1)
                //   MS-CHAPv2 Length(2)
                //   Value-Size  (1)   ← 通常为 49
                //   PeerChall  (16)
                //   Reserved    (8)
                //   NT-Response(24)
                //   Flags       (1)
                //   Name        (nameBytes.length)
                // 子报文总长度 = 1+1+2+1 + 16 + 8 + 24 + 1 + nameBytes.length = 54 + nameBytes.length
                {
                    byte[] peerChal = f.getPeerChallenge();
                    byte[] ntResp   = f.getNtResponse();
                    if (peerChal == null || peerChal.length != 16) {
                        log.warn(
                                "MSCHAPv2 RESPONSE serialization failed: peerChallenge length={}, expected=16",
                                peerChal == null ? null : peerChal.length
                        );
                        throw new IllegalArgumentException("MSCHAPv2 RESPONSE must have 16-byte PeerChallenge");
                    }
                    if (ntResp == null || ntResp.length != 24) {
                        log.warn(
                                "MSCHAPv2 RESPONSE serialization failed: ntResponse length={}, expected=24",
                                ntResp == null ? null : ntResp.length
                        );
                        throw new IllegalArgumentException("MSCHAPv2 RESPONSE must have 24-byte NT-Response");
                    }
                    // Value-Size 的定义：16(PeerChall) + 8(Reserved) + 24(NT-Response) + 1(Flags) = 49
                    int valueSize = f.getValueSize() != 0
                            ? f.getValueSize()
                            : (peerChal.length + 8 + ntResp.length + 1);

                    // MS-CHAPv2 Length = 5 + valueSize + nameBytes.length
                    int msLen = 5 + valueSize + nameBytes.length;
                    ByteBuffer bb = ByteBuffer.allocate(msLen);
                    // The fields are written in the same order that the EAP constructor reads
                    // them, so a parsed Response serializes back to the same layout, apart from
                    // the Reserved bytes.
                    bb.put(opCode)
                            .put(id)
                            .putShort((short) msLen)
                            .put((byte) valueSize)
                            .put(peerChal)
                            .put(new byte[8])  // Reserved
                            .put(ntResp)
                            .put(f.getFlags())
                            .put(nameBytes);

                    result = bb.array();
                }
                break;

            case 3: // SUCCESS
            case 4: // FAILURE
                // 布局：
                //   OpCode      (1)
                //   MS-CHAPv2 ID(1)
                //   MS-CHAPv2 Length(2)
                //   Name        (nameBytes.length)    ← 通常 Name 是消息字符串或空
                // 子报文总长度 = 1+1+2 + nameBytes.length = 4 + nameBytes.length
                {
                    // Example: the message "OK" gives 4 + 2 = 6 bytes; there is no Value-Size
                    // byte, so valueSize, peerChallenge, ntResponse and flags are ignored.
                    int msLen = 4 + nameBytes.length;
                    ByteBuffer bb = ByteBuffer.allocate(msLen);
                    bb.put(opCode)
                            .put(id)
                            .putShort((short) msLen)
                            .put(nameBytes);

                    result = bb.array();
                }
                break;

            // Throws here rather than return an empty body, so a bad opCode never produces a
            // packet.
            default:
                log.warn("Unsupported MSCHAPv2 OpCode: {}", opCode & 0xFF);
                throw new IllegalArgumentException("Unsupported MSCHAPv2 OpCode: " + (opCode & 0xFF));

        }
        // 将子报文字节数组作为 EAP 的 Data 返回
        return result;
    }
}
