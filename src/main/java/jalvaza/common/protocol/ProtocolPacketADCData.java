package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketADCData extends ProtocolSerial {
    public ProtocolPacketADCData(SerialPacket serial) {
        super(serial);
    }

    /**
     * Reads one leading byte and discards it, then a u32 time, u8 counts for a and b, then the a
     * samples and the b samples as u16. Each count is capped at 64; samples past it are skipped.
     */
    public void readADCData(ADCData ret) {
        serial.nextUInt8(); // leading byte is read and discarded
        ret.time = serial.nextUInt32();

        int
                aCount = serial.nextUInt8(),
                bCount = serial.nextUInt8(),
                aDataSize = Math.min(ADCData.DATA_MAX_SIZE, aCount),
                bDataSize = Math.min(ADCData.DATA_MAX_SIZE, bCount);

        for (int i = 0; i != aDataSize; i++) {
            // Narrowing to short reads the unsigned value as signed, e.g. 65535 becomes -1.
            ret.aData[i] = (short)serial.nextUInt16();
        }
        serial.skip(2 * (aCount - aDataSize));

        for (int i = 0; i != bDataSize; i++) {
            ret.bData[i] = (short)serial.nextUInt16();
        }
        serial.skip(2 * (bCount - bDataSize));

        // The sizes are set only after both arrays are filled. timeDelta is not read and keeps its
        // earlier value.
        ret.aDataSize = aDataSize;
        ret.bDataSize = bDataSize;
    }
}
