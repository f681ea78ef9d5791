package com.melrarex.driver.device;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.usart.USART;
import com.melrarex.driver.usart.USARTException;
import com.melrarex.driver.usart.USARTParams;
import com.melrarex.vm.Time;

/**
 * This class represents a T6615 CO2 sensor driver attached to an USART.
 */
public class T6615 implements DeviceDriver
{
    /** Command: read measure data */
    public static final int CMD_READ_PPM = 0x0203;
    /** Command: read sensor status */
    public static final int CMD_READ_STATUS = 0x00B6;
    /** Command: set sensor into full power mode */
    public static final int CMD_HALT = 0x0095;
    /** Command: sensor enters warm up mode */
    public static final int CMD_WARM = 0x0084;
    /** Command: set IDLE ON */
    public static final int CMD_IDLE_ON = 0xB901;
    /** Command: set IDLE OFF */
    public static final int CMD_IDLE_OFF = 0xB902;
    /** Command: Get ABC logic status */
    public static final int CMD_ABC_LOGIC = 0xB700;
    /** Command: Set ABC logic ON */
    public static final int CMD_ABC_LOGIC_ON = 0xB701;
    /** Command: Set ABC logic OFF */
    public static final int CMD_ABC_LOGIC_OFF = 0xB702;
    /** Command: Set ABC logic Reset */
    public static final int CMD_ABC_LOGIC_RESET = 0xB703;
    /** Command: Skip warm up mode */
    public static final int CMD_SKIP_WARMUP = 0x0091;
    /** Command: Set calibration value */
    public static final int CMD_SET_SINGLE_PT_PPM = 0x0311;
    /** Command: Get calibration value (that was used for calibration) */
    public static final int CMD_GET_SINGLE_PT_PPM = 0x0211;
    /** Command: Set altitude */
    public static final int CMD_SET_ALTITUDE = 0x030F;
    /** Command: Get altitude */
    public static final int CMD_GET_ALTITUDE = 0x020F;
    /** Command: start calibration */
    public static final int CMD_START_CALIBRATION = 0x009B;

    /** Status bit mask: error */
    public static final int STATUS_BIT_ERROR = 0x01;
    /** Status bit mask: warmup */
    public static final int STATUS_BIT_WARM_UP = 0x02;
    /** Status bit mask: calibration in progress */
    public static final int STATUS_BIT_CALIBRATION = 0x04;
    /** Status bit mask: idle */
    public static final int STATUS_BIT_IDLE = 0x08;
    /** Status bit mask: self test */
    public static final int STATUS_BIT_SELF_TEST = 0x80;

    /** USART instance for communicating with T6615 */
    private USART usart;

    /**
     * Creates a new instance.
     *
     * @param usart
     *            USART instance for communicating with T6615
     */
    public T6615(USART usart)
    {
        this.usart = usart;
    }

    /**
     * Returns the USART instance for communicating with T6615.
     *
     * @return the USART instance for communicating with T6615.
     */
    public USART getUSART()
    {
        return usart;
    }

    /**
     * Skips pending data that is received over usart.
     *
     * @throws USARTException
     *             if error occurs.
     */
    private void skipPendingUsartData() throws USARTException
    {
        while (usart.available() > 0)
        {
            usart.read();
        }
    }

    /**
     * Write a request without data contents.
     *
     * @param cmd
     *            Command to be carried out.
     * @param cmdLen
     *            Number of bytes containing the command (excluding, header,
     *            checksum and data) to be sent. Range: 1-2.
     * @throws USARTException
     *             if error occurs.
     */
    private void writeRequest(int cmd, int cmdLen) throws USARTException
    {
        int i;

        // Any bytes left over from an earlier exchange are dropped first, so the reply read next
        // starts with this request's own header rather than a stale one.
        skipPendingUsartData();

        // Write packet header (0xFF, 0xFE as well as its length)
        usart.write(0xFF);
        usart.write(0xFE);
        // The length byte counts only the command bytes; the header is not included and no
        // checksum is sent.
        usart.write(cmdLen);

        // Write command
        for (i = 0; i < cmdLen; i++)
        {
            // Command bytes go out most significant first. Example: CMD_IDLE_ON 0xB901 with cmdLen
            // 2 sends 0xB9 then 0x01; with cmdLen 1 only the low byte is sent, so CMD_READ_STATUS
            // 0x00B6 sends just 0xB6.
            usart.write((cmd >>> 8 * (cmdLen - i - 1)) & 0xFF);
        }
    }

