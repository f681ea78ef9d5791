package com.melrarex.driver.device;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.i2c.I2C;
import com.melrarex.driver.i2c.I2CException;

/**
 * Driver of the {@link MPL115A2} combined barometer and temperature sensor.
 */
public final class MPL115A2 implements DeviceDriver {

    /** slave address of {@link MPL115A2} on the I2C bus */
    private static final int SLAVE_ADDR = 0x60;

    /*
     * I2C commands
     */
    
    private static final int START_PRESSURE_CONVERSION = 0x10;
    private static final int START_TEMPERATURE_CONVERSION = 0x11;
    private static final int START_BOTH_CONVERSIONS = 0x12;
    private static final int READ_PRESSURE = 0x00;
    private static final int READ_TEMPERATURE = 0x02;
    private static final int READ_COEFFICIENTS = 0x04;

    /** time (in ms) to convert only temperature */
    public static final int TEMPERATURE_CONVERSION_TIME = 3;
    /** time (in ms) to convert only pressure */
    public static final int PRESSURE_CONVERSION_TIME = 3;
    /** time (in ms) to convert both temperature and pressure */
    public static final int BOTH_CONVERSION_TIME = 3;
    /** MPL115A2 wakeup time in ms */
    public static final int WAKEUP_TIME = 5;

    private I2C i2c;

    private GPIO resetPin;
    private GPIO shutdownPin;

    private byte[] buffer;
    private byte[] coefficients;

    /**
     * Constructs a new driver instance for <code>MPL115A2</code> connected to
     * the given {@link I2C} interface and additional {@link GPIO} pins.
     * 
     * @param i2c
     *            used bus to talk to the chip
     * @param resetPin
     *            connected to the <code>RESET</code> pin on the chip
     * @param shutdownPin
     *            connected to the <code>SHUTDOWN</code> pin on the chip
     */
    public MPL115A2(I2C i2c, GPIO resetPin, GPIO shutdownPin) {
        buffer = new byte[2];
        coefficients = null;
        this.i2c = i2c;
        this.resetPin = resetPin;
        this.shutdownPin = shutdownPin;
    }

    /**
     * Needs to be called to use this driver's functionality. Do not forget to
     * call {@link #close()} when finished!
     * @throws GPIOException
     */
    public void open() throws GPIOException {
        if (resetPin != null) {
            resetPin.open(1);
            setReset(false);
        }
        if (shutdownPin != null) {
            shutdownPin.open(1);
            setShutdown(false);
        }
    }

    @Override
    public boolean isOpened() throws GPIOException, I2CException {
        return i2c.isOpened() && (resetPin == null || resetPin.isOpened())
                && (shutdownPin == null || shutdownPin.isOpened());
    }

    @Override
    public void close() throws GPIOException {
        if (resetPin != null) {
            resetPin.close();
        }
        if (shutdownPin != null) {
            shutdownPin.close();
        }
    }

    /**
     * Activates and deactivates the chip reset. The chip needs the
     * <code>RESET</code> to be in <code>1</code> state to get functional.
     * 
     * @param carryOn
     *            if <code>true</code> holds the chip in reset mode, otherwise
     *            puts it to functional state
     * @throws GPIOException
     */
    public void setReset(boolean carryOn) throws GPIOException {
        // The pin is active low: true drives 0 and holds the chip in reset. This throws if the
        // driver was built with a null reset pin.
        resetPin.set(carryOn ? 0 : 1);
    }

    /**
     * Activates and deactivates the chip shutdown. The chip needs the
     * <code>SHUTDOWN</code> to be in <code>1</code> state to get functional.
     * 
     * @param carryOn
     *            if <code>true</code> puts the chip to shutdown mode, let it
     *            fall asleep, otherwise brings it back to functional state
     * @throws GPIOException
     */
    public void setShutdown(boolean carryOn) throws GPIOException {
        shutdownPin.set(carryOn ? 0 : 1);
    }

    /* ******* reading ADC results  ********/
    
    /**
     * Gets the results of he ADC that was converting an analog value before.
     * The chip fills the top 10 bits of the associated result magnitude
     * register.
     * 
     * @return the 10 most significant bit of the last conversion
     * @throws I2CException
     */
    private int getValueRaw(int readCommand) throws I2CException {
        synchronized (buffer) {
            // tells which register should be read
            i2c.write(SLAVE_ADDR, readCommand);
            // reads the addressed 2 bytes
            i2c.read(SLAVE_ADDR, buffer);

            // only upper 10 Bit are needed...
            int value = ((buffer[0] & 0xff) << 2) | ((buffer[1] & 0xff) >> 6);
            return value;
        }
    }

    /******       triggering ADC to convert       ******/
    
