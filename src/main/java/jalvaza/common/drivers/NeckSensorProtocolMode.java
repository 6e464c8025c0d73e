/*
 * Protocol versions with numeric codes: fromCode maps 0, 6 and 7 to constants and any other code
 * to null, so code 0 yields ProtocolUndetermined rather than null.
 */
package jalvaza.common.drivers;

public enum NeckSensorProtocolMode {
    ProtocolUndetermined(0),
    Protocol_6(6),
    Protocol_7(7);

    private final int code;

    NeckSensorProtocolMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static NeckSensorProtocolMode fromCode(int code) {
        switch (code) {
            case 0:
                return NeckSensorProtocolMode.ProtocolUndetermined;
            case 6:
                return NeckSensorProtocolMode.Protocol_6;
            case 7:
                return NeckSensorProtocolMode.Protocol_7;
            default:
                return null;
        }
    }
}
