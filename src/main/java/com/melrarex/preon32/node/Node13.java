package com.melrarex.preon32.node;

/**
 * Static class to provide constants of IO pins.
 * <p>
 */
public class Node13 extends Node12 {

	protected Node13(String revision) {
		// Same pin layout as 1.2; only the revision label differs.
		super(revision == null ? "1.3" : revision);
	}
}
