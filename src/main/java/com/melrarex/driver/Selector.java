package com.melrarex.driver;

/**
 * Abstracts the selection of an output.
 */
public interface Selector {

	/**
	 * Selects this object's output.
	 * 
	 * @throws Exception
	 *             if the output could not be selected.
	 */
	void select() throws Exception;

	/**
	 * Deselects this object's output.
	 * 
	 * @throws Exception
	 *             if the output could not be de-selected.
	 */
	void deselect() throws Exception;

}
