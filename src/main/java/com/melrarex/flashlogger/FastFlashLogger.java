package com.melrarex.flashlogger;

import com.melrarex.driver.flash.Flash;
import com.melrarex.driver.flash.FlashException;
import com.melrarex.misc.CRC16;
import com.melrarex.misc.DataHelper;
import com.melrarex.vm.VM;

import java.util.Iterator;

/**
 * Defines a fast flash logger that uses the flash memory as a ring buffer.
 * The data nodes are sorted from the oldest node (read pointer) to the
 * youngest node (write pointer). Backward traversal is not supported. The
 * sector following the write pointer is always kept erased.
 * 
 * Each node has the following layout:
 * 
 *  +---------------+---------------+---------------+
 *  |    HEADER     |     DATA      |   CHECKSUM    |
 *  +---------------+---------------+---------------+
 *  
 *  HEADER   = marker (1 byte), data length (2 bytes, little endian) and
 *             header checksum (1 byte)
 *  CHECKSUM = CRC16 of the data (2 bytes, little endian)
 *  
 *  Markers: 255 = empty, 127 = node, 63 = removed node, 31 = end of sector
 *  
 *  For this flash logger design the following limitations must be considered:
 *  - Flash memory (chip) size must be a multiple of the flash sector size
 *  - The data set size is limited to flash sector size - header length
 *    - checksum length
 *  - A node never spans a sector boundary
 */
public final class FastFlashLogger implements Iterable<DataSet>
{
    // flash states 
    private static final int MARKER_INVALID        = -1;
    /**
     * Erased flash reads as 0xFF, so an unwritten header position reports this marker.
     */
    private static final int MARKER_EMPTY          = 255; 
    private static final int MARKER_NODE           = 127; 
    private static final int MARKER_REMOVED_NODE   = 63;
    /**
     * Equals 31; written at the write position when the next node does not fit in the rest of the
     * sector.
     */
    private static final int MARKER_END            = 32 - 1;
    
    /**
     * Marker byte, 2-byte little-endian length and a 1-byte header checksum.
     */
    private static final int HEADER_LENGTH         = 4; 
    private static final int CRC_LENGTH            = 2;
                         
    /**
     * Byte offset where the next node is written; the sector after it is kept erased by add.
     */
    private int writePtr;
    /**
     * Offset of the oldest node not marked as removed; equals writePtr when no such node exists.
     */
    private int readPtr;
    
    private Flash flash;
    
    /**
     * Buffer for CRC 
     */
    private byte[] crcBuffer = new byte[CRC_LENGTH];
    
    /**
     * Buffer for header
     */
    private byte[] headerBuffer = new byte[HEADER_LENGTH];
    
    private FlashLoggerListener listener;
    
    public FastFlashLogger(Flash flash) throws FlashException
    {
        // A null listener is replaced by a default listener in the main constructor.
        this(flash, null);
    }
    
    /**
     * Constructor
     * 
     * @param flash Flash memory
     * @param listener Listener or <code>null</code>
     */
    public FastFlashLogger(Flash flash, FlashLoggerListener listener) throws FlashException
    {
        this.flash = flash;
        
        this.listener = listener;
        // Every later listener call assumes a non-null listener, so a default one is put in place
        // here.
        if (this.listener == null) {
            this.listener = new FlashLoggerListener();
        }
        
        // Scans the flash at once, so construction already reads the device and may erase sector
        // 0.
        init();
    }
    
    public Flash getFlash()
    {
        return flash;
    }

    /**
     * Erases flash sector
     * 
     * @param sector Start address of the flash sector
     * 
     * @throws FlashException
     */
    private void eraseSector(int sector) throws FlashException
    {
        // The listener is told before and after the erase, but the busy wait comes only after the
        // second call.
        listener.eraseSector(sector);
        flash.eraseSector(sector);
        listener.sectorErased(sector);
        flash.waitWhileBusy();
    }
    
    /**
     * Erases all sectors
     * 
     * @throws FlashException
     */
    private void eraseSectors() throws FlashException
    {
        // Relies on the chip size being a multiple of the sector size; otherwise the last partial
        // sector is erased beyond the chip.
        for (int sector = 0; sector < flash.getChipSize(); sector += flash.getSectorSize()) {
            eraseSector(sector);
        }
        flash.waitWhileBusy();
    }

