/*
 * Turns a jDiameter message into readable text: a header line, then each AVP on its own line,
 * named from AvpDictionary, with the members of a grouped AVP printed recursively two spaces
 * deeper. appendAvps looks up each AVP by code and vendor, and decode turns its bytes into text by
 * type. An AVP with no dictionary entry, or whose bytes do not fit its type, falls back to its raw
 * bytes in hex. Names come only from what AvpDictionary has loaded.
 */
package meldevel.jdiameter.message;

import org.jdiameter.api.Avp;
import org.jdiameter.api.AvpSet;
import org.jdiameter.api.validation.AvpRepresentation;
import org.jdiameter.client.api.IMessage;

/**
 * Prints a message with the names and types that AvpDictionary holds.
 */
public class MessageUtil {

    /**
     * Indentation added per nesting level. The top-level AVPs already get one INDENT, so a member
     * of a group inside a group sits at six spaces.
     */
    private static final String INDENT = "  ";

    /**
     * The header on the first line, then one AVP a line; the members of a grouped AVP follow it,
     * one indent deeper.
     */
    public static String messageToString(IMessage message) {
        StringBuilder text = new StringBuilder();
        text.append(message.isRequest() ? "Request" : "Answer")
                .append(" Command-Code: ").append(message.getCommandCode())
                .append(", Application-Id: ").append(message.getApplicationId())
                .append(", Hop-by-Hop: ").append(message.getHopByHopIdentifier())
                .append(", End-to-End: ").append(message.getEndToEndIdentifier())
                .append('\n');
        appendAvps(text, message.getAvps(), INDENT);
        return text.toString();
    }

    private static void appendAvps(StringBuilder text, AvpSet avps, String indent) {
        for (Avp avp : avps) {
            // The lookup uses code and vendor together, so the same code under another vendor is a
            // separate entry. A null result sends the AVP to the hex line.
            AvpRepresentation definition = AvpDictionary.INSTANCE.getAvp(avp.getCode(), avp.getVendorId());
            // This is shared by the named and the hex forms, for example " (415, vendor 0)".
            String where = " (" + avp.getCode() + ", vendor " + avp.getVendorId() + ")";
            if (definition != null) {
                try {
                    if (definition.isGrouped()) {
                        // getGrouped runs before anything is appended. If the data does not parse
                        // as a group, the exception leaves text untouched and only the hex line is
                        // written.
                        AvpSet members = avp.getGrouped();
                        text.append(indent).append(definition.getName()).append(where).append(":\n");
                        appendAvps(text, members, indent + INDENT);
                    } else {
                        // decode runs before the append for the same reason: a failed decode
                        // leaves no partial line.
                        String value = decode(avp, definition.getOriginalType());
                        text.append(indent).append(definition.getName()).append(where).append(": ")
                                .append(value).append('\n');
                    }
                    // This skips the hex fallback once the AVP has been printed by name.
                    continue;
                } catch (Exception e) {
                    // data that does not fit the type is shown as an unknown AVP
                }
            }
            // This line is reached when there is no dictionary entry, or when grouping or decoding
            // threw. Raw bytes 38 34 39, for example, print as 0x383439.
            text.append(indent).append("AVP").append(where).append(": 0x").append(toHex(avp.getRawData()))
                    .append('\n');
        }
    }

    /**
     * Throws when the data does not fit the type, so that the caller shows it in hex.
     */
    private static String decode(Avp avp, String type) throws Exception {
        // The length comes from the raw bytes, so the fixed-size types are checked before their
        // getters read them.
        int length = avp.getRawData().length;
        // A switch on a null type throws NullPointerException, which the caller catches like any
        // other misfit.
        switch (type) {
            case "Integer32":
            // Enumerated is read as a signed 32-bit value, the same way as Integer32.
            case "Enumerated":
                checkLength(length, 4);
                return String.valueOf(avp.getInteger32());
            case "Unsigned32":
                checkLength(length, 4);
                return String.valueOf(avp.getUnsigned32());
            case "Integer64":
                checkLength(length, 8);
                return String.valueOf(avp.getInteger64());
            case "Unsigned64":
                checkLength(length, 8);
                // The 64 bits are printed unsigned, so a value with the top bit set shows as a
                // large positive number rather than a negative one.
                return Long.toUnsignedString(avp.getUnsigned64());
            case "Float64":
                checkLength(length, 8);
                return String.valueOf(avp.getFloat64());
            case "Time":
                // Time is checked as 4 bytes; whatever getTime returns is printed through
                // String.valueOf.
                checkLength(length, 4);
                return String.valueOf(avp.getTime());
            case "Address":
                // Address and the string types get no length check. A failure inside their getters
                // still falls back to hex.
                return avp.getAddress().getHostAddress();
            case "UTF8String":
            case "DiameterIdentity":
                return avp.getUTF8String();
            case "OctetString":
                // Uses the same 0x-prefixed hex form as the fallback line.
                return "0x" + toHex(avp.getOctetString());
            default:
                // Any other type name makes the AVP print in hex.
                throw new IllegalArgumentException("Unknown type " + type);
        }
    }

    /**
     * For example, an Unsigned64 with 4 bytes throws "4 bytes where 8 are expected". The caller
     * discards the message.
     */
    private static void checkLength(int length, int expected) {
        if (length != expected) {
            throw new IllegalArgumentException(length + " bytes where " + expected + " are expected");
        }
    }

    private static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // With a Byte argument, %02x prints the unsigned 8-bit value, so -1 becomes ff. Each
            // byte takes exactly two digits, and an empty array yields an empty string.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