    private void startConversion(int command) throws I2CException {
        synchronized (buffer) {
            buffer[0] = (byte) command;
            // The command byte is followed by a second byte of 1 in the same write.
            buffer[1] = (byte) 1;
            i2c.write(SLAVE_ADDR, buffer);
        }
    }

    /**
     * Starts the conversion of the analog pressure input.
     * <p>
     * Does NOT wait for completion.
     *
     * @throws I2CException
     */
    public void startPressureConversion() throws I2CException {
        startConversion(START_PRESSURE_CONVERSION);
    }

    /**
     * Starts the conversion of the analog temperature input.
     * <p>
     * Does NOT wait for completion.
     *
     * @throws I2CException
     */
    public void startTemperatureConversion() throws I2CException {
        startConversion(START_TEMPERATURE_CONVERSION);
    }

    /**
     * Starts the conversion of the analog pressure and temperature input.
     * <p>
     * Does NOT wait for completion.
     *
     * @throws I2CException
     */
    public void startBothConversion() throws I2CException {
        startConversion(START_BOTH_CONVERSIONS);
    }

    
    /******       getters for raw sampling results       ******/
    
    /**
     * Returns the raw pressure value stored in the pressure result register.
     *
     * @return raw pressure value raw
     * @throws I2CException
     */
    public int getPressureRaw() throws I2CException {
        return getValueRaw(READ_PRESSURE);
    }

    /**
     * Returns the raw temperature value stored in the temperature result
     * register.
     *
     * @return raw temperature value raw
     * @throws I2CException
     * @see #getTemperatureCelsius()
     */
    public int getTemperatureRaw() throws I2CException {
        return getValueRaw(READ_TEMPERATURE);
    }

    /**
     * Returns the temperature measured at the pressure sensor.
     * <p>
     * Formula from datasheet.
     * @return temperature in degree Celsius
     * @throws I2CException
     */
    public float getTemperatureCelsius() throws I2CException {
        return convertRawTemperatureToCelsius(getValueRaw(READ_TEMPERATURE));
    }

    /**
     * Returns the temperature for the given raw value in degree Celsius.
     * <p>
     * Formula from datasheet.
     * @param raw
     * @return temperature in degree Celsius
     */
    static public float convertRawTemperatureToCelsius(int raw) {
        // The slope is -5.35 counts per degree, with 472 counts at 25 °C; e.g. raw 472 gives 25.0.
        return (raw - 472) / -5.35f + 25f;
    }

    /******       converting raw values to useful data       ******/
    
    /**
     * Reads the coefficients for compensation of pressure and temperature and
     * returns them in an unparsed form.
     * @return the coefficient register content as received from chip
     * @throws I2CException
     */
    public byte[] getCoefficients() throws I2CException {
        // The coefficients are read once and cached for the life of the driver; the same array is
        // returned each time, so callers must not modify it.
        if (coefficients == null) {
            byte[] version = new byte[12];
            // addresses the register containing the coefficients
            i2c.write(SLAVE_ADDR, READ_COEFFICIENTS);
            // returns the addressed 12 byte coefficients
            i2c.read(SLAVE_ADDR, version);
            coefficients = version;
        }
        return coefficients;
    }

    /**
     * Returns the compensated pressure from the given raw sampling results of
     * both, the pressure and the temperature sensor.
     * 
     * @param pressureRaw
     * @param temperatureRaw
     * @return compensated pressure
     * @throws I2CException
     */
    public float compensate(int pressureRaw, int temperatureRaw) throws I2CException
    {
        byte[] c = getCoefficients();
        
        // building signed 16 bit values out of the coefficient bytes
        int a0 = (c[0] << 8) + (0xff & c[1]);
        int b1 = (c[2] << 8) + (0xff & c[3]);
        int b2 = (c[4] << 8) + (0xff & c[5]);
        int c11 = (c[6] << 8) + (0xff & c[7]);
        int c12 = (c[8] << 8) + (0xff & c[9]);
        int c22 = (c[10] << 8) + (0xff & c[11]);

        // Fixed point steps: each shift aligns the fraction bits of the partial product before the
        // next multiply-accumulate, so reordering or merging the shifts changes rounding.
        int x = ((b1 << 14) + c12 * pressureRaw) >> 14 << 11;
        x = (x + c11 * temperatureRaw) >> 11;
        x = ((a0 << 10) + x * pressureRaw) >> 10 << 10;
        int y = ((b2 << 15) + (c22 * temperatureRaw >> 1)) >> 16;

        // The final value is cast to short before scaling. 0.0635 per count maps the result onto
        // the range from 50 upward.
        return 0.06353861f * (short) ((x + y * temperatureRaw) >> 13) + 50f;
    }

}