    /**
     * Initializes the flash log structure 
     *
     * @throws FlashException 
     */
    private void init() throws FlashException 
    {   
        /*
         * Scan flash to find empty sectors 
         */
        int firstEmptySector = MARKER_INVALID;
        // The last empty sector in address order; with a wrapped log the sector after it holds the
        // oldest data.
        int lastEmptySector = MARKER_INVALID;
        for (int sectorPtr = 0; sectorPtr < flash.getChipSize(); sectorPtr += flash.getSectorSize()) {
            // Only the first byte of each sector is read; a sector counts as empty when its first
            // marker is 0xFF.
            if (readMarker(sectorPtr) == MARKER_EMPTY) {
                if (firstEmptySector < 0) {
                    firstEmptySector = sectorPtr; 
                }
                lastEmptySector = sectorPtr;
            }
        }
        
        /*
         * If no empty sector was found, the flash is assumed to be corrupted.
         * Therefore the first sector is erased. 
         */
        if (firstEmptySector < 0) {
            // With no erased sector the ring has no gap to separate newest from oldest, so sector
            // 0 is erased to create one.
            listener.structureErrorDetected();
            eraseSector(0);
            firstEmptySector = 0;
            lastEmptySector = 0;
            listener.structureErrorRepaired();
        }
        
        /*
         * Reset flash pointers if all sectors are empty 
         */
        if (nextSectorPtr(lastEmptySector) == firstEmptySector) {
            // When stepping one sector past the last empty sector lands on the first empty sector,
            // every sector is empty; for example with 4 sectors all empty, first = 0, last = 3,
            // next(3) = 0.
            writePtr = 0;
            readPtr = 0;
            return; 
        }
        
        /*
         * Search last node 
         */
        writePtr = firstEmptySector;

        // The newest data lies in the sector just before the first empty one, so the scan for the
        // end of the log starts there.
        writePtr = prevSectorBasePtr(writePtr);
        while (true) {
            // Walks node by node until an erased header, an end marker or an invalid header ends
            // the sector.
            int marker = readHeader(writePtr);
            if (marker == MARKER_EMPTY) {
                break;
            }
            
            if (marker == MARKER_REMOVED_NODE || marker == MARKER_NODE) {
                // Removed nodes still take space, so they are skipped by their stored length like
                // live nodes.
                writePtr = nextNodePtr(writePtr);
                continue;
            }
            
            if (marker != MARKER_END) {
                listener.invalidHeader(writePtr, marker);
            }

            // An end marker or an invalid header ends the sector; writing resumes at the next
            // sector's start.
            writePtr = nextSectorBasePtr(writePtr);
            break;
        }
        
        /*
         *  Search first node 
         */
        readPtr = (lastEmptySector + flash.getSectorSize()) % flash.getChipSize();
        // The oldest sector follows the last empty one; the search then moves readPtr to the first
        // node not marked as removed.
        readPtr = findNextNode(MARKER_INVALID, true); 
    }

    private int sectorBasePtr(int ptr) throws FlashException
    {
        // Rounds down to a sector start, e.g. 5000 with 4096-byte sectors gives 4096.
        return ptr - (ptr % flash.getSectorSize());
    }
    
    private int prevSectorPtr(int ptr) throws FlashException
    {
        int result = ptr - flash.getSectorSize();
        // Wraps a negative result around the end of the chip, so sector 0 is followed backward by
        // the last sector.
        while (result < 0) {
            result += flash.getChipSize();
        }
        result %= flash.getChipSize();
        return result;
    }

    private int prevSectorBasePtr(int ptr) throws FlashException
    {
        ptr = prevSectorPtr(ptr);
        ptr = sectorBasePtr(ptr);
        return ptr;
    }
    
    private int nextSectorPtr(int ptr) throws FlashException
    {
        int result = ptr + flash.getSectorSize(); 
        // Wraps to address 0 after the last sector; the result keeps the offset within the sector.
        result %= flash.getChipSize();
        return result;
    }
    
