/*
 * Drives an SC16IS750 UART bridge over I2C. Its register index is shifted left by three to form
 * the sub-address, and several registers share one offset. Which one is reached depends on LCR:
 * bit 7 set selects the divisor latch, the value 0xBF selects the enhanced set, and EFR bit 4
 * unlocks the upper IER and MCR bits, which many setters turn on first. Transmit, receive and
 * flush poll the status and level registers against two replaceable Timeout objects. A shadow of
 * the write-only FCR keeps FIFO writes consistent, and getGpio wraps single pins as GPIO objects.
 */
package com.melrarex.driver.device;

import com.melrarex.driver.gpio.AbstractGPIO;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.i2c.I2C;
import com.melrarex.driver.i2c.I2CException;
import com.melrarex.io.TimeoutException;
import com.melrarex.misc.Timeout;
import com.melrarex.vm.VM;

/**
 * Driver for the I2C/SPI to UART bridge SC16IS750.
 */
public final class SC16IS750 extends I2CDeviceDriver {

	// I2C address table: BA1 | BA0 => | 0 | 0 | 0 | 0 | R/W |
	public static final int ADDR_VDD_VDD = 0x48;
	public static final int ADDR_VDD_VSS = 0x49;
	public static final int ADDR_VDD_SCL = 0x4a;
	public static final int ADDR_VDD_SDA = 0x4b;
	public static final int ADDR_VSS_VDD = 0x4c;
	public static final int ADDR_VSS_VSS = 0x4d;
	public static final int ADDR_VSS_SCL = 0x4e;
	public static final int ADDR_VSS_SDA = 0x4f;
	public static final int ADDR_SCL_VDD = 0x50;
	public static final int ADDR_SCL_VSS = 0x51;
	public static final int ADDR_SCL_SCL = 0x52;
	public static final int ADDR_SCL_SDA = 0x53;
	public static final int ADDR_SDA_VDD = 0x54;
	public static final int ADDR_SDA_VSS = 0x55;
	public static final int ADDR_SDA_SCL = 0x56;
	public static final int ADDR_SDA_SDA = 0x57;

	// register offsets
	public static final int REG_RHR = (0 << 3);
	/**
	 * Same offset as REG_RHR: reads return received data and writes queue transmit data, and with
	 * LCR bit 7 set this offset is the divisor low byte.
	 */
	public static final int REG_THR = (0 << 3);
	public static final int REG_IER = (1 << 3);
	public static final int REG_FCR = (2 << 3);
	public static final int REG_IIR = (2 << 3);
	public static final int REG_LCR = (3 << 3);
	public static final int REG_MCR = (4 << 3);
	public static final int REG_LSR = (5 << 3);
	public static final int REG_MSR = (6 << 3);
	public static final int REG_SPR = (7 << 3);
	/**
	 * TCR and TLR overlay MSR and SPR; the setters that touch them first call enableTCRAndTLR to
	 * set MCR bit 2.
	 */
	public static final int REG_TCR = (6 << 3);
	public static final int REG_TLR = (7 << 3);
	public static final int REG_TXLVL = (8 << 3);
	public static final int REG_RXLVL = (9 << 3);
	public static final int REG_IODIR = (10 << 3);
	public static final int REG_IOSTATE = (11 << 3);
	public static final int REG_IOINTENA = (12 << 3);
	public static final int REG_IOCONTROL = (14 << 3);
	public static final int REG_EFCR = (15 << 3);
	/**
	 * These aliases are reached through the bank switches: DLL and DLH by setting LCR bit 7 as
	 * setBaudrate does, and EFR, XON and XOFF through readEnhancedReg and writeEnhancedReg.
	 */
	public static final int REG_DLL = REG_RHR;
	public static final int REG_DLH = REG_IER;
	public static final int REG_EFR = REG_IIR;
	public static final int REG_XON1 = REG_MCR;
	public static final int REG_XON2 = REG_LSR;
	public static final int REG_XOFF1 = REG_MSR;
	public static final int REG_XOFF2 = REG_SPR;
	public static final int FIFO_SIZE_RX = 64;
	public static final int FIFO_SIZE_TX = 64;

