package com.jalvaza.applib.drivers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import jalvaza.common.drivers.NeckSensorDevice;
import jalvaza.common.drivers.NeckSensorDeviceListener;
import jalvaza.common.drivers.NeckSensorDeviceMode;
import jalvaza.common.drivers.NeckSensorGainMode;
import jalvaza.common.drivers.NeckSensorProtocolMode;
import jalvaza.common.protocol.ADCData;
import jalvaza.common.protocol.ADCDataRMS;
import jalvaza.common.protocol.CHGInternal;
import jalvaza.common.protocol.DeviceVersion;
import jalvaza.common.protocol.IMUData;
import jalvaza.common.protocol.ProtocolPacket;
import jalvaza.common.protocol.ProtocolPacketADC;
import jalvaza.common.protocol.ProtocolPacketCHG;
import jalvaza.common.protocol.ProtocolPacketCHGGet;
import jalvaza.common.protocol.ProtocolPacketCHGGetInternal;
import jalvaza.common.protocol.ProtocolPacketCHGGetLevel;
import jalvaza.common.protocol.ProtocolPacketControl;
import jalvaza.common.protocol.ProtocolPacketControlDevice;
import jalvaza.common.protocol.ProtocolPacketControlDeviceGet;
import jalvaza.common.protocol.ProtocolPacketControlDeviceGetID;
import jalvaza.common.protocol.ProtocolPacketControlDeviceGetName;
import jalvaza.common.protocol.ProtocolPacketControlDeviceGetVersion;
import jalvaza.common.protocol.ProtocolPacketIMU;
import jalvaza.common.serial.SerialPacket;

/**
 * JalvaZa application class to interact with a connected sensor device - version 6 of protocol by default.
 * Takes input streams and other device-access.
 * (This class derives off the OS-independent base class NeckSensorDevice which provides much of the functionality).
 */
public class NeckSensorAppDevice extends NeckSensorDevice {

  /** Device name */
  private String btName;

  /** Device serial number, retrieved from the device */
  private String serialNumber;

  /** Device firmware revision, retrieved from the device */
  private String fwRevision;

  /** Device battery level (percentage 0-100) reported by device */
  private int sensorBatteryStatus = 0;

  /** MVC A, Generic EMG MVC value for scaling, Channel A */
  private int mvcA = -1;

  /** MVC B, Generic EMG MVC value for scaling, Channel B */
  private int mvcB = -1;

  /** Initial gain level, Channel A */
  private NeckSensorGainMode gainA = NeckSensorGainMode.Gain1;

  /** Initial gain level, Channel B */
  private NeckSensorGainMode gainB = NeckSensorGainMode.Gain1;

  /** RMS stream status A */
  private boolean rms1Stream = false;

  /** RMS stream status B */
  private boolean rms2Stream = false;

  /** RAW stream status Channel A */
  private boolean raw1Stream = false;

  /** RAW stream status Channel B */
  private boolean raw2Stream = false;

  /** IMU stream status Channel quaternion */
  private boolean imuStream = false;

  /** IMU stream status Channel accelerometer */
  private boolean imuAccStream = false;

  /** Temporary value, reused */
  private double tempValue = 0.0;

  /** Temporary value, reused */
  private long tempTimestamp = 0;

  /** time that mvc calibration occurred */
  private long mvcCalibrationTime = 0;


  /** ADCData object that holds the data contained in an ADC packet */
  private ADCData dataADC = new ADCData();

  /** ADCDataRMS object that holds the data contained in an RMS packet */
  private ADCDataRMS dataRMS = new ADCDataRMS();

  /** LSB Size (default: 500) */
  private double adcLsb = 500d;

  /** Device Scaling Factor, Channel A */
  private double scalingFactorRaw0 = Math.round((this.adcLsb * 1000.0) / this.gainA.getGain()) / 1000.0;

  /** Device Scaling Factor, Channel B */
  private double scalingFactorRaw1 = Math.round((this.adcLsb * 1000.0) / this.gainB.getGain()) / 1000.0;


  /*
   * Diagnostic counters
   */
  /** ADC packet ctr */
  public int pktCtrAdc = 0;

