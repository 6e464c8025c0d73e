/*
 * Gain settings identified by codes 0 to 8, with lookups from code to constant and from constant
 * to a gain value and an RMS scaling factor.
 */
package jalvaza.common.drivers;

public enum NeckSensorGainMode {
    Gain1(0),
    Gain2(1),
    Gain4(2),
    Gain8(3),
    Gain16(4),
    Gain24(5),
    Gain32(6),
    Gain48(7),
    Gain50(8);

    private final int code;


    /**
     * Returns null for any code outside 0 to 8.
     */
    public static NeckSensorGainMode fromCode(int code) {
        switch (code) {
            case 8:
                return NeckSensorGainMode.Gain50;
            case 6:
                return NeckSensorGainMode.Gain32;
            case 7:
                return NeckSensorGainMode.Gain48;
            case 5:
                return NeckSensorGainMode.Gain24;
            case 4:
                return NeckSensorGainMode.Gain16;
            case 3:
                return NeckSensorGainMode.Gain8;
            case 2:
                return NeckSensorGainMode.Gain4;
            case 1:
                return NeckSensorGainMode.Gain2;
            case 0:
                return NeckSensorGainMode.Gain1;
            default:
                return null;
        }
    }

    NeckSensorGainMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getGain() {
        int gain = 0;
        // Only codes 0 to 4 (Gain1 to Gain16) set a value, doubling from 220 to 3520. Gain24,
        // Gain32, Gain48 and Gain50 match no case and return 0.
        switch (getCode()) {
            case 0:
                gain = 220;
                break;
            case 1:
                gain = 440;
                break;
            case 2:
                gain = 880;
                break;
            case 3:
                gain = 1760;
                break;
            case 4:
                gain = 3520;
                break;
        }

        return gain;
    }

    public int getScalingFactorRms() {
        int scalingFactorRms = 0;
        // The factor halves from 16 at code 0 to 1 at code 4, so getGain times this factor is 3520
        // for each of those codes. Other codes return 0.
        switch (getCode()) {
            case 0:
                scalingFactorRms = 16;
                break;
            case 1:
                scalingFactorRms = 8;
                break;
            case 2:
                scalingFactorRms = 4;
                break;
            case 3:
                scalingFactorRms = 2;
                break;
            case 4:
                scalingFactorRms = 1;
                break;
        }

        return scalingFactorRms;
    }
}