	// FIFO trigger levels
	public static final int RX_TRIGGER_8 = 0x00;
	public static final int RX_TRIGGER_16 = 0x01;
	public static final int RX_TRIGGER_56 = 0x02;
	public static final int RX_TRIGGER_60 = 0x03;
	public static final int TX_TRIGGER_8 = 0x00;
	public static final int TX_TRIGGER_16 = 0x01;
	public static final int TX_TRIGGER_32 = 0x02;
	public static final int TX_TRIGGER_56 = 0x03;

	// Interrupt Enable Register (IER, EFR[4] = 0, LCR[7] = 0)
	public static final int IER_RX_HOLDING_REG = (1 << 0);
	public static final int IER_TX_HOLDING_REG = (1 << 1);
	public static final int IER_RX_LINE_STATUS = (1 << 2);
	public static final int IER_MODEM_STATUS = (1 << 3);

	// Interrupt Enable Register (IER, EFR[4] = 1, LCR[7] = 0)
	public static final int IER_SLEEP = (1 << 4);
	public static final int IER_XOFF = (1 << 5);
	public static final int IER_RTS = (1 << 6);
	public static final int IER_CTS = (1 << 7);

	// Interrupt Identification Register
	public static final int IIR_SRC_RX_LINE_STATUS_ERROR = 0x06;
	public static final int IIR_SRC_RX_TIMEOUT = 0x0c;
	public static final int IIR_SRC_RHR = 0x04;
	public static final int IIR_SRC_THR = 0x02;
	public static final int IIR_SRC_MODEM = 0x00;
	public static final int IIR_SRC_GPIO_STATE_CHANGE = 0x30;
	public static final int IIR_SRC_XOFF = 0x10;
	public static final int IIR_SRC_RTS_CTS = 0x20;

	// Line Status Register
	public static final int LSR_FIFO_DATA_ERROR = (1 << 7);
	public static final int LSR_THR_TSR_EMPTY = (1 << 6);
	public static final int LSR_THR_EMPTY = (1 << 5);
	public static final int LSR_BREAK_INTERRUPT = (1 << 4);
	public static final int LSR_FRAMING_ERROR = (1 << 3);
	public static final int LSR_PARITY_ERROR = (1 << 2);
	public static final int LSR_OVERRUN_ERROR = (1 << 1);
	public static final int LSR_DATA_IN_RECEIVER = (1 << 0);

	// Modem Status Register
	public static final int MSR_CD = (1 << 7);
	public static final int MSR_RI = (1 << 6);
	public static final int MSR_DSR = (1 << 5);
	public static final int MSR_CTS = (1 << 4);
	public static final int MSR_CD_CHANGE = (1 << 3);
	public static final int MSR_RI_CHANGE = (1 << 2);
	public static final int MSR_DSR_CHANGE = (1 << 1);
	public static final int MSR_CTS_CHANGE = (1 << 0);

	// GPIO special pins in gpio port state register
	public static final int GPIO_DSR = 4;
	public static final int GPIO_DTR = 5;
	public static final int GPIO_CD = 6;
	public static final int GPIO_RI = 7;

	/**
	 * Used by setBaudrate for the divisor and the returned actual rate.
	 */
	private int crystalFrequency = 14745600;
	/**
	 * Both receive methods reset this before polling and test it while the RX level is zero;
	 * setRxTimeout swaps in a new object.
	 */
	private Timeout rxTimeout = new Timeout(-1);
	private Timeout txTimeout = new Timeout(-1);
	// FCR is write-only; this holds the last value written to it.
	private int fcr = 0;

	// Protocol types
	public static final int DATA_BITS_5 = 5;
	public static final int DATA_BITS_6 = 6;
	public static final int DATA_BITS_7 = 7;
	public static final int DATA_BITS_8 = 8;
	public static final int STOP_BITS_1 = 1;
	public static final int STOP_BITS_2 = 2;
	public static final int PARITY_NO = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;

