package com.melrarex.driver.device;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.i2c.I2C;
import com.melrarex.driver.i2c.I2CException;
import com.melrarex.misc.DataHelper;

/**
 * MAX17048/MAX17048 high-accuracy µP monitor for 1-cell lithium-ion (Li+)
 * batteries in handheld and portable appliances.
 * <p>
 * Note: {@link DeviceDriver#close()} has no effect on this driver!
 */
public class MAX17048 implements DeviceDriver {

    public static final int VERSION_NUMBER = 0x11;

    public static final int SAMPLE_INTERVAL_HIBERNATE = 45000;

    /**
     * Note: it is unsafe to read registers from MAX17048 (including STATUS) in
     * active mode in a sampling interval smaller than this!
     */
    public static final int SAMPLE_INTERVAL_ACTIVE = 250;

    /**
     * Slave address of MAX17048 on I2C bus used for communicataion.
     */
    public static final int SLAVE_ADDRESS = 0x36;

    /* Registers */
    public static final int REG_VCEL = 0x02;
    public static final int REG_SOC = 0x04;
    public static final int REG_MODE = 0x06;
    public static final int REG_VERSION = 0x08;
    public static final int REG_HIBRT = 0x0A;
    public static final int REG_CONFIG = 0x0C;
    public static final int REG_VALRT = 0x14;
    public static final int REG_CRATE = 0x16;
    public static final int REG_VRESET_ID = 0x18;
    public static final int REG_STATUS = 0x1A;
    public static final int REG_TABLE_BEGIN = 0x40;
    public static final int REG_TABLE_END = 0x7F;
    public static final int REG_CMD = 0xFE;

    /**
     * Three bytes are enough for one address byte plus one 16 bit value. Reads use only the first
     * two bytes.
     */
    private final byte[] sharedBuffer = new byte[3];

    private final I2C i2c;

    /**
     * Constructs a new driver instance with the given {@link I2C} object.
     * 
     * @param i2c
     */
    public MAX17048(I2C i2c) {
        this.i2c = i2c;
    }

    /**
     * Opens the I2C bus at 100 kHz if it is not opened yet.
     * 
     * @throws I2CException
     */
    public void open() throws I2CException {
        if (!i2c.isOpened()) {
            i2c.open(I2C.DATA_RATE_100);
        }
    }

    /**
     * Reads the unsigned 16 bit content of the given register.
     * 
     * @param register
     * @return
     * @throws I2CException
     */
    synchronized public int readRegister(int register) throws I2CException {
        i2c.acquireLock();
        try {
            i2c.setRepeatedStart(true);
            i2c.write(SLAVE_ADDRESS, register);
            i2c.read(SLAVE_ADDRESS, sharedBuffer, 0, 2);
        } finally {
            i2c.releaseLock();
        }
        return DataHelper.getU16BE(sharedBuffer, 0);
    }

    /**
     * Writes given value to the given register.
     * 
     * @param register
     * @param value
     * @throws I2CException
     */
    synchronized private void writeRegister(int register, int value) throws I2CException {
        // The buffer is shared with readRegister; both methods are synchronized on this driver so
        // a read cannot overwrite a pending write.
        sharedBuffer[0] = (byte) register;
        DataHelper.set16BE(sharedBuffer, 1, value);
        i2c.acquireLock();
        try {
            i2c.write(SLAVE_ADDRESS, sharedBuffer);
        } finally {
            i2c.releaseLock();
        }
    }

    /**
     * Read-modify-write a MAX17048 register.
     * 
     * Reads the register and updates its content with the bitmask. The mask is
     * used to first clear the affected bits in the register content and then
     * set these bits according to the given value.
     * 
     * @param register
     * @param mask
     * @param value
     * @throws I2CException
     */
    synchronized private void updateRegister(int register, int mask, int value) throws I2CException {
        // The read and the write are separate bus transactions. Holding this object's monitor
        // keeps other driver calls from interleaving, but not other masters on the bus.
        int content = readRegister(register);
        content &= ~mask;
        // Bits of value outside the mask are ignored, so callers may pass an unshifted flag only
        // if it lines up with the mask.
        content |= value & mask;
        writeRegister(register, content);
    }

    /**
     * Performs a quick start on the power connected to MAX17048.
     * 
     * @throws I2CException
     */
    public synchronized void performQuickStart() throws I2CException {
        writeRegister(REG_MODE, 0x4000);
    }

    /**
     * Performs a MAX17048 power on reset.
     * 
     * @throws I2CException
     */
    public void performPowerOnReset() throws I2CException {
        // The chip resets on this command and may not acknowledge it, so a bus error here is
        // expected and is swallowed.
        try {
            writeRegister(REG_CMD, 0x5400);
        } catch (I2CException e) {
            // errors while writing the reset command are ignored
        }
    }

