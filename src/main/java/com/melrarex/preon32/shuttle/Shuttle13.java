package com.melrarex.preon32.shuttle;

/**
 * Static class to provide the current board revision and corresponding sensor
 * instances.
 */
public class Shuttle13 extends Shuttle12 {

	protected Shuttle13(String revision) {
		// Same pins as 1.2; only the revision label differs.
		super(revision == null ? "1.3" : revision);
	}

}
