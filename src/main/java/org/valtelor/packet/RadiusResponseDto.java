/*
 * Lombok-generated mutable carrier for a RADIUS exchange's outcome: user identity, reply code and
 * messages, MFA settings, attributes, EAP data and MS-CHAPv2 and MPPE values.
 */
package org.valtelor.packet;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.valtelor.attribute.RadiusAttribute;
import org.valtelor.packet.EAP.EAP;

/**
 * The all-args constructor takes parameters in field declaration order, so reordering fields
 * changes its signature.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RadiusResponseDto {
	private String email;
	private Long customerId;
	/**
	 * Left at 0 by the no-args constructor, while wrapper fields start as null.
	 */
	private int responseCode;
	private String replyMessage;
	private String customMessage;
	private String state;
	private Boolean is2FAEnabled;
	private String mfaMethod;

	private String method;
	private List<RadiusAttribute> attributes;
	private RadiusAttribute requestStateAttribute;
	private EAP eapPacketDto;
	private String mschapv2ResponseMessage;
	private String eapmschapv2ResponseMessage;
	/**
	 * Lombok setters store the array reference without copying it.
	 */
	private byte[] mppeSendKeyEncoded;
	private byte[] mppeRecvKeyEncoded;

}
