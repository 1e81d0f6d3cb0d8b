package org.valtelor.packet.EAP;

import lombok.Data;

/**
 * An EAP packet (RFC 3748 section 4): code, identifier, length, and for Request and Response a
 * type and its data. The fields are package-private so the builders in this package set them
 * directly.
 */
@Data
public class EAP {
    byte code;
    byte id;
    short length;
    byte type;
    byte[] data;
}