    private int nextSectorBasePtr(int ptr) throws FlashException
    {
        ptr = nextSectorPtr(ptr);
        ptr = sectorBasePtr(ptr);
        return ptr;
    }
    
    private int getSectorFreeSpace(int ptr) throws FlashException
    {
        int sectorSize = flash.getSectorSize();
        // Bytes from ptr to the end of its sector, e.g. 4096 - 4000 = 96; a sector start gives a
        // full sector.
        int free = sectorSize - (ptr % sectorSize);
        return free;
    }
    
    /**
     * Returns the maximum length that a added array can have in bytes.
     * 
     * @return the maximum length in bytes
     * @throws FlashException
     */
    public synchronized int getMaxLength() throws FlashException
    {
        // A node must fit into one sector, e.g. 4096 - 4 - 2 = 4090 bytes of data.
        return flash.getSectorSize() - HEADER_LENGTH - CRC_LENGTH;
    }

    /**
     * Adds the specified data set to the flash.
     * 
     * @param set data set that is copied into the flash
     * @throws FlashException
     */
    public synchronized void add(DataSet set) throws FlashException
    {   
        byte[] buffer = set.getBuffer();
        int offset = set.getOffset();
        int length = set.getLength();
        
        VM.checkArrayParams(buffer, offset, length);
        
        int neededSpace = HEADER_LENGTH + length + CRC_LENGTH;
        // A node never spans sectors, so data larger than one sector minus header and CRC is
        // rejected.
        if (neededSpace > flash.getSectorSize()) {
            throw new IllegalArgumentException("Data to large");
        }
        
        int sectorFreeSpace = getSectorFreeSpace(writePtr);
        if (sectorFreeSpace < neededSpace) {
            // Writes the one-byte end marker so readers jump to the next sector instead of parsing
            // the rest as nodes.
            flash.write(writePtr, MARKER_END);
            // The modulo wraps to address 0 when the last sector was filled.
            writePtr = (writePtr + sectorFreeSpace) % flash.getChipSize();   
        }
        
        /*
         * Check if write pointer is at beginning of new sector. 
         * If so, erase the following sector and adjust read pointer if necessary.
         */
        if ((writePtr % flash.getSectorSize()) == 0) {
            int nextSectorPtr = nextSectorPtr(writePtr);
            flash.eraseSector(nextSectorPtr);
            flash.waitWhileBusy();
            // If the erased sector held the read position, its nodes are gone and reading moves on
            // to the sector after it.
            if (nextSectorPtr == sectorBasePtr(readPtr)) {
                readPtr = nextSectorBasePtr(readPtr);
            }
        }
        
        headerBuffer[0] = MARKER_NODE;
        DataHelper.set16LE(headerBuffer, 1, length);
        int crc = CRC16.compute(CRC16.POLY_CCITT, headerBuffer, 0, HEADER_LENGTH - 1, 0/*InitVal*/);
        // The 16-bit header CRC is folded into one byte by XOR of its high and low bytes;
        // isHeaderValid checks the same folding.
        headerBuffer[HEADER_LENGTH - 1] = (byte)((crc & 0x00FF) ^ ((crc >> 8) & 0x00FF));
        
        // Header, data and CRC are written in this order; each write advances writePtr past what
        // was just written.
        flash.write(writePtr, headerBuffer, 0, HEADER_LENGTH);
        writePtr += HEADER_LENGTH;
        flash.write(writePtr, buffer, offset, length);
        writePtr += length;

        int dataCrc = CRC16.compute(CRC16.POLY_CCITT, buffer, offset, length, 0/*InitVal*/);
        DataHelper.set16LE(crcBuffer, 0, dataCrc);
        flash.write(writePtr, crcBuffer, 0, CRC_LENGTH);
        writePtr += CRC_LENGTH;
        
        // A node ending exactly at the chip end leaves writePtr equal to the chip size; this wraps
        // it to 0.
        writePtr %= flash.getChipSize();
    }

    private int readMarker(int ptr) throws FlashException
    {
        listener.readMarker(ptr);
        int marker = flash.read(ptr);
        listener.markerRead(marker);
        return marker;
    }

