/*
 * Reads typed values from a text console. Each read prints the prompt plus ">", then reads one
 * line, trims it and echoes it to the output, and asks again until the line is acceptable. The
 * bounded, integer and boolean readers all loop over readLong or readLine. End of input throws
 * IllegalStateException instead of returning null.
 */
package com.melrarex.io;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;

public class Console {

	private BufferedReader in;
	private PrintStream out;
	
	public Console() {
		in = new BufferedReader(new InputStreamReader(System.in));
		out = System.out;
	}
	
	public Console(Reader in, PrintStream out) {
		// Skips the extra wrapping when the caller already passes a BufferedReader.
		this.in = (in instanceof BufferedReader ?
				(BufferedReader) in : new BufferedReader(in));
		this.out = out;
	}
	
	public long readLong(String prompt) {
		String line = "";
		while (true) {
			try {
				out.print(prompt + ">");
				line = in.readLine();
				if (line == null) break;
				line = line.trim();
				// Long.decode accepts decimal, hex and octal, so "0x1F" yields 31; a parse failure
				// echoes the line and prompts again.
				long retval = Long.decode(line);
				out.println(line);
				return retval;
			} catch (Exception e) {
				out.println(line);
			}
		}
		throw new IllegalStateException("End of input");
	}
	
	public long readLong(String prompt, long lower, long upper) {
		long value;
		while (true) {
		    value = readLong(prompt);
		    if(value < lower || value > upper) continue;
		    return value;
		}
	}

	public int readInt(String prompt) {
		return (int) readLong(prompt);
	}
	
	public int readInt(String prompt, int lower, int upper) {
		long value;
		while (true) {
		    value = readLong(prompt);
		    // The range check runs on the long before the cast, so with int bounds the result fits
		    // an int.
		    if(value < lower || value > upper) continue;
		    return (int) value;
		}
	}
	
	public boolean readBool(String prompt) {
		while (true) {
			String line = readLine(prompt, false);
			try {
				// parseBoolean yields true only for "true" in any letter case; any other non-empty
				// text yields false.
				boolean retval = Boolean.parseBoolean(line);
				return retval;
			} catch (Exception e) {
			}
		}
	}
	
	public String readLine(String prompt) {
		String line = "";
		while (true) {
			try {
				out.print(prompt + ">");
				line = in.readLine();
				if (line == null) break;
				line = line.trim();
				out.println(line);
				return line;
			} catch (Exception e) {
				out.println(line);
			}
		}
		throw new IllegalStateException("End of input");
	}
	
	public String readLine(String prompt, boolean canBeEmpty) {
		String line;
		while(true) {
			line = readLine(prompt);
			if (canBeEmpty || line.length() > 0) break;
		}
		return line;
	}
	
	public void print(String string) {
	    out.print(string);
	}
	
	public void println(String string) {
        out.println(string);
    }
}