    /**
     * Returns cell voltage in Volt.
     * 
     * @return cell voltage
     * @throws I2CException
     */
    public float getCellVoltage() throws I2CException {
        float result = 0.0F;
        // read 2 bytes to u16
        int content = readRegister(REG_VCEL);
        // LSB is 78.125 µV
        result = content * 78.125e-6f;
        return result;
    }

    /**
     * Returns current state of charge (SOC) in per cent as a 1/256 ratio.
     * 
     * @return
     * @throws I2CException
     */
    public float getStateOfCharge() throws I2CException {
        int content = readRegister(REG_SOC);
        // return float value within [0%, 100%]
        return content / 256.0f;
    }

    /**
     * Returns MAX17048 version indicator.
     * 
     * @return version indicator of operated MAX17048
     * @throws I2CException
     */
    synchronized public int getVersion() throws I2CException {
        int result = readRegister(REG_VERSION);
        return result;
    }

    /**
     * Returns RCOMP compensation value for temperature influence compensation
     * at IC start.
     * 
     * @return RCOMP compensation value
     * @throws I2CException
     */
    public int getCompensation() throws I2CException {
        return readRegister(REG_CONFIG) >> 8;
    }

    /**
     * Sets the RCOMP compensation register to the given value. Ideally, the
     * value represents the battery temperature.
     * 
     * @param compensation
     *            temperature in degree Celsius
     * @throws I2CException
     */
    public void setCompensation(int compensation) throws I2CException {
        // Only the high byte is changed. The shift moves compensation bits above bit 7 out of the
        // 16 bit register area, where the mask drops them.
        updateRegister(REG_CONFIG, 0x00FF << 8, compensation << 8);
    }

    /**
     * Returns if MAX17048 generates an external alert by changing ALRT pin
     * signal if the State of Charge (SOC) changed by one per cent.
     * 
     * @return <code>true</code> if MAX17048 alerts on SOC change;
     *         <code>false</code> if MAX17048 not alert on SOC change
     * @throws I2CException
     */
    public boolean isStateOfChargeChangeAlertEnabled() throws I2CException {
        return (readRegister(REG_CONFIG) & 1 << 6) != 0;
    }

    /**
     * Enables or disables external State of Charge (SOC) change alert.
     * 
     * @param enabled
     *            - <code>true</code> generate alert on SOC change;
     *            <code>false</code>
     * @throws I2CException
     */
    public void setStateOfChargeChangeAlert(boolean enabled) throws I2CException {
        updateRegister(REG_CONFIG, 1 << 6, enabled ? 1 << 6 : 0);
    }

    /**
     * Returns if Sleep mode is entered. In sleep mode the ALRT pin is high
     * impedance and does not drive the pin low.
     * 
     * @return <code>true</code> Sleep mode; <code>false</code> normal functional
     *         mode
     * @throws I2CException
     * @see #clearAlert()
     * @see #setSleep(boolean)
     * @see #clearStatus(int)
     */
    public boolean isSleep() throws I2CException {
        return (readRegister(REG_CONFIG) & 1 << 7) != 0;
    }

    /**
     * Enables or disables sleep mode. In sleep mode the ALRT pin is high
     * impedance and does not drive the pin low.
     * 
     * @param sleep
     *            if <code>true</code>, clears hibernate mode and enables sleep
     *            mode; if <code>false</code>, wakes up from sleep mode
     * @throws I2CException
     * @see #clearAlert()
     * @see #clearStatus(int)
     */
    synchronized public void setSleep(boolean sleep) throws I2CException {
        if (sleep) {
            // disable hibernate mode if sleeping is requested
            updateRegister(REG_MODE, 1 << 13, sleep ? 1 << 13 : 0);
        }
        updateRegister(REG_CONFIG, 1 << 7, sleep ? 1 << 7 : 0);
    }

    /**
     * Returns if MAX17048 is alerting due to threshold violation.
     * 
     * @return <code>true</code> threshold violated; <code>false</code> no
     *         threshold violated
     * @throws I2CException
     */
    public boolean isAlert() throws I2CException {
        return (readRegister(REG_CONFIG) & 1 << 5) != 0;
    }

    /**
     * Causes MAX17048 to clear the ALRT pin's indication of threshold
     * violation.
     * 
     * @throws I2CException
     */
    public void clearAlert() throws I2CException {
        updateRegister(REG_CONFIG, 1 << 5, 0);
    }

    /**
     * Returns State of Charge (SOC) threshold of alert on low SOC in per cent.
     * 
     * @return threshold of alert on low SOC in per cent
     * @throws I2CException
     */
    public int getStateOfChargeAlertThreshold() throws I2CException {
        // inverse calculated threshold in 1..32
        return 32 - (readRegister(REG_CONFIG) & 0x001F);
    }

