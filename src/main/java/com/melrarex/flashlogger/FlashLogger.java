package com.melrarex.flashlogger;

import com.melrarex.driver.flash.Flash;
import com.melrarex.driver.flash.FlashException;
import com.melrarex.misc.CRC16;
import com.melrarex.misc.DataHelper;
import com.melrarex.vm.VM;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Data Sets are stored onto the flash memory in an appending manner. 
 * 
 * Each data set consists of a header (marker 111, data length as 2 bytes
 * little endian and a 1 byte header checksum), the data and a 2 byte CRC of
 * the data. The erased flash (0xFF) behind the last data set marks the end
 * of the data.
 * 
 *  Data Sizes are limited to 65535 byte.
 */
public final class FlashLogger 
{
    /**
     * A different marker from the ring-buffer logger's node marker 127.
     */
    private static final byte MARKER_DATASET  = (byte)0x6F; // == 111;
    
    private static final byte MARKER_ERASED   = (byte)0xFF; // == 255
    
    private static final int HEADER_LENGTH   = 4; 
    
    private static final int CRC_LENGTH      = 2;
    
    private static final int MAX_DATASET_SIZE = 0xFFFF;
    
    /*
     * Control values for moveTo operation.
     */
    
    /**
     * Values greater than or equal to 0 represent the zero based index of 
     * the dataset in the flash.<br />
     *     
     * Negative control values for moveTo operations: 
     */
    public static final int NEXT = -2;
    /**
     * Stands for no index, so moveTo walks to the erased flash after the last data set.
     */
    public static final int END  = -1;
    
    /**
     * Byte offset of the current position; new data sets are written here.
     */
    private int currentOffset;
    
    /**
     * Zero-based index of the data set at currentOffset.
     */
    private int count;

    private Flash flash;
    
    /**
     * Buffer for CRC 
     */
    private byte[] crcBuffer    = new byte[CRC_LENGTH];
    
    /**
     * Buffer for header
     */
    private byte[] headerBuffer = new byte[HEADER_LENGTH];
    
    private FlashLoggerListener listener = new FlashLoggerListener();

    
    public FlashLogger(Flash flash)
    {
        this.flash = flash;
    }
    
    public Flash getFlash()
    {
        return flash;
    }
    public synchronized void setlistener(FlashLoggerListener listener)
    {
        // A null listener is replaced by a default one, so listener calls never see null.
        if (listener == null) {
            listener = new FlashLoggerListener();
        }
        
        this.listener = listener;
    }
    
    /**
     * Moves to a specific dataset in the log. See the special
     * position values END and NEXT.<br /><br />
     * 
     * In case of a error (e.g.: index is larger than count) 
     * the reading position is adjusted to END. 
     * 
     * @see #END
     * @see #NEXT
     * 
     * @param index of the data set (zero based) or special position 
     *        constants.
     * 
     * @throws Exception
     */
    public synchronized void moveTo(int index) throws Exception
    {
        int idx = 0;
        int offset = 0;
        // NEXT goes on from the current position, one data set further, instead of rescanning from
        // 0.
        if (index == NEXT) {
            idx = count;
            offset = currentOffset;
            index = idx + 1;
        } else {
            // Every other index rescans from offset 0; END (-1) never matches an index, so the
            // walk runs to the end.
            currentOffset = offset;
            count = idx;
        }
        
        // run through DataSets
        while (true) {
            
            listener.readHeader(offset);
            // A short read means the end of the flash was reached.
            if (HEADER_LENGTH != flash.read(offset, headerBuffer, 0, HEADER_LENGTH)) {
                // end of flash 
                break;
            }
            listener.headerRead(offset);
            
            if (headerBuffer[0] != MARKER_DATASET) {
                // Anything other than a data set marker or erased flash means the structure cannot
                // be followed.
                if (headerBuffer[0] != MARKER_ERASED) {
                    // invalid data in header, FLASH is corrupt
                    throw new IOException("Flash structure is corrupt");
                }
                // end of DataSets
                break;
            }
            
            if (!isHeaderBufferValid()) {
                throw new IOException("Flash structure is corrupt");
            }

            // The position stops at the start of the requested data set, before its header is
            // skipped.
            if (idx == index) {
                // requested position is reached
                break;
            }
            
            // Skips the whole data set: header, data length from the header, and CRC.
            offset += HEADER_LENGTH + DataHelper.getU16LE(headerBuffer, 1) + CRC_LENGTH;
            
            idx += 1;
            
            // The end of the last good data set, where repair() cuts when the next one is corrupt.
            currentOffset = offset;
            count = idx;
        }
        
        currentOffset = offset;
        count = idx;
    }
    
    /**
     * Moves to the next dataset. Alias for moveTo(NEXT).
     * @throws Exception
     */
    public synchronized void moveToNext() throws Exception 
    {
        moveTo(NEXT);
    }
    
    /**
     * Alias for moveTo(END). Moves to the end position of 
     * the log.
     * 
     * @throws Exception
     */
    public synchronized void moveToEnd() throws Exception {
        moveTo(END);
    }
    
