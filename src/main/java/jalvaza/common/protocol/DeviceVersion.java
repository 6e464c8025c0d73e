/*
 * Holds a device's major, minor and debug version numbers and prints them as one labelled line.
 */
package jalvaza.common.protocol;

public class DeviceVersion {
    public int major, minor, debug;

    public DeviceVersion(int maj, int min, int deb) {
        major = maj;
        minor = min;
        debug = deb;
    }

    public String toString() {
        return "Major: " + major + " Minor: " + minor + " Debug: " + debug;
    }
}