    private boolean isHeaderValid(int ptr) throws FlashException
    {
        /*
         * A removed node has the marker 0x3F instead of 0x7F, but its header
         * checksum was computed with 0x7F.
         * Thus, temporarily replace the marker by 0x7F for CRC calculation.
         */
        byte marker = headerBuffer[0];
        if (marker != MARKER_NODE && marker != MARKER_REMOVED_NODE) {
            return false;
        }
        // The marker byte is restored after the check, so the caller still sees the removed marker
        // in headerBuffer.
        headerBuffer[0] = MARKER_NODE;
        
        int crc = CRC16.compute(CRC16.POLY_CCITT, headerBuffer, 0, HEADER_LENGTH - 1, 0/*InitVal*/);
        boolean crcOk = (headerBuffer[HEADER_LENGTH - 1] & 0x00FF) == ((crc & 0x00FF) ^ (((crc >> 8) & 0x00FF)));
        
        int length = DataHelper.getU16LE(headerBuffer, 1);
        length += HEADER_LENGTH + CRC_LENGTH;
        int free = getSectorFreeSpace(ptr);
        // A length running past the end of the sector marks the header invalid even when its
        // checksum matches.
        boolean validLength = length <= free;
        
        headerBuffer[0] = marker;
        
        return crcOk && validLength;
    }
    
    /**
     * Reads marker and header information at pointed position.
     * If a complete header fits into the sector, it is stored in the
     * headerBuffer. 
     * If the position holds a node with an invalid header, or it cannot be
     * read, MARKER_INVALID is returned.
     * 
     * @param ptr Start position to read 
     * @return marker at the position or MARKER_INVALID
     * @throws FlashException
     */
    private int readHeader(int ptr) throws FlashException
    {
        listener.readHeader(ptr);
        
        int marker = MARKER_INVALID;
        
        // A full header only fits when at least 4 bytes remain in the sector; otherwise only the
        // marker byte is read.
        if (getSectorFreeSpace(ptr) >= HEADER_LENGTH) {
            if (HEADER_LENGTH == flash.read(ptr, headerBuffer)) {
                marker = headerBuffer[0] & 0x00FF;
                boolean isNode = marker == MARKER_NODE || marker == MARKER_REMOVED_NODE;
                if (isNode && !isHeaderValid(ptr)) {
                    marker = MARKER_INVALID;
                }
            }
        }
        else {
            marker = readMarker(ptr);
            // A node marker with fewer than 4 bytes left in the sector cannot be a whole node, so
            // it is reported as invalid.
            boolean invalidNode = marker == MARKER_NODE || marker == MARKER_REMOVED_NODE; 
            if (invalidNode) {
                marker = MARKER_INVALID;
            }
        }
        
        listener.headerRead(ptr);
        
        return marker;
    }
    
    private int nextNodePtr(int ptr) throws FlashException
    {
        // Uses the length left in headerBuffer by the last readHeader, so a header must be read at
        // ptr just before.
        int length = DataHelper.getU16LE(headerBuffer, 1);
        ptr += HEADER_LENGTH + length + CRC_LENGTH;
        ptr %= flash.getChipSize();
        return ptr;
    }
    
    /**
     * Marks node as removed by overwriting the node marker by MARKER_REMOVED_NODE
     * 
     * @param ptr The already valid read position of the node to be removed.
     * @throws FlashException
     */
    private void markAsRemoved(int ptr) throws FlashException
    {
        // Re-reading the header checks the position and fills headerBuffer before the marker byte
        // is overwritten.
        int marker = readHeader(ptr);
        
        if (marker == MARKER_NODE) {
            // Writing 63 over 127 only clears bits, so it works on flash without erasing the
            // sector.
            flash.write(ptr, MARKER_REMOVED_NODE);
            if (ptr == readPtr) {
                // Removing the oldest live node moves the read position on to the next live node.
                readPtr = findNextNode(MARKER_INVALID, true);
            }
        }
        else if (marker != MARKER_REMOVED_NODE) {
            // Removing a node that is already removed does nothing; any other content at the
            // position is rejected.
            throw new IllegalArgumentException();
        }
    }
    
    private int ptrDistance(int from, int to) throws FlashException
    {
        int result = 0;
        if (from <= to) {
            result = to - from;
        }
        else {
            // Distance forward across the chip end, e.g. chip 8192, from 8000 to 100 gives 292.
            result = flash.getChipSize() - from + to;
        }
        return result;
    }

