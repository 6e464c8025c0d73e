/*
 * Callbacks through which a neck sensor device reports decoded measurements, clock and sync
 * events, firmware and serial data, and connection loss to its listeners. Most sample callbacks
 * pair an int value with a count argument. IMU data arrives both as an IMUData object and as a
 * quaternion array. No method has a default, so every implementer must provide each one, and
 * adding a method affects all implementers.
 */
package jalvaza.common.drivers;

import jalvaza.common.protocol.ADCData;
import jalvaza.common.protocol.IMUData;

public interface NeckSensorDeviceListener {

    /**
     * Unlike the int-and-count callbacks that follow, this one takes a double value and a long
     * timestamp.
     */
    void emgRawMicroVoltCalcA(double raw, long timestamp);

    void emgRawMicroVoltCalcB(double raw, long timestamp);

    void eCGRaw(int ecg, int count);

    void eMGDataA(int emg);

    void eMGDataB(int emg);

    void eMGRMS(int emgRms, int channel, int scale);

    void eMGRawA(int rawEmg, int count);

    void eMGRawB(int rawEmg, int count);

    void eMGSignalQuality(int quality, int count);

    void eCGSignalQuality(int quality, int count);

    void eCGData(int ecgRaw);

    void indication(int indication, int dataCount);

    void skinTemperature(int skinTemperature, int count);

    void connectionLost();

    void accVertical(int acc, int count);

    void accLongitudinal(int acc, int count);

    void accLateral(int acc, int count);

    void gyroPitch(int gyro, int count);

    void gyroRoll(int gyro, int count);

    void gyroYaw(int gyro, int count);

    void heartRate(int heartRate, int count);

    void heartRateConfidence(int heartRate, int count);

    void emgRawAdcData(ADCData adcData);

    void rawActivityLevel(int rawActivity, int count);

    void messageOverrun(int overrun, int count);

    void status(int status, int count);

    void batteryStatus(int batteryStatus, int count);

    void referenceClockTime(long referenceClockTime, boolean base);

    void fullClockTimeSync(long fullClockTime, boolean base);

    void referenceClockTimeSync(int timeSyncSeqNum, long time);

    void imuQuat(IMUData imuData);

    /**
     * This imuQuat overload takes quaternion components in an array with a counter instead of an
     * IMUData object.
     */
    void imuQuat(double[] quaternions, int counter);

    void combinedIMU(int costUsTicks, int packetCount, int q1, int q2, int q3, int q4, int lmq);

    void cUFWRevision(String fwRevision, int count);

    void cUSerialNumber(long serialNumber, int count);

    void emgRmsA(int emgRms, int count);

    void emgRmsB(int emgRms, int count);

    void setMvcChA(double val);

    void setMvcChB(double val);
}
