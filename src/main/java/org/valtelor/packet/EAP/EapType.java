package org.valtelor.packet.EAP;

/**
 * EAP 包中的 “Type” 字段枚举，定义常见的 EAP 类型。
 * 使用方式：EapType.MSCHAPV2.getTypeValue() 得到 26。
 */
public enum EapType {
    /** Identity (EAP Type = 1) */
    IDENTITY(1, "identity"),

    /** NAK（negative acknowledgment，Type = 3）,用于拒绝某种类型 */
    NAK(3, "nak"),

    /** MD5-Challenge (Type = 4) */
    MD5(4, "md5"),

    /** Generic Token Card (Type = 6) */
    GTC(6, "gtc"),

    /** EAP-TLS (Type = 13) */
    TLS(13, "eap_tls"),

    /** EAP-TTLS (Type = 21) */
    TTLS(21, "eap_ttls"),

    /** EAP-MSCHAPv2 (Type = 26) */
    MSCHAPV2(26, "eap_mschapv2");

    // 对应的 EAP Type 数值（0xFF 范围内的某个值）
    private final int typeValue;

    // 便于 debug/log 打印
    private final String label;

    /**
     * typeValue is written into the single-byte EAP Type field, so it must stay within 0 to 255.
     */
    EapType(int typeValue, String label) {
        this.typeValue = typeValue;
        this.label = label;
    }

    /**
     * 返回对应的 EAP Type 数值，用来填充 EAP 报文中 “Type” 字段。
     */
    public int getTypeValue() {
        return typeValue;
    }

    /**
     * 返回人类可读的标签，例如 “eap_mschapv2”。
     */
    public String getLabel() {
        return label;
    }

    /**
     * 根据一个合法的 EAP Type 数值反查对应的 EapType 枚举。
     * 如果找不到，则抛 IllegalArgumentException。
     *
     * @param typeValue EAP 报文中的 Type 字段（范围应在 0–255）
     * @return 对应的 EapType 枚举值
     */
    public static EapType fromValue(int typeValue) {
        // This is a linear scan over the constants, which is fine for seven entries; values that
        // are valid in EAP but not listed here still throw.
        for (EapType type : EapType.values()) {
            if (type.typeValue == typeValue) {
                return type;
            }
        }
        // Callers have to handle this exception for any Type not listed here, including 0 and
        // values above 255.
        throw new IllegalArgumentException("Unknown EAP Type: " + typeValue);
    }

}