	// GPIO modes
	public static final int GPIO_MODE_INPUT = 0;
	public static final int GPIO_MODE_OUTPUT = 1;

	public SC16IS750(I2C i2c, int i2cAddr) {
		super(i2c, i2cAddr, 33);
		enableRepeatedStartMode(true);
	}

	@Override
	public void close() throws Exception {
		// Nothing to do
	}

	/**
	 * The new Timeout is used from the next send or receive call, since each one resets it first.
	 */
	public void setRxTimeout(int ms) {
		rxTimeout = new Timeout(ms);
	}

	public void setTxTimeout(int ms) {
		txTimeout = new Timeout(ms);
	}

	/**
	 * Sets LCR bit 7 to reach the divisor-latch bank, writes, then clears the bit so later
	 * accesses hit the normal registers again.
	 */
	public void writeSpecialReg(int offset, int value) throws I2CException {
		writeBits(REG_LCR, 7, 1, 1);
		write(offset, value);
		writeBits(REG_LCR, 7, 1, 0);
	}

	public int readSpecialReg(int offset) throws I2CException {
		writeBits(REG_LCR, 7, 1, 1);
		int value = read(offset);
		writeBits(REG_LCR, 7, 1, 0);
		return value;
	}

	/**
	 * LCR is read before 0xBF overwrites it, so restoring it afterwards keeps the frame format.
	 * Doing these steps in another order would lose that setting.
	 */
	public void writeEnhancedReg(int miscOffset, int value) throws I2CException {
		int lcr = read(REG_LCR);
		write(REG_LCR, 0xbf);
		write(miscOffset, value);
		write(REG_LCR, lcr);
	}

	public int readEnhancedReg(int miscOffset) throws I2CException {
		int lcr = read(REG_LCR);
		write(REG_LCR, 0xbf);
		int value = read(miscOffset);
		write(REG_LCR, lcr);
		return value;
	}

	/**
	 * Changes only EFR bit 4 and keeps the other EFR bits; the IER bits 4 to 7 and MCR bits 2 and
	 * 6 that other methods use depend on it.
	 */
	public void enableEnhancedFunctions(boolean enable) throws I2CException {
		int value = readEnhancedReg(REG_EFR) & ~(1 << 4);
		if (enable) {
			value |= (1 << 4);
		}
		writeEnhancedReg(REG_EFR, value);
	}

	/**
	 * Success means the write of 0xAA to the scratch register did not throw; the value is not read
	 * back. There are maxTries + 1 attempts with a sleep after each failure, so maxTries 2 gives
	 * three attempts. An interrupted sleep is ignored.
	 */
	public boolean test(int maxTries, int interval) {
		while (true) {
			try {
				write(REG_SPR, 0xaa);
				return true;
			} catch (Exception ignored) {
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException ignored) {
			}
			if (--maxTries < 0) {
				return false;
			}
		}
	}

	/**
	 * The rts value goes straight into the one-bit field at MCR bit 1, and setDTR does the same at
	 * bit 0.
	 */
	public void setRTS(int rts) throws I2CException {
		writeBits(REG_MCR, 1, 1, rts);
	}

	public void setDTR(int dtr) throws I2CException {
		writeBits(REG_MCR, 0, 1, dtr);
	}

	/**
	 * Enhanced functions are switched on even when disabling, because MCR bit 6 only responds with
	 * EFR bit 4 set.
	 */
	public void enableIrDA(boolean enable) throws I2CException {
		enableEnhancedFunctions(true);
		writeBits(REG_MCR, 6, 1, enable ? 1 : 0);
	}

	public void enableLoopBack(boolean enable) throws I2CException {
		writeBits(REG_MCR, 4, 1, enable ? 1 : 0);
	}

