/*
 * Sends one Access-Request, whose only attribute is a User-Name taken from the fourth argument, to
 * the server given by host, port and shared secret. It then prints the reply type, every reply
 * attribute and the two decrypted MPPE keys.
 */
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;

import org.valtelor.attribute.RadiusAttribute;
import org.valtelor.attribute.StringAttribute;
import org.valtelor.packet.AccessRequest;
import org.valtelor.packet.RadiusPacket;
import org.valtelor.util.RadiusBrokerSocketManager;

/**
 * Forwards an Access-Request for one user to a RADIUS server and prints the reply.
 * Arguments: host, port, secret, user name.
 */
public class ForwardAccessRequest {

    public static void main(String[] args) throws Exception {
        StringAttribute userName = new StringAttribute();
        userName.setAttributeType(1);
        userName.setAttributeValue(args[3]);
        AccessRequest request = new AccessRequest(1, List.of(userName));

        RadiusPacket reply = new RadiusBrokerSocketManager(5)
                .sendAndReceive(request, args[0], Integer.parseInt(args[1]), args[2], false, true);

        HexFormat hex = HexFormat.of();
        System.out.println("reply type " + reply.getPacketType());
        for (RadiusAttribute attribute : reply.getAttributes()) {
            byte[] data = attribute.getAttributeData();
            // An attribute prints as text only when every byte decodes to printable ASCII. A byte
            // of 0x80 or above decodes to the replacement character and fails the test, so {0x41,
            // 0x90} prints as hex 4190, while empty data passes and prints as nothing.
            boolean text = new String(data, StandardCharsets.US_ASCII).chars().allMatch(c -> c >= 0x20 && c < 0x7F);
            System.out.println("attribute " + attribute.getAttributeType() + " = "
                    + (text ? new String(data, StandardCharsets.US_ASCII) : hex.formatHex(data)));
        }
        System.out.println("MS-MPPE-Send-Key " + (reply.getMppeSendKeyDecrypted() == null ? "none" : hex.formatHex(reply.getMppeSendKeyDecrypted())));
        System.out.println("MS-MPPE-Recv-Key " + (reply.getMppeRecvKeyDecrypted() == null ? "none" : hex.formatHex(reply.getMppeRecvKeyDecrypted())));
    }
}
