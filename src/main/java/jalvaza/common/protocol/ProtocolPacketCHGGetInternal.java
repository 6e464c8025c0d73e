/*
 * Requests and decodes the charger's internal record. write() emits the path CHG, GET, INTERNAL,
 * and readCHGInternal reads a u32 size and a u8 version. It then parses the fields into a
 * CHGInternal when the version matches, or otherwise skips the block and returns null.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketCHGGetInternal extends ProtocolSerial {

    public ProtocolPacketCHGGetInternal(SerialPacket serial) {
        super(serial);
    }

    /**
     * Writes only this layer's code with no path prefix; the no-argument write() is the one that
     * emits the full path.
     */
    public void write(int val) {
        super.write(val);
    }

    public void write() {
        new ProtocolPacketCHGGet(serial).write(ProtocolPacketCHGGet.INTERNAL);
    }

    public CHGInternal readCHGInternal() {
        // The size covers the version byte and the record that follows, which lets a reader skip a
        // record it cannot parse.
        final int size = serial.nextUInt32();
        final int version = serial.nextUInt8();
        if (version == CHGInternal.VERSION) {
            final CHGInternal ret = new CHGInternal();
            ret.measure_ix    = serial.nextUInt32();
            ret.coloumb       = serial.nextUInt32();
            ret.coloumb_low   = serial.nextUInt32();
            ret.millivolt     = serial.nextUInt32();
            ret.millivolt_high= serial.nextUInt32();
            // Booleans arrive as a u8, and any nonzero value counts as true.
            ret.level_valid   = serial.nextUInt8() != 0;
            ret.percent       = serial.nextUInt8();
            ret.level         = serial.nextUInt8();
            ret.charging      = serial.nextUInt8() != 0;
            return ret;
        } else {
            // unknown version: skip the rest of the block (size includes the version byte)
            serial.skip(size - 1);
            return null;
        }
    }

}