	public void enableTCRAndTLR(boolean enable) throws I2CException {
		enableEnhancedFunctions(true);
		writeBits(REG_MCR, 2, 1, enable ? 1 : 0);
	}

	/**
	 * MCR bit 7 selects the divide-by-4 prescaler. Example at 9600 baud with no prescaler:
	 * 14745600 / 153600 = 96, so DLL = 96, DLH = 0, and 9600 is returned. At 100000 baud the
	 * divisor truncates to 9 and 102400 is returned.
	 */
	public int setBaudrate(int baudrate) throws I2CException {
		int prescaler = 1;
		int mcr = read(REG_MCR);
		if ((mcr & (1 << 7)) != 0) {
			prescaler = 4;
		}

		int divisor = (crystalFrequency / prescaler) / (baudrate * 16);
		writeBits(REG_LCR, 7, 1, 1);
		write(REG_DLL, divisor);
		write(REG_DLH, divisor >> 8);
		writeBits(REG_LCR, 7, 1, 0);

		// calculate actual baudrate
		return (crystalFrequency / prescaler) / (divisor * 16);
	}

	/**
	 * Keeps LCR bits 6 and 7 and rebuilds bits 0 to 5: word length in bits 0 and 1, stop bits in
	 * bit 2, and parity in bits 3 and 4. Example: 8N1 gives 0x03 and 7E2 gives 0x02 | 0x04 | 0x18
	 * = 0x1E. An illegal argument throws before any write, so LCR stays as it was.
	 */
	public void setFrameParams(int dataBits, int stopBits, int parity)
			throws I2CException {
		int lcr = read(REG_LCR) & 0xc0;

		switch (dataBits) {
		case DATA_BITS_5:
			lcr |= 0 << 0;
			break;
		case DATA_BITS_6:
			lcr |= 1 << 0;
			break;
		case DATA_BITS_7:
			lcr |= 2 << 0;
			break;
		case DATA_BITS_8:
			lcr |= 3 << 0;
			break;
		default:
			throw new IllegalArgumentException("Illegal dataBits");
		}

		switch (stopBits) {
		case STOP_BITS_1:
			lcr |= 0 << 2;
			break;
		case STOP_BITS_2:
			lcr |= 1 << 2;
			break;
		default:
			throw new IllegalArgumentException("Illegal stopBits");
		}

		switch (parity) {
		case PARITY_NO:
			lcr |= 0 << 3;
			break;
		case PARITY_ODD:
			lcr |= 1 << 3;
			break;
		case PARITY_EVEN:
			lcr |= 3 << 3;
			break;
		default:
			throw new IllegalArgumentException("Illegal parity");
		}

		write(REG_LCR, lcr);
	}

	public void setGpioMode(int pin, int mode) throws I2CException {
		if ((pin < 0) || (pin > 7)) {
			throw new IllegalArgumentException("Illegal pin number");
		}
		// Any mode other than GPIO_MODE_INPUT makes the pin an output.
		writeBits(REG_IODIR, pin, 1, mode == GPIO_MODE_INPUT ? 0 : 1);
	}

	public void setGpioState(int pin, int state) throws I2CException {
		if ((pin < 0) || (pin > 7)) {
			throw new IllegalArgumentException("Illegal pin number");
		}
		writeBits(REG_IOSTATE, pin, 1, state == 0 ? 0 : 1);
	}

	public int getGpioState(int pin) throws I2CException {
		if ((pin < 0) || (pin > 7)) {
			throw new IllegalArgumentException("Illegal pin number");
		}
		int gpioState = read(REG_IOSTATE);
		// Reads the whole port and isolates one bit, giving 0 or 1.
		return ((gpioState & (1 << pin)) == 0) ? 0 : 1;
	}

	/**
	 * Bit n sets the direction of pin n, and 1 means output; setPortState writes all eight levels
	 * the same way despite its parameter name.
	 */
	public void setPortMode(int mode) throws I2CException {
		write(REG_IODIR, mode);
	}

