package org.valtelor.packet.EAP.mschap;

/**
 * MS-CHAPv2 的 OpCode（子类型）枚举，用于区分不同的消息：
 *   - CHALLENGE = 1
 *   - RESPONSE  = 2
 *   - SUCCESS   = 3
 *   - FAILURE   = 4
 *
 * 用法示例：
 *   int v = Mschapv2OpCode.CHALLENGE.getOpCodeValue(); // 返回 1
 *   Mschapv2OpCode op = Mschapv2OpCode.fromValue(3);    // 返回 Mschapv2OpCode.SUCCESS
 */
public enum Mschapv2OpCode {
    /**
     * These numeric values are written as the OpCode byte and are matched in serializeMschapv2, so
     * changing them alters the wire format.
     */
    CHALLENGE(1),
    RESPONSE(2),
    SUCCESS(3),
    FAILURE(4);
    private final int opCodeValue;

    Mschapv2OpCode(int opCodeValue) {
        this.opCodeValue = opCodeValue;
    }

    /**
     * 返回该枚举常量对应的数值（1,2,3,4）。
     */
    public int getOpCodeValue() {
        return opCodeValue;
    }

    /**
     * 根据一个 int 数值（1~4）反查对应的 MS-CHAPv2 OpCode 枚举。
     * 如果找不到，就抛 IllegalArgumentException。
     */
    public static Mschapv2OpCode fromValue(int value) {
        // The scan returns the first match; the values are unique, so the result is unambiguous.
        for (Mschapv2OpCode op : Mschapv2OpCode.values()) {
            if (op.opCodeValue == value) {
                return op;
            }
        }
        // Values outside 1 to 4 throw, including 0 and negative values from signed bytes that were
        // not masked.
        throw new IllegalArgumentException("Unknown MSCHAPv2 OpCode: " + value);
    }
}
