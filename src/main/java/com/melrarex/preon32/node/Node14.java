package com.melrarex.preon32.node;

/**
 * Static class to provide constants of IO pins.
 * <p>
 */
public class Node14 extends Node13 {

	protected Node14(String revision) {
		// Same pin layout as 1.3; only the revision label differs.
		super(revision == null ? "1.4" : revision);
	}

}
