package com.melrarex.flashlogger;

import com.melrarex.driver.flash.Flash;
import com.melrarex.driver.flash.FlashException;
import com.melrarex.misc.CRC16;
import com.melrarex.misc.DataHelper;
import com.melrarex.vm.VM;

import java.io.IOException;
import java.util.Iterator;

/**
 * This class implements a FIFO for persistent data (data sets) in a flash
 * memory. It is possible to choose between sector save mode and block save
 * mode. In sector save mode, a unit is a sector. In block save mode, a unit is
 * a block. The last unit of the chip is kept as a backup area.
 * <p>
 * Every unit begins with a unit header of four bytes: a start byte, a 16 bit
 * unit number and a byte flagging the save mode. Each data set consists of a
 * header of four bytes (marker, 16 bit length and a checksum byte over these
 * three bytes), the data itself and 2 bytes of CRC over the data. The marker
 * tells whether the data set is still unread or has already been read. Unused
 * space at the end of a unit is padded with zeros.
 */
public class FlashFiFo implements Iterable<DataSet> {

	/**
	 * Marker byte
	 */
	private static final byte MARKER = 0x6f;

	/**
	 * Marker byte for data already read
	 */
	private static final byte READ_MARKER = (byte) 0x0b;

	/**
	 * Padding
	 */
	private static final byte PADDING = 0x00;

	/**
	 * Byte, values for erased parts
	 */
	private static final byte ERASED = (byte) 0xff;

	/**
	 * Byte, values for start
	 */
	private static final byte START = 0x16;

	/**
	 * Number of header bytes
	 */
	private static final int HEADER_LENGTH = 4;

	/**
	 * Number of CRC bytes
	 */
	private static final int CRC_LENGTH = 2;

	/**
	 * Number of bytes of header structure in one unit
	 */
	private static final int UNIT_HEADER = 4;

	/**
	 * Flag for sector using mode
	 */
	private static final byte SECTOR_BASED = (byte) 0x00;

	/**
	 * Flag for block using mode
	 */
	private static final byte BLOCK_BASED = (byte) 0xff;

	/**
	 * The length field on flash has 16 bits, therefore the max dataset size is
	 * 65535 bytes.
	 */
	private static final int MAX_DATASET_SIZE = 0xffff;

	/**
	 * Currently used as an argument for accessing next data set
	 */
	private static final int NEXT = -3;

	/**
	 * End
	 */
	private static final int END = -2;

	/**
	 * Byte, given for unread marker for data
	 */
	private static final byte UNREAD = (byte) 0xff;

	/**
	 * Number of units kept as backup at the end of the chip
	 */
	private static final int BACKUP = 1;

	/**
	 * Unit numbers wrap around at this value
	 */
	private static final int OVERFLOW = 0x10000;

	private int readPointer, writePointer, count;

	private int unitNumber = 1;

	/**
	 * This boolean is necessary for being able to switch between sector save
	 * mode and block save mode. If set true, the sector save mode is used,
	 * otherwise the block save mode takes place.
	 */
	private boolean sectorSaveMode = true;

	/**
	 * True while init runs the initialization.
	 */
	private boolean isInitRunning = false;

	/**
	 * True if the start of the cycle had to be searched; then the unit number
	 * is taken from the unit before writePointer.
	 */
	private boolean toGetUnitNumber = false;

	private Flash flash;

	private byte[] crcBuffer = new byte[CRC_LENGTH];

	private byte[] headerBuffer = new byte[HEADER_LENGTH];

	/**
	 * Listener notified about flash accesses. If none is set, an empty
	 * listener is used.
	 */
	private FlashLoggerListener listener;

	/**
	 * Create a FlashFiFo on a flash.
	 * 
	 * @param f
	 *            flash
	 */
	public FlashFiFo(Flash f) {
		this.flash = f;
		if (listener == null) {
			listener = new FlashLoggerListener();
		}
	}

	/**
	 * Create a FlashFiFo on a flash with the given save mode.
	 * 
	 * @param f
	 *            flash
	 * @param sectorMode
	 *            choice of sector save mode
	 */
	public FlashFiFo(Flash f, boolean sectorMode) {
		this.flash = f;
		this.sectorSaveMode = sectorMode;
		if (listener == null) {
			listener = new FlashLoggerListener();
		}
	}

	/**
	 * Returns the flash memory.
	 * 
	 * @return flash
	 */
	public synchronized Flash getFlash() {
		return this.flash;
	}

	/**
	 * Setter for listener.
	 * 
	 * @param l
	 *            listener to watch flash access
	 */
	public synchronized void setlistener(FlashLoggerListener l) {
		this.listener = l;
	}

	/**
	 * Checks which one of the two different Flash data access modes is
	 * currently used.
	 * 
	 * @return sector save mode
	 */
	public synchronized boolean isSectorSaveMode() {
		return this.sectorSaveMode;
	}

	/**
	 * Moves readPointer over the stored data sets. A non-negative
	 * <code>dataSet</code> gives the number of data sets to skip, -1 moves to
	 * the first unread data set. If <code>dataSet</code> = <code>NEXT</code>
	 * routine moves to next data set. If <code>dataSet</code> =
	 * <code>END</code> routine moves to next free position in FIFO and counts
	 * the data sets on the way.
	 * 
	 * @param dataSet
	 *            Specifies data set to read.
	 * @throws IOException
	 *             Thrown if flash is corrupted.
	 */
	private void move(int dataSet) throws Exception {
		int readTemp = readPointer;
		int counter = 0, countTemp = count;
		if (dataSet == NEXT) {
			dataSet = counter + 1;
		} else if (dataSet == END) {
			count = 0;
		}

		/*
		 * If empty -> do nothing.
		 */
		if (readPointer % unitSize() == 0) {
			// An erased unit start with read equal to write means the FIFO is empty, and nothing
			// is to be moved.
			if (isSectorErased(readPointer) && readPointer == writePointer) {
				return;
			}
		}
		if (isErased(readPointer, 20, 25) && readPointer == writePointer) {
			/*
			 * unit not erased on beginning, but first set is to big
			 */
			return;
		}

		while (true) {
			if (readTemp % unitSize() == 0) {
				readPointer = readTemp;
				count = counter;
				if ((byte) flash.read(readPointer) == ERASED) {
					/*
					 * = readPointer at end of "data written region"
					 */
					if (readPointer == writePointer) {
						break;
					} else {
						throw new IOException("Structure corrupt");
					}
				}
				if (currentUnit(readTemp) == currentUnit(writePointer)
						&& readTemp < writePointer
						&& readTemp + UNIT_HEADER > writePointer) {
					throw new IOException("structure corrupt");
				}

				readTemp += UNIT_HEADER;
				if (readTemp == writePointer) {
					/*
					 * = readTemp at position wo to write
					 */
					break;
				}
				// In sector mode the fourth unit-header byte must be SECTOR_BASED (0x00). It is
				// forced to that value, which flash can do without an erase.
				if ((byte) flash.read(readTemp - 1) != PADDING && isSectorSaveMode()) {
					flash.write(readTemp - 1, PADDING);
				}
			}

			readPointer = readTemp;
			count = counter;

			this.listener.readHeader(readTemp);
			if (UNIT_HEADER != flash.read(readTemp, headerBuffer, 0,
					UNIT_HEADER)) {
				// A short read is only tolerated if the first byte is padding or erased, because
				// those cases are handled below without the rest of the header.
				if (headerBuffer[0] != PADDING && headerBuffer[0] != UNREAD) {
					throw new IOException("Flash structure is corrupt");
				}
			}
			this.listener.headerRead(readTemp);

			if (headerBuffer[0] == MARKER || headerBuffer[0] == READ_MARKER) {
				/*
				 * check CRC of the header.
				 */
				if (!isHeaderBufferValid()) {
					throw new IOException("Flash structure is corrupt");
				}
				if (counter != dataSet) {

					// When the target is -1, the loop stops at the first MARKER, which is the
					// first unread set. READ_MARKER sets and all other targets are skipped by
					// their stored length.
					if (dataSet != -1 || headerBuffer[0] != MARKER) {
						int overallLength = DataHelper.getU16LE(headerBuffer, 1)
								+ HEADER_LENGTH + CRC_LENGTH;

						if (overallLength > spaceAvailableUnit(readTemp)) {
							/*
							 * Active data set length does not fit into a unit
							 * fatal error
							 */
							throw new IOException("Invalid data set length");
						}
						/*
						 * dataset has to be in the "old" unit
						 */
						if (currentUnit(readPointer) == currentUnit(writePointer)
								&& readPointer < writePointer
								&& readTemp + overallLength > writePointer) {
							throw new IOException("Flash structure corrupt");
						}
						// The modulus excludes the backup unit, so data addresses wrap from the
						// last data unit back to address 0. With 4096-byte sectors on a 64 KiB
						// chip, addresses run 0..61439.
						readTemp = (readTemp + overallLength)
								% (flash.getChipSize() - (BACKUP * unitSize()));
						counter++;
						// The loop stops on the target set or on reaching writePointer. In both
						// cases readPointer keeps the start of the last header examined.
						if (writePointer != readTemp && dataSet != counter) {
							continue;
						}
					}
				}
			} else if (headerBuffer[0] == UNREAD) {
				/*
				 * Erased header is only allowed at the write position.
				 */
				if (readPointer != writePointer) {
					throw new IOException("Structure corrupt");

				}
			} else if (headerBuffer[0] != PADDING) {
				throw new IOException("Flash structure is corrupt");
			} else {
				/*
				 * found PADDING.
				 */
				if (!isPadded(readTemp, 10, 0)) {
					throw new IOException("Flash structure corrupt");
				}
				moveToNextUnit();
				readTemp = readPointer;
				/*
				 * if read and write pointer differ, go on in the next unit
				 */
				if (writePointer != readTemp) {
					continue;
				}
			}
			break;
		}
		readPointer = readTemp;

		/*
		 * END is for count counter algorithm in count method. Otherwise the
		 * former count is kept.
		 */
		if (dataSet == END) {
			count = counter;
		} else {
			count = countTemp;
		}

	}

