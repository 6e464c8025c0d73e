/*
 * Holds the protocol version number, 0, as a shared constant.
 */
package jalvaza.common.protocol;

public class Protocol {
    public static final int PROTOCOL_VERSION = 0;
}