  /** ADC RMS packet ctr */
  public int pktCtrAdcRms = 0;

  /** IMU packet ctr */
  public int pktCtrImu = 0;

  /** battery packet ctr */
  public int pktCtrBatt = 0;

  /** other packet ctr */
  public int pktCtrOther = 0;


  /**
   * Constructor, see superclass
   *
   * @param readerIn Input stream from the device
   * @param writerIn Output stream to the device
   */
  public NeckSensorAppDevice(InputStream readerIn, OutputStream writerIn) {
    // Protocol 6 is the default; use the three-argument constructor for any other protocol.
    super(readerIn, writerIn, NeckSensorProtocolMode.Protocol_6);
  }


  /**
   * Constructor, see superclass
   *
   * @param readerIn      Input stream from the device
   * @param writerIn      Output stream to the device
   * @param protocolIn    Protocol mode
   */
  public NeckSensorAppDevice(InputStream readerIn, OutputStream writerIn, NeckSensorProtocolMode protocolIn) {
    super(readerIn, writerIn, protocolIn);
  }


  /**
   * Writes an explicit command to retrieve battery status (protocol 7 only)
   */
  @Override
  public void getBatteryStatus() {
    // The request is sent only under Protocol_7. Under any other protocol this does nothing, and
    // sensorBatteryStatus changes only when the device itself sends a battery or charger message.
    if (this.protocol == NeckSensorProtocolMode.Protocol_7) {
      SerialPacket pkt = new SerialPacket();
      new ProtocolPacketCHGGetInternal(pkt).write();

      writeSerialPacket(pkt);
    }
  }


  /**
   * Adds a listener
   *
   * @param l Listener to add
   */
  @Override
  public synchronized void addNeckSensorDeviceListener(NeckSensorDeviceListener l) {
    // The base class adds the listener first, so the MVC replay below reaches the new listener
    // too. The replay also goes to every listener already registered.
    super.addNeckSensorDeviceListener(l);

    // Pass already set MVCs on to the listeners
    if (this.mvcA != -1) {
      // -1 means "not set", so an unset channel is not pushed. setMvcA sets mvcCalibrationTime to
      // the current time, so the time of the calibration is put back.
      long calibrationTime = this.mvcCalibrationTime;
      setMvcA(this.mvcA);
      this.mvcCalibrationTime = calibrationTime;
    }
    if (this.mvcB != -1) {
      setMvcB(this.mvcB);
    }
  }


  /**
   * This method should be called when the Application has issued a call to
   * disconnect() and disconnection has taken place and/or when the application
   * is shut down.
   */
  @Override
  public void close() {
    super.close();
  }


  /**
   * Public Get Device Information independent of connection, returns device name
   *
   * @return Device name as string
   */
  public String getInfoDeviceName() {
    // Stays null until setBtDeviceName is called.
    return this.btName;
  }


  /**
   * Public Get Device Information independent of connection, returns device serial number
   *
   * @return Device serial number as string
   */
  public String getInfoSerialNumber() {
    // Stays null until a serial-number message has been received.
    return this.serialNumber;
  }


  /**
   * Public Get Device Information independent of connection, returns device firmware version
   *
   * @return Device firmware version as string
   */
  public String getInfoFirmwareRevision() {
    // Written by both cUFWRevision and the control "version" reply, so whichever arrived last
    // wins.
    return this.fwRevision;
  }


  /**
   * Public Get Device Information independent of connection, returns device battery status
   *
   * @return Device battery status
   */
  public int getInfoBattStatus() {
    return this.sensorBatteryStatus;
  }


  /**
   * Takes in a device name, used to set name when not connected to a Bluetooth Device
   *
   * @param in Device name to set
   */
  public void setBtDeviceName(String in) {
    this.btName = in;
  }