	/**
	 * Moves readPointer to the end of the structure by calling
	 * <code> move </code> with argument <code> END </code>.
	 * Therefore, counter gives number of currently stored data sets.
	 * 
	 * @throws IOException
	 *             Thrown if flash is corrupted.
	 */
	private void moveToEnd() throws Exception {
		move(END);
	}

	/**
	 * Moves readPointer to the beginning of the first unread data set.
	 * 
	 * @throws IOException
	 *             Thrown if flash is corrupted.
	 */
	private void moveToUnread() throws Exception {
		move(-1);
	}

	/**
	 * Move read pointer to the next unit depending on the current unit.
	 * 
	 * @throws FlashException
	 */
	private void moveToNextUnit() throws FlashException {
		incrementRead(spaceAvailableUnit(readPointer));
	}

	/**
	 * Writes a new data set in flash.
	 * 
	 * @param dataSet
	 *            new data set
	 * @throws IllegalArgumentException
	 *             Thrown if length of <code> DataSet </code> is greater then
	 *            65535 bytes.
	 */
	public synchronized void writeDataSet(DataSet dataSet) throws Exception {
		byte[] data = dataSet.getBuffer();
		int offset = dataSet.getOffset();
		int length = dataSet.getLength();

		if (length > MAX_DATASET_SIZE) {
			throw new IllegalArgumentException("Dataset to large");
		}
		VM.checkArrayParams(data, offset, length);

		// A set that does not fit into the rest of the unit is never split. The rest is
		// zero-padded and writing goes on at the next unit. A set that cannot fit a whole unit is
		// rejected before any padding.
		if (!fitsIntoUnit(length)) {
			if (HEADER_LENGTH + UNIT_HEADER + length + CRC_LENGTH > unitSize()) {
				throw new IllegalArgumentException("Data set to large");
			}
			/*
			 * Fill the rest of the unit with PADDING.
			 */
			zeroPadding(writePointer, spaceAvailableUnit(writePointer));

			incrementWrite(spaceAvailableUnit(writePointer));
		}

		int checkedLength;
		if (writePointer % unitSize() == 0) {
			// At the start of a unit, the 4-byte unit header comes before the data-set header, so
			// 4 more bytes must be free.
			checkedLength = HEADER_LENGTH + UNIT_HEADER + length + CRC_LENGTH;
		} else {
			checkedLength = HEADER_LENGTH + length + CRC_LENGTH;
		}

		// Stale bytes from an earlier cycle may remain ahead of writePointer. They must be erased
		// first, because flash writes can only clear bits.
		if (!isErased(writePointer, checkedLength, 0)) {
			/*
			 * Try to erase only the used end of unit.
			 */
			if (erasable()) {
				if (writePointer % unitSize() == 0) {
					/*
					 * At the beginning of a unit the whole unit is erased.
					 */
					eraseUnit(writePointer);
				} else {
					eraseEndOfUnit(writePointer);
				}
			} else
				throw new IOException(
						"The flash at the current position is not erased.");
		}

		if (writePointer % unitSize() == 0) {
			byte[] header = new byte[HEADER_LENGTH];
			header[0] = START;
			// The unit number is stored as 16 bits, so values from 65536 on are kept modulo
			// OVERFLOW; the readers compare with (n + 1) % OVERFLOW for this reason.
			DataHelper.set16LE(header, 1, unitNumber++);
			header[3] = isSectorSaveMode() ? SECTOR_BASED : BLOCK_BASED;
			flash.write(writePointer, header);
			incrementWrite(HEADER_LENGTH);
		}

		// The check byte is computed with MARKER in byte 0. A later switch to READ_MARKER
		// therefore leaves it unchanged, which is why isHeaderBufferValid puts MARKER back in
		// before checking.
		headerBuffer[0] = MARKER;
		DataHelper.set16LE(headerBuffer, 1, (length));
		/*
		 * CRC of header fields.
		 */
		int crcHeader = CRC16.compute(CRC16.POLY_CCITT, headerBuffer, 0, 3, 0);
		// The header check byte folds the 16-bit CRC into one byte by XOR of its low and high
		// byte; isHeaderBufferValid recomputes it the same way. For example, a CRC of 0x12AB gives
		// 0x12 ^ 0xAB = 0xB9.
		headerBuffer[3] = (byte) (((crcHeader & 0xff) ^ (crcHeader >> 8) & 0xff));
		flash.write(writePointer, headerBuffer, 0, HEADER_LENGTH);
		incrementWrite(HEADER_LENGTH);

		/*
		 * write data
		 */
		flash.write(writePointer, data, offset, length);
		incrementWrite(length);

		/*
		 * CRC only around data
		 */
		int crcData = CRC16.compute(CRC16.POLY_CCITT, data, offset, length, 0);
		DataHelper.set16LE(crcBuffer, 0, crcData);
		flash.write(writePointer, crcBuffer, 0, CRC_LENGTH);

		incrementWrite(CRC_LENGTH);
		count++;

	}

	/**
	 * Reads the data set at the given position, using the header held in
	 * headerBuffer. Therefore the position has to be at the beginning of a
	 * data set.
	 * 
	 * @return data set
	 * @throws IOException
	 *             Thrown if the length field gives a value that would be too
	 *             long for this unit.
	 */
	private synchronized DataSet read(int position) throws Exception {
		if (count == 0) {
			return null;
		}
		int dataLength = DataHelper.getU16LE(headerBuffer, 1);
		if (dataLength + HEADER_LENGTH + CRC_LENGTH > spaceAvailableUnit(position)) {
			throw new IOException("Invalid data set length");
		}
		byte[] buf = new byte[dataLength];
		if (flash.read(position + (HEADER_LENGTH), buf) != dataLength) {
			throw new IOException("Flash structure is corrupt");
		}

		if (flash.read(position + (HEADER_LENGTH + dataLength), crcBuffer, 0,
				CRC_LENGTH) != CRC_LENGTH) {
			throw new IOException("Flash structure is corrupt");
		}
		boolean crcValid = DataHelper.getU16LE(crcBuffer, 0) == CRC16.compute(
				0x1021, buf, 0);
		return new DataSet(buf, crcValid, position);

	}

	/**
	 * Returns first data set.
	 * 
	 * @return data set
	 */
	public synchronized DataSet peekDataSet() throws Exception {
		if (count == 0) {
			return null;
		}
		move(0);
		return read(readPointer);
	}

	/**
	 * Removes the first data set.
	 * 
	 * @throws IOException
	 *             Thrown if the flash is already empty.
	 */
	public synchronized void removeDataSet() throws Exception {
		if (count == 0) {
			throw new IOException("The flash is already empty");
		}
		move(0);
		// Marking a set as read needs no erase, because 0x6f to 0x0b only clears bits. This relies
		// on headerBuffer still holding this set's header, which move(0) has just loaded.
		flash.write(readPointer, READ_MARKER);
		incrementRead(HEADER_LENGTH + DataHelper.getU16LE(headerBuffer, 1)
				+ CRC_LENGTH);
		count--;
	}

	/**
	 * This method returns the first data set. Afterwards does an
	 * removeDataSet(); So it is possible to read all data by calling this
	 * method.
	 * 
	 * @return data Set
	 * @throws IOException
	 *             if flash is empty
	 */
	public synchronized DataSet readDataSet() throws Exception {
		DataSet ds = peekDataSet();
		this.removeDataSet();
		return ds;
	}