	public void setPortState(int mode) throws I2CException {
		write(REG_IOSTATE, mode);
	}

	public int getPortState() throws I2CException {
		return read(REG_IOSTATE);
	}

	public void setGpioLatch(boolean enable) throws I2CException {
		writeBits(REG_IOCONTROL, 0, 1, enable ? 1 : 0);
	}

	public void enableModemPins(boolean enable) throws I2CException {
		writeBits(REG_IOCONTROL, 1, 1, enable ? 1 : 0);
	}

	/**
	 * The fcr shadow is cleared only when the write returns; any exception is caught, so the
	 * caller gets no error.
	 */
	public void softReset() throws I2CException {
		try {
			writeBits(REG_IOCONTROL, 3, 1, 1);
			fcr = 0;
		} catch (Exception e) {
		}
	}

	public boolean isInterruptPending() throws I2CException {
		// IIR bit 0 is active-low, so 0 means an interrupt is pending.
		int iir = read(REG_IIR) & 0x1;
		return (iir == 0);
	}

	public int getInterruptSource() throws I2CException {
		int iir = read(REG_IIR) & 0x3e;
		return iir;
	}

	/**
	 * Bits 4 to 7 need enhanced functions, so EFR bit 4 is set first. Only the bits in src change:
	 * enabling IER_RX_HOLDING_REG | IER_CTS sets EFR bit 4, then IER bits 0 and 7.
	 */
	public void enableInterupts(int src, boolean enable) throws I2CException {
		if ((src & 0xf0) != 0) {
			enableEnhancedFunctions(true);
		}
		int dest = enable ? src : 0;
		writeBits(REG_IER, 0, src, dest);
	}

	public void enableGpioInterupts(int mask, boolean enable)
			throws I2CException {
		int dest = enable ? mask : 0;
		writeBits(REG_IOINTENA, 0, mask, dest);
	}

	/**
	 * RXLVL counts bytes waiting in the RX FIFO, while TXLVL below counts free TX FIFO spaces.
	 */
	public int rxAvailable() throws I2CException {
		return read(REG_RXLVL);
	}

	public int txSpaceAvailable() throws I2CException {
		return read(REG_TXLVL);
	}

	public boolean isTHREmpty() throws I2CException {
		return (read(REG_LSR) & (1 << 5)) != 0;
	}

	public boolean isTHRAndTSREmpty() throws I2CException {
		return (read(REG_LSR) & (1 << 6)) != 0;
	}

	/**
	 * Polls LSR bit 5, yielding between reads, and throws once txTimeout expires.
	 */
	public void send(int data) throws I2CException, TimeoutException {
		txTimeout.reset();
		while (!isTHREmpty()) {
			if (txTimeout.isTimeout()) {
				throw new TimeoutException();
			}
			Thread.yield();
		}
		write(REG_THR, data);
	}

	/**
	 * Bad array parameters make the method return silently. Each pass waits for an empty THR, then
	 * sends up to the smaller of the remaining length, the free FIFO space and buffer.length - 1
	 * bytes in one I2C transfer. The timeout restarts after each chunk, so it limits a stall
	 * rather than the whole transfer.
	 */
	public void send(byte[] data, int offset, int length) throws I2CException,
			TimeoutException {
		if (!VM.checkArrayParams(data, offset, length)) {
			return;
		}
		txTimeout.reset();
		while (length > 0) {
			while (!isTHREmpty()) {
				if (txTimeout.isTimeout()) {
					throw new TimeoutException();
				}
				Thread.yield();
			}
			// write some bytes into the FIFO
			int fifoSpace = txSpaceAvailable();
			if (fifoSpace > 0) {
				int l = Math.min(Math.min(length, fifoSpace), buffer.length
						- 1);
				// The first buffer byte carries the register sub-address, which is 0 for THR, and
				// the payload follows it.
				buffer[REG_THR] = 0;
				System.arraycopy(data, offset, buffer, REG_THR + 1, l);
				write(l + 1);
				offset += l;
				length -= l;
				txTimeout.reset();
			} else {
				if (txTimeout.isTimeout()) {
					throw new TimeoutException();
				}
			}
		}
	}