    /**
     * Returns the pointer to start the search from. 
     * 
     * If removed nodes are skipped, this is the read pointer. Otherwise the
     * oldest non empty sector behind the write pointer is used, so that
     * removed nodes before the read pointer are found, too.
     * 
     * @param skipRemoved Returns first node that is not removed.
     * @return start pointer
     * @throws FlashException
     */
    private int getFirstPtr(boolean skipRemoved) throws FlashException {
    	int result = readPtr;
    	if (!skipRemoved) {
        	// try to adjust the first node, that is in the oldest log page.
        	int firstNodePtr = nextSectorBasePtr(writePtr);
        	// The sector after the write pointer's next sector is checked first, since that next
        	// sector is the one kept erased.
        	int secondNodePtr = nextSectorPtr(firstNodePtr);
        	int numPages = flash.getChipSize() / flash.getSectorSize();
    		// Checks at most numPages - 1 sectors; if all are empty, the read pointer stays the
    		// start.
    		for (int i = 1; i < numPages; i++) {
        		if (readMarker(secondNodePtr) != MARKER_EMPTY) {
        			// return the first sector with data i.e. the oldest sector.
        			result = secondNodePtr;
        			break;
        		}
        		secondNodePtr = nextSectorPtr(secondNodePtr);
        	}
    	}
    	return result;
    }
    
    /**
     * Searches the next node after the start pointer.
     * 
     * @param startPtr    Start pointer, or MARKER_INVALID to search from 
     *                    the first pointer.
     * @param skipRemoved Returns first node that is not removed.
     * @return Position of next node or write pointer.
     * @throws FlashException
     */
    private int findNextNode(int startPtr, boolean skipRemoved) throws FlashException
    {
    	int firstPtr = startPtr;
        // A negative start means searching from the first position; only such searches update
        // readPtr.
        if (startPtr < 0) {
			startPtr = getFirstPtr(skipRemoved);
        }
        
        /*
         * Do not search more than distance between startPtr <--> writePtr,
         * so that the search stops when the write pointer is reached or
         * passed.
         */
        int maxDistance = ptrDistance(startPtr, writePtr);
        
        // The second bound stops the walk once it passes writePtr across the chip end, where the
        // distance would grow again.
        while (ptrDistance(startPtr, writePtr) > 0 && ptrDistance(startPtr, writePtr) <= maxDistance) {
            int marker = readHeader(startPtr);
            if (marker != MARKER_NODE && marker != MARKER_REMOVED_NODE) {
                if (marker != MARKER_END) {
                    listener.invalidHeader(startPtr, marker);
                }
                // A non-node header means nothing more in this sector; the search moves to the
                // next sector start.
                startPtr = nextSectorBasePtr(startPtr); 
                continue;
            }
            // A given start position is itself skipped, so iterating from the last returned node
            // moves forward.
            if (startPtr != firstPtr && (marker == MARKER_NODE || !skipRemoved)) {
            	if (firstPtr < 0 && (marker == MARKER_NODE)) {
            		readPtr = startPtr;
            	}
                return startPtr;
            }
            startPtr = nextNodePtr(startPtr);
        }
        if (firstPtr < 0) {
    		// No live node found: readPtr equal to writePtr signals an empty log.
    		readPtr = writePtr;
        }
        return writePtr;
    }

    private DataSet readDataSet(int ptr) throws FlashException
    {
        int marker = readHeader(ptr);
        if (marker != MARKER_NODE && marker != MARKER_REMOVED_NODE) {
            // Read failures here are raised unchecked, unlike the FlashException of the flash
            // calls.
            throw new RuntimeException("Invalid node header at: " + ptr);
        }
        
        int length = DataHelper.getU16LE(headerBuffer, 1);
        byte[] data = new byte[length];
        if (length != flash.read(ptr + HEADER_LENGTH, data)) {
            throw new RuntimeException("Flash structure is corrupt");
        }
        if (flash.read(ptr + HEADER_LENGTH + length, crcBuffer, 0, CRC_LENGTH) != CRC_LENGTH) {
            throw new RuntimeException("Flash structure is corrupt");
        }
        // A checksum mismatch does not throw; the data set is returned and flagged through
        // checksumOk.
        boolean checksumOk =
                DataHelper.getU16LE(crcBuffer, 0) == CRC16.compute(CRC16.POLY_CCITT, data, 0);
        return new DataSet(data, checksumOk, ptr);
    }
    
