/*
 * Decodes an ADC RMS block into an ADCDataRMS in this order: a u32 time, a u16 time delta, u8
 * counts for a and b, then each channel's values as u32.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketADCDataRMS extends ProtocolSerial {
    public ProtocolPacketADCDataRMS(SerialPacket serial) {
        super(serial);
    }

    public void readADCDataRMS(ADCDataRMS ret) {
        ret.time = serial.nextUInt32();
        ret.timeDelta = serial.nextUInt16();

        final int aDataSize = serial.nextUInt8();
        final int bDataSize = serial.nextUInt8();

        // The counts are capped at the buffer length; for example, a count of 10 stores 8 values.
        ret.aDataSize = Math.min(aDataSize, ret.aData.length);
        ret.bDataSize = Math.min(bDataSize, ret.bData.length);

        // The loop runs over the full count from the wire, so values beyond the buffer are still
        // read and discarded, keeping the stream aligned for what follows.
        for (int i = 0; i != aDataSize; i++) {
            final int value = serial.nextUInt32();
            if (i < ret.aDataSize)
                ret.aData[i] = value;
        }

        for (int i = 0; i != bDataSize; i++) {
            final int value = serial.nextUInt32();
            if (i < ret.bDataSize)
                ret.bData[i] = value;
        }
    }
}