    /**
     * Sets threshold of SOC alert to the given value in per cent. Allowed range
     * is [1, 32].
     * <p>
     * The value set will be the threshold level where MAX17048 alerts on SOC
     * low.
     * 
     * @param threshold
     *            Threshold level of alert on low SOC to set
     * @throws I2CException
     */
    public void setStateOfChargeAlertThreshold(int threshold) throws I2CException {
        if (threshold < 1 || threshold > 32) {
            throw new IllegalArgumentException();
        }
        // The chip stores 32 minus the threshold in 5 bits, so 1 is stored as 31 and 32 is stored
        // as 0. The getter reverses this mapping.
        updateRegister(REG_CONFIG, 0x001F, 32 - threshold);
    }

    /**
     * Returns silicon chip lot identification, which is an increasing uint only
     * changed upon a major revision.
     * 
     * @return silicon chip lot identification
     * @throws I2CException
     */
    public int getId() throws I2CException {
        int vreset = readRegister(REG_VRESET_ID);
        return vreset & 0x00FF;
    }

    /**
     * Returns voltage alert reset threshold in 40 mV steps.
     * 
     * @return voltage alert reset threshold in 40 mV steps
     * @throws I2CException
     */
    public int getVReset() throws I2CException {
        int result = readRegister(REG_VRESET_ID);
        // VRESET takes bits 15..9 and the Dis flag is bit 8; the ID is the low byte.
        return result >> 9 & 0x007F;
    }

    /**
     * Sets threshold of alert VReset. When the voltage drops to this threshold
     * ALRT is reset.
     * 
     * @param vReset
     *            threshold to set in 40 mV steps.
     * @throws I2CException
     */
    public void setVReset(int vReset) throws I2CException {
        // Values above 127 lose their high bits through the mask; negative values set all 7 bits.
        updateRegister(REG_VRESET_ID, 0x7F << 9, vReset << 9);
    }

    /**
     * Returns comparator period disable.
     * <p>
     * This means: the voltage reset alert mechanism is disabled once ALRT was
     * asserted once. So it stays asserted until forced reset or SOC based
     * reset.
     * 
     * @return
     * @throws I2CException
     */
    public boolean isDis() throws I2CException {
        return (readRegister(REG_VRESET_ID) & (1 << 8)) != 0;
    }

    /**
     * Enables or disables ALRT reset on voltage reset.
     * 
     * @param disabled
     * @throws I2CException
     */
    public void setDis(boolean disabled) throws I2CException {
        updateRegister(REG_VRESET_ID, 1 << 8, disabled ? 1 << 8 : 0);
    }

    /**
     * Returns hibernate mode status indicator.
     * 
     * @return the current hibernate mode status; <code>true</code> hibernating;
     *         <code>false</code> not hibernating
     * @throws I2CException
     * @see #setHibernate(boolean)
     */
    public boolean isHibernate() throws I2CException {
        return (readRegister(REG_MODE) & (1 << 12)) != 0;
    }

    /**
     * Sets up the hibernate mode behaviour where all parameters have a raw
     * cutoff of byte size.
     * <p>
     * See {@link #setHibernate(float, float)} for information about hibernate
     * mode.
     * 
     * @param lowByte
     * @param highByte
     * @throws I2CException
     */
    public void setHibernateRaw(int lowByte, int highByte) throws I2CException {
        writeRegister(REG_HIBRT, (highByte & 0xFF) << 8 | (lowByte & 0xFF));
    }

    /**
     * If hibernate mode is entered or left is decided by the activity threshold
     * (defined a cell voltage, VCell) as voltageThreshold and the activity
     * threshold (defined as a change rate, CRATE) as chargeRateThreshold.
     * 
     * If both thresholds are given, hibernate mode is left if one of the
     * threshold (or both) are exceeded. If both thresholds are exceeded,
     * hibernate mode is entered.
     * 
     * 
     * @param voltageThreshold
     *            cell voltage threshold to enter or leave hibernate mode
     * @param chargeRateThreshold
     *            change rate threshold to enter or leave hibernate mode
     * @throws I2CException
     */
    public void setHibernate(float voltageThreshold, float chargeRateThreshold) throws I2CException {
        // The values are truncated toward zero and setHibernateRaw keeps only the low 8 bits, so
        // large thresholds wrap. For example 0.1 V gives 80.
        int lowByte = (int) (voltageThreshold / 0.00125f);
        int highByte = (int) (chargeRateThreshold / 0.208f);
        setHibernateRaw(lowByte, highByte);
    }