	public void send(byte[] data) throws I2CException, TimeoutException {
		send(data, 0, data.length);
	}

	public int receive() throws I2CException, TimeoutException {
		rxTimeout.reset();
		while (rxAvailable() == 0) {
			if (rxTimeout.isTimeout()) {
				throw new TimeoutException();
			}
			Thread.yield();
		}
		return read(REG_RHR);
	}

	/**
	 * Polls RXLVL without yielding, then reads at most len bytes from RHR in one burst. Example:
	 * 10 bytes waiting and len 4 returns 4 and leaves 6 in the FIFO. Bad parameters return 0.
	 */
	public int receive(byte[] data, int off, int len) throws I2CException,
			TimeoutException {
		if (!VM.checkArrayParams(data, off, len)) {
			return 0;
		}
		int rxLevel = 0;
		rxTimeout.reset();
		do {
			rxLevel = rxAvailable();
			if (rxLevel == 0) {
				if (rxTimeout.isTimeout()) {
					throw new TimeoutException();
				}
			}
		} while (rxLevel == 0);
		rxLevel = Math.min(rxLevel, len);
		read(REG_RHR, data, off, rxLevel);
		return rxLevel;
	}

	/**
	 * LSR bit 6 is set only when both the holding and shift registers are empty, so this waits
	 * until the last bit has left the line.
	 */
	public void flush() throws I2CException, TimeoutException {
		txTimeout.reset();
		while (!isTHRAndTSREmpty()) {
			if (txTimeout.isTimeout()) {
				throw new TimeoutException();
			}
			Thread.yield();
		}
	}

	public void enableFifos(boolean enable) throws I2CException {
		// The shadow keeps the other FCR bits from being lost, since the register cannot be read
		// back.
		fcr = enable ? (fcr | (1 << 0)) : (fcr & ~(1 << 0));
		write(REG_FCR, fcr);
	}

	public void resetFifos(boolean rx, boolean tx) throws I2CException {
		if (rx) {
			// The reset bits are ORed onto the shadow so FIFO enable stays as it is. They are not
			// stored, so later FCR writes do not repeat the reset.
			write(REG_FCR, fcr | (1 << 1));
		}
		if (tx) {
			write(REG_FCR, fcr | (1 << 2));
		}
	}

	/**
	 * Levels are counts in steps of 4 stored as nibbles, TX in TLR bits 0 to 3 and RX in bits 4 to
	 * 7. A negative level leaves its nibble alone. Example: tx 32 and rx 60 store 8 and 15.
	 */
	public void setFifosTriggerLevel(int txLevel, int rxLevel)
			throws I2CException {
		enableTCRAndTLR(true);
		if (txLevel >= 0) {
			writeBits(REG_TLR, 0, 15, txLevel / 4);
		}
		if (rxLevel >= 0) {
			writeBits(REG_TLR, 4, 15, rxLevel / 4);
		}
	}

	/**
	 * EFCR bit 1 disables the receiver and bit 2 the transmitter, so the flags are inverted.
	 */
	public void enableTRX(boolean enableTx, boolean enableRx)
			throws I2CException {
		writeBits(REG_EFCR, 1, 1, enableRx ? 0 : 1);
		writeBits(REG_EFCR, 2, 1, enableTx ? 0 : 1);
	}

	/**
	 * Halt goes in the low TCR nibble and resume in the high one, both in units of 4. Example:
	 * halt 48 and start 16 give 0x4C. Halt must stay above start after scaling, and halt 64 wraps
	 * to 0, so it is rejected.
	 */
	public void setRxControl(int haltLevel, int startLevel)
			throws I2CException {
		int h = (haltLevel / 4) & 0xf;
		int l = (startLevel / 4) & 0xf;
		if (h <= l) {
			throw new IllegalArgumentException();
		}
		enableTCRAndTLR(true);
		write(REG_TCR, (h << 0) | (l << 4));
	}