	/**
	 * Reads the state of the FIFO from the flash.
	 * 
	 * @throws FlashFormatException
	 *             Thrown if the flash structure does not fit the save mode.
	 * @throws IOException
	 *             Thrown if flash is corrupted.
	 */
	public synchronized void init() throws Exception {
		if (isInitRunning) {
			// While init is running, readPointer holds the start unit. findPointers stores it in
			// unitNumber, so this branch takes it back from there.
			readPointer = unitNumber;
			initialize();
			this.isInitRunning = false;
		} else {
			if (!findSaveMode()) {
				throw new FlashFormatException();
			}
			// findPointers returns false on an empty flash after resetting all state, so there is
			// nothing to scan.
			if (!findPointers()) {
				return;
			}
			this.isInitRunning = true;
			initialize();
			this.isInitRunning = false;
		}
	}

	private synchronized void initialize() throws Exception {

		moveToUnread();
		if (readPointer == writePointer) {
			this.count = 0;
		} else
			this.count = count();
		// When the start had to be derived from unit numbers, the next number is taken from the
		// unit before writePointer plus one.
		if (toGetUnitNumber) {
			findNextUnitNumberShort();
		} else {
			findNextUnitNumber();
		}
	}

	private boolean findPointers() throws Exception {
		findRead();
		/*
		 * -1 = flash empty
		 */
		if (readPointer == -1) {
			writePointer = 0;
			readPointer = 0;
			count = 0;
			unitNumber = 1;
			return false;
		}
		findWrite();
		// The read start is kept in unitNumber for initialize to take back. findNextUnitNumber
		// later overwrites it with the real unit number.
		unitNumber = readPointer;
		return true;
	}

	/**
	 * This method finds position of read pointer on the flash. Therefore it
	 * checks whether the flash memory is empty and searches the first unit of
	 * the cycle. If the flash is empty, readPointer is set to -1.
	 * 
	 * @throws FlashException
	 */
	private void findRead() throws Exception {
		readPointer = 0;
		if (this.isSectorErased(readPointer)) {
			/*
			 * search for the first unit that is not erased
			 */
			readPointer = (readPointer + this.unitSize())
					% (this.flash.getChipSize() - (BACKUP * this.unitSize()));
			while (isSectorErased(readPointer)) {
				readPointer = (readPointer + this.unitSize())
						% (this.flash.getChipSize() - (BACKUP * this
								.unitSize()));
				// The scan walks every data unit once and wraps back to 0. If none was written,
				// the flash is empty and -1 signals this.
				if (readPointer == 0) {
					/*
					 * flash empty
					 */
					readPointer = -1;
					return;
				}
			}
		} else {
			/*
			 * first unit is written. Check the last unit before the backup
			 * unit.
			 */
			readPointer = this.flash.getChipSize()
					- (2 * this.unitSize());
			// A chip with only one data unit plus backup leaves readPointer at 0.
			if (readPointer == 0) {
				return;
			} else if (isSectorErased(readPointer)) {
				/*
				 * normal case
				 */
				readPointer = 0;
			} else {
				/*
				 * go backwards and search for an erased unit
				 */
				while (!isSectorErased(readPointer)) {
					readPointer -= this.unitSize();
					if (readPointer == 0) {
						/*
						 * no erased unit: search start by unit numbers
						 */
						findStart();
						toGetUnitNumber = true;
						return;
					}
				}
				readPointer += this.unitSize();
			}
		}
	}

	/**
	 * Finds writePointer on the flash memory. This is done by finding the
	 * last written unit before readPointer. Then, a binary search in this unit
	 * gives writePointer.
	 * 
	 * @throws FlashException
	 */
	private void findWrite() throws Exception {
		writePointer = readPointer - readPointer % unitSize();
		// The write unit is the last written unit before the read start, going backwards and
		// wrapping to the last data unit. The previous line's result is overwritten.
		writePointer = (readPointer >= unitSize() ? (readPointer - unitSize())
				: ((flash.getChipSize() - (2 * unitSize()))));
		while (isSectorErased(writePointer)) {
			writePointer = writePointer >= unitSize() ? writePointer
					- unitSize() : (flash.getChipSize() - 2 * unitSize());
		}
		binarySearchForWrite();
	}

	/**
	 * Does binary search to find writePointer in a unit whose beginning is
	 * written.
	 * 
	 * @throws FlashException
	 */
	private void binarySearchForWrite() throws Exception {
		int left = writePointer, right = writePointer + unitSize() - 1;
		// Stored bytes may equal the erased value, so the sets are first followed by their
		// headers from the unit header on. The binary search is only used if that chain breaks.
		int position = left + UNIT_HEADER;
		while (position + HEADER_LENGTH <= right
				&& flash.read(position, headerBuffer, 0, HEADER_LENGTH) == HEADER_LENGTH
				&& (headerBuffer[0] == MARKER || headerBuffer[0] == READ_MARKER)
				&& isHeaderBufferValid()
				&& position + HEADER_LENGTH + DataHelper.getU16LE(headerBuffer, 1) + CRC_LENGTH
						<= right + 1) {
			position += HEADER_LENGTH + DataHelper.getU16LE(headerBuffer, 1) + CRC_LENGTH;
		}
		if (position > right || (byte) flash.read(position) == PADDING) {
			writePointer = left;
			incrementWrite(unitSize());
			return;
		} else if (isErased(position, 5, 0)) {
			writePointer = position;
			return;
		}
		writePointer = (left + right) / 2;
		// The search looks for the first position where the byte before is written and at least 5
		// following bytes are erased. It halves [left, right] inside the unit.
		while (((byte) flash.read(writePointer - 1) == ERASED)
				|| (!isErased(writePointer, 5, 0))) {
			if (left == right) {
				/*
				 * Algorithm finished here.
				 */
				if (!((byte) flash.read(writePointer) == ERASED)
						&& ((writePointer + 1) % unitSize() == 0)) {
					incrementWrite(1);
				} else if (!((byte) flash.read(writePointer) == ERASED)) {
					incrementWrite(1);
				}
				return;
			} else if (!isErased(writePointer, 5, 0)) {
				left = writePointer + 1;
				writePointer = (left + right) / 2;
			} else {
				right = writePointer - 1;
				writePointer = (left + right) / 2;
			}
		}
	}

	/**
	 * Finds the start of the cycle and sets readPointer there. First, it
	 * checks if unit numbers are consecutive. If not, the longest sequence of
	 * consecutive unit numbers is searched.
	 * 
	 * @throws FlashException
	 */
	private void findStart() throws Exception {
		if (checkPattern()) {
			return;
		} else {
			findLongestChain();
		}
	}