    /**
     * Enters Hibernate mode (<code>true</code>) by setting
     * <code>VCell and CRATE to 255</code> (maximum value register can hold); or exits Hibernate
     * mode (<code>false</code>) by setting <code>VCell and CRATE to 0</code>.
     * 
     * @param hibernate
     *            <code>true</code> entering hibernate mode; <code>false</code>
     *            exiting hibernate mode
     * @throws I2CException
     */
    public void setHibernate(boolean hibernate) throws I2CException {
        if (hibernate) {
            // write 255 (0xFF) bytes for VCell and for CRAte register
            setHibernateRaw(0xFF, 0xFF);
        } else {
            // write 0 bytes for VCell and for CRate register
            setHibernateRaw(0, 0);
        }
    }

    /**
     * Reads current charge/discharge rate (CRATE) register in 0.208%/hr.
     * 
     * @return current change rate measured in %/hr
     * @throws I2CException
     */
    public float getCrate() throws I2CException {
        // the register is signed: negative while discharging
        int content = (short) readRegister(REG_CRATE);
        return content * 0.208f;
    }

    /**
     * Returns voltage level for voltage alert minimum threshold.
     * 
     * @return a voltage level in Volt
     * @throws I2CException
     */
    public float getVoltageAlertMinThreshold() throws I2CException {
        // calculate voltage in V
        return ((readRegister(REG_VALRT) >> 8) & 0x00FF) * 0.02f;
    }

    /**
     * Returns voltage level for voltage alert maximum threshold.
     * 
     * @return a voltage level in Volt
     * @throws I2CException
     */
    public float getVoltageAlertMaxThreshold() throws I2CException {
        // calculate voltage in V
        return (readRegister(REG_VALRT) & 0x00FF) * 0.02f;
    }

    /**
     * Sets the thresholds of alerting voltage levels; one minimum and one
     * maximum threshold. Minimum should be smaller than maximum.
     * 
     * @param lowerBound
     *            minimum threshold of voltage level
     * @param upperBound
     *            maximum threshold of voltage level
     * @throws I2CException
     */
    synchronized public void setVoltageAlertThresholds(float lowerBound, float upperBound) throws I2CException {
        // The step is 20 mV per LSB; e.g. 3.5 V gives 175 (0xAF). Values of 5.12 V or more wrap
        // through the 0xFF mask.
        int vAlertMin = (int) (lowerBound / 0.02f) & 0x00FF;
        int vAlertMax = (int) (upperBound / 0.02f) & 0x00FF;
        int value = vAlertMin << 8 | vAlertMax;
        // The mask covers all 16 bits, so this is a plain write done through a read first.
        updateRegister(REG_VALRT, 0xFFFF, value);
    }

    /**
     * Returns status bits set in the MAX17048 for all given bitmask.
     * 
     * @return <code>int</code> where bits are set with correspondence to
     *         available status values (0x7F00)
     * @throws I2CException
     */
    public int getStatus() throws I2CException {
        int result = readRegister(REG_STATUS);
        // Only bits 14..8 carry status; the low byte is masked out so callers can compare against
        // the STATUS_ constants.
        result &= 0x7F00;
        return result;
    }

    /**
     * Sets status bits of MAX17048 for given mask to given status.
     * 
     * @param mask
     * @param statusValue
     * @throws I2CException
     */
    public void setStatus(int mask, int statusValue) throws I2CException {
        // just keep the HB bits
        mask &= 0x7F00;
        updateRegister(REG_STATUS, mask, statusValue);
    }

    /**
     * Sets status bits of MAX17048 for given mask to zero.
     * 
     * @param mask
     * @throws I2CException
     */
    public void clearStatus(int mask) throws I2CException {
        setStatus(mask, 0);
    }

    /*
     * Constants to ease programming with MAX17048 (a) which bits in the status
     * register MAX17048 holds and (b) alerting threshold setting constants.
     */

    /** Power-up status indicator is set since this is the first IC power up */
    public static final int STATUS_RESET_INDICATOR = 1 << 8;
    /** Voltage exceeded maximum threshold */
    public static final int STATUS_VOLTAGE_HIGH = 1 << 9;
    /** Voltage dropped below minimum threshold */
    public static final int STATUS_VOLTAGE_LOW = 1 << 10;
    /** Voltage dropped below VReset threshold */
    public static final int STATUS_VOLTAGE_RESET = 1 << 11;
    /** SOC dropped to SOC Alert Threshold */
    public static final int STATUS_STATE_OF_CHARGE_LOW = 1 << 12;
    /**
     * State of Charge (SOC) has changed by 1 percental point
     * 
     * @see #setStateOfChargeChangeAlert(boolean)
     * @see #isStateOfChargeChangeAlertEnabled()
     */
    public static final int STATUS_ONE_PER_CENT_STATE_OF_CHARGE_CHANGE = 1 << 13;
    /** Voltage Reset Alert Status Value */
    public static final int STATUS_VOLTAGE_RESET_ALERT = 1 << 14;

    @Override
    public boolean isOpened() throws Exception {
        // no need to open MAX17048 or I2C
        return true;
    }

    @Override
    public void close() throws Exception {
        // nothing to do
    }
}
