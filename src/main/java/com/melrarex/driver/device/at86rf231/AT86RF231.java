/*
 * Drives an IEEE 802.15.4 radio transceiver over SPI, with GPIO lines for reset and the slptr
 * line, and either an irq pin or an AsyncEvent to learn of interrupts. Every register,
 * frame-buffer, SRAM and AES access is one or two chip-select-framed SPI transactions, and the
 * sub-register helpers do read-modify-write on bit fields. open() opens the pins, then setUp
 * resets the chip, checks its identity and runs configure to enable the RX start/end interrupts.
 * setState moves the radio through STATE_PLL_ON before each target state. handleEvents collects
 * interrupt status into irqFlags, which the transmit and receive paths consume and clear while
 * waitForEvent blocks between checks.
 */
package com.melrarex.driver.device.at86rf231;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.spi.SPI;
import com.melrarex.driver.spi.SPIChipSelector;
import com.melrarex.io.ChannelBusyException;
import com.melrarex.io.NoAckException;
import com.melrarex.radio.RadioDriverException;
import com.melrarex.radio.ieee_802_15_4.Frame;
import com.melrarex.vm.Time;
import com.melrarex.vm.VM;
import com.melrarex.vm.event.AsyncEvent;
import com.melrarex.vm.event.AsyncEventHandler;

// CHECKSTYLE:OFF
public final class AT86RF231 implements Constants, Subregister, DeviceDriver
{
	/**
	 * Every transfer on this bus is framed by chipSelect select/deselect, and the deselect runs in
	 * a finally block so a failed transfer still releases the chip.
	 */
	private SPI              spi;
	private SPIChipSelector  chipSelect;
	private GPIO             slptr;
	private GPIO             reset;
	private GPIO             irq;
	/**
	 * Interrupt status bits OR-ed in by handleEvents; they stay set until a caller masks them off.
	 * Volatile because waitForEvent reads it while called from waitForFrame outside this object's
	 * lock.
	 */
	private volatile int     irqFlags;
	/**
	 * Time.millis() taken when handleEvents last saw IRQ_RX_START; waitForFrame copies it into
	 * each received frame.
	 */
	private long             timestamp;
	private AsyncEvent       event;
	/**
	 * Non-null only when built with an AsyncEvent; that choice decides whether waitForEvent and
	 * isIRQ poll the irq pin or use this handler's monitor.
	 */
	private AsyncEventHandler eventHandler;
	/**
	 * Count of events since the last waitForEvent, incremented by the handler and reset to 0 by
	 * waitForEvent, both under the eventHandler monitor.
	 */
	private int               eventCounter;
	/**
	 * Sleep is tracked only in this flag, set and cleared by setState; getState returns
	 * STATE_SLEEP from it without reading the chip.
	 */
	private boolean           isSleep;
	/**
	 * When true and a frame is given, transmitFrame0 raises slptr while the frame bytes are still
	 * being written instead of after.
	 */
	private boolean           interleavedTx;

	public AT86RF231(SPI spi, GPIO chipSelectPin, GPIO slptr,
			GPIO reset, AsyncEvent event) {
		this.spi = spi;
		this.slptr = slptr;
		this.reset = reset;
		this.chipSelect = new SPIChipSelector(spi, chipSelectPin);
		this.event = event;
		// The handler counts each event and wakes any thread blocked in waitForEvent on this
		// handler's monitor.
		event.addHandler(eventHandler = new AsyncEventHandler() {
			public synchronized void handleAsyncEvent(int eventId) {
				eventCounter++;
				notifyAll();
			}
		});
	}

	/**
	 * With this constructor eventHandler stays null, so waiting is done by polling irq.get() and
	 * yielding.
	 */
	public AT86RF231(SPI spi, GPIO chipSelectPin, GPIO slptr,
			GPIO reset, GPIO irq) {
		this.spi = spi;
		this.slptr = slptr;
		this.reset = reset;
		this.chipSelect = new SPIChipSelector(spi, chipSelectPin);
		this.irq = irq;
	}

	public void setInterleavedTx(boolean interleavedTx) {
		this.interleavedTx = interleavedTx;
	}

	public SPI getSPI() {
		return spi;
	}