  /**
   * Set MVC for channel A. Required for scaling.
   * Passes the value on to the listeners and stores the calibration time.
   *
   * @param mvcIn MVC value to set (in μV)
   */
  public void setMvcA(int mvcIn) {
    // Any value is stored as given; only -1 is treated as "not set" by
    // addNeckSensorDeviceListener.
    this.mvcA = mvcIn;

    // Pass the value on to the listeners
    if (this.listeners.size() > 0) {
      for (NeckSensorDeviceListener l : this.listeners) {
        l.setMvcChA(mvcIn);
      }
    }

    // Store calibration time
    this.mvcCalibrationTime = Calendar.getInstance().getTimeInMillis();
  }


  /**
   * Set MVC for channel B. Required for scaling.
   * Passes the value on to the listeners.
   *
   * @param mvcBIn MVC value to set (in μV)
   */
  public void setMvcB(int mvcBIn) {
    // Unlike setMvcA, this leaves mvcCalibrationTime unchanged.
    this.mvcB = mvcBIn;

    // Pass the value on to the listeners
    if (this.listeners.size() > 0) {
      for (NeckSensorDeviceListener l : this.listeners) {
        l.setMvcChB(mvcBIn);
      }
    }
  }


  /**
   * Returns the MVC value for channel A
   *
   * @return The mvc value in μV
   */
  public int getMvcA() {
    return this.mvcA;
  }


  /**
   * Returns the MVC value for channel B
   *
   * @return The mvc value in μV
   */
  public int getMvcB() {
    return this.mvcB;
  }


  /**
   * Returns the time when the MVC calibration occurred
   *
   * @return The mvc calibration timestamp
   */
  public long getMvcCalibrationTime() {
    return this.mvcCalibrationTime;
  }


  /**
   * Writes a serial packet to a valid output stream
   *
   * @param packet SerialPacket to write
   */
  @Override
  protected void writeSerialPacket(SerialPacket packet) {
    try {
      // Both I/O failures and a null writer are printed and swallowed, so callers get no sign that
      // the packet was not sent.
      this.writer.writeSerialPacket(packet);
    } catch (IOException e) {
      System.err.println("Could not write to oustream: " + e.getMessage());
    } catch (NullPointerException e) {
      System.err.println("Could not write to oustream: " + e.getMessage());
    }
  }


  /**
   * Read in device serial number
   *
   * @param message raw message
   */
  @Override
  protected synchronized void cUSerialNumber(byte[] message) {
    // Three message bytes after the type byte are combined into one number and stored as decimal
    // text.
    this.serialNumber = Long.toString(NeckSensorDevice.decodeLong(message[1], message[2], message[3]));

    super.cUSerialNumber(message);
  }


  /**
   * Read in device firmware revision (stored: major, minor, and revision)
   *
   * @param message raw message
   */
  @Override
  protected synchronized void cUFWRevision(byte[] message) {
    // Each byte carries a 32 offset. For example, bytes 33, 34 and 37 give "1.2.5".
    this.fwRevision = (message[1] - 32) + "." + (message[2] - 32) + "." + (message[3] - 32);

    super.cUFWRevision(message);
  }


  /* (non-Javadoc)
   * @see jalvaza.common.drivers.NeckSensorDevice#batteryStatus(byte[])
   */
  @Override
  protected synchronized void batteryStatus(byte[] message) {
    // Two offset digits in base 64. For example, bytes 33 and 40 give (1 * 64) + 8 = 72.
    this.sensorBatteryStatus = ((message[1] - 32) * 64) + (message[2] - 32);

    super.batteryStatus(message);
  }


  /**
   * Returns the estimation of the scaling factor based on LSB & Gain for a channel
   *
   * @param channel Channel number (0 or 1)
   * @return Scaling factor
   */
  public double getScalingFactor(int channel) {
    // Any channel other than 0 gets the channel B factor.
    return (channel == 0) ? this.scalingFactorRaw0 : this.scalingFactorRaw1;
  }

