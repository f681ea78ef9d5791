package com.melrarex.crypt;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Buffer consisting of a list of byte arrays (chunks).
 * <p>
 * Note: All methods are synchronized.
 * </p>
 */
public class ChunkBuffer implements Iterable<byte[]> {

	protected ArrayList<byte[]> chunks;

	/**
	 * Create a new chunk buffer with no content.
	 */
	public ChunkBuffer() {
		chunks = new ArrayList<byte[]>();
	}

	/**
	 * Clear the buffer content. After this call the buffer is empty.
	 */
	synchronized public void clear() {
		chunks.clear();
	}

	/**
	 * Add a new chunk to the buffer. Null and empty byte arrays are ignored.
	 * 
	 * @param data
	 *            The new data.
	 */
	synchronized public void add(byte[] data) {
		// Because null and empty arrays are skipped, the results of update and doFinal can be
		// added directly, even when they are null.
		if ((data != null) && (data.length > 0)) {
			chunks.add(data);
		}
	}

	/**
	 * Get the buffer content copied to a single byte array.
	 * 
	 * @return The buffer content.
	 */
	synchronized public byte[] getBytes() {
		int size = chunks.size();
		int length = 0;
		for (int i = 0; i < size; i++) {
			length += chunks.get(i).length;
		}

		// The first pass totals the lengths, so one array of the exact size is allocated.
		byte[] dest = new byte[length];
		int pos = 0;
		for (int i = 0; i < size; i++) {
			byte[] src = chunks.get(i);
			System.arraycopy(src, 0, dest, pos, src.length);
			pos += src.length;
		}

		return dest;
	}

	// --------------------------------------------------------------------------

	synchronized public Iterator<byte[]> iterator() {
		return chunks.iterator();
	}

	/**
	 * Bytes are printed as signed decimal values, for example "1, -2".
	 */
	public String toString() {
		byte[] content = getBytes();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < content.length; i++) {
			if (b.length() > 0) {
				b.append(", ");
			}
			b.append(content[i]);
		}
		return b.toString();
	}

}