    public synchronized DataSet peek() throws FlashException
    {
        // Re-searches from the read position so nodes removed by other means are skipped.
        readPtr = findNextNode(MARKER_INVALID, true); 
        if (readPtr != writePtr) {
            return readDataSet(readPtr);
        }
        return null;
    }
    
    /**
     * Reads the next data set from the flash and marks it as removed.
     * 
     * @return <code>DataSet</code> or <code>null</code> when all data was read.
     * @throws FlashException
     */
    public synchronized DataSet read() throws FlashException
    {
        DataSet result = peek();
        if (result != null) {
            // peek left readPtr at the returned node, so that node is the one marked as removed.
            markAsRemoved(readPtr);
        }
        return result;
    }
    
    /**
     * Removes data set on read position 
     * 
     * @return <code>true</code> if data set was removed
     *         <code>false</code> no data set was available
     */
    public synchronized boolean remove() throws FlashException
    {
        // Repositions first so that only a node not already removed is marked.
        readPtr = findNextNode(MARKER_INVALID, true);
        if (readPtr != writePtr) {
            markAsRemoved(readPtr);
            return true;
        }
        return false;
    }
    
    /**
     * Removes data set at position 
     * 
     * @param pos Position of data set that should be removed
     */
    public synchronized void removeAt(int pos) throws FlashException
    {
    	// Any in-range position is accepted; markAsRemoved rejects positions not holding a valid
    	// node header.
    	if (pos >= 0 && pos < flash.getChipSize()) {
    		markAsRemoved(pos);
    	} else {
    		throw new IllegalArgumentException();
    	}
    }
    
    /**
     * Counts the number of data sets
     * 
     * @param limit limit of data sets to count (or -1 to count all)  
     * @return number of data sets in flash
     */
    public synchronized int count(int limit) throws FlashException
    {
        int count = 0;
        
        int startPtr = MARKER_INVALID;
        while (true) {
            // A negative limit never stops the count early.
            if (limit >= 0 && count >= limit) {
                break;
            }
            
            // Each call continues from the node found last, so every live node is counted once.
            startPtr = findNextNode(startPtr, true); 
            if (startPtr == writePtr) {
                break;
            }
            
            count += 1;
        }
        
        return count;
    }
    
    public synchronized int count() throws FlashException
    {
        return count(-1);
    }
    
    /**
     * Checks if there is no data set in the flash
     * 
     * @return <code>true</code> if the flash contains no data set
     */
    public synchronized boolean isEmpty() throws FlashException
    {
        // Stops after one node, so checking for emptiness does not walk the whole log.
        return count(1) == 0;
    }
    
    /**
     * Erases all data sets
     * 
     * @throws FlashException
     */
    public synchronized void erase() throws FlashException
    {
        eraseSectors();
        // After a full erase, init finds every sector empty and resets both pointers to 0.
        init();
    }
    
    /**
     * Returns the free space between write pointer and read pointer, minus
     * one sector.
     * 
     * @return number of free bytes
     * @throws FlashException
     */
    public synchronized int getFreeSpace() throws FlashException
    {
        // The sector after the write pointer is always kept erased
        int used = writePtr - readPtr;
        if (used >= 0) {
            // Ring not wrapped: free space is the chip minus used bytes minus the erased spare
            // sector, e.g. 8192 - 1000 - 4096 = 3096.
            return flash.getChipSize() - used - flash.getSectorSize();
        }
        
        // With the write pointer behind the read pointer, free space is the gap between them minus
        // the spare sector.
        return -used - flash.getSectorSize();
    }
    