  /**
   * Set data streaming for a device
   * @param m Data channel
   * @param b True to enable streaming
   */
  @Override
  public void setDataMode(NeckSensorDeviceMode m, boolean b) {
    // The flags below only mirror what was requested here, not what the device confirmed. Modes
    // without a flag are passed to the base class only.
    super.setDataMode(m, b);

    if (m == NeckSensorDeviceMode.RawDataChA) {
      this.raw1Stream = b;
    }
    else if (m == NeckSensorDeviceMode.RawDataChB) {
      this.raw2Stream = b;
    }
    else if (m == NeckSensorDeviceMode.RmsDataA) {
      this.rms1Stream = b;
    }
    else if (m == NeckSensorDeviceMode.RmsDataB) {
      this.rms2Stream = b;
    }
    else if (m == NeckSensorDeviceMode.ImuQuat) {
      this.imuStream = b;
    }
    else if (m == NeckSensorDeviceMode.ImuAcc) {
      this.imuAccStream = b;
    }
   }

  /**
   * Returns false for any mode that has no local flag.
   */
  public boolean getDataStreamEnabled(NeckSensorDeviceMode m) {
    return (m == NeckSensorDeviceMode.RawDataChA) ? (this.raw1Stream) :
    		(m == NeckSensorDeviceMode.RawDataChB) ? (this.raw2Stream) :
            (m == NeckSensorDeviceMode.RmsDataA) ? (this.rms1Stream) :
            (m == NeckSensorDeviceMode.RmsDataB) ? (this.rms2Stream) :
            (m == NeckSensorDeviceMode.ImuQuat) ? (this.imuStream) :
            (m == NeckSensorDeviceMode.ImuAcc) ? (this.imuAccStream) : false;
   }

  
  /* (non-Javadoc)
   * @see jalvaza.common.drivers.NeckSensorDevice#setGainLevelChA(jalvaza.common.drivers.NeckSensorGainMode)
   */
  @Override
  public void setGainLevelChA(NeckSensorGainMode l) {
    super.setGainLevelChA(l);

    // Rounded to three decimals. With adcLsb 500 and a gain of 3: round(500000 / 3) = 166667,
    // giving 166.667. The gainA field is not updated here.
    this.scalingFactorRaw0 = Math.round((this.adcLsb * 1000.0) / l.getGain()) / 1000.0;
  }


  /* (non-Javadoc)
   * @see jalvaza.common.drivers.NeckSensorDevice#setGainLevelChB(jalvaza.common.drivers.NeckSensorGainMode)
   */
  @Override
  public void setGainLevelChB(NeckSensorGainMode l) {
    super.setGainLevelChB(l);

    // Same rounding as channel A. With adcLsb 500 and a gain of 4: 125000 / 4 = 31250, giving
    // 125.0.
    this.scalingFactorRaw1 = Math.round((this.adcLsb * 1000.0) / l.getGain()) / 1000.0;
  }


  /* (non-Javadoc)
   * @see jalvaza.common.drivers.NeckSensorDevice#readProtocolPacket(jalvaza.common.protocol.ProtocolPacket)
   */
  @Override
  protected void readProtocolPacket(ProtocolPacket packet) {

    boolean success = false;
    // One protocol packet can hold several sub-packets, so the loop runs until all have been
    // consumed.
    while (packet.hasNext()) {
      // The counters increase before parsing, so they count packets received, not packets handled
      // successfully.
      switch (packet.read()) {
      case ProtocolPacket.CONTROL:
        this.pktCtrOther++;
        success = readProtocolPacketControl(packet.readProtocolPacketControl());
        break;
      case ProtocolPacket.ADC:
        this.pktCtrAdc++;
        success = readProtocolPacketADC(packet.readProtocolPacketADC());
        break;
      case ProtocolPacket.IMU:
        this.pktCtrImu++;
        success = readProtocolPacketIMU(packet.readProtocolPacketIMU());
        break;
      case ProtocolPacket.CHG: // charger / battery
        this.pktCtrBatt++;
        success = readProtocolPacketCHG(packet.readProtocolPacketCHG());
        break;
      // Unknown types are not counted in any diagnostic counter.
      default:
        break;
      }
    }
	
  }


  /* (non-Javadoc)
   * @see jalvaza.common.drivers.NeckSensorDevice#readProtocolPacketControl(jalvaza.common.protocol.ProtocolPacketControl)
   */
  @Override
  public boolean readProtocolPacketControl(ProtocolPacketControl packet) {
    boolean success = false;

    switch (packet.read()) {
    case ProtocolPacketControl.DEVICE:
      success = readProtocolPacketControlDevice(packet.readProtocolPacketControlDevice());
      break;
    default:
      break;
    }

    return success;
  }


