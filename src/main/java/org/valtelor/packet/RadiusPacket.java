package org.valtelor.packet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import org.valtelor.attribute.RadiusAttribute;

/**
 * A RADIUS packet (RFC 2865 section 3): type, identifier and attributes. The constructor keeps its
 * own copy of the attribute list, so removing or adding attributes leaves the caller's list alone.
 */
@Getter
public class RadiusPacket {

    private final int packetType;
    private final int packetIdentifier;
    private final List<RadiusAttribute> attributes;
    /**
     * The Request Authenticator of the packet as last encoded.
     */
    @Setter
    private byte[] authenticator;
    @Setter
    private byte[] mppeSendKeyDecrypted;
    @Setter
    private byte[] mppeRecvKeyDecrypted;

    public RadiusPacket(int type, int identifier, List<RadiusAttribute> attributes) {
        this.packetType = type;
        this.packetIdentifier = identifier;
        this.attributes = new ArrayList<>(attributes);
    }

    /**
     * Returns the attributes of the given type in packet order, or an empty list.
     */
    public List<RadiusAttribute> getAttributes(int type) {
        return attributes.stream().filter(a -> a.getAttributeType() == type).collect(Collectors.toList());
    }

    /**
     * Returns the first attribute of the given type, or null.
     */
    public RadiusAttribute getAttribute(int type) {
        List<RadiusAttribute> found = getAttributes(type);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Returns the sub-attribute of a Vendor-Specific attribute (26): 4-byte Vendor-Id, then vendor
     * type, vendor length and value (RFC 2865 section 5.26), with the value as its data; or null.
     */
    public RadiusAttribute getAttribute(int vendorId, int vendorType) {
        for (RadiusAttribute vsa : getAttributes(26)) {
            byte[] data = vsa.getAttributeData();
            if (data.length < 4 || ByteBuffer.wrap(data).getInt() != vendorId) {
                continue;
            }
            int pos = 4;
            while (pos + 2 <= data.length) {
                int length = data[pos + 1] & 0xFF;
                if (length < 2 || pos + length > data.length) {
                    break;
                }
                if ((data[pos] & 0xFF) == vendorType) {
                    return new RadiusAttribute(vendorType, Arrays.copyOfRange(data, pos + 2, pos + length));
                }
                pos += length;
            }
        }
        return null;
    }

    public void removeAttributes(int type) {
        attributes.removeIf(a -> a.getAttributeType() == type);
    }

    /**
     * Appends the attribute; null is ignored.
     */
    public void addAttribute(RadiusAttribute attribute) {
        if (attribute != null) {
            attributes.add(attribute);
        }
    }
}