	/**
	 * Checks whether unit numbers are consecutive.
	 * 
	 * @return found unit pattern in the form "Unit-1,... ,Unit-1, Unit, Unit+1,
	 *         ... " or not
	 * @throws FlashException
	 */
	private boolean checkPattern() throws Exception {
		int startPosition = 0, counter = 0, found = 0;
		readPointer = startPosition;
		unitNumber = getUnitNumber(readPointer + 1);
		int position = startPosition + unitSize();
		while (position < flash.getChipSize() - (BACKUP * unitSize())) {
			int position2 = getUnitNumber(position + 1);
			// Each unit should carry the previous number plus one, modulo OVERFLOW. A break is
			// accepted if one of the next three units continues the count. That covers units
			// skipped by up to three erased or rewritten units.
			if ((unitNumber + 1) % OVERFLOW != position2) {
				byte numberOfSkippedUnits = checkNextUnits(position);
				if (numberOfSkippedUnits > 0) {
					unitNumber += (numberOfSkippedUnits + 1);
					position += (numberOfSkippedUnits + 1) * unitSize();
					continue;
				}
				counter++;
				// A number that jumps forward instead of back is no wrap point, so the pattern
				// fails. A second break also fails it.
				if ((unitNumber + 1) % OVERFLOW <= position2) {
					return false;
				}
				readPointer = position; // found start
				if (counter > 1) {
					return false;
				}
			}

			unitNumber = position2;
			position += unitSize();
		}
		// The last data unit must continue into unit 0 unless no break was found.
		if (position == flash.getChipSize() - (BACKUP * unitSize())) {
			int unit = getUnitNumber(0 + 1);
			if ((unitNumber + 1) % OVERFLOW != unit && counter > 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Searches for longest chain of consecutive unit numbers.
	 */
	private void findLongestChain() throws Exception {
		int startPosition = 0, counter = 1, found = 1;
		readPointer = startPosition;
		unitNumber = getUnitNumber(readPointer + 1);
		int i = startPosition + unitSize();
		for (i = startPosition + unitSize(); i < flash.getChipSize()
				- (BACKUP * unitSize()); i += unitSize()) {
			int j = getUnitNumber(i + 1);
			if ((unitNumber + 1) % OVERFLOW == j) {
				unitNumber++;
				counter++;
				if (counter > found) {
					found = counter;
					// readPointer tracks the first unit of the longest run found so far. The
					// second loop below continues a run that wraps from the end of the chip to
					// address 0.
					readPointer = i - (found - 1) * unitSize();
				}
			} else {
				byte skippedUnits = checkNextUnits(i);
				if (skippedUnits > 0) {
					counter += skippedUnits + 1;
					unitNumber += (skippedUnits + 1);
					i += skippedUnits * unitSize();
					if (counter > found) {
						found = counter;
						readPointer = i - (found - 1) * unitSize();
					}
				} else {
					unitNumber = j;
					counter = 1;
				}
			}
		}
		/*
		 * Case, that end in start region
		 */
		int end = i % (flash.getChipSize() - (BACKUP * unitSize()));
		for (i = end; i < flash.getChipSize() - (BACKUP * unitSize()); i += unitSize()) {
			if (((unitNumber + 1) % OVERFLOW) == getUnitNumber(i + 1)) {
				unitNumber++;
				counter++;
				if (counter > found) {
					found = counter;
					readPointer = flash.getChipSize()
							- (unitSize() * (counter - (1 + i / unitSize()) + 1));
				}
			} else {
				byte skippedUnits = checkNextUnits(i);
				if (skippedUnits > 0) {
					counter += skippedUnits + 1;
					unitNumber += (skippedUnits + 1);
					i += skippedUnits * unitSize();
					if (counter > found) {
						found = counter;
						readPointer = flash.getChipSize()
								- (unitSize() * (counter - (1 + i / unitSize()) + 1));
					}
				} else {
					break;
				}
			}
		}
		/*
		 * Erase units not belonging to cycle.
		 */
		int position = (readPointer + unitSize())
				% (flash.getChipSize() - (BACKUP * unitSize()));
		// Starting behind the chain start, the first found-1 units belong to the chain. Every unit
		// after them, up to the start again, is erased.
		for (found--; position != readPointer; position = (position + unitSize())
				% (flash.getChipSize() - (BACKUP * unitSize())), found--) {
			if (found <= 0) {
				eraseUnit(position);
			}
		}
	}

	/**
	 * Check position of unit at position +1, +2, +3 are in pattern.
	 * 
	 * @param position
	 *            : current position in search
	 * @return number of skips of unit numbers.
	 */
	private byte checkNextUnits(int position) throws Exception {
		int testPosition1 = (position + unitSize() + 1)
				% (flash.getChipSize() - BACKUP * unitSize()), testPosition2 = (position
				+ 2 * unitSize() + 1) % (flash.getChipSize() - BACKUP * unitSize()), testPosition3 = (position
				+ 3 * unitSize() + 1) % (flash.getChipSize() - BACKUP * unitSize());
		if ((unitNumber + 2) % OVERFLOW == getUnitNumber(testPosition1)) {
			return 1;
		} else if ((unitNumber + 3) % OVERFLOW == getUnitNumber(testPosition2)) {
			return 2;
		} else if ((unitNumber + 4) % OVERFLOW == getUnitNumber(testPosition3)) {
			return 3;
		} else
			return 0;
	}

	/**
	 * Finds the unit number for the next unit to be written. The writePointer
	 * has to be set correctly. Write pointer points to next free memory position for writing data
	 * 
	 * @throws FlashException
	 */
	private void findNextUnitNumber() throws Exception {
		int actualUnit = writePointer - (writePointer % unitSize()), counter = 0, recordCounter = 0;
		int recordPosition = actualUnit >= unitSize() ? actualUnit - unitSize()
				: (flash.getChipSize() - 2 * unitSize());
		// Up to 3 units are walked back (4 if writePointer starts a unit), stopping early at an
		// erased unit. From these units the next number is extrapolated.
		while (!isSectorErased(recordPosition) && (writePointer % unitSize() == 0 ? (counter != 4)
				: (counter != 3))) {
			recordPosition = recordPosition >= unitSize() ? recordPosition
					- unitSize() : (flash.getChipSize() - 2 * unitSize());
			counter++;
		}
		/*
		 * recordPosition-> unit-Counter-many units before actualUnit or when 4
		 * units before.
		 */
		if (isSectorErased(recordPosition)) {
			/*
			 * unit before was erased, take the number of the following unit.
			 */
			int recordPosition2 = (recordPosition + unitSize())
					% (flash.getChipSize() - (BACKUP * unitSize()));
			// Only the write unit follows the erased one, so no earlier number exists and
			// numbering restarts at 1.
			if (recordPosition2 == writePointer) {
				unitNumber = 1;
				return;
			}
			unitNumber = getUnitNumber(recordPosition2 + 1);
			if (writePointer % unitSize() == 0) {
				unitNumber += counter;
			} else {
				unitNumber += counter + 1;
			}
		} else {
			counter = 5;

			int recordValue = 0;
			unitNumber = getUnitNumber(recordPosition + 1);
			// The first unit whose successor continues the sequence sets the next number. If no
			// pair matches, the number read at counter 4 is used.
			while (counter > 0) {
				if (counter == 4) {
					recordValue = unitNumber;
				}
				recordPosition = (recordPosition + unitSize())
						% (flash.getChipSize() - (BACKUP * unitSize()));
				int unitNumber2 = getUnitNumber(recordPosition + 1);
				if ((unitNumber + 1) % OVERFLOW == unitNumber2) {
					unitNumber += counter;
					return;
				} else if (checkNextUnits(recordPosition) > 0) {
					unitNumber += counter;
					return;
				} else {
					counter--;
					unitNumber = unitNumber2;
				}
			}
			unitNumber = recordValue;
		}
	}

	/**
	 * Sets unitNumber from the unit header before writePointer.
	 * 
	 * @throws FlashException
	 */
	private void findNextUnitNumberShort() throws Exception {
		if (writePointer % unitSize() == 0) {
			if (writePointer < unitSize()) {
				unitNumber = getUnitNumber((flash.getChipSize() - 2 * unitSize()) + 1);
			} else {
				unitNumber = getUnitNumber(writePointer - unitSize() + 1);
			}
		} else {
			unitNumber = getUnitNumber((writePointer - (writePointer % unitSize())) + 1);
		}
		unitNumber++;

	}

	/**
	 * This method checks whether the structure on the flash fits the
	 * configured save mode. The read and write pointers are used as counters
	 * here.
	 * 
	 * @return whether the flash structure is accepted.
	 * @throws FlashException
	 */
	private boolean findSaveMode() throws FlashException {
		int position = 0;
		boolean erased = false;
		readPointer = writePointer = 0;
		while (isSectorErased(position)) {
			position = (position + flash.getSectorSize())
					% (flash.getChipSize() - (BACKUP * flash.getSectorSize()));
			if (position == 0) {
				/*
				 * flash empty. therefore read and write pointer zero and any
				 * saved mode possible.
				 */
				return true;
			}
		}

		// A written unit that does not start on a block boundary can only come from sector mode.
		if (position % flash.getBlockSize() != 0) {
			return sectorSaveMode;
		}
		while (position < flash.getChipSize() - (BACKUP * flash.getSectorSize())) {
			if (isSectorErased(position)) {
				/*
				 * first eraser found
				 */
				erased = true;
			} else {
				if (erased) {
					/*
					 * written sector after an erased one in the same block
					 */
					return sectorSaveMode;
				}
				if (position >= flash.getChipSize() - (BACKUP * flash.getBlockSize())) {
					return sectorSaveMode;
				}
				// Block-aligned units whose fourth header byte is zero count as sector mode (in
				// readPointer). Block-aligned units with another value count as block mode (in
				// writePointer). The majority decides, and ties favour the configured mode.
				if ((byte) flash.read(position + (UNIT_HEADER - 1)) == PADDING) {
					if (position % flash.getBlockSize() == 0) {
						/*
						 * sec mode
						 */
						readPointer++;
					}
				} else {
					if (position % flash.getBlockSize() == 0) {
						writePointer++;
					}
				}
			}
			position += flash.getSectorSize();
			if (position % this.flash.getBlockSize() == 0) {
				erased = false;
			}
		}
		// Returning !sectorSaveMode makes init fail with FlashFormatException, because the flash
		// seems to have the other mode.
		if (readPointer >= writePointer) {
			return sectorSaveMode;
		} else
			return !sectorSaveMode;
	}

	/**
	 * Returns number of non-read data sets.
	 * 
	 * @return number of data sets
	 */
	public synchronized int getCount() {
		return count;
	}

	/**
	 * Counts the data sets from readPointer to the end of the structure.
	 * 
	 * @return number of data sets in flash memory.
	 * @throws IOException
	 *             Thrown if structure is corrupt.
	 */
	private int count() throws Exception {
		/*
		 * Move to END counts the data sets, then restore the read pointer.
		 */
		int temp = readPointer;
		moveToEnd();
		readPointer = temp;
		return count;
	}

	private int getUnitNumber(int address) throws Exception {
		byte[] unitNumberBuffer = new byte[2];
		if (flash.read(address, unitNumberBuffer) != unitNumberBuffer.length) {
			throw new IOException("Structure corrupt");
		} else
			/*
			 * reading the unit number.
			 */
			return DataHelper.getU16LE(unitNumberBuffer, 0);
	}

	/**
	 * Erases the current flash memory and resets read and write pointer. This
	 * function allows to rewrite the flash memory from the physical beginning.
	 * 
	 * @throws FlashException
	 */
	public synchronized void reset() throws Exception {
		flash.eraseChip();
		flash.waitWhileBusy();

		count = 0;
		unitNumber = 1;

		writePointer = 0;
		readPointer = 0;
	}

	/**
	 * Nothing to release.
	 */
	public synchronized void close() throws Exception {
	}

	/**
	 * Internal function, checks if the erase of the current write position is
	 * possible.
	 * 
	 * @return sectors at writePointer are free for writing.
	 * @throws FlashException
	 */
	private boolean erasable() throws FlashException {
		/*
		 * change in cycle. Pointer where now.
		 */
		if (currentUnit(writePointer) != currentUnit(readPointer)) {
			return true;
		} else {
			/*
			 * no data sets left
			 */
			if (count == 0) {
				// With nothing unread, the read pointer is moved to the write position, so that
				// the erased area can no longer lie behind it.
				readPointer = writePointer;
				return true;
			} else if (readPointer < writePointer) {
				return true;
			/*
			 * unit full or empty
			 */
			} else if (readPointer == writePointer) {
				// When both pointers are equal in mid-unit, the unit is partially used and the
				// rest can be erased. When both sit at the unit start, the unit may be full of
				// unread data after a wrap, so it is refused.
				if (writePointer % unitSize() != 0) {
					return true;
				} else {
					/*
					 * write pointer on first position in unit.
					 */
					return false;
				}
			} else {
				/*
				 * read is after write. No valid possibilities.
				 */
				return false;
			}
		}
	}

	/**
	 * This method erases the end of the unit from given position. For backup
	 * reasons, the head of the current unit is copied to a different place. The
	 * data is reconstructed from the data of this backup unit and the current
	 * unit with the erased end.
	 * 
	 * @param position
	 * @throws FlashException
	 */
	private void eraseEndOfUnit(int position) throws FlashException {
		/*
		 * copy first part of unit
		 */
		copyUnit(position, backUpAddr(), position % unitSize());
		/*
		 * write to current unit from backup
		 */
		copyUnit(backUpAddr(), position, position % unitSize());
		/*
		 * erase complete backup unit.
		 */
		eraseUnit(backUpAddr());
	}

	/**
	 * Listener enabled block eraser.
	 * 
	 * @param sectorBasedAddress
	 * @throws FlashException
	 */
	private void eraseBlock(int sectorBasedAddress) throws FlashException {
		this.listener.eraseSector(sectorBasedAddress);
		flash.eraseBlock(sectorBasedAddress);
		this.listener.sectorErased(sectorBasedAddress);
	}

	/**
	 * Listener enabled sector eraser.
	 * 
	 * @param sectorBasedAddress
	 * @throws FlashException
	 */
	private void eraseSector(int sectorBasedAddress) throws FlashException {
		this.listener.eraseSector(sectorBasedAddress);
		flash.eraseSector(sectorBasedAddress);
		this.listener.sectorErased(sectorBasedAddress);
	}

	private void eraseUnit(int address) throws FlashException {
		if (sectorSaveMode) {
			eraseSector(address);
		} else {
			eraseBlock(address);
		}
	}

	/**
	 * This method counts all available data sets and repairs the flash
	 * structure.
	 * 
	 * @throws Exception
	 *             Error while restoring the structure
	 */
	public synchronized void repair() throws Exception {
		int readTemp = readPointer;
		int countTemp = 0;
		while (true) {
			// Each pass counts sets up to the next damage and repairs it. The count of the failing
			// pass is still added, because move updates count whenever it reaches a unit start and
			// after each header read.
			try {
				moveToEnd();
				countTemp += count;
				if (writePointer != readPointer) {
					restoreStructure();
				}
				if (writePointer == readPointer) {
					break;
				}
			} catch (Exception e) {
				countTemp += count;
				restoreStructure();
				if (writePointer == readPointer) {
					break;
				}
			}
		}
		count = countTemp;
		readPointer = readTemp;
	}

	private void restoreStructure() throws Exception {
		/*
		 * Fix empty region.
		 */
		if (readPointer % unitSize() == 0) {
			/*
			 * If read pointer is on beginning of unit and beginning is empty,
			 * the written region ends here.
			 */
			if ((byte) flash.read(readPointer) == ERASED) {
				writePointer = readPointer;
				return;
			}
		} else if (readPointer % unitSize() == HEADER_LENGTH) {
			/*
			 * Nothing written behind the unit header. If the unit header
			 * starts with START, the written region ends here, otherwise it
			 * ends before the unit header.
			 */
			if ((byte) flash.read(readPointer) == ERASED) {
				if ((byte) flash.read(readPointer - HEADER_LENGTH) == START) {
					writePointer = readPointer;
				} else {
					readPointer -= HEADER_LENGTH;
					writePointer = readPointer;
				}
			}
		}
		/*
		 * Less than a header and a CRC between read and write pointer.
		 */
		if (currentUnit(readPointer) == currentUnit(writePointer)) {
			if (writePointer > readPointer
					&& writePointer - readPointer < PADDING + UNIT_HEADER + CRC_LENGTH) {
				writePointer = readPointer;
				return;
			}
		}
		/*
		 * Not enough space left in the unit for a data set: pad it.
		 */
		if (spaceAvailableUnit(readPointer) < PADDING + UNIT_HEADER + CRC_LENGTH) {
			zeroPadding(readPointer, spaceAvailableUnit(readPointer));
			if (currentUnit(writePointer) == currentUnit(readPointer)) {
				if (writePointer % unitSize() != 0) {

					incrementWrite(spaceAvailableUnit(writePointer));
				}
			}
		/*
		 * Header not readable
		 */
		} else if (UNIT_HEADER != flash.read(readPointer, headerBuffer, 0,
				UNIT_HEADER)) {
			if (headerBuffer[0] != PADDING && headerBuffer[0] != UNREAD) {
				/*
				 * neither padding nor erased: pad the rest of the unit.
				 */
				zeroPadding(readPointer, spaceAvailableUnit(readPointer));
				if (currentUnit(writePointer) == currentUnit(readPointer)) {
					if (writePointer % unitSize() != 0) {

						incrementWrite(spaceAvailableUnit(writePointer));
					}
				}
			}
		/*
		 * Header erased.
		 */
		} else if (isErased(readPointer, 20, 25)) {
			writePointer = readPointer;
		} else {
			/*
			 * MARKER true and right length.
			 */
			if (isHeaderBufferValid()
					&& (headerBuffer[0] == MARKER || headerBuffer[0] == READ_MARKER)) {
				// The data-set header is 4 bytes like UNIT_HEADER. The set is kept if header, data
				// and CRC fit before the unit end.
				if (HEADER_LENGTH + DataHelper.getU16LE(headerBuffer, 1) + CRC_LENGTH
						<= spaceAvailableUnit(readPointer)) {
					/*
					 * Nothing disturbs the current data set. Move write pointer to
					 * end of this data set.
					 */
					writePointer = readPointer + UNIT_HEADER
							+ DataHelper.getU16LE(headerBuffer, 1) + CRC_LENGTH;
					writePointer %= flash.getChipSize() - BACKUP * unitSize();
					return;
				}
			}
			/*
			 * Only MARKER wrong.
			 */
			if (headerBuffer[0] != MARKER && headerBuffer[0] != READ_MARKER) {
				// Only the marker byte is assumed to be damaged. If the CRC matches with MARKER,
				// the header is rewritten through the backup unit, because in-place writes cannot
				// set bits.
				headerBuffer[0] = MARKER;
				if (isHeaderBufferValid()
						&& DataHelper.getU16LE(headerBuffer, 1) <= (spaceAvailableUnit(readPointer)
								- UNIT_HEADER - CRC_LENGTH)) {
					/*
					 * Length is right, rewrite the header with a valid marker.
					 */
					byte[] unitHeaderCopy = new byte[UNIT_HEADER];
					for (int i = 1; i < UNIT_HEADER; i++) {
						unitHeaderCopy[i] = headerBuffer[i];
					}
					// The marker is taken from the next valid header, so the set gets the same
					// read state as what follows.
					unitHeaderCopy[0] = setHeaderMarker(readPointer);
					copyUnit(readPointer, backUpAddr(),
							readPointer % unitSize());
					copyEnding(readPointer + UNIT_HEADER, backUpAddr()
							+ readPointer % unitSize() + UNIT_HEADER);
					// The whole unit is restored from the backup, with the header area left
					// erased. The header is then written into those erased bytes.
					copyUnit(backUpAddr(), readPointer, unitSize());
					flash.write(readPointer, unitHeaderCopy);
					eraseUnit(backUpAddr());
					return;
				}
			}

			/*
			 * Length corrupt: search the end of the data and rewrite the
			 * header with the found length.
			 */
			int positionTemp = searchForEndOfData(readPointer + UNIT_HEADER);
			byte marker = setHeaderMarker(positionTemp);
			headerBuffer[0] = MARKER;
			int positionUpdate;
			// The new length runs from behind this header to the end of the data that was found,
			// minus the CRC. If the end lies on a unit boundary, it runs to the unit end.
			if (positionTemp % unitSize() == 0) {
				positionUpdate = unitSize() - readPointer % unitSize()
						- UNIT_HEADER - CRC_LENGTH;
			} else {
				positionUpdate = positionTemp % unitSize() - readPointer
						% unitSize() - UNIT_HEADER - CRC_LENGTH;
			}
			DataHelper.set16LE(headerBuffer, 1, positionUpdate);
			int crcHeader = CRC16.compute(CRC16.POLY_CCITT, headerBuffer, 0, 3,
					0);
			headerBuffer[3] = (byte) (((crcHeader & 0xff) ^ (crcHeader >> 8) & 0xff));
			/* writing back the header
			 */
			headerBuffer[0] = marker;
			copyUnit(readPointer, backUpAddr(), readPointer % unitSize());
			copyEnding(readPointer + UNIT_HEADER, backUpAddr()
					+ readPointer % unitSize() + UNIT_HEADER);
			copyUnit(backUpAddr(), readPointer, unitSize());
			flash.write(readPointer, headerBuffer);
			eraseUnit(backUpAddr());
		}
	}

	/**
	 * Determines the marker for a header at the given position. If there is
	 * no marker, the search continues at the next valid header; at
	 * writePointer MARKER is returned.
	 * 
	 * @param position
	 * @return MARKER or READ_MARKER
	 * @throws Exception
	 */
	private byte setHeaderMarker(int position) throws Exception {
		byte tmp_addr;
		this.listener.readMarker(position);
		/*
		 * MARKER found there where it should be.
		 */
		if ((byte) flash.read(position) == MARKER) {
			this.listener.markerRead(position);
			tmp_addr = MARKER;
		} else if ((byte) flash.read(position) == READ_MARKER) {
			this.listener.markerRead(position);
			tmp_addr = READ_MARKER;
		} else {

			this.listener.markerRead(position);
			// With no marker at all up to writePointer, the set counts as unread.
			if (position == writePointer) {
				return MARKER;
			}
			tmp_addr = setHeaderMarker(searchForValidHeader(position));

		}
		return tmp_addr;
	}

	/**
	 * Searches behind the given position for the next valid data set header.
	 * Padded units are skipped.
	 * 
	 * @param position
	 * @return position of a valid header or writePointer.
	 * @throws Exception
	 */
	private int searchForValidHeader(int position) throws Exception {
		/*
		 * searching is pointless nothing can follow.
		 */
		if (position == writePointer) {
			return position;
		/*
		 * skip the unit header at the beginning of the unit.
		 */
		} else if (position % unitSize() == 0) {
			position = position + UNIT_HEADER;
		}
		while (true) {
			if (position == writePointer) {
				position = writePointer;
				break;
			}
			position = (position + 1)
					% (flash.getChipSize() - (BACKUP * unitSize()));
			while (!((byte) flash.read(position) == MARKER || (byte) flash.read(position) == READ_MARKER)) {
				if (position == writePointer) {
					return writePointer;
				}
				// Fewer than 6 bytes left in a unit cannot start a header, so the search jumps to
				// the next unit, except inside the write unit.
				if (spaceAvailableUnit(position) < PADDING + UNIT_HEADER + 2) {
					if (currentUnit(writePointer) != currentUnit(position)) {
						/*
						 * not in unit of writePointer.
						 */
						position = (position + spaceAvailableUnit(position))
								% (flash.getChipSize() - (BACKUP * unitSize()));
						continue;
					} else if (writePointer > position) {
						return writePointer;
					}
				}
				if ((byte) flash.read(position) == ERASED && isErased(position, 10, 20)) {
					/*
					 * beginning of erased area
					 */
					if (currentUnit(writePointer) != currentUnit(position)) {
						/*
						 * not in unit of writePointer.
						 */
						position = (position + spaceAvailableUnit(position))
								% (flash.getChipSize() - (BACKUP * unitSize()));
						continue;
					} else if (writePointer > position) {
						return writePointer;
					}
				}
				/*
				 * padded end of unit: jump behind.
				 */
				if ((byte) flash.read(position) == PADDING && isPadded(position, 10, 0)) {
					position = (position + spaceAvailableUnit(position))
							% (flash.getChipSize() - (BACKUP * unitSize()));
					continue;
				}
				position = (position + 1)
						% (flash.getChipSize() - (BACKUP * unitSize()));
			}
			/*
			 * MARKER or READ_MARKER found, check the header.
			 */
			this.listener.readHeader(position);
			if (UNIT_HEADER != flash.read(position, headerBuffer)) {
				throw new IOException("Structure corrupt");
			}
			this.listener.headerRead(position);
			if (isHeaderBufferValid()) {
				break;
			}
		}
		return position;
	}

	/**
	 * Search for end of useful data, beginning behind position.
	 * 
	 * @param position
	 * @return writePointer or position where MARKER or PADDING or erased region begins.
	 * @throws Exception
	 */
	private int searchForEndOfData(int position) throws Exception {

		int target = position;
		int freek = writePointer;
		if (position == writePointer) {
			return position;
		}
		while (true) {
			if ((position + 1) % unitSize() != 0) {
				position = position + 1;
				while (!((byte) flash.read(position) == MARKER || (byte) flash.read(position) == READ_MARKER)) {
					if (position == freek) {
						return position;
					}
					if (spaceAvailableUnit(position) < PADDING + UNIT_HEADER + 2) {

						/*
						 * end of the unit: look for padding or an erased
						 * region.
						 */
						while (position % unitSize() != 0) {
							if (position == freek) {
								return position;
							}
							/*
							 * found PADDING ending
							 */

							if ((byte) flash.read(position) == PADDING
									&& isPadded(position, 10, 0) && (position - target >= UNIT_HEADER / 2)) {
								return position;
							}
							/*
							 * found start free region.
							 */
							if ((byte) flash.read(position) == ERASED) {
								if (freek - position <= spaceAvailableUnit(position)
										&& freek - position >= 0) {
									return freek;
								} else if (isErased(position, 10, 0)
										&& (position - target >= UNIT_HEADER / 2)) {
									return position;
								}
							}
							position = position + 1;
						}
						return position;
					}
					if ((byte) flash.read(position) == ERASED) {
						if (position == freek) {
							return position;
						} else if (isErased(position, 10, 20)
								&& (position - target >= UNIT_HEADER / 2)) {
							return position;
						}
					}
					if ((byte) flash.read(position) == PADDING && isPadded(position, 10, 0)
							&& (position - target >= UNIT_HEADER / 2)) {
						return position;
					}
					if ((position + 1) % unitSize() == 0) {
						/*
						 * reached end of unit.
						 */
						return position + 1;
					}
					position = position + 1;
				}
				/*
				 * position points to marker or read marker.
				 */
				if (position == freek) {
					return position;
				}
				// A marker too close before writePointer cannot begin a full header, so everything
				// up to writePointer is taken as data.
				if (freek - position < PADDING + UNIT_HEADER + 2
						&& freek - position > PADDING + 0) {
					return freek;
				}
				if (position - target < UNIT_HEADER / 2) {
					continue;

				} else {
					this.listener.readHeader(position);
					if (UNIT_HEADER != flash.read(position, headerBuffer, 0, UNIT_HEADER)) {
						throw new IOException("Structure corrupt");
					}
					this.listener.headerRead(position);
					if (isHeaderBufferValid()) {
						return position;
					}
				}

			} else {
				/*
				 * end of data was last position in unit.
				 */
				return position + 1;
			}
		}
	}

	/**
	 * This method checks whether a part of the flash memory of <code>length</code> bytes is erased, allowing at most
	 * <code>percent</code> percent of not erased bytes. The check stops at the end of the unit.
	 * 
	 * @param address
	 *            Address of flash to begin test for erasable.
	 * @param length
	 *            Number of bytes to check.
	 * @param percent
	 *            Percentage of allowed non erased bytes.
	 * @return whether part is erased with <code>percent</code>% tolerance or not.
	 * @throws FlashException
	 */
	private boolean isErased(int address, int length, int percent) throws FlashException {
		if (percent > 100) {
			percent = 100;
		}
		if (percent < 0) {
			percent = 0;
		}
		int discarder = 0;
		int i;
		for (i = 0; i < length; i++) {
			if ((byte) flash.read(address + i) != ERASED) {
				discarder++;
			}
			// The scan stops at a unit boundary. Then i counts only the bytes actually checked, so
			// the tolerance applies to that shorter span. For example, 20 bytes with 25 % allow up
			// to 5 bytes that are not erased.
			if ((address + i + 1) % unitSize() == 0) {
				i++;
				break;
			}
		}
		// The division is an integer division: for 10 bytes with 20 %, 10 * 20 / 100 = 2 bytes may
		// differ. With 0 % every byte must match.
		return discarder <= (i * percent / 100);
	}

	/**
	 * Checks whether the unit at <code>address</code> is erased. A unit counts
	 * as erased if its first byte or the first byte behind the unit header is
	 * erased, if in sector save mode the last unit header byte is erased, or if
	 * the data behind the unit header is mostly erased.
	 * 
	 * @param address
	 * @return whether sector at address is erased or not.
	 * @throws FlashException
	 */
	private boolean isSectorErased(int address) throws FlashException {
		// The unit is taken as unused if byte 0 or the first byte after the unit header is 0xff.
		// In sector mode, an erased mode byte means the same, since SECTOR_BASED is 0x00.
		if ((byte) flash.read(address) != ERASED && (byte) flash.read(address + UNIT_HEADER) != ERASED) {

			if ((byte) flash.read(address + UNIT_HEADER - 1) == ERASED
					&& this.isSectorSaveMode()) {
				return true;
			} else if (isErased(address + UNIT_HEADER, 20, 30)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Testing whether a part of a unit of <code> length </code> byte is all 0 with <code> percent </code>% tolerance
	 *
	 * @param address
	 * @param length
	 * @param percent
	 * @return <code> true </code> if a part of length is zero otherwise <code> false </code>
	 * @throws FlashException
	 */
	private boolean isPadded(int address, int length, int percent) throws FlashException {
		if (percent > 100) {
			percent = 100;
		}
		if (percent < 0) {
			percent = 0;
		}
		// A zero byte before writePointer in its unit can be real data, so it is never taken as
		// padding.
		if (currentUnit(address) == currentUnit(writePointer)
				&& writePointer > address) {
			return false;
		}
		int discarder = 0, i = 0;
		for (i = 0; i < length; i++) {
			if ((byte) flash.read(address + i) != PADDING) {
				discarder++;
			}
			if ((address + i + 1) % unitSize() == 0) {
				i++;
				break;
			}
		}
		return discarder <= (i * percent / 100);
	}

	private int backUpAddr() throws FlashException {
		return flash.getChipSize() - BACKUP * unitSize();
	}

	/**
	 * This method copies <code>length</code> bytes from the address <code>sourceAddr</code> to
	 * <code>destinationAddr</code> in the flash. Only the block of the source
	 * address is copied to the right location in the destination block. Before
	 * writing, the destination block is therefore erased.
	 * 
	 * @param sourceAddr
	 * @param destinationAddr
	 * @param length
	 * @throws FlashException
	 */
	private void copyBlock(int sourceAddr, int destinationAddr, int length) throws FlashException {
		int blockSize = this.flash.getBlockSize();
		sourceAddr -= sourceAddr % blockSize; // aligning source address to lower
												// block edge
		destinationAddr -= destinationAddr % blockSize; // aligning destination
														// address to lower
														// block edge
		this.listener.copyData(sourceAddr, destinationAddr, length);
		// Here the destination block is erased directly through the flash, so the listener is not
		// told about this erase, unlike with eraseSector.
		flash.eraseBlock(destinationAddr); // -first clean destination block
		int arrayLength = 256;
		byte[] arr = new byte[arrayLength];
		for (int i = 0; i < length; i += arrayLength) {
			if (i + arrayLength > length) {
				arrayLength = length - i;
			}
			flash.read(sourceAddr + i, arr, 0, arrayLength);
			flash.write(destinationAddr + i, arr, 0, arrayLength);
		}
		this.listener.dataCopied(sourceAddr, destinationAddr, length);
	}

	/**
	 * This method copies <code>length</code> bytes from the address <code>sourceAddr</code> to
	 * <code>destinationAddr</code> in the flash. Only the sector of the source address is
	 * copied to the right position in the destination sector. Before writing,
	 * the destination sector will be erased.
	 * 
	 * @param sourceAddr
	 * @param destinationAddr
	 * @param length
	 * @throws FlashException
	 */
	private void copySector(int sourceAddr, int destinationAddr, int length) throws FlashException {
		int sectorSize = this.flash.getSectorSize();
		sourceAddr -= sourceAddr % sectorSize; // -aligning source address to
												// sector edge
		destinationAddr -= destinationAddr % sectorSize; // aligning destination
															// address to sector
															// edge
		this.listener.copyData(sourceAddr, destinationAddr, length);
		// copySector erases the destination sector itself. So copyUnit(backUpAddr(), position,
		// ...) also erases the unit being restored.
		eraseSector(destinationAddr); // -first clean destination sector
		int nlen = 256;
		byte[] arr = new byte[nlen];
		for (int i = 0; i < length; i += nlen) {
			if (i + nlen > length) {
				nlen = length - i;
			}
			flash.read(sourceAddr + i, arr, 0, nlen);
			flash.write(destinationAddr + i, arr, 0, nlen);
		}
		this.listener.dataCopied(sourceAddr, destinationAddr, length);
	}

	/**copies the rest of a sector.
	 * 
	 * @param sourceAdr
	 * @param destinationAdr
	 * @throws FlashException
	 */
	private void copySectorEnding(int sourceAdr, int destinationAdr) throws FlashException {
		int ilen = spaceAvailableUnit(sourceAdr);
		this.listener.copyData(sourceAdr, destinationAdr, ilen);
		int nlen = 256;
		byte[] arr = new byte[nlen];
		for (int i = 0; i < ilen; i += nlen) {
			if (i + nlen > ilen) {
				nlen = ilen - i;
			}
			flash.read(sourceAdr + i, arr, 0, nlen);
			flash.write(destinationAdr + i, arr, 0, nlen);
		}
		this.listener.dataCopied(sourceAdr, destinationAdr, ilen);
	}

	private void copyBlockEnding(int sourceAdr, int destinationAdr) throws FlashException {
		int ilen = spaceAvailableUnit(sourceAdr);
		this.listener.copyData(sourceAdr, destinationAdr, ilen);
		int nlen = 256;
		byte[] arr = new byte[nlen];
		for (int i = 0; i < ilen; i += nlen) {
			if (i + nlen > ilen) {
				nlen = ilen - i;
			}
			flash.read(sourceAdr + i, arr, 0, nlen);
			flash.write(destinationAdr + i, arr, 0, nlen);
		}
		this.listener.dataCopied(sourceAdr, destinationAdr, ilen);
	}

	private void copyUnit(int sourceAddr, int destinationAddr, int length) throws FlashException {
		if (sectorSaveMode) {
			copySector(sourceAddr, destinationAddr, length);
		} else {
			copyBlock(sourceAddr, destinationAddr, length);
		}
	}

	private void copyEnding(int adr, int des) throws FlashException {
		if (sectorSaveMode) {
			copySectorEnding(adr, des);
		} else {
			copyBlockEnding(adr, des);
		}
	}

	/**
	 * Checks whether a data set fits into the current unit.
	 * 
	 * @param dataSetLength
	 * @return whether it fits or not
	 * @throws FlashException
	 */
	private boolean fitsIntoUnit(int dataSetLength) throws FlashException {
		if (writePointer % unitSize() == 0) {
			return spaceAvailableUnit(writePointer) >= HEADER_LENGTH + UNIT_HEADER
					+ dataSetLength + CRC_LENGTH;
		} else {
			return spaceAvailableUnit(writePointer) >= HEADER_LENGTH
					+ dataSetLength + CRC_LENGTH;
		}

	}

	/**
	 * Tests whether a data set of length <code>dataLength</code> can still be written.
	 * 
	 * @param dataLength
	 * @return whether dataSet of length <code>dataLength</code> fits or not.
	 * @throws FlashException
	 */
	public synchronized boolean fitsInto(int dataLength) throws FlashException {
		// A set must fit into one unit together with both headers and the CRC, or it can never be
		// stored.
		if (dataLength + HEADER_LENGTH + CRC_LENGTH + HEADER_LENGTH > unitSize()) {
			return false;
		} else if (writePointer % unitSize() == 0) {
			return spaceAvailable() >= HEADER_LENGTH + UNIT_HEADER + dataLength
					+ CRC_LENGTH;
		} else {
			return spaceAvailable() >= HEADER_LENGTH + dataLength + CRC_LENGTH;
		}
	}

	/**
	 * Returns the space from <code>position</code> until the next unit.
	 * 
	 * @param position
	 * @return available space at <code>position</code> until next unit
	 * @throws FlashException
	 */
	private int spaceAvailableUnit(int position) throws FlashException {
		if (sectorSaveMode) {
			return flash.getSectorSize() - position % flash.getSectorSize();
		} else {
			return flash.getBlockSize() - position % flash.getBlockSize();
		}
	}

	/**
	 * Returns remaining space in flash.
	 * 
	 * @return remaining space
	 * @throws FlashException
	 */
	private int spaceAvailable() throws FlashException {
		int writePointer = this.writePointer;
		if (currentUnit(readPointer) != currentUnit(this.writePointer)) {
			/*
			 * calculate the space up to the unit of readPointer
			 */
			int space = 0, len = spaceAvailableUnit(this.writePointer);
			// From the write unit, the full units are summed forward until the read unit, plus the
			// rest of the write unit.
			writePointer = (writePointer + unitSize())
					% (flash.getChipSize() - (BACKUP * unitSize()));
			for (; currentUnit(readPointer) != currentUnit(writePointer); writePointer = (writePointer + unitSize())
					% (flash.getChipSize() - (BACKUP * unitSize()))) {
				space += unitSize();
			}
			return len + space;
		} else {
			if (count == 0) {
				/*
				 * nothing stored
				 */
				return flash.getChipSize() - (BACKUP * unitSize());
			} else if (readPointer < this.writePointer) {
				// With both pointers in one unit and read behind write, the whole remaining ring
				// outside this unit is free, along with the unit's tail.
				return spaceAvailableUnit(this.writePointer)
						+ (flash.getChipSize() - 2 * unitSize());
			} else if (readPointer > this.writePointer) {
				return 0;
			} else {
				if (readPointer % unitSize() != 0) {
					return spaceAvailableUnit(this.writePointer)
							+ (flash.getChipSize() - 2 * unitSize());
				} else {
					return 0;
				}
			}
		}

	}

	/**
	 * Pad 0 until <code> length </code> byte from position <code> address </code>
	 * @param address
	 * @param length
	 * @throws FlashException
	 */
	private void zeroPadding(int address, int length) throws FlashException {
		int alength = 256;
		byte[] arr = new byte[alength];
		for (int i = 0; i < length; i += alength) {
			if (i + alength > length) {
				alength = length - i;
			}
			// The writes follow the ring modulo, so padding never reaches the backup unit.
			flash.write(address, arr, 0, alength);
			address = (address + alength)
					% (flash.getChipSize() - (BACKUP * unitSize()));
		}
	}

	private int unitSize() throws FlashException {
		if (sectorSaveMode) {
			return flash.getSectorSize();
		} else {
			return flash.getBlockSize();
		}
	}

	private void incrementRead(int position) throws FlashException {
		readPointer = (readPointer + position)
				% (flash.getChipSize() - (BACKUP * unitSize()));
	}

	private void incrementWrite(int position) throws FlashException {
		writePointer = (writePointer + position)
				% (flash.getChipSize() - (BACKUP * unitSize()));
	}

	/**
	 * Checks whether there are none-read data sets (count = 0).
	 * 
	 * @return flash is empty?
	 */
	public synchronized boolean isEmpty() {
		return count == 0;
	}

	private int currentUnit(int position) throws FlashException {
		if (sectorSaveMode) {
			return position / flash.getSectorSize();
		} else {
			return position / flash.getBlockSize();
		}
	}

	/** checks whether header is correct*/
	private boolean isHeaderBufferValid() {
		boolean temp = false;
		int CRC;
		// READ_MARKER is swapped for MARKER only while the CRC is computed and is restored
		// afterwards, so the caller's headerBuffer keeps its marker.
		if (headerBuffer[0] == READ_MARKER) {
			headerBuffer[0] = MARKER;
			temp = true;
		}
		CRC = CRC16.compute(CRC16.POLY_CCITT, headerBuffer, 0, HEADER_LENGTH - 1, 0);
		CRC = (CRC & 0xff) ^ ((CRC >> 8) & 0xff);
		if (temp) {
			headerBuffer[0] = READ_MARKER;
		}
		return (headerBuffer[HEADER_LENGTH - 1] & 0xff) == CRC;
	}

	/** Generates Iterator for moving through data sets */
	public synchronized Iterator<DataSet> iterator() {
		return new Iterator<DataSet>() {

			// The iterator keeps its own offset, but next() removes each set it returns. hasNext
			// compares with the shrinking count.
			private int offset = readPointer;

			private int counter = 0;

			/** Checks whether fewer data sets were read than are stored */
			public synchronized boolean hasNext() {
				return counter < count;
			}

			/** reads data set there where iterator set position */
			public synchronized DataSet next() {
				try {
					return readDataSet();
				} catch (Exception e) {
					// Only the cause is passed on, which is null for the IOExceptions thrown
					// directly here.
					throw new RuntimeException(e.getMessage(), e.getCause());
				}
			}

			/** removes this data set, if it the first one */
			public synchronized void remove() {
				if (counter == 1) {
					try {
						removeDataSet();
						counter = 0;
					} catch (Exception e) {
						throw new RuntimeException("Structure corrupt");
					}
				} else {
					throw new RuntimeException(
							"You are trying to remove a data set which is not the first one.");
				}
			}

			private DataSet readDataSet() throws Exception {
				if (count == 0)
					throw new IOException("Iterator- check was wrong");
				moveItTo(0); // current data set
				DataSet data = read(offset);
				counter++;
				moveItToNext();
				return data;
			}
			/**
			 * Moves offset to the current (0) or next (NEXT) data set.
			 * @param dataSet
			 * @throws Exception
			 */
			private void moveItTo(int dataSet) throws Exception {
				int counter = 0, dataSetTarget = dataSet;
				if (dataSet == NEXT) {
					dataSetTarget = 1;
				} else if (dataSet != 0) {
					throw new IllegalArgumentException("Illegal move");
				}

				while (true) {
					if (offset % unitSize() == 0) {
						/*
						 * Beginning of a unit: skip the unit header.
						 */
						if ((byte) flash.read(offset) == ERASED) {
							if (offset == writePointer) {
								break;
							} else {
								throw new IOException("Structure corrupt");
							}
						}
						if (currentUnit(offset) == currentUnit(writePointer)
								&& offset < writePointer
								&& offset + UNIT_HEADER > writePointer) {
							throw new IOException("structure corrupt");
						}

						offset += UNIT_HEADER;
						if (offset == writePointer) {
							break;
						}
						if ((byte) flash.read(offset - 1) != PADDING && isSectorSaveMode()) {
							flash.write(offset - 1, PADDING);
						}
					}

					listener.readHeader(offset);
					if (UNIT_HEADER != flash.read(offset, headerBuffer, 0, 4)) {
						if (headerBuffer[0] != PADDING && headerBuffer[0] != UNREAD) {
							throw new IOException("Flash structure is corrupt");
						}
					}
					listener.headerRead(offset);

					if (headerBuffer[0] == MARKER || headerBuffer[0] == READ_MARKER) {
						/*
						 * check CRC of the header.
						 */
						if (!isHeaderBufferValid()) {
							throw new IOException("Flash structure is corrupt");
						}
						if (counter != dataSetTarget) {
							int len = DataHelper.getU16LE(headerBuffer, 1)
									+ HEADER_LENGTH + CRC_LENGTH;

							if (len > spaceAvailableUnit(offset)) {
								/*
								 * Active data set length does not fit into a
								 * unit fatal error
								 */
								throw new IOException("Invalid data set length");
							}
							/*
							 * dataset has to be in the "old" unit
							 */
							if (currentUnit(offset) == currentUnit(writePointer)
									&& offset < writePointer
									&& (offset + len) > writePointer) {
								throw new IOException("Flash structure corrupt");
							}
							offset = (offset + len)
									% (flash.getChipSize() - (BACKUP * unitSize()));
							counter++;
							if (writePointer != offset && dataSetTarget != counter) {
								continue;
							}
						}
					} else if (headerBuffer[0] == UNREAD) {
						/*
						 * Erased header is only allowed at the write position.
						 */
						if (offset != writePointer) {
							throw new IOException("Structure corrupt");

						}
					} else if (headerBuffer[0] != PADDING) {
						throw new IOException("Flash structure is corrupt");
					} else {
						/*
						 * found PADDING.
						 */
						if (!isPadded(offset, 10, 0)) {
							throw new IOException("Flash structure corrupt");
						}
						offset = (offset + spaceAvailableUnit(offset))
								% (flash.getChipSize() - (BACKUP * unitSize()));
						/*
						 * if offset and write pointer differ, go on in the
						 * next unit
						 */
						if (writePointer != offset) {
							continue;
						}
					}
					break;
				}
			}
			private void moveItToNext() throws Exception {
				moveItTo(NEXT);
			}
		};

	}

}