  /* (non-Javadoc)
   * @see jalvaza.common.drivers.NeckSensorDevice#readProtocolPacketControlDevice(jalvaza.common.protocol.ProtocolPacketControlDevice)
   */
  @Override
  public boolean readProtocolPacketControlDevice(ProtocolPacketControlDevice packet) {
    boolean success = false;

    switch (packet.read()) {
    case ProtocolPacketControlDevice.GET:
      success = readProtocolPacketControlDeviceGet(packet.readProtocolPacketControlDeviceGet());
      break;
    default:
      break;
    }

    return success;
  }


  /* (non-Javadoc)
   * @see jalvaza.common.drivers.NeckSensorDevice#readProtocolPacketADC(jalvaza.common.protocol.ProtocolPacketADC)
   */
  @Override
  public boolean readProtocolPacketADC(ProtocolPacketADC packet) {
    // Starts true; only an unknown ADC subtype returns false.
    boolean success = true;

    switch (packet.read()) {
    case ProtocolPacketADC.DATA: // raw data
      // dataADC is one reused object that each packet overwrites. Listeners must not keep it past
      // the callback.
      packet.readProtocolPacketADCData().readADCData(this.dataADC);

      for (int i = 0; i < this.dataADC.aDataSize; i++) {
        // Channel A always uses the channel 0 factor, and B below uses the channel 1 factor.
        this.tempValue = (this.dataADC.aData[i]) * this.scalingFactorRaw0;
        // Both channels share time and timeDelta. For example, time 1000 with delta 2 puts sample
        // 3 at 1006.
        this.tempTimestamp = this.dataADC.time + (i * this.dataADC.timeDelta);

        for (NeckSensorDeviceListener l: this.listeners) {
          l.emgRawMicroVoltCalcA(this.tempValue, this.tempTimestamp);
        }
      }
      for (int i = 0; i < this.dataADC.bDataSize; i++) {
        this.tempValue = (this.dataADC.bData[i]) * this.scalingFactorRaw1;
        this.tempTimestamp = this.dataADC.time + (i * this.dataADC.timeDelta);

        for (NeckSensorDeviceListener l: this.listeners) {
          l.emgRawMicroVoltCalcB(this.tempValue, this.tempTimestamp);
        }
      }
      // The whole packet is sent after the per-sample callbacks for both channels.
      for (NeckSensorDeviceListener l: this.listeners) {
        l.emgRawAdcData(this.dataADC);
      }
      break;
    case ProtocolPacketADC.DATA_RMS: // RMS data
      packet.readProtocolPacketADCDataRMS().readADCDataRMS(this.dataRMS);
      // root() is called once per packet, before any RMS value is sent to listeners.
      this.dataRMS.root();

      for (int i = 0; i < this.dataRMS.aDataSize; i++) {
        for (NeckSensorDeviceListener l: this.listeners) {
          // The timestamp follows the same time + i * timeDelta rule as the raw samples.
          l.emgRmsA(this.dataRMS.aData[i], (int)(this.dataRMS.time + (i * this.dataRMS.timeDelta)));
        }
      }
      for (int i = 0; i < this.dataRMS.bDataSize; i++) {
        for (NeckSensorDeviceListener l: this.listeners) {
          l.emgRmsB(this.dataRMS.bData[i], (int)(this.dataRMS.time + (i * this.dataRMS.timeDelta)));
        }
      }
      break;
    default:
      success = false;
      break;
    }

    return success;
  }


  /* (non-Javadoc)
   * @see jalvaza.common.drivers.NeckSensorDevice#readProtocolPacketCHG(jalvaza.common.protocol.ProtocolPacketCHG)
   */
  @Override
  public boolean readProtocolPacketCHG(ProtocolPacketCHG packet) {
    boolean success = false;

    switch (packet.read()) {
    case ProtocolPacketCHG.GET:
      success = readProtocolPacketCHGGet(packet.readProtocolPacketCHGGet());
      break;
    default:
      break;
    }
	
    return success;
  }