	/**
	 * The value passed to open is 1 for slptr and reset and 0 for irq. setUp then resets and
	 * checks the chip. A RadioDriverException from setUp is rethrown as is, and any other failure
	 * is wrapped.
	 */
	public void open() throws RadioDriverException {
		try {
			if (!slptr.isOpened()) slptr.open(1);
			if (!reset.isOpened()) reset.open(1);
			if (!chipSelect.isOpened()) chipSelect.open();
			if (irq != null && !irq.isOpened()) irq.open(0);
			if (event != null) event.addHandler(eventHandler);
			setUp();
		} catch (RadioDriverException e) {
			throw e;
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * Closes every pin and removes the event handler. The first failure aborts the rest and is
	 * wrapped in a RadioDriverException.
	 */
	public synchronized void close() throws RadioDriverException {
		try {
			slptr.close();
			reset.close();
			chipSelect.close();
			if (irq != null) irq.close();
			if (event != null) event.removeHandler(eventHandler);
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * irq counts only when it was given; the event-driven form checks the pins and the SPI bus.
	 */
	public boolean isOpened() throws Exception {
		return (spi.isOpened()
				&& slptr.isOpened()
				&& reset.isOpened()
				&& chipSelect.isOpened()
				&& (irq == null || irq.isOpened()));
	}

	/**
	 * The command byte is the masked address OR-ed with the read flag; the register value is the
	 * byte read back in the same transaction.
	 */
	private int readRegister(int address)
	throws RadioDriverException {
		try {
			int command = (address & REG_ADDR_MASK) | TRX_CMD_RR;
			chipSelect.select();
			try {
				spi.write(command);
				return spi.read();
			} finally {
				chipSelect.deselect();
			}
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * Same framing as readRegister with the write flag: the command byte, then the value byte, in
	 * one transaction.
	 */
	private void writeRegister(int address, int value)
	throws RadioDriverException {
		try {
			int command = (address & REG_ADDR_MASK) | TRX_CMD_RW;
			chipSelect.select();
			try {
				spi.write(command);
				spi.write(value);
			} finally {
				chipSelect.deselect();
			}
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	// Sub-register code: register address in bits 16+, bit mask in bits 8..15, shift in bits 0..7
	private int readSubRegister(int subRegister)
	throws RadioDriverException {
		try {
			// Example, SR_TRX_STATUS = 0x011F00: register 0x01, mask 0x1F, shift 0, so this yields
			// the low five bits of register 1.
			return (readRegister(subRegister >>> 16) & ((subRegister >>> 8) & 0xff)) >>> (subRegister & 0xff);
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * Synchronized so the read and the write of the register cannot interleave with another
	 * update. Bits outside the mask are kept, and value bits shifted past the mask are dropped.
	 * Example with mask 0x1F, shift 0, old register 0xE5 and value 0x23: (0xE5 & ~0x1F) = 0xE0,
	 * (0x23 & 0x1F) = 0x03, so 0xE3 is written.
	 */
	private synchronized void writeSubRegister(int subRegister, int value)
	throws RadioDriverException {
		try {
			int mask = (subRegister >> 8) & 0xff;
			writeRegister(subRegister >>> 16,
					(readRegister(subRegister >>> 16) & ~mask) |
					((value << (subRegister & 0xff)) & mask));
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * After the frame-read command the first byte is the frame length, which must lie within
	 * MIN_FRAME_LENGTH..MAX_FRAME_LENGTH. It is stored in buffer[0], that many bytes follow into
	 * buffer[1..length], and one trailing byte becomes the LQI. The buffer must therefore hold
	 * length + 1 bytes, which waitForFrame checks against MAX_BUFFER_LENGTH.
	 */
	private void readFrame(Frame frame)
	throws RadioDriverException {
		try {
			byte[] buffer = frame.getBuffer();
			chipSelect.select();
			try {
				spi.write(TRX_CMD_FR);
				int length = spi.read();
				if (length < MIN_FRAME_LENGTH || length > MAX_FRAME_LENGTH) {
					throw new RadioDriverException(0, "Illegal frame length: " + length);
				}
				buffer[0] = (byte)length;
				spi.read(buffer, 1, length);
				frame.setLQI(spi.read());
			} finally {
				chipSelect.deselect();
			}
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * Sends buffer[0] - 1 bytes starting with the length byte itself. For example, buffer[0] = 10
	 * sends buffer[0] through buffer[8], which is the length byte plus eight more.
	 */
	public synchronized void writeFrame(Frame frame)
	throws RadioDriverException {
		try {
			byte[] buffer = frame.getBuffer();
			chipSelect.select();
			try {
				spi.write(TRX_CMD_FW);
				spi.write(buffer, 0, (buffer[0] & 0xff) - 1);
			} finally {
				chipSelect.deselect();
			}
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * One SRAM byte: the command, then the address, then the byte read back.
	 */
	private int readSRAM(int address)
	throws RadioDriverException {
		try {
			chipSelect.select();
			try {
				spi.write(TRX_CMD_SR);
				spi.write(address);
				return spi.read();
			} finally {
				chipSelect.deselect();
			}
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	@SuppressWarnings("unused")
	private void readSRAM(int address, byte[] buffer, int offset, int length)
	throws RadioDriverException {
		try {
			chipSelect.select();
			try {
				spi.write(TRX_CMD_SR);
				spi.write(address);
				spi.read(buffer, offset, length);
			} finally {
				chipSelect.deselect();
			}
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	@SuppressWarnings("unused")
	private void writeSRAM(int address, int value)
	throws RadioDriverException {
		try {
			chipSelect.select();
			try {
				spi.write(TRX_CMD_SW);
				spi.write(address);
				spi.write(value);
			} finally {
				chipSelect.deselect();
			}
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	@SuppressWarnings("unused")
	private void writeSRAM(int address, byte[] buffer, int offset, int length)
	throws RadioDriverException {
		try {
			chipSelect.select();
			try {
				spi.write(TRX_CMD_SW);
				spi.write(address);
				spi.write(buffer, offset, length);
			} finally {
				chipSelect.deselect();
			}
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * Uses two transactions. The first writes the mode/address byte into AES_CTRL through an SRAM
	 * write. After a 1 µs pause with chip select released, the second reads AES_BLOCK_SIZE bytes
	 * from AES_STATE_KEY into buffer at offset.
	 */
	private void readAES(int address, byte[] buffer, int offset)
	throws RadioDriverException {
		try {
			chipSelect.select();
			try {
				spi.write(TRX_CMD_SW);
				spi.write(AES_CTRL);
				spi.write(address);
				chipSelect.deselect();
				VM.delayUs(1);
				chipSelect.select();
				spi.write(TRX_CMD_SR);
				spi.write(AES_STATE_KEY);
				spi.read(buffer, offset, AES_BLOCK_SIZE);
			} finally {
				chipSelect.deselect();
			}
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * Writes AES_CTRL, one block from buffer, then AES_CTRL again in one burst. The final control
	 * byte carries AES_REQUEST only when dir is true, so aesSetKey (dir false) only loads data.
	 */
	private void writeAES(int address, boolean dir, byte[] buffer, int offset)
	throws RadioDriverException {
		try {
			chipSelect.select();
			try {
				spi.write(TRX_CMD_SW);
				spi.write(AES_CTRL);
				spi.write(address);
				spi.write(buffer, offset, AES_BLOCK_SIZE);
				spi.write(address | (dir ? AES_REQUEST : 0));
			} finally {
				chipSelect.deselect();
			}
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * Full-duplex form of writeAES. Input byte 0 is sent alone, and bytes 1..size-1 go out while
	 * output bytes 0..size-2 come back. The closing control byte returns the last output byte, so
	 * each output byte lags its input by one position. This lets aesECB and aesEncryptCBC send the
	 * next block while reading the previous result.
	 */
	private void writeReadAES(int address, boolean dir, byte[] iobuffer,
			int ioff, byte[] ibuffer, int ioff2)
	throws RadioDriverException {
		try {
			chipSelect.select();
			try {
				spi.write(TRX_CMD_SW);
				spi.write(AES_CTRL);
				spi.write(address);
				spi.write(iobuffer[ioff]&0xFF);
				spi.writeRead(iobuffer, ioff+1, ibuffer, ioff2, AES_BLOCK_SIZE-1);
				ibuffer[ioff2 + AES_BLOCK_SIZE-1] =
						(byte) spi.writeRead(address | (dir ? AES_REQUEST : 0));
			} finally {
				chipSelect.deselect();
			}
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * Unlike setUp, this does not recheck the part, version and manufacturer IDs. It only checks
	 * for STATE_TRX_OFF after 37 µs and reapplies configure.
	 */
	public synchronized void reset()
	throws RadioDriverException {
		reset0();
		VM.delayUs(37);
		// SR_TRX_STATUS selects the same state field that waitStateChange polls. After reset it
		// must read STATE_TRX_OFF.
		int state = readSubRegister(SR_TRX_STATUS);
		if (STATE_TRX_OFF != state) {
			throw new RadioDriverException(ERROR_WRONG_STATE, "State: " + state);
		}
		configure();
	}

	/**
	 * Holds reset low, with slptr also low, for 10 µs, then releases reset. slptr is left low.
	 */
	private synchronized void reset0()
	throws RadioDriverException {
		try {
			reset.set(0);
			slptr.set(0);
			VM.delayUs(10);
			reset.set(1);
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * slptr is driven low before the forced-off command, then the call waits for STATE_TRX_OFF. A
	 * GPIO failure is wrapped, and a RadioDriverException passes through unchanged.
	 */
	public synchronized void resetStateMachine()
	throws RadioDriverException {
		try {
			slptr.set(0);
			writeSubRegister(SR_TRX_CMD, CMD_FORCE_TRX_OFF);
			waitStateChange(STATE_TRX_OFF, STATE_TRX_OFF);
		} catch (RadioDriverException e) {
			throw e;
		} catch (GPIOException e) {
			throw new RadioDriverException(e);
		}
	}

	public void setChannel(int channel)
	throws RadioDriverException {
		if (channel < CHANNEL_MIN || channel > CHANNEL_MAX) {
			throw new IllegalArgumentException();
		}
		writeSubRegister(SR_CHANNEL, channel);
	}

	public int getChannel()
	throws RadioDriverException {
		return readSubRegister(SR_CHANNEL);
	}

	private void setAutoCRC(boolean enable)
	throws RadioDriverException {
		writeSubRegister(SR_TX_AUTO_CRC_ON, enable ? 1 : 0);
	}

	private void cfgIRQ(int mask)
	throws RadioDriverException {
		writeRegister(RG_IRQ_MASK, mask);
	}

	/**
	 * Clears only the given bits of RG_IRQ_MASK by read-modify-write, under the lock so a
	 * concurrent mask change is not lost.
	 */
	private synchronized void disableIRQ(int mask)
	throws RadioDriverException {
		int value = readRegister(RG_IRQ_MASK);
		writeRegister(RG_IRQ_MASK, value & ~mask);
	}

	public void setTransmitPower(int txPower)
	throws RadioDriverException {
		if (txPower < TRANSMIT_POWER_MAX || txPower > TRANSMIT_POWER_MIN) {
			throw new IllegalArgumentException();
		}
		writeSubRegister(SR_TX_PWR, txPower);
	}

	public int getTransmitPower()
	throws RadioDriverException {
		return readSubRegister(SR_TX_PWR);
	}

	public void setRxPdtLevel(int rxPdtLevel)
	throws RadioDriverException {
		if (rxPdtLevel < 0 || rxPdtLevel > 0xff) {
			throw new IllegalArgumentException();
		}
		writeSubRegister(SR_RX_PDT_LEVEL, rxPdtLevel);
	}

	public int getRxPdtLevel()
	throws RadioDriverException {
		return readSubRegister(SR_RX_PDT_LEVEL);
	}

	/**
	 * The low register gets panId and the high register gets panId >> 8; for example 0x1234 puts
	 * 0x12 in RG_PAN_ID_1.
	 */
	public synchronized void setPANId(int panId)
	throws RadioDriverException {
		if (panId < PANID_MIN || panId > PANID_MAX) {
			throw new IllegalArgumentException();
		}
		writeRegister(RG_PAN_ID_0, panId);
		writeRegister(RG_PAN_ID_1, panId >> 8);
	}

	/**
	 * Rebuilds the ID as low | high << 8; bytes 0x34 and 0x12 give 0x1234.
	 */
	public synchronized int getPANId()
	throws RadioDriverException {
		int panId = readRegister(RG_PAN_ID_0);
		panId |= readRegister(RG_PAN_ID_1) << 8;
		return panId;
	}

	public synchronized void setShortAddress(int shortAddr)
	throws RadioDriverException {
		if (shortAddr < ADDR_FILTER_SHORT_MIN || shortAddr > ADDR_FILTER_SHORT_MAX) {
			throw new IllegalArgumentException();
		}
		writeRegister(RG_SHORT_ADDR_0, shortAddr);
		writeRegister(RG_SHORT_ADDR_1, shortAddr >> 8);
	}

	public synchronized int getShortAddress()
	throws RadioDriverException {
		int addr = readRegister(RG_SHORT_ADDR_0);
		addr |= readRegister(RG_SHORT_ADDR_1) << 8;
		return addr;
	}

	/**
	 * Byte 0 of the address register set is the least significant byte of addr, and byte 7 is the
	 * most significant.
	 */
	public synchronized void setExtendedAddress(long addr)
	throws RadioDriverException {
		writeRegister(RG_IEEE_ADDR_0, (int)(addr >> 0));
		writeRegister(RG_IEEE_ADDR_1, (int)(addr >> 8));
		writeRegister(RG_IEEE_ADDR_2, (int)(addr >> 16));
		writeRegister(RG_IEEE_ADDR_3, (int)(addr >> 24));
		writeRegister(RG_IEEE_ADDR_4, (int)(addr >> 32));
		writeRegister(RG_IEEE_ADDR_5, (int)(addr >> 40));
		writeRegister(RG_IEEE_ADDR_6, (int)(addr >> 48));
		writeRegister(RG_IEEE_ADDR_7, (int)(addr >> 56));
	}

	/**
	 * Each byte is widened to long before shifting, because an int shift by 32 or more would wrap
	 * the shift distance and corrupt the upper bytes.
	 */
	public synchronized long getExtendedAddress()
	throws RadioDriverException {
		long addr = 0;
		addr |= ((long)readRegister(RG_IEEE_ADDR_0)) << 0;
		addr |= ((long)readRegister(RG_IEEE_ADDR_1)) << 8;
		addr |= ((long)readRegister(RG_IEEE_ADDR_2)) << 16;
		addr |= ((long)readRegister(RG_IEEE_ADDR_3)) << 24;
		addr |= ((long)readRegister(RG_IEEE_ADDR_4)) << 32;
		addr |= ((long)readRegister(RG_IEEE_ADDR_5)) << 40;
		addr |= ((long)readRegister(RG_IEEE_ADDR_6)) << 48;
		addr |= ((long)readRegister(RG_IEEE_ADDR_7)) << 56;
		return addr;
	}

	/**
	 * SR_CLKM_SHA_SEL is cleared before the new SR_CLKM_CTRL value is written, in that order.
	 */
	public synchronized void setMasterClockFrequency(int freq)
	throws RadioDriverException {
		if (freq < 0 || freq > 7) {
			throw new IllegalArgumentException();
		}
		writeSubRegister(SR_CLKM_SHA_SEL, 0);
		writeSubRegister(SR_CLKM_CTRL, freq);
	}

	public void setMasterClockDriverStrength(int cs)
	throws RadioDriverException {
		if (cs < 0 || cs > 3) {
			throw new IllegalArgumentException();
		}
		writeSubRegister(SR_PAD_IO_CLKM, cs);
	}

	/**
	 * Sets the start bit and returns after a fixed 25 µs without reading back any completion
	 * status.
	 */
	public void calibrateFilter()
	throws RadioDriverException {
		writeSubRegister(SR_FTN_START, 1);
		VM.delayUs(25);
	}

	/**
	 * Sets both start bits, then waits a fixed 35 µs; no completion status is read.
	 */
	public synchronized void calibratePll()
	throws RadioDriverException {
		writeSubRegister(SR_PLL_DCU_START, 1);
		writeSubRegister(SR_PLL_CF_START, 1);
		VM.delayUs(35);
	}

	public int getRSSI()
	throws RadioDriverException {
		return readSubRegister(SR_RSSI);
	}

	/**
	 * Writes RG_PHY_ED_LEVEL, waits 140 µs, then returns whatever the same register reads.
	 */
	public synchronized int getED()
	throws RadioDriverException {
		writeRegister(RG_PHY_ED_LEVEL, 0);
		VM.delayUs(140);
		return readRegister(RG_PHY_ED_LEVEL);
	}

	public synchronized void setCCAMode(int mode, int edThres)
	throws RadioDriverException {
		if (mode < CCA_MODE_ENERGY_ABOVE_THRESHOLD
				|| mode > CCA_MODE_CARRIER_SENSE_WITH_ENERGY_ABOVE_THRESHOLD) {
			throw new IllegalArgumentException();
		}
		if (edThres < CCA_THRESHOLD_MIN || edThres > CCA_THRESHOLD_MAX) {
			throw new IllegalArgumentException();
		}
		writeSubRegister(SR_CCA_MODE, mode);
		writeSubRegister(SR_CCA_ED_THRES, edThres);
	}

	/**
	 * Waits a fixed 140 µs after the request instead of polling a done bit, then reports true for
	 * any nonzero SR_CCA_STATUS.
	 */
	public synchronized boolean ccaRequest()
	throws RadioDriverException {
		writeSubRegister(SR_CCA_REQUEST, 1);
		VM.delayUs(140);
		return readSubRegister(SR_CCA_STATUS) != 0;
	}

	public boolean isSleeping() {
		return isSleep;
	}

	public void setRxSaveMode(boolean rxSaveMode)
	throws RadioDriverException {
		writeSubRegister(SR_RX_SAFE_MODE, rxSaveMode?1:0);
	}

	public void setMaxFrameRetries(int mfr)
	throws RadioDriverException {
		if (mfr < FRAME_RETRIES_MIN || mfr > FRAME_RETRIES_MAX) {
			throw new IllegalArgumentException();
		}
		writeSubRegister(SR_MAX_FRAME_RETRIES, mfr);
	}

	public void setMaxCSMARetries(int mcr) throws RadioDriverException {
		if (mcr < 0 || mcr > 7) {
			throw new IllegalArgumentException();
		}
		writeSubRegister(SR_MAX_CSMA_RETRIES, mcr);
	}

	/**
	 * Example seed 0x2A5: SR_CSMA_SEED_1 gets 0x2A5 >> 8 = 2, and RG_CSMA_SEED_0 is written with
	 * 0x2A5.
	 */
	public synchronized void setCSMASeed(int csmaSeed) throws RadioDriverException {
		if (csmaSeed < CSMA_SEED_MIN || csmaSeed > CSMA_SEED_MAX) {
			throw new IllegalArgumentException();
		}
		// The two high bits of the 10-bit seed go into a sub-field. RG_CSMA_SEED_0 takes the low
		// byte, since writeRegister sends only 8 bits.
		writeSubRegister(SR_CSMA_SEED_1, csmaSeed >> 8);
		writeRegister(RG_CSMA_SEED_0, csmaSeed);
	}

	/**
	 * Besides each bound, macMinBe must not exceed macMaxBe; min is written before max.
	 */
	public synchronized void setBackoffExponent(int macMinBe, int macMaxBe)
			throws RadioDriverException {
		if (macMinBe < MIN_BACKOFF_EXP_MIN || macMinBe > macMaxBe || macMaxBe < MAX_BACKOFF_EXP_MIN
				|| macMaxBe > MAX_BACKOFF_EXP_MAX) {
			throw new IllegalArgumentException();
		}
		writeSubRegister(SR_MIN_BE, macMinBe);
		writeSubRegister(SR_MAX_BE, macMaxBe);
	}

	public void setAutoAckTime(int ackTime)
	throws RadioDriverException {
		if (ackTime < ACK_TIME_192 || ackTime > ACK_TIME_32) {
			throw new IllegalArgumentException();
		}
		writeSubRegister(SR_AACK_ACK_TIME, ackTime);
	}

	public void setDataRate(int drate)
	throws RadioDriverException {
		if (drate < DATA_RATE_250 || drate > DATA_RATE_2000) {
			throw new IllegalArgumentException();
		}
		writeSubRegister(SR_OQPSK_DATA_RATE, drate);
	}

	public void setIAmCoordinator(boolean iac)
	throws RadioDriverException {
		writeSubRegister(SR_AACK_I_AM_COORD, iac?1:0);
	}

	public boolean getIAmCoordinator()
	throws RadioDriverException {
		return readSubRegister(SR_AACK_I_AM_COORD) != 0;
	}

	public void setDisableAck(boolean da)
	throws RadioDriverException {
		writeSubRegister(SR_AACK_DIS_ACK, da?1:0);
	}

	public boolean getDisableAck()
	throws RadioDriverException {
		return readSubRegister(SR_AACK_DIS_ACK) != 0;
	}

	public void setDisableRx(boolean dr)
	throws RadioDriverException {
		writeSubRegister(SR_RX_PDT_DIS, dr?1:0);
	}

	public boolean getDisableRx()
	throws RadioDriverException {
		return readSubRegister(SR_RX_PDT_DIS) != 0;
	}

	public void setPA(boolean pa)
	throws RadioDriverException {
		writeSubRegister(SR_PA_EXT_EN, pa?1:0);
	}

	public boolean getPA() throws RadioDriverException {
		return readSubRegister(SR_PA_EXT_EN) != 0;
	}

	public void setPromiscuousMode(boolean pm)
	throws RadioDriverException {
		writeSubRegister(SR_AACK_PROM_MODE, pm?1:0);
	}

	public boolean getPromiscuousMode()
	throws RadioDriverException {
		return readSubRegister(SR_AACK_PROM_MODE) != 0;
	}

	public void setPendingData(boolean pd)
	throws RadioDriverException {
		writeSubRegister(SR_AACK_SET_PD, pd?1:0);
	}

	/**
	 * Holding the lock across the four setters keeps other synchronized calls from running between
	 * them. A range error in shortAddr still leaves the new PAN ID already written.
	 */
	public synchronized void setAddressFilter(int panId, int shortAddr, long ieeeAddr, boolean iAmCoord)
	throws RadioDriverException {
		setPANId(panId);
		setShortAddress(shortAddr);
		setExtendedAddress(ieeeAddr);
		setIAmCoordinator(iAmCoord);
	}

	/**
	 * Each setter validates its own argument, so an invalid later argument throws after the
	 * earlier values are already on the chip.
	 */
	public synchronized void setAutoRetry(int maxFrameRetries,
			                              int maxCsmaRetries,
			                              int csmaSeed,
			                              int minBe,
			                              int maxBe)
	throws RadioDriverException {
		setMaxFrameRetries(maxFrameRetries);
		setMaxCSMARetries(maxCsmaRetries);
		setCSMASeed(csmaSeed);
		setBackoffExponent(minBe, maxBe);
	}

	/**
	 * Pass the same state twice to wait for one state. Once more than 20 ms have passed, the
	 * timeout flag is set but the status is read one more time, and the call throws only if that
	 * read still matches neither state.
	 */
	private synchronized void waitStateChange(int desired1, int desired2)
	throws RadioDriverException {
		int state;
		boolean timeout = false;
		long t0 = Time.millis();
		while (true) {
			state = readSubRegister(SR_TRX_STATUS);
			if (state != desired1 && state != desired2) {
				if (timeout) {
					throw new RadioDriverException(ERROR_SETTING_STATE, "State: " + state);
				}
				timeout = Time.millis() - t0 > 20L;
				Thread.yield();
			} else {
				break;
			}
		}
	}

	public boolean isSleep() throws RadioDriverException {
		return isSleep;
	}

	public int getState()
	throws RadioDriverException {
		if (isSleep) {
			return STATE_SLEEP;
		} else {
			return readSubRegister(SR_TRX_STATUS);
		}
	}

	/**
	 * A wake-up and a change to a new state can happen in one call. From sleep, any desired state
	 * other than STATE_SLEEP first wakes the chip and then continues with the switch below.
	 */
	public synchronized void setState(int desiredState)
	throws RadioDriverException {
		try {
			// Waking up clears sleep and waits for STATE_TRX_OFF before anything else may touch
			// the state register.
			if (isSleep) {
				if (desiredState == STATE_SLEEP) return;
				isSleep = false;
				slptr.set(0);
				VM.delayUs(380);
				waitStateChange(STATE_TRX_OFF, STATE_TRX_OFF);
				handleEvents();
				// IRQ_RX_START_END is the pair of IRQ bits enabled in configure. Stale bits left
				// from before the change are dropped here.
				irqFlags &= ~IRQ_RX_START_END;
			}
			// Sleep is entered only via STATE_TRX_OFF: resetStateMachine first, then SLP_TR high.
			if (desiredState == STATE_SLEEP) {
				resetStateMachine();
				slptr.set(1);
				VM.delayUs(35);
				irqFlags &= ~IRQ_RX_START_END;
				isSleep = true;
				return;
			}
			// Read once. If the radio already sits in the target state or its busy form, the call
			// issues no command.
			int currentState = readSubRegister(SR_TRX_STATUS);
			switch (desiredState) {
			case STATE_RX_ON:
				// Also accepts STATE_BUSY_RX, the second value given to waitStateChange, as already
				// having arrived.
				if (currentState != STATE_RX_ON && currentState != STATE_BUSY_RX) {
					// Every transition goes through STATE_PLL_ON first. Pending IRQs are drained
					// after that, so flags from the old state do not leak into the new one.
					writeSubRegister(SR_TRX_CMD, CMD_PLL_ON);
					waitStateChange(STATE_PLL_ON, STATE_PLL_ON);
					handleEvents();
					irqFlags &= ~IRQ_RX_START_END;
					writeSubRegister(SR_TRX_CMD, CMD_RX_ON);
					waitStateChange(STATE_RX_ON, STATE_BUSY_RX);
				}
				break;
			// Even from a receive state, TRX_OFF is reached through STATE_PLL_ON, waiting for each
			// step.
			case STATE_TRX_OFF:
				if (currentState != STATE_TRX_OFF) {
					writeSubRegister(SR_TRX_CMD, CMD_PLL_ON);
					waitStateChange(STATE_PLL_ON, STATE_PLL_ON);
					writeSubRegister(SR_TRX_CMD, CMD_TRX_OFF);
					waitStateChange(STATE_TRX_OFF, STATE_TRX_OFF);
				}
				break;
			// STATE_BUSY_TX counts as arrived, so no command is written while a transmission is
			// under way.
			case STATE_PLL_ON:
				if (currentState != STATE_PLL_ON && currentState != STATE_BUSY_TX) {
					writeSubRegister(SR_TRX_CMD, CMD_PLL_ON);
					waitStateChange(STATE_PLL_ON, STATE_PLL_ON);
				}
				break;
			case STATE_RX_AACK_ON:
				if (currentState != STATE_RX_AACK_ON && currentState != STATE_BUSY_RX_AACK) {
					writeSubRegister(SR_TRX_CMD, CMD_PLL_ON);
					waitStateChange(STATE_PLL_ON, STATE_PLL_ON);
					handleEvents();
					irqFlags &= ~IRQ_RX_START_END;
					writeSubRegister(SR_TRX_CMD, CMD_RX_AACK_ON);
					waitStateChange(STATE_RX_AACK_ON, STATE_BUSY_RX_AACK);
				}
				break;
			// Unlike the receive targets, this path neither calls handleEvents nor clears the RX
			// flags between the two commands.
			case STATE_TX_ARET_ON:
				if (currentState != STATE_TX_ARET_ON && currentState != STATE_BUSY_TX_ARET) {
					writeSubRegister(SR_TRX_CMD, CMD_PLL_ON);
					waitStateChange(STATE_PLL_ON, STATE_PLL_ON);
					writeSubRegister(SR_TRX_CMD, CMD_TX_ARET_ON);
					waitStateChange(STATE_TX_ARET_ON, STATE_TX_ARET_ON);
				}
				break;
			// An unsupported state, such as a busy state passed as the target, throws
			// IllegalArgumentException, which the catch below wraps into a RadioDriverException.
			default:
				throw new IllegalArgumentException("State: " + desiredState);
			}
		} catch (RadioDriverException e) {
			throw e;
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * Waits, resets, commands TRX_OFF and waits 1 ms before checking the state. The part, version
	 * and manufacturer ID checks run before configure, so a different chip fails with
	 * ERROR_INVALID_ID before any configuration is written.
	 */
	private synchronized void setUp()
	throws RadioDriverException {
		VM.delayUs(380);
		reset0();
		writeSubRegister(SR_TRX_CMD, CMD_TRX_OFF);
		VM.delayUs(1000);
		int state = readSubRegister(SR_TRX_STATUS);
		if (STATE_TRX_OFF != state) {
			throw new RadioDriverException(ERROR_WRONG_STATE, "State: " + state);
		}
		// Check radio chip part, version and manufacturer ID
		int pn = readRegister(RG_PART_NUM); // 0x03
		int vn = readRegister(RG_VERSION_NUM); // 0x02
		int v0 = readRegister(RG_MAN_ID_0); // 0x1f
		int v1 = readRegister(RG_MAN_ID_1); // 0x00
		if (pn != PART_NUM || vn != VERSION_NUM || v0 != MAN_ID_0 || v1 != MAN_ID_1) {
			throw new RadioDriverException(ERROR_INVALID_ID,
					"PN=" + pn + ", VN=" + vn + ", MID0=" + v0 + ", MID1=" + v1);
		}
		configure();
	}

	/**
	 * Besides the status read, this turns on auto-CRC and RX safe mode and sets the mask to
	 * IRQ_RX_START_END only. reset() runs it again after each reset.
	 */
	private synchronized void configure()
	throws RadioDriverException {
		// Reading RG_IRQ_STATUS clears pending IRQ status before the mask is enabled.
		readRegister(RG_IRQ_STATUS);
		setAutoCRC(true);
		setRxSaveMode(true);
		cfgIRQ(IRQ_RX_START_END);
	}

	private synchronized void handleEvents()
	throws RadioDriverException {
		// Reading RG_IRQ_STATUS supplies the new bits; they are OR-ed in, so earlier unconsumed
		// bits survive until a caller clears them.
		int irqStatus = readRegister(RG_IRQ_STATUS);
		irqFlags |= irqStatus;
		// IRQ_BAT_LOW is switched off in the mask after the first time it is seen, so it is
		// reported only once.
		if ((irqStatus & IRQ_BAT_LOW) != 0) {
			disableIRQ(IRQ_BAT_LOW);
		}
		if ((irqStatus & IRQ_RX_START) != 0) {
			timestamp = Time.millis();
		}
	}

	/**
	 * Returns without error on timeout, so callers recheck irqFlags themselves; a timeout of 0 or
	 * less means no limit. In pin mode it yields in a loop until the pin is nonzero or all bits of
	 * flags are already set. In event mode it waits only if no event was counted and the flags are
	 * not all set, then always resets eventCounter to 0.
	 */
	private void waitForEvent(long timeout, int flags)
	throws RadioDriverException {
		if (eventHandler == null) {
			try {
				long t0 = Time.millis();
				while (irq.get() == 0 && (irqFlags & flags) != flags) {
					if (timeout > 0L && Time.millis() - t0 > timeout) {
						break;
					} else {
						Thread.yield();
					}
				}
			} catch (GPIOException e) {
				throw new RadioDriverException(e);
			}
		} else {
			synchronized (eventHandler) {
				if (eventCounter == 0 && (irqFlags & flags) != flags) {
					try {
						eventHandler.wait(timeout > 0L ? timeout : 0L);
					} catch (InterruptedException e) {
						throw new RadioDriverException(ERROR_INTERRUPTED);
					}
				}
				eventCounter = 0;
			}
		}
	}

	/**
	 * Non-blocking check: the irq pin level in polling mode, otherwise whether any event has been
	 * counted since the last waitForEvent.
	 */
	private boolean isIRQ()
	throws RadioDriverException {
		try {
			return eventHandler == null ? irq.get() != 0 : eventCounter != 0;
		} catch (GPIOException e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * A null frame skips the buffer write, so only the slptr high-then-low pulse is sent and the
	 * frame buffer keeps whatever was written earlier.
	 */
	private void startTransmitFrame(Frame frame)
	throws RadioDriverException {
		try {
			if (frame != null) {
				writeFrame(frame);
			}
			slptr.set(1);
			slptr.set(0);
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * slptr goes high right after the frame-write command byte and before the frame bytes.
	 * Threading flag 2 stays set for the transfer. The finally block clears the flag, drops slptr
	 * and deselects even if a write fails.
	 */
	private void startTransmitFrameInterleaved(Frame frame)
	throws RadioDriverException {
		try {
			byte[] buffer = frame.getBuffer();
			chipSelect.select();
			try {
				VM.setThreadingFlag(2, true);
				spi.write(TRX_CMD_FW);
				slptr.set(1);
				spi.write(buffer, 0, (buffer[0] & 0xff) - 1);
			} finally {
				VM.setThreadingFlag(2, false);
				slptr.set(0);
				chipSelect.deselect();
			}
		} catch (Exception e) {
			throw new RadioDriverException(e);
		}
	}

	/**
	 * The whole transmission runs under this object's lock, so reception and state changes wait
	 * until it ends. It first absorbs pending status and clears the RX start/end bits, so a
	 * TRX_END left from a reception is not taken as the end of this transmission.
	 */
	public int transmitFrame0(Frame frame)
	throws RadioDriverException {
		int tracStatus;
		synchronized (this) {
			handleEvents();
			irqFlags = irqFlags & ~IRQ_RX_START_END;
			if (interleavedTx && frame != null) {
				startTransmitFrameInterleaved(frame);
			} else {
				startTransmitFrame(frame);
			}
			// The state is read right after the start. Only the four states below are accepted as
			// a transmit in progress.
			int state = readSubRegister(SR_TRX_STATUS);
			switch (state) {
			case STATE_BUSY_TX:
			case STATE_PLL_ON:
			case STATE_BUSY_TX_ARET:
			case STATE_TX_ARET_ON:
				// Waits in 10 ms slices, reading status after each, until IRQ_TRX_END appears;
				// there is no overall time limit.
				do {
					waitForEvent(10, IRQ_TRX_END);
					handleEvents();
				} while ((irqFlags & IRQ_TRX_END) == 0);
				irqFlags &= ~IRQ_RX_START_END;
				// STATE_BUSY_TX and STATE_PLL_ON carry no status, so TRAC_SUCCESS is reported there.
				// Only the other two states read the 3-bit status field.
				if (state == STATE_PLL_ON || state == STATE_BUSY_TX) {
					tracStatus = TRAC_SUCCESS;
				} else {
					tracStatus = readSubRegister(SR_TRAC_STATUS);
				}
				break;
			default:
				throw new RadioDriverException(ERROR_WRONG_STATE, "State: " + state);
			}
		}
		return tracStatus;
	}

	/**
	 * Sends without writing a frame, only pulsing slptr to send the frame buffer as it stands.
	 */
	public int transmitFrame0()
	throws RadioDriverException {
		return transmitFrame0(null);
	}

	/**
	 * The four known status values map to a return or an exception. With a null frame a successful
	 * send sets nothing, because there is no frame to mark.
	 */
	public void transmitFrame(Frame frame)
			throws RadioDriverException, NoAckException, ChannelBusyException {
		int tracStatus = transmitFrame0(frame);
		switch (tracStatus) {
		case TRAC_SUCCESS:
			if (frame != null) {
				frame.setDataPending(false);
			}
			break;
		case TRAC_SUCCESS_DATA_PENDING:
			if (frame != null) {
				frame.setDataPending(true);
			}
			break;
		case TRAC_CHANNEL_ACCESS_FAILURE:
			throw new ChannelBusyException();
		case TRAC_NO_ACK:
			throw new NoAckException();
		default:
			// Status values other than the four above are reported as a driver error.
			throw new RadioDriverException(ERROR_TRAC_INVALID, "TracStatus: " + tracStatus);
		}
	}

	public void transmitFrame()
	throws RadioDriverException, NoAckException, ChannelBusyException {
		transmitFrame(null);
	}

	/**
	 * The lock is taken only for each check and released while waiting, so transmit and
	 * configuration calls can run between checks. A completed frame whose CRC fails is dropped,
	 * since its flags are cleared, and waiting continues. A timeout below 0 waits without limit,
	 * and 0 checks once and returns false.
	 */
	public boolean waitForFrame(Frame frame, long timeout)
	throws RadioDriverException {
		if (frame == null || frame.getBuffer().length < Frame.MAX_BUFFER_LENGTH) {
			throw new IllegalArgumentException();
		}
		long t0 = Time.millis();
		long t1;
		int ed;
		while (true) {
			synchronized (this) {
				handleEvents();
				if ((irqFlags & IRQ_TRX_END) != 0) {
					irqFlags &= ~IRQ_RX_START_END;
					if (readSubRegister(SR_RX_CRC_VALID) != 0) {
						ed = readSubRegister(SR_ED_LEVEL);
						readFrame(frame);
						break;
					}
				}
			}
			t1 = Time.millis();
			// Each wait gets only the time left. With a timeout of 100 and 30 ms already spent, it
			// waits at most 70 ms.
			if (timeout < 0L || t1 - t0 < timeout) {
				waitForEvent(timeout < 0L ? 0L : timeout - (t1 - t0), IRQ_TRX_END);
			} else {
				return false;
			}
		}
		// The ED level is read before the frame, while still holding the lock. The timestamp is
		// the last IRQ_RX_START time seen, not necessarily one taken under the same lock.
		frame.setED(ed);
		frame.setTimestamp(timestamp);
		frame.decode();
		return true;
	}

	public void waitForFrame(Frame frame)
	throws RadioDriverException {
		waitForFrame(frame, -1L);
	}

	/**
	 * Never clears IRQ_TRX_END; it only reports it, leaving the frame for waitForFrame to read.
	 * Status is read only when isIRQ shows a pending interrupt.
	 */
	public synchronized boolean isFrameAvailable()
	throws RadioDriverException {
		if ((irqFlags & IRQ_TRX_END) != 0) {
			return true;
		} else {
			if (isIRQ()) {
				handleEvents();
				return (irqFlags & IRQ_TRX_END) != 0;
			} else {
				return false;
			}
		}
	}

	/**
	 * Auto-CRC, the data rate and RG_RX_CTRL are changed here. leaveTestMode writes only
	 * RG_PART_NUM, so these stay changed until configure or the matching setters run again.
	 */
	public synchronized void enterTestModeCW(Frame frame)
	throws RadioDriverException {
		writeSubRegister(SR_TX_AUTO_CRC_ON, 0);
		writeSubRegister(SR_TST_CTRL_DIG, 15);
		writeSubRegister(SR_OQPSK_DATA_RATE, 3);
		writeRegister(RG_RX_CTRL, 0xA7);
		writeFrame(frame);
		// Two writes to RG_PART_NUM in this order start test mode. leaveTestMode clears the
		// register again.
		writeRegister(RG_PART_NUM, 0x54);
		writeRegister(RG_PART_NUM, 0x46);
		writeSubRegister(SR_TRX_CMD, CMD_TX_START);
	}

	/**
	 * Same sequence as enterTestModeCW without the data-rate and RG_RX_CTRL writes.
	 */
	public synchronized void enterTestModePRBS(Frame frame)
	throws RadioDriverException {
		writeSubRegister(SR_TX_AUTO_CRC_ON, 0);
		writeSubRegister(SR_TST_CTRL_DIG, 15);
		writeFrame(frame);
		writeRegister(RG_PART_NUM, 0x54);
		writeRegister(RG_PART_NUM, 0x46);
		writeSubRegister(SR_TRX_CMD, CMD_TX_START);
	}

	public void leaveTestMode()
	throws RadioDriverException {
		writeRegister(RG_PART_NUM, 0x00);
	}

	public int aesGetState()
	throws RadioDriverException {
		return readSRAM(AES_STATE);
	}

	/**
	 * Takes bits 4..6 of AES_CTRL; for example 0x35 gives (0x35 >>> 4) & 7 = 3.
	 */
	public int aesGetMode()
	throws RadioDriverException {
		return (readSRAM(AES_CTRL) >>> 4) & 0x07;
	}

	public void aesGetKey(byte[] key)
	throws RadioDriverException {
		aesGetKey(key, 0);
	}

	/**
	 * key needs at least AES_BLOCK_SIZE bytes from keyOff, and they are filled by the
	 * two-transaction readAES.
	 */
	public void aesGetKey(byte[] key, int keyOff)
	throws RadioDriverException {
		if (key.length - keyOff < AES_BLOCK_SIZE) {
			throw new IllegalArgumentException();
		}
		readAES(AES_MODE_KEY, key, keyOff);
	}

	public void aesSetKey(byte[] key)
	throws RadioDriverException {
		aesSetKey(key, 0);
	}

	/**
	 * Sends the key with dir false, so the trailing control byte carries no AES_REQUEST.
	 */
	public void aesSetKey(byte[] key, int keyOff)
	throws RadioDriverException {
		if (key.length - keyOff < AES_BLOCK_SIZE) {
			throw new IllegalArgumentException();
		}
		writeAES(AES_MODE_KEY, false, key, keyOff);
	}

	/**
	 * OR-ing ipos, opos and len gives a negative result if any of them is negative. A length of 0
	 * passes the checks but returns false, so callers then do nothing.
	 */
	private boolean checkAesArgs(byte[] in, int ipos, byte[] out, int opos, int len) {
		if ((len % AES_BLOCK_SIZE) != 0) throw new IllegalArgumentException();
		if (in == null || out == null) throw new IllegalArgumentException();
		if ((ipos | opos | len) < 0) throw new IllegalArgumentException();
		if ((ipos + len) > in.length || (opos + len) > out.length) throw new IllegalArgumentException();
		return len > 0;
	}

	/**
	 * Pipelined over n blocks. For n = 3, block 0 is sent and requested. Block 1 goes out while
	 * result 0 lands at out[opos]. Block 2 goes out while result 1 lands one block later, and the
	 * final readAES fetches result 2 into the third block. There is a 24 µs wait after each
	 * request.
	 */
	private synchronized void aesECB(int epos, byte[] in, int ipos, byte[] out, int opos, int len)
	throws RadioDriverException {
		if (checkAesArgs(in, ipos, out, opos, len)) {
			int cmd = epos;
			writeAES(cmd, true, in, ipos);
			VM.delayUs(24);
			int n = (len / AES_BLOCK_SIZE);
			for (int i = 1; i < n; i++) {
				ipos += AES_BLOCK_SIZE;
				writeReadAES(cmd, true, in, ipos, out, opos);
				opos += AES_BLOCK_SIZE;
				VM.delayUs(24);
			}
			readAES(cmd, out, opos);
		}
	}

	public void aesEncryptECB(byte[] in, int ipos, byte[] out, int opos, int length)
	throws RadioDriverException {
		aesECB(AES_DIR_ENCRYPT, in, ipos, out, opos, length);
	}

	public void aesDecryptECB(byte[] in, int ipos, byte[] out, int opos, int length)
	throws RadioDriverException {
		aesECB(AES_DIR_DECRYPT, in, ipos, out, opos, length);
	}

	/**
	 * Decrypts all blocks with ECB, then XORs block 0 with iv and each later block with the
	 * ciphertext block before it. Because in is read again after out is written, in and out must
	 * not overlap. With a null iv, block 0 stays as the raw decryption.
	 */
	public void aesDecryptCBC(byte[] in, int ipos, byte[] out, int opos, int length, byte[] iv)
	throws RadioDriverException {
		if (checkAesArgs(in, ipos, out, opos, length)) {
			aesECB(AES_DIR_DECRYPT, in, ipos, out, opos, length);
			if (iv != null) {
				for (int i = 0; i < AES_BLOCK_SIZE; i++) {
					out[opos + i] ^= iv[i];
				}
			}
			int n = ((length / AES_BLOCK_SIZE) - 1) * AES_BLOCK_SIZE;
			for (int i = 0; i < n; i++) {
				out[opos + i + AES_BLOCK_SIZE] ^= in[ipos + i];
			}
		}
	}

	/**
	 * With an iv, block 0 XOR iv is built in out and encrypted from there, so out's first block is
	 * scratch until the result overwrites it. Later blocks are sent pipelined as in aesECB, with n
	 * one less than the block count, and the last result is read at the end.
	 */
	public synchronized void aesEncryptCBC(byte[] in, int ipos, byte[] out, int opos, int length, byte[] iv)
	throws RadioDriverException {
		if (checkAesArgs(in, ipos, out, opos, length)) {
			int dir = AES_DIR_ENCRYPT;
			if (iv != null) {
				for (int i = 0; i < AES_BLOCK_SIZE; i++) {
					out[opos + i] = (byte) (in[ipos + i] ^ iv[i]);
				}
				writeAES(dir, true, out, opos);
			} else {
				writeAES(dir, true, in, ipos);
			}
			VM.delayUs(24);
			// After the first block the command changes from ECB to AES_MODE_CBC, so from here on
			// the engine is run with a different command code for every later block.
			int cmd = AES_MODE_CBC;
			int n = (length / AES_BLOCK_SIZE) - 1;
			for (int i = 0; i < n; i++) {
				ipos += AES_BLOCK_SIZE;
				writeReadAES(cmd, true, in, ipos, out, opos);
				opos += AES_BLOCK_SIZE;
				VM.delayUs(24);
			}
			readAES(cmd, out, opos);
		}
	}

}