    /**
     * Write a request with data contents.
     *
     * @param cmd
     *            Command to be carried out.
     * @param cmdLen
     *            Number of bytes containing the command (excluding, header,
     *            checksum and data) to be sent. Range: 1-2.
     * @param data
     *            Data used for a given analyzer command.
     * @param dataLen
     *            Number of bytes containing the data to be sent.
     * @throws USARTException
     *             if error occurs.
     */
    private void writeRequest(int cmd, int cmdLen, int data, int dataLen)
            throws USARTException
    {
        int i;

        skipPendingUsartData();

        // Write packet header (0xFF, 0xFE as well as its length)
        usart.write(0xFF);
        usart.write(0xFE);
        // The length byte covers command plus data. Example: setSinglePtPPM sends FF FE 04 03 11
        // followed by the two ppm bytes.
        usart.write(cmdLen + dataLen);

        // Write command
        for (i = 0; i < cmdLen; i++)
        {
            usart.write((cmd >>> 8 * (cmdLen - i - 1)) & 0xFF);
        }

        // Write data
        for (i = 0; i < dataLen; i++)
        {
            // Data is sent big-endian and truncated to dataLen bytes. Example: ppm 1000 (0x03E8)
            // with dataLen 2 sends 0x03 then 0xE8; any bits above the low 16 are dropped without
            // error.
            usart.write((data >>> 8 * (dataLen - i - 1)) & 0xFF);
        }
    }