  /* (non-Javadoc)
   * @see jalvaza.common.drivers.NeckSensorDevice#readProtocolPacketCHGGet(jalvaza.common.protocol.ProtocolPacketCHGGet)
   */
  @Override
  public boolean readProtocolPacketCHGGet(ProtocolPacketCHGGet packet) {
    boolean success = false;

    switch (packet.read()) {
    case ProtocolPacketCHGGet.LEVEL:
      success = readProtocolPacketCHGGetLevel(packet.readProtocolPacketCHGGetLevel());
      break;
    case ProtocolPacketCHGGet.INTERNAL:
      // Reported as handled even when readCHGInternal returns null.
      success = true;
      // Also updates the status
      CHGInternal ci = packet.readProtocolPacketCHGGetInternal().readCHGInternal(); 
      // A null result leaves the stored battery level unchanged.
      if (ci != null) {
        this.sensorBatteryStatus = ci.percent;
        // Inform superclass of the new level
        super.batteryStatus(this.sensorBatteryStatus);
      }
      break;
    default:
      break;
    }

    return success;
  }


  /* (non-Javadoc)
   * @see jalvaza.common.drivers.NeckSensorDevice#readProtocolPacketCHGGetLevel(jalvaza.common.protocol.ProtocolPacketCHGGetLevel)
   */
  @Override
  public boolean readProtocolPacketCHGGetLevel(ProtocolPacketCHGGetLevel packet) {
    boolean success = false;

    switch (packet.read()) {
    // Only the percent subtype is handled; any other level subtype returns false.
    case ProtocolPacketCHGGetLevel.PERCENT:
      // Sets the local member
      this.sensorBatteryStatus = packet.readProtocolPacketCHGGetLevelPercent().readPercent();
      // Inform superclass of the new level
      super.batteryStatus(this.sensorBatteryStatus);
      success = true;
      break;
    default:
      break;
    }

    return success;
  }


  /* (non-Javadoc)
   * @see jalvaza.common.drivers.NeckSensorDevice#readProtocolPacketControlDeviceGet(jalvaza.common.protocol.ProtocolPacketControlDeviceGet)
   */
  @Override
  public boolean readProtocolPacketControlDeviceGet(ProtocolPacketControlDeviceGet packet) {
    boolean success = true;

    switch (packet.read()) {
    case ProtocolPacketControlDeviceGet.ID:
      ProtocolPacketControlDeviceGetID packet_id = packet.readProtocolPacketControlDeviceGetID();
      // The ID is read to consume it but is not stored.
      packet_id.readID();
      break;
    case ProtocolPacketControlDeviceGet.NAME:
      ProtocolPacketControlDeviceGetName packet_name = packet.readProtocolPacketControlDeviceGetName();
      // The name is read but not stored; btName only changes through setBtDeviceName.
      packet_name.readName();
      break;
    case ProtocolPacketControlDeviceGet.VERSION:
      ProtocolPacketControlDeviceGetVersion packet_version = packet.readProtocolPacketControlDeviceGetVersion();
      DeviceVersion version = packet_version.readVersion();
      // Overwrites any value set earlier by cUFWRevision.
      this.fwRevision = version.toString();
      break;
    case ProtocolPacketControlDeviceGet.STRING:
      // Read and discarded
      packet.readProtocolPacketControlDeviceGetString();
      break;
    default:
      success = false;
      break;
    }

    return success;
  }


  /**
   * Read IMU data from the device and transfer to listeners.
   *
   * @param packet IMU packet
   * @return True if the packet was successfully read
   */
  @Override
  public boolean readProtocolPacketIMU(ProtocolPacketIMU packet) {
    boolean success = false;

    switch (packet.read()) {
    case ProtocolPacketIMU.DATA:
      // Only subtype 3 is handled, and it always goes to imuQuat, whatever the ImuQuat or ImuAcc
      // stream flags say. Other subtypes return false.
      IMUData data = packet.readProtocolPacketIMUData().readIMUData();
      for (NeckSensorDeviceListener l: this.listeners) {
        l.imuQuat(data);
      }

      success = true;
      break;
    }

    return success;
  }

}