    /**
     * Alias for moveTo(0).
     * 
     * @throws Exception
     */
    public synchronized void moveToFirst() throws Exception 
    {
        moveTo(0);
    }
    
    /**
     * Adds the specified data set to the flash. The data of the data set
     * can be cleared after execution.
     * 
     * @param dataSet data set that is copied into the flash
     * @throws Exception
     */
    public synchronized void writeDataSet(DataSet dataSet) throws Exception
    {   
        byte[] buffer = dataSet.getBuffer();
        int offset = dataSet.getOffset();
        int length = dataSet.getLength();
        
        // The header stores the length in 2 bytes, so at most 65535 bytes can be written.
        if (length > MAX_DATASET_SIZE)
        {
            throw new IllegalArgumentException("Dataset to large");
        }

        // Invalid array parameters make the call return without writing.
        if (!VM.checkArrayParams(buffer, offset, length)) {
            return;
        }
        
        if (!fitsInto(length)) 
        {
        	throw new IOException("The data do not fit into the flash");
        }

        // Writing is allowed only onto erased flash, so the position must point behind the last
        // data set.
        if ((byte)flash.read(currentOffset) != MARKER_ERASED) {
            throw new IOException("The flash at the current position is not erased");
        }
        
        headerBuffer[0] = MARKER_DATASET;
        DataHelper.set16LE(headerBuffer, 1, length);
        int crc = CRC16.compute(CRC16.POLY_CCITT, headerBuffer, 0, HEADER_LENGTH - 1,
                0 /* InitVal */);
        // The 16-bit CRC is folded to one byte by XOR of its high and low bytes, as
        // isHeaderBufferValid expects.
        headerBuffer[HEADER_LENGTH - 1] = (byte)((crc & 0x00FF) ^ ((crc >> 8) & 0x00FF));
        
        flash.write(currentOffset, headerBuffer, 0, HEADER_LENGTH);
        currentOffset += HEADER_LENGTH;
        flash.write(currentOffset, buffer, offset, length);
        currentOffset += length;

        int dataCrc = CRC16.compute(CRC16.POLY_CCITT, buffer, offset, length, 0 /* InitVal */);
        DataHelper.set16LE(crcBuffer, 0, dataCrc);
        flash.write(currentOffset, crcBuffer, 0, CRC_LENGTH);
        currentOffset += CRC_LENGTH;
        
        // count tracks the data set index at currentOffset, which now points behind the new set.
        count += 1;
    }
    
    /**
     * This method checks the integrity of headerBuffer using crc16-ccitt.
     * 
     * @return <code>true</code> if headerBuffer is valid 
     *         <code>false</code> otherwise
     */
    private boolean isHeaderBufferValid()
    {
        int crc = CRC16.compute(CRC16.POLY_CCITT, headerBuffer, 0, HEADER_LENGTH - 1,
                0 /* InitVal */);
        return (headerBuffer[HEADER_LENGTH - 1] & 0x00FF) == ((crc & 0x00FF) ^ (((crc >> 8) & 0x00FF)));
    }
    
    /**
     * Reads the next data set from the log and returns it.
     * 
     * @see DataSet
     * @return the next data set or null if end of the log is reached
     * @throws Exception
     */
    public synchronized DataSet readDataSet() throws Exception 
    {
        // The local copy keeps the start offset for the returned DataSet while the field is
        // advanced.
        int currentOffset = this.currentOffset;
        
        if (HEADER_LENGTH != flash.read(currentOffset, headerBuffer)) {
            // end of DataSets
            return null;
        }
        
        if (headerBuffer[0] != MARKER_DATASET) {
            if (headerBuffer[0] != MARKER_ERASED) {
                // invalid data in header, FLASH is corrupt
                throw new IOException("Flash structure is corrupt");
            }
            // end of DataSets
            return null;
        }
        
        if (!isHeaderBufferValid()) {
            throw new IOException("Flash structure is corrupt");
        }
        
        int length = DataHelper.getU16LE(headerBuffer, 1);
        byte[] data = new byte[length];
        if (flash.read(currentOffset + HEADER_LENGTH, data) != length) {
            throw new IOException("Flash structure is corrupt");
        }
        if (flash.read(currentOffset + HEADER_LENGTH + length, crcBuffer, 0, CRC_LENGTH) != CRC_LENGTH) {
            throw new IOException("Flash structure is corrupt");
        }
        // A data CRC mismatch does not throw; the set is returned with its ok flag cleared.
        boolean checksumOk =
                DataHelper.getU16LE(crcBuffer, 0) == CRC16.compute(CRC16.POLY_CCITT, data, 0);
        
        this.count += 1;
        this.currentOffset += length + HEADER_LENGTH + CRC_LENGTH;
        
        return new DataSet(data, checksumOk, currentOffset);
    }

    /**
     * Returns the index of the current position
     * 
     * @return index of the current data set position
     */
    public synchronized int getCount()
    {
    	return count;
    }

    /**
     * Erases all data sets
     * 
     * @throws Exception
     */
    public synchronized void reset() throws Exception
    {
        flash.eraseChip();
        flash.waitWhileBusy();
        currentOffset = 0;
        count = 0;
    }
    