    /**
     * Reads and checks the response header.
     *
     * @throws USARTException
     *             if error occurs.
     * @throws RuntimeException
     *             if wrong header is received.
     */
    private void readHeader() throws USARTException
    {
        int head1, head2 = 0;

        // Bytes are discarded until 0xFF is seen or read returns -1, which with the 5000 ms
        // receive timeout set in open() means no reply arrived.
        while (((head1 = usart.read()) != 0xFF) && (head1 != -1))
        {
            // get bytes until start
        }

        // The second header byte is read only after a real 0xFF; otherwise head2 stays 0 and the
        // check below fails, reporting the -1.
        if (head1 == 0xFF)
        {
            head2 = usart.read();
        }

        // A valid reply always starts with 0xFF 0xFA; any other pair is thrown as
        // RuntimeException, not USARTException.
        if ((head1 == 0xFF) && (head2 == 0xFA))
        {
            return;
        }
        throw new RuntimeException("Illegal response: " + head1 + " " + head2); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Reads and returns the response.
     *
     * @param len
     *            Expected length of data. Range 0-4.
     * @return Response data
     * @throws USARTException
     *             if error occurs.
     * @throws RuntimeException
     *             if wrong response is received.
     */
    private int readResponse(int len) throws USARTException
    {
        int i, b, value;
        int out = 0;

        readHeader();

        b = usart.read();

        // A negative len skips the exact length check, but the 0..4 bound below still applies.
        if ((len >= 0) && (len != b))
        {
            throw new RuntimeException("Illegal response length: " + len + " " //$NON-NLS-1$ //$NON-NLS-2$
                    + b);
        }

        // At most four data bytes are accepted, so the value always fits in an int; a -1 length
        // (timeout) is rejected here too.
        if ((b < 0) || (b > 4))
        {
            throw new RuntimeException("Illegal response length"); //$NON-NLS-1$
        }

        for (i = 0; i < b; i++)
        {
            if ((value = usart.read()) < 0)
            {
                throw new RuntimeException("Illegal response: " + out); //$NON-NLS-1$
            }
            // Data bytes are combined big-endian. Example: reply bytes 0x01 0x90 give 400. A
            // four-byte reply with its top bit set comes out as a negative int.
            out = out << 8 | value;
        }

        return out;
    }

    /**
     * Opens this driver.
     *
     * @throws USARTException
     *             if error occurs.
     */
    public void open() throws USARTException
    {
        // 19200 baud, 8 data bits, 1 stop bit, no parity
        USARTParams usartParams = new USARTParams(19200, 8, 1, 0);
        // Buffers are kept small, since the longest exchange shown is a 9-byte request or a 7-byte
        // reply.
        usartParams.setInputBufferSize(16);
        usartParams.setOutputBufferSize(16);
        usart.open(usartParams);
        // This timeout is what ends the header scan and data reads when the sensor stays silent.
        usart.setReceiveTimeout(5000);
    }

    /*
     * (non-Javadoc)
     * @see com.melrarex.driver.DeviceDriver#isOpened()
     */
    @Override
    public boolean isOpened() throws USARTException
    {
        return usart.isOpened();
    }

    /**
     * Closes this driver.
     *
     * @throws USARTException
     *             if error occurs.
     */
    @Override
    public void close() throws USARTException
    {
        usart.close();
    }

    /**
     * Get the T6615 status. For a valid reading status flag should be zero.
     * Returns a bit maps where:<br/>
     * <table>
     * <tr>
     * <th>Bit</th>
     * <th>Function</th>
     * </tr>
     * <tr>
     * <td>0</td>
     * <td>Error - This flag is set if the CO2 reading is invalid or if the
     * interrupt V pin was activated by an external source</td>
     * </tr>
     * <tr>
     * <td>1</td>
     * <td>WARMUP - this flag is set when the T6615 sensor is in warm up mode,
     * if it is response to CO2 read command</td>
     * </tr>
     * <tr>
     * <td>2</td>
     * <td>CALIBRATION - this flag is set when the T6615 sensor is in
     * calibration mode, if it is response to CO2 read command</td>
     * </tr>
     * <tr>
     * <td>3</td>
     * <td>IDLE - this flag is set if the T6615 senor in IDLE mode</td>
     * </tr>
     * <tr>
     * <td>7</td>
     * <td>SELF TEST - when T6615 sensor is in self test mode</td>
     * </tr>
     * </table>
     *
     * @return Status
     * @throws USARTException
     *             if error occurs.
     */
    public int getStatus() throws USARTException
    {
        writeRequest(CMD_READ_STATUS, 1);

        // The reply is one status byte; per the table above, 0 means a valid reading.
        return readResponse(1);
    }

    /**
     * Get values of CO2 measurements.
     * 
     * @return CO2 values (ppm)
     * 
     * @throws USARTException
     *             if error occurs.
     */
    public int getPPM() throws USARTException
    {
        int ret;

        writeRequest(CMD_READ_PPM, 2);

        // Two bytes, big-endian, unsigned, so the range is 0..65535 ppm.
        ret = readResponse(2);

        return ret;
    }

    /**
     * Sets calibration value used for single point calibration. This setting
     * will be stored to ROM, so there is no need to setting each power on.
     *
     * @param ppm
     *            value used for calibration (ppm)
     * @throws USARTException
     *             if error occurs.
     */
    public void setSinglePtPPM(int ppm) throws USARTException
    {
        writeRequest(CMD_SET_SINGLE_PT_PPM, 2, ppm, 2);

        // The sensor replies with a zero-length frame; only the header and length are checked.
        readResponse(0);
    }

    /**
     * Get the calibration value that was used for single point calibration.
     *
     * @return The calibration value (ppm)
     * @throws USARTException
     *             if error occurs.
     */
    public int getSinglePtPPM() throws USARTException
    {
        writeRequest(CMD_GET_SINGLE_PT_PPM, 2);

        return readResponse(2);
    }

    /**
     * Set altitude. This setting and value will be recommended on ROM, so there
     * no need setting each power on.
     *
     * @param altitude
     *            Altitude offset, valid: 0 to 3000m. Unit: meter
     * @throws USARTException
     *             if error occurs.
     */
    public void setAltitude(int altitude) throws USARTException
    {
        // Only the low 16 bits of altitude are sent; a negative value is sent as its
        // two's-complement low bytes.
        writeRequest(CMD_SET_ALTITUDE, 2, altitude, 2);

        readResponse(0);
    }

    /**
     * Get altitude offset in meters.
     * 
     * @return Altitude offset (m)
     * 
     * @throws USARTException
     *             if error occurs.
     */
    public int getAltitude() throws USARTException
    {
        writeRequest(CMD_GET_ALTITUDE, 2);

        return readResponse(2);
    }

    /**
     * Sets sensor power warmup mode.
     *
     * @throws USARTException
     *             if error occurs.
     */
    public void warmUp() throws USARTException
    {
        writeRequest(CMD_WARM, 1);

        readResponse(0);
    }

    /**
     * Sets the sensor IDLE mode to ON.
     *
     * @throws USARTException
     *             if error occurs.
     */
    public void idleOn() throws USARTException
    {
        writeRequest(CMD_IDLE_ON, 2);

        readResponse(0);
    }

    /**
     * Sets the sensor IDLE mode to OFF.
     *
     * @throws USARTException
     *             if error occurs.
     */
    public void idleOff() throws USARTException
    {
        writeRequest(CMD_IDLE_OFF, 2);

        readResponse(0);
    }

    /**
     * Starts calibration cycle. Only operates when measure command is 0xB6, not
     * if it is 0x74. See datasheet for definition of calibration.
     *
     * @throws USARTException
     *             if error occurs.
     */
    public void startCalibration() throws USARTException
    {
        writeRequest(CMD_START_CALIBRATION, 1);

        readResponse(0);
    }

    /**
     * Intended for single point calibration procedures. This performs the
     * following steps:
     * <ol>
     * <li>putting sensor in warmup mode, if its status is not zero</li>
     * <li>skip warmup mode</li>
     * <li>write calibration value</li>
     * <li>initiate calibration</li>
     * <li>wait for sensor to finish calibration</li>
     * </ol>
     * Single point calibration method. If calibration is from an controlled
     * environment e.g. from a green house or a laboratory with a known ambient
     * CO2 concentration.
     *
     * @param ppm
     *            CO2 concentration in ppm that will be used for calibration
     * @param millis
     *            maximum time the calibration process will wait until
     *            calibration has finished. -1 means no timeout
     * @return true - if calibration succeeded
     * @throws USARTException
     *             if error occurs.
     * @throws InterruptedException
     *             if interrupted while waiting
     */
    public boolean calibrate(int ppm, int millis) throws USARTException,
            InterruptedException
    {
        int status;
        long start;

        // Any non-zero status (error, warm-up, idle and so on) starts a warm-up and skip cycle to
        // bring the sensor to status 0 before calibrating.
        if (getStatus() != 0)
        {
            warmUp();
            Thread.sleep(1000);
            skipWarmUp();
            Thread.sleep(1000);
            status = getStatus();
            if (status != 0)
            {
                // Calibration is refused if the sensor still reports non-zero status after warm-up
                // was skipped.
                throw new RuntimeException("Illegal state: " + status); //$NON-NLS-1$
            }
        }
        setSinglePtPPM(ppm);
        Thread.sleep(500);
        // The value is read back to make sure it was stored. Values above 0xFFFF never match,
        // because only 16 bits are sent and read back.
        if (ppm != getSinglePtPPM())
        {
            throw new RuntimeException("Could not set Single Pt PPM value"); //$NON-NLS-1$
        }
        // TODO disable ABC calibration
        startCalibration();
        // The sensor gets time to raise the calibration bit before polling starts, so the loop
        // does not exit at once on a status that has not changed yet.
        Thread.sleep(2000);
        start = Time.millis();
        // The deadline counts from after the 2 s settle delay, so the real wait can be up to
        // millis + 2000 ms plus one poll interval.
        while (((status = getStatus()) & STATUS_BIT_CALIBRATION) != 0)
        {
            // A negative millis waits without limit; 0 gives up on the first poll that still shows
            // calibration running.
            if ((millis >= 0) && (Time.millis() - start >= millis))
            {
                return false;
            }
            Thread.sleep(1000);
        }
        // Status is read a fresh time after the bit clears; success requires every flag to be
        // zero, not only the calibration bit.
        return (getStatus() == 0);
    }

    /**
     * Gets ABC (Automatic Baseline Calibration) logic status. If autocalibration
     * is enabled, then the sensor may change during continuous sampling (when
     * not in idle mode). This equation may cause significant error if the CO2
     * content is constant. It is a logic that presume CO2 content is equal to
     * 400ppm at the beginning of the readings and then takes additional
     * calibration with it.<br/>
     * <br/>
     * Note: ABC logic status seems to remain in state "ON" if it was
     * "officially" turned on and sensor is put into idle-mode (the same is not
     * true if sensor is just turned off without first disabling ABC logic).<br/>
     * When sensor is reset by toggling the V pin, ABC logic will be turned on
     * unless the idle mode is set after putting the sensor back into normal
     * operation.
     *
     * @return status <table>
     *         <tr>
     *         <th>Bit</th>
     *         <th>status</th>
     *         </tr>
     *         <tr>
     *         <td>1</td>
     *         <td>ABC is OFF</td>
     *         </tr>
     *         <tr>
     *         <td>2</td>
     *         <td>ABC is ON(default)</td>
     *         </tr>
     *         </table>
     * 
     * @throws USARTException
     *             if error occurs.
     */
    public int getABCLogic() throws USARTException
    {
        writeRequest(CMD_ABC_LOGIC, 2);
        return readResponse(1);
    }

    /**
     * Sets the ABC logic to ON. This affects all readings, but not calibration
     * procedures. Logic status will be stored in EEPROM.
     * 
     * @throws USARTException
     *             if error occurs.
     */
    public void setABCLogicOn() throws USARTException
    {
        int response;

        writeRequest(CMD_ABC_LOGIC_ON, 2);
        response = readResponse(1);
        // The ON command is confirmed only by the single reply byte 0x01; any other value throws.
        if (response != 0x01)
        {
            throw new RuntimeException("ABC logic on response is wrong: " //$NON-NLS-1$
                    + response);
        }
    }

    /**
     * Sets the ABC logic to OFF. Examples where it might be necessary to turn
     * off the ABC logic is when the CO2 concentration is expected to be higher
     * than 2000ppm for several days in a row. Logic status will be stored in
     * EEPROM.
     *
     * @throws USARTException
     *             if error occurs.
     */
    public void setABCLogicOff() throws USARTException
    {
        int response;

        writeRequest(CMD_ABC_LOGIC_OFF, 2);
        response = readResponse(1);
        // OFF is confirmed by 0x02, matching the getABCLogic table.
        if (response != 0x02)
        {
            throw new RuntimeException("ABC logic off response is wrong: " //$NON-NLS-1$
                    + response);
        }
    }

    /**
     * Resets the ABC logic. Same as ABC logic on.
     *
     * @throws USARTException
     *             if error occurs.
     */
    public void setABCLogicReset() throws USARTException
    {
        int response;

        writeRequest(CMD_ABC_LOGIC_RESET, 2);
        response = readResponse(1);
        // Reset replies with the same 0x01 as ON.
        if (response != 0x01)
        {
            throw new RuntimeException("ABC logic reset response is wrong: " //$NON-NLS-1$
                    + response);
        }
    }

    /**
     * Sets sensor power to full power.
     *
     * @throws USARTException
     *             if error occurs.
     */
    public void halt() throws USARTException
    {
        writeRequest(CMD_HALT, 1);

        readResponse(0);
    }

    /**
     * Skips power warmup mode of sensor. If this command is sent when the
     * sensor is already warmed up, then it does nothing and the sensor will be
     * set to full power.
     *
     * @throws USARTException
     *             if error occurs.
     */
    public void skipWarmUp() throws USARTException
    {
        writeRequest(CMD_SKIP_WARMUP, 1);

        readResponse(0);
    }
}
