/*
 * Holds a parsed EAP packet's header fields, which it inherits from EAP, plus the TLS flags byte
 * and the TLS payload that follows the flags and the optional length.
 */
package org.valtelor.packet.EAP.ttls;

import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;
import org.valtelor.packet.EAP.EAP;

@Slf4j
@EqualsAndHashCode(callSuper = true)
public class EapTtlsFields extends EAP {

    protected byte flags;
    protected byte[] ttlsData;

    public byte getFlags() {
        return flags;
    }

    public byte[] getTtlsData() {
        return ttlsData;
    }

    public void setFlags(final byte flags) {
        this.flags = flags;
    }

    public void setTtlsData(final byte[] ttlsData) {
        this.ttlsData = ttlsData;
    }
}