    /**
     * Returns <code>true</code> if a data set of the given length fits into 
     * the free space available.
     *  
     * @param length Length of the data
     * @return <code>true</code> if the data set fits into the free space
     * @throws FlashException 
     */
    public synchronized boolean fitsInto(int length) throws FlashException
    {
    	int lengthNeeded = HEADER_LENGTH + CRC_LENGTH + length;
        // Also requires the node to fit into one sector, since add rejects larger nodes.
        return (getFreeSpace() >= lengthNeeded &&
        	lengthNeeded <= flash.getSectorSize());
    }
    
    /**
     * Returns an iterator over all data sets that are not marked as removed.
     * 
     * @return an iterator over the data sets
     */
    @Override
	public synchronized Iterator<DataSet> iterator() {
    	return iterator(true);
    }
    
    /**
     * Returns an iterator over the data sets.
     * 
     * @param skipRemoved <code>true</code> if data sets marked as removed shall
     *        not be returned.
     * @return an iterator over the data sets
     */
    public synchronized Iterator<DataSet> iterator(final boolean skipRemoved) {
        return new Iterator<DataSet>() {
            // rp is the last returned node; MARKER_INVALID before the first call makes the search
            // start at the first position.
            int rp = MARKER_INVALID;
            int nextRp = MARKER_INVALID;
            
            boolean isNextNode() throws FlashException {
                if (nextRp == MARKER_INVALID) {
                    // Caches the next position so hasNext and next do not search the flash twice.
                    nextRp = findNextNode(rp, skipRemoved);
                }
                // Ends when the search finds no later node and returns writePtr.
                return nextRp != rp && nextRp != writePtr;
            }
            
            @Override
            public boolean hasNext() {
                synchronized (FastFlashLogger.this) {
                    try {
						return isNextNode();
					} 
                    catch (FlashException e) {
                    	// Iterator methods cannot throw checked exceptions, so flash errors are
                    	// rethrown unchecked.
                    	throw new IllegalStateException();
					}
				}
            }
            
            @Override
            public DataSet next()  {
                synchronized (FastFlashLogger.this) {
                    try {
                        if (!isNextNode()) {
                            // Returns null instead of throwing NoSuchElementException when no node
                            // is left.
                            return null;
                        }
                        DataSet result = readDataSet(nextRp);
                        rp = nextRp;
                        nextRp = MARKER_INVALID;
                        return result;
                    } catch (FlashException e) {
                    	throw new RuntimeException(e);
                    }
                }
            }
            
            @Override
            public void remove() {
                synchronized (FastFlashLogger.this) {
                    try {
                        // remove needs a previous next call; a second remove on the same node does
                        // nothing.
                        if (rp == MARKER_INVALID) {
                            throw new IllegalStateException();
                        }
                        
                        markAsRemoved(rp);
                    } catch (FlashException e) {
                    	throw new RuntimeException(e);
                    }
                }
            }
        };
    }

    /**
     * Prints the header memory map.
     * E=empty, R=removed node, D=node, L=END of sector, ?=invalid
     * 
     * @throws FlashException
     */
    public void debugPrint() throws FlashException
    {
        System.out.println("WP:" + writePtr + " RP:" + readPtr);
        // Reads every header in the flash without holding the logger lock.
        for (int basePtr = 0; basePtr < flash.getChipSize(); basePtr += flash.getSectorSize()) {
            int sectorIndex = basePtr / flash.getSectorSize();
            if (sectorIndex < 10) {
                System.out.print('0');
            }
            if (sectorIndex < 100) {
                System.out.print('0');
            }
            System.out.print(sectorIndex);
            System.out.print(": ");
            
            int ptr = basePtr;
            while (true) {
                int marker = readHeader(ptr);
                if (marker == MARKER_EMPTY) {
                    System.out.print("E ");
                    break;
                }
                if (marker == MARKER_REMOVED_NODE) {
                    System.out.print("R ");
                    ptr = nextNodePtr(ptr);
                }
                else if (marker == MARKER_NODE) {
                    System.out.print("D ");
                    ptr = nextNodePtr(ptr);
                }
                else if (marker == MARKER_END) {
                    System.out.print("L ");
                    break;
                }
                else {
                    System.out.print("? ");
                    break;
                }
                
                // Stop when the next node lies in another sector
                if ((ptr / flash.getSectorSize()) != sectorIndex) {
                    break;
                }
            }
            System.out.println();
        }
    }
}
