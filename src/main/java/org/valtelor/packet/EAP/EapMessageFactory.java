package org.valtelor.packet.EAP;

import org.valtelor.packet.EAP.mschap.EapMschapv2Fields;
import org.valtelor.packet.EAP.mschap.Mschapv2OpCode;
import org.valtelor.util.Authenticator;

/**
 * Static builders for EAP packets; every builder that carries a Type sets length to 5 header bytes
 * plus the data length, and the bare Success/Failure builders use the 4-byte header with no data.
 */
public final class EapMessageFactory {

    private EapMessageFactory() {
    }

    /**
     * 生成一个 MS-CHAPv2 Challenge 的 EAP 包（Code = 1 (Request), MS-CHAPv2 ID = 1, Type = 26 (MS-CHAPv2)）。
     *
     * @param nextId         本次要发送给 Client 的 EAP Identifier，从外部传入
     * @param serverChallenge 16 字节的 MS-CHAPv2 Challenge
     * @return 已填好所有字段的 EAP 对象
     */
    public static EAP eapMschapv2Challenge(int nextId, byte[] serverChallenge) {
        // 1) 构造 EapMschapv2Fields（OpCode=1, mschapLength=0, valueSize=16, peerChallenge=serverChallenge）

        EapMschapv2Fields fields = new EapMschapv2Fields(
                (byte) Mschapv2OpCode.CHALLENGE.getOpCodeValue(),
                (byte) 1,                // MS-CHAPv2 ID 固定填 1
                0,                       // 填 0，序列化时按实际长度计算
                16,                      // valueSize = 16 字节 Peer-Challenge
                serverChallenge,         // peerChallenge 用 Server Challenge 填充
                null,                    // eapMschapv2Challenge 阶段不含 NT-Response
                (byte) 0,                // flags 在 Challenge 包中恒为 0
                ""                       // Name 留空
        );

        // 2) 序列化 MS-CHAPv2 Body
        byte[] mschapPayload = EapMschapv2Fields.serializeMschapv2(fields);

        // 3) 封装成 EAP 对象
        EAP eap = new EAP();
        eap.code = 1;
        // Only the low 8 bits of nextId are kept, so 256 becomes 0 and 257 becomes 1.
        eap.id = (byte)(nextId & 0xFF);
        eap.type = (byte) EapType.MSCHAPV2.getTypeValue();
        // With an empty name the CHALLENGE body is 21 bytes, giving an EAP length of 26.
        eap.length = (short) (5 + mschapPayload.length); // 5 = Code(1)+ID(1)+Len(2)+Type(1)
        eap.data = mschapPayload;

        return eap;
    }
    /**
     * Builds the MS-CHAPv2 SUCCESS request; msg goes into the Name slot and is serialized as
     * US-ASCII, so non-ASCII characters do not survive.
     */
    public static EAP eapMschapv2Success(int nextId,String msg){
        EapMschapv2Fields fields = new EapMschapv2Fields(
                (byte) Mschapv2OpCode.SUCCESS.getOpCodeValue(),
                (byte) 1,                // MS-CHAPv2 ID 固定填 1
                0,                       // 填 0，序列化时按实际长度计算
                0,                       // SUCCESS 无 Value
                null,
                null,
                (byte) 0,
                msg                      // Name 里放成功消息
        );

        // 2) 序列化 MS-CHAPv2 Body
        byte[] mschapPayload = EapMschapv2Fields.serializeMschapv2(fields);

        // 3) 封装成 EAP 对象
        EAP eap = new EAP();
        // The EAP code is 1 (Request) even though the MS-CHAPv2 OpCode is SUCCESS.
        eap.code = 1;
        eap.id = (byte)(nextId & 0xFF);
        eap.type = (byte) EapType.MSCHAPV2.getTypeValue();
        eap.length = (short) (5 + mschapPayload.length); // 5 = Code(1)+ID(1)+Len(2)+Type(1)
        eap.data = mschapPayload;

        return eap;
    }
    /**
     * Builds the MS-CHAPv2 FAILURE request; the text comes from Authenticator and is written into
     * the Name slot as ASCII.
     */
    public static EAP eapMschapv2Failure(int nextEapId,
                                         int errorCode,
                                         int retryFlag,
                                         byte[] serverChallenge16,
                                         int version,
                                         String humanMsg) {

        /* 1) 生成 “E=<errorCode> R=<retryFlag> …” 这段 ASCII */
        String ascii = Authenticator.createMschapv2FailureResponse(
                errorCode, retryFlag, serverChallenge16, version, humanMsg);

        /* 2) 用固定骨架 Fields 装载 */
        EapMschapv2Fields fields = new EapMschapv2Fields(
                (byte) Mschapv2OpCode.FAILURE.getOpCodeValue(),
                (byte) 1,          // MS-CHAP ID 固定 1
                0,                 // 序列化时按实际长度计算
                0,                 // FAILURE 无 Value
                null,
                null,
                (byte) 0,
                ascii);            // Name 里放 ASCII

        /* 3) MS-CHAPv2 层序列化 */
        byte[] mschapBody = EapMschapv2Fields.serializeMschapv2(fields);

        /* 4) EAP 外壳（标准 5 字节头 + 数据） */
        EAP eap = new EAP();
        eap.code = 1;
        eap.id = (byte) (nextEapId & 0xFF);
        eap.type = (byte) EapType.MSCHAPV2.getTypeValue();
        // A FAILURE body is 4 bytes plus the text, so a 40-character message gives an EAP length
        // of 49.
        eap.length = (short) (5 + mschapBody.length);
        eap.data = mschapBody;

        return eap;
    }
    /**
     * Returns only the failure text, without wrapping it in an EAP packet.
     */
    public static String mschapv2Failure(
                                         int errorCode,
                                         int retryFlag,
                                         byte[] serverChallenge16,
                                         int version,
                                         String humanMsg) {

        /* 1) 生成 “E=<errorCode> R=<retryFlag> …” 这段 ASCII */
       return Authenticator.createMschapv2FailureResponse(
               errorCode, retryFlag, serverChallenge16, version, humanMsg);
    }
    /**
     * An EAP Success has only the 4-byte header, so type and data are left unset; unlike the other
     * builders, nextId is cast to byte without masking, which keeps the same low 8 bits.
     */
    public static EAP eapSuccess(int nextId){
        EAP e = new EAP();
        e.code = 3;
        e.id = (byte)nextId;
        e.length = 4;
        e.type = 0;
        e.data = null;
        return e;
    }
    /**
     * The EAP Failure packet has the same 4-byte layout as Success, differing only in code 4.
     */
    public static EAP eapFailure(int nextId){
        EAP e = new EAP();
        e.code = 4;
        e.id = (byte)nextId;
        e.length = 4;
        e.type = 0;
        e.data = null;
        return e;
    }
    /**
     * Wraps tlsFlags as a TTLS request; tlsFlags must not be null because length is read from it.
     */
    public static EAP eapTtlsIdentityResponse(byte[] tlsFlags,int id){
            EAP eap = new EAP();
            eap.code = 1;
            eap.id = (byte)(id &0xFF);
            eap.type = (byte) (EapType.TTLS.getTypeValue());
            eap.data = tlsFlags;
            // The length is computed after data is set, so it always reflects tlsFlags.
            eap.length = (short)(5 + eap.data.length);
            return eap;
        }
}