	public void enableAutoRTSAndCTS(boolean rts, boolean cts)
			throws I2CException {
		// EFR bit 6 is auto RTS and bit 7 is auto CTS; both are cleared, then set as requested,
		// and the other EFR bits are kept.
		int efr = readEnhancedReg(REG_EFR) & ~((1 << 6) | (1 << 7));
		if (rts) {
			efr |= (1 << 6);
		}
		if (cts) {
			efr |= (1 << 7);
		}
		writeEnhancedReg(REG_EFR, efr);
	}

	public void setSleep(boolean enable) throws I2CException {
		enableEnhancedFunctions(true);
		// IER bit 4 acts only with EFR bit 4 set, which the line before ensures.
		writeBits(REG_IER, 4, 1, enable ? 1 : 0);
	}

	/**
	 * Each call builds a new adapter with its own isOpened flag, so two adapters for one pin do
	 * not share state. Mode 1 sets the pin as output, then writes initValue; modes 0, 2 and 3 make
	 * it an input. Any other mode throws IllegalArgumentException without wrapping, and I2C
	 * failures become GPIOException.
	 */
	public GPIO getGpio(final int pinNumber) {
		return new AbstractGPIO() {

			// Only open and close change this flag; set and get do not check it.
			boolean isOpened;

			@Override
			public void open(int mode, int initValue) throws GPIOException {
				try {
					switch (mode) {
					case 0:
					case 2:
					case 3:
						setGpioMode(pinNumber, GPIO_MODE_INPUT);
						break;
					case 1:
						setGpioMode(pinNumber, GPIO_MODE_OUTPUT);
						setGpioState(pinNumber, initValue);
						break;
					default:
						throw new IllegalArgumentException();
					}
					isOpened = true;
				} catch (I2CException e) {
					throw new GPIOException(e);
				}
			}

			@Override
			public boolean isOpened() throws GPIOException {
				return isOpened;
			}

			@Override
			public void close() throws GPIOException {
				try {
					setGpioMode(pinNumber, GPIO_MODE_INPUT);
					isOpened = false;
				} catch (I2CException e) {
					throw new GPIOException(e);
				}
			}

			@Override
			public void set(int value) throws GPIOException {
				try {
					setGpioState(pinNumber, value);
				} catch (I2CException e) {
					throw new GPIOException(e);
				}
			}

			@Override
			public int get() throws GPIOException {
				try {
					return getGpioState(pinNumber);
				} catch (I2CException e) {
					throw new GPIOException(e);
				}
			}
		};
	}

	/**
	 * Sets the SC16IS750 into the most economic mode: disables the UART,
	 * interrupts and FIFOs and enables the sleep mode.
	 */
	public void powerDown() throws I2CException {
		// Several of these calls set EFR bit 4 as a side effect, which setSleep needs as well. The
		// FIFOs are reset before they are disabled.
		enableTRX(false, false);
		enableModemPins(false);
		enableIrDA(false);

		enableInterupts(0xff, false);

		enableTCRAndTLR(false);
		enableAutoRTSAndCTS(false, false);

		resetFifos(true, true);
		enableFifos(false);

		setSleep(true);

		// The values are discarded; the reads clear pending line and modem status so no related
		// interrupt stays raised.
		read(REG_LSR);
		read(REG_MSR);
	}

	/**
	 * Prints each of the 16 offsets in the normal, enhanced and divisor-latch banks. Reading
	 * offset 0 in the normal bank takes one byte out of the RX FIFO.
	 */
	public void printRegs() throws I2CException {
		for (int i = 0; i < 16; i++) {
			int addr = i << 3;
			int value = read(addr);
			int ev = readEnhancedReg(addr);
			int sv = readSpecialReg(addr);
			System.out.println("#" + i + " : " + value + "\t" + ev + "\t" + sv);
		}
	}
}
