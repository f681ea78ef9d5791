package com.melrarex.driver.usart;

/**
 * Class encapsulates the USART parameters, such as baudrate and transmission
 * parameters. Invalid parameter values throw an IllegalArgumentException.
 * A value of <code>-1</code> leaves a parameter unspecified.
 * 
 * @see com.melrarex.driver.usart.USART
 */
public class USARTParams {

	/**
	 * The value -1 means unspecified for every field. The two buffer sizes are never set by a
	 * constructor, so they start at 0 rather than -1.
	 */
	private int baudrate;
	private int dataBits;
	private int stopBits;
	private int parity;
	private int inputBufferSize;
	private int	outputBufferSize;
	
	/**
	 * Constructs an <code>USARTParams</code> object with the specified
	 * baudrate and default values for the remaining parameter.
	 * 
	 * @param baudrate
	 */
	public USARTParams (int baudrate){
		// Data bits, stop bits and parity are all left unspecified (-1).
		this(baudrate, -1, -1, -1);
	}
	
	/**
	 * Constructs an <code>USARTParams</code> object with the specified
	 * values. Invalid values throw an <code>IllegalArgumentException</code>.
	 * To avoid using any specific parameters use <code>-1</code> instead.
	 * 
	 * @param baudrate
	 * @param dataBits
	 * @param stopBits
	 * @param parity
	 */
	public USARTParams (int baudrate, int dataBits, int stopBits, int parity){
		// Each setter validates its argument, so an invalid value throws during construction.
		setBaudrate(baudrate);
		setDataBits(dataBits);
		setStopBits(stopBits);
		setParity(parity);
	}
	
	/**
	 * Returns the baudrate in bits per second. Actual baudrate depends on the
	 * implementation of the hardware driver.  
	 * 
	 * @return baudrate in bits per second
	 */
	public int getBaudrate(){
		return baudrate;
	}
	
	/**
	 * Sets the desired baudrate in bits per second. Actual baudrate depends
	 * on the implementation of the hardware driver.  
	 * 
	 * @param baudrate bits per second
	 */
	public void setBaudrate(int baudrate){
		// Zero is accepted, and any value of -1 or more passes this check.
		if(baudrate < -1){
			throw new IllegalArgumentException();
		}
		this.baudrate = baudrate;
	}

	/**
	 * Gets the number of data bits used in the current configuration of this
	 * USART.
	 * 
	 * @return number of data bits in the range of 5 to 8.
	 */
	public int getDataBits() {
		return dataBits;
	}

	/**
	 * Sets the number of data bits used in the current configuration of this
	 * USART.
	 * 
	 * @param dataBits
	 *            in the range of 5 to 8.
	 * @throws IllegalArgumentException
	 *             when value is out of range
	 */
	public void setDataBits(int dataBits) {
		// The accepted values are -1 or 5 to 8. For example, 4 throws and 8 passes.
		if ((dataBits != -1) && ((dataBits < 5) || (dataBits > 8))) {
			throw new IllegalArgumentException();
		}
		this.dataBits = dataBits;
	}

	/**
	 * Gets the number of stop bits used in the current configuration of this
	 * USART.
	 * 
	 * @return number of stop bits in the range of 1 to 2.
	 */
	public int getStopBits() {
		return stopBits;
	}

	/**
	 * Sets the number of stop bits used in the current configuration of this
	 * USART.
	 * 
	 * @param stopBits
	 *            in the range of 1 to 2.
	 */
	public void setStopBits(int stopBits) {
		// The accepted values are -1, 1 and 2.
		if ((stopBits != -1) && ((stopBits < 1) || (stopBits > 2))) {
			throw new IllegalArgumentException();
		}
		this.stopBits = stopBits;
	}

	/**
	 * Gets the current parity scheme used by this USART.
	 * 
	 * Parity can take the following values:
	 * <ul>
	 * <li>{@link USART#PARITY_NONE} Parity bit is omitted.</li>
	 * <li>{@link USART#PARITY_EVEN} Parity bit is set to '0' if the data bits sum is
	 * even, '1' if odd (sum of data bits and parity bit is even).</li>
	 * <li>{@link USART#PARITY_ODD} Parity bit is set to '0' if the data bits sum is
	 * odd, '1' if even (sum of data bits and parity bit is odd).</li>
	 * </ul>
	 * 
	 * @return <code>Parity</code>
	 */
	public int getParity() {
		return parity;
	}

	/**
	 * Sets the current parity scheme for this USART.
	 * 
	 * @param parity
	 *            Parity values can be chosen from:
	 *            <ul>
	 *            <li>{@link USART#PARITY_NONE} Parity bit is omitted.</li>
	 *            <li>{@link USART#PARITY_EVEN} Parity bit is set to '0' if the data
	 *            bits sum is even, '1' if odd (sum of data bits and parity bit
	 *            is even).</li>
	 *            <li>{@link USART#PARITY_ODD} Parity bit is set to '0' if the data
	 *            bits sum is odd, '1' if even (sum of data bits and parity bit
	 *            is odd).</li>
	 *            </ul>
	 */
	public void setParity(int parity) {
		// The accepted values are -1 and 0 to 3, which includes 1 even though no USART constant
		// uses it.
		if ((parity != -1) && ((parity < 0) || (parity > 3))) {
			throw new IllegalArgumentException();
		}
		this.parity = parity;
	}

	/**
	 * Gets the input buffer size in bytes.
	 * 
	 * @return the amount of bytes to hold input data in the input buffer.
	 */
	public int getInputBufferSize() {
		return inputBufferSize;
	}

	/**
	 * Sets the input buffer size.
	 * 
	 * @param inputBufferSize
	 *            amount of bytes to hold input data in the input buffer.
	 */
	public void setInputBufferSize(int inputBufferSize) {
		// Zero is accepted, and only values below -1 are rejected.
		if (inputBufferSize < -1) {
			throw new IllegalArgumentException();
		}
		this.inputBufferSize = inputBufferSize;
	}

	/**
	 * Gets the output buffer size in bytes.
	 * 
	 * @return the amount of bytes to hold output data in the output buffer.
	 */
	public int getOutputBufferSize() {
		return outputBufferSize;
	}

	/**
	 * Sets the output buffer size.
	 * 
	 * @param outputBufferSize
	 *            amount of bytes to hold output data in the output buffer.
	 */
	public void setOutputBufferSize(int outputBufferSize) {
		// The check is the same as for the input buffer: the value must be -1 or more.
		if(outputBufferSize < -1){
			throw new IllegalArgumentException();
		}
		this.outputBufferSize = outputBufferSize;
	}
}
