package org.valtelor.packet;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.valtelor.attribute.RadiusAttribute;
import org.valtelor.packet.EAP.ttls.EapTtlsFields;

/**
 * An Access-Request (packet type 1); EapUtility.populateEapFields stores its reassembled EAP fields
 * on it.
 */
@Getter
@Setter
public class AccessRequest extends RadiusPacket {

    private EapTtlsFields eapTtlsFields;

    public AccessRequest(int identifier, List<RadiusAttribute> attributes) {
        super(1, identifier, attributes);
    }
}