    public synchronized void close() throws Exception
    {
    }
    
    private void eraseSectors(int start, int end) throws FlashException
    {
        int sectorSize = flash.getSectorSize();
        // Starts at the sector holding start and includes the sector starting at end.
        for (int p = start - start % sectorSize; p <= end; p += sectorSize) {
            listener.eraseSector(p);
            flash.eraseSector(p);
            listener.sectorErased(p);
        }
    }
    
    private void copyFirstSectorBytes(int srcOffset, int dstOffset, int size) throws FlashException
    {

        int sectorSize = flash.getSectorSize();
        
        // Both offsets are rounded down to sector starts, so size bytes from the start of the
        // source sector are copied.
        srcOffset = srcOffset - (srcOffset % sectorSize);
        dstOffset = dstOffset - (dstOffset % sectorSize);
        
        /*
         *  Erase destination sectors
         */
        eraseSectors(dstOffset, dstOffset);
        
        /*
         *  Copy data 
         */
        listener.copyData(srcOffset, dstOffset, size);
        
        // Copies in blocks of 256 bytes; the last block holds the rest, e.g. size 600 gives 256,
        // 256 and 88.
        int blockSize = 256;
        byte[] buffer = new byte[blockSize];
        
        
        for (int p = 0; p < size; p += blockSize) {
            
            int len = blockSize;
            if (p + len > size) {
                len = size - p;
            }
            
            listener.copyData(srcOffset + p, dstOffset + p, len);
            flash.read(srcOffset + p, buffer, 0, len);
            flash.write(dstOffset + p, buffer, 0, len);
            listener.dataCopied(srcOffset + p, dstOffset + p, len);
        }
        
        listener.dataCopied(srcOffset, dstOffset, size);
    }
  
    public synchronized void repair() throws Exception
    {
            
        try {
            /*
             * Current position setup? 
             */
            moveToEnd();
            
        } catch (Exception e) {
            
            int flashSize = flash.getChipSize(); 
            int sectorSize = flash.getSectorSize();
            
            // On a sector boundary the rest of the flash from the failure point is simply erased.
            if (currentOffset % sectorSize == 0) {
                
                eraseSectors(currentOffset, flashSize - sectorSize);
                
            } else {
                
                // The repair needs the following sector as scratch space.
                if (currentOffset + sectorSize > flashSize) {
                    throw new RuntimeException("No empty flash sector available");
                }
                
                // Bytes of good data in front of the failure point in its sector.
                int shiftSize = currentOffset % sectorSize;
                
                // The good bytes are copied to the next sector, then back after their own sector
                // is erased, which drops the rest of that sector.
                copyFirstSectorBytes(currentOffset, currentOffset + sectorSize, shiftSize);
                copyFirstSectorBytes(currentOffset + sectorSize, currentOffset, shiftSize);
                
                // Erases every sector after the repaired one up to the last sector of the chip.
                eraseSectors(currentOffset + sectorSize, flashSize - sectorSize);
            }
        }
    }
    
    public int getCurrentOffset()
    {
        return currentOffset;
    }
    
    /**
     * Returns number of free bytes at the end of the flash.
     * 
     * @return number of free bytes
     * @throws FlashException
     */
    public int spaceAvailable() throws FlashException
    {
        // Bytes from the current position to the end of the chip; exact only when the position is
        // at the end of the log.
        return flash.getChipSize() - currentOffset;
    }
    
    /**
     * Returns <code>true</code> if a data set of the given length fits into the 
     * free space at the end of the flash.
     *  
     * @param length Length of the data
     * @return <code>true</code> if the data set fits into the free space at
     *         the end of the flash.
     * @throws FlashException 
     */
    public boolean fitsInto(int length) throws FlashException
    {
        return spaceAvailable() >= HEADER_LENGTH + CRC_LENGTH + length;
    }
    
    /**
     * Prints the data contained in all valid data sets followed by a new
     * line for each of them. The data sets can be separated by
     * their data set number.
     * 
     * @param out the output stream 
     * @throws Exception
     */
    public synchronized void dump(PrintStream out) throws Exception
    {
        int setNumber = 0;
        // Restarts at the first data set, so the current position is left at the end of the log
        // afterwards.
        moveToFirst();
        DataSet dataSet = null;
        StringBuilder sb = new StringBuilder();
        while((dataSet = readDataSet())!= null){
            sb.setLength(0);
            if (dataSet.isOk()) {
                byte[] buffer = dataSet.getBuffer();
                sb.append(setNumber);
                sb.append(' ');
                // Prints the buffer length, which may differ from the data length printed in hex
                // below.
                sb.append(buffer.length);
                sb.append(':');
                sb.append(' ');
                int length = dataSet.getLength();
                for (int i = 0; i < length; i++) {
                    String s = Integer.toHexString(buffer[i] & 0xFF);
                    if (s.length() == 1) {
                        sb.append('0');
                    }
                    sb.append(s);
                }
                out.println(sb.toString());
            }
            // Data sets with a bad checksum are not printed but still use up a number.
            setNumber += 1;
        }
    }
    
}
