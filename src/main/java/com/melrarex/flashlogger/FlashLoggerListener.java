package com.melrarex.flashlogger;

/**
 * Listener (observer) for FlashLogger actions.
 * Derived classes may override the provided actions they are interested in.
 */
public class FlashLoggerListener {
	/**
	 * Called when the FlashLogger is read or written.
	 */
	public void flashLoggerAction() {
	}

	/**
	 * Called before reading a marker.
	 * @param address The address where the marker will be read from.
	 */
	public void readMarker(int address) {
		// Every callback forwards here, so a subclass that overrides only flashLoggerAction sees
		// all events; an override of a specific callback must call super to keep that.
		flashLoggerAction();
	}
	
	/**
	 * Called after reading a marker.
	 * @param marker The marker that has been read.
	 */
	public void markerRead(int marker) {
		flashLoggerAction();
	}

	/**
	 * Called before reading an header.
	 * @param address The address where the header will be read from.
	 */
	public void readHeader(int address) {
		flashLoggerAction();
	}
	
	/**
	 * Called after reading a header.
	 * @param header The header that has been read.
	 */
	public void headerRead(int header) {
		flashLoggerAction();
	}

	/**
	 * Called before erasing a flash memory sector.
	 * @param address The address of the sector to be erased.
	 */
	public void eraseSector(int address) {
		flashLoggerAction();
	}
	
	/**
	 * Called after erasing a flash memory sector.
	 * @param address The address of the sector that has been erased.
	 */
	public void sectorErased(int address) {
		flashLoggerAction();
	}

	/**
	 * Called before copying data from one position to another in the flashlogger.
	 * @param srcAddr The source address of the data to be copied.
	 * @param tgtAddr The target address where the data will be copied to.
	 * @param nbytes The number of bytes to be copied.
	 */
	public void copyData(int srcAddr, int tgtAddr, int nbytes) {
		flashLoggerAction();
	}

	/**
	 * Called after copying data from one position to another in the flashlogger.
	 * @param srcAddr The source address where the data has been copied from.
	 * @param tgtAddr The target address where the data has been copied to.
	 * @param nbytes The number of bytes that have been copied.
	 */
	public void dataCopied(int srcAddr, int tgtAddr, int nbytes) {
		flashLoggerAction();
	}

	/**
	 * Called when an ill-formatted position has been detected in the FlashLogger during initialization,
	 * implying that the given Logger region is in an undefined state.
	 * This action may be skipped if <code>eraseMismatches</code> has been set, in which case the
	 * faulty part of the logger will be erased.
	 */
	public void structureErrorDetected() {
		// Like the other callbacks, the default does nothing but report a generic action, so the
		// error goes unnoticed unless a subclass overrides this.
		flashLoggerAction();
	}

	/**
	 * Called after an ill-formatted position has been detected in the FlashLogger during initialization,
	 * implying that the given Logger region was in an undefined state.
	 * The damaged part of the logger was successfully restored to a defined state.
	 */
	public void structureErrorRepaired() {
		flashLoggerAction();
	}

	/**
	 * Called when an invalid header has been found in the flashlogger.
	 * @param address The address where the invalid header was found at.
	 * @param header The invalid header's value that was found.
	 */
	public void invalidHeader(int address, int header) {
		// Both the address and the rejected header value are passed, so a listener can log where
		// the check failed.
		flashLoggerAction();
	}
}
