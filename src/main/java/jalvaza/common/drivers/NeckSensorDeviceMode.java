/*
 * Device operating modes, each holding the numeric code it is sent or reported as; fromCode maps a
 * code back to its mode.
 */
package jalvaza.common.drivers;

public enum NeckSensorDeviceMode {
    /**
     * The codes run contiguously from 0x1C to 0x27, one per constant.
     */
    RawDataChB(0x1C),
    RawDataChAB(0x1D),
    RmsDataAB(0x1E),
    RawDataChA(0x1F),
    Raw(0x20),
    Test(0x21),
    RawAccelerometer(0x22),
    RmsDataA(0x23),
    RmsDataB(0x24),
    ImuQuat(0x25),
    ImuAngles(0x26),
    ImuAcc(0x27);

    private final int code;

    NeckSensorDeviceMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static NeckSensorDeviceMode fromCode(int code) {
        // The case labels are the decimal forms of the hex constructor codes (0x1C is 28, 0x27 is
        // 39), so fromCode(0x25) returns ImuQuat. Any other code returns null, which callers must
        // check.
        switch (code) {
            case 34:
                return NeckSensorDeviceMode.RawAccelerometer;
            case 29:
                return NeckSensorDeviceMode.RawDataChAB;
            case 28:
                return NeckSensorDeviceMode.RawDataChB;
            case 31:
                return NeckSensorDeviceMode.RawDataChA;
            case 32:
                return NeckSensorDeviceMode.Raw;
            case 33:
                return NeckSensorDeviceMode.Test;
            case 30:
                return NeckSensorDeviceMode.RmsDataAB;
            case 35:
                return NeckSensorDeviceMode.RmsDataA;
            case 36:
                return NeckSensorDeviceMode.RmsDataB;
            case 37:
                return NeckSensorDeviceMode.ImuQuat;
            case 38:
                return NeckSensorDeviceMode.ImuAngles;
            case 39:
                return NeckSensorDeviceMode.ImuAcc;
            default:
                return null;
        }
    }
}
