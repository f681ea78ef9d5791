/*
 * Exposes USART hardware through one native entry point, command, which receives the device
 * instance and a numeric command code. A static InstanceManager is built lazily after CMD_INIT and
 * then hands out instances by id, so getManager or getInstance comes before any device call. Each
 * operation sends one command and then calls errorCheck, which turns a nonzero inherited lastError
 * into a USARTException. The receive timeout is also kept on the Java side, and the stream getters
 * wrap this device in stream adapters.
 */
package com.melrarex.driver.usart;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;
import com.melrarex.vm.VM;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Driver for USART peripheral.
 * 
 * @see USART
 */
public final class NativeUSART extends NativeDeviceDriver implements USART {

	/**
	 * Native dispatcher shared by every operation; the returned int is used as the command's
	 * result, and device is null for the class-wide commands.
	 */
	private static native int command(NativeUSART device, int cmd);
	
	/**
	 * Codes 0 and 1 are sent with a null device; codes from 2 up are sent with this instance.
	 */
	private static final int CMD_INIT = 0;
	private static final int CMD_GET_COUNT = 1;

	private static final int CMD_OPEN = 2;
	private static final int CMD_CLOSE = 3;
	private static final int CMD_READ_BYTE = 4;
	private static final int CMD_WRITE_BYTE = 5;
	private static final int CMD_FLUSH = 6;
	private static final int CMD_AVAILABLE = 7;
	private static final int CMD_READ_BLOCK = 8;
	private static final int CMD_WRITE_BLOCK = 9;
	private static final int CMD_READ_FULLY = 10;
	private static final int CMD_SET_RECEIVE_TIMEOUT = 11;	
	private static final int CMD_IS_OPENED = 12;
	private static final int CMD_PENDING = 13;
	
	private static InstanceManager<NativeUSART> instanceManager;

	private NativeUSART(int inst){
		super(inst);
	}
		
	/**
	 * Returns the <code>Manager</code> instance for NativeUSART.
	 * 
	 * @return instance manager
	 */
	public static synchronized InstanceManager<NativeUSART> getManager(){
		// CMD_INIT runs only while instanceManager is null; if DriverInitError.forErrorCode
		// throws, the field stays null and the next call runs CMD_INIT again.
		if(instanceManager == null){
			int err = command(null, CMD_INIT);
			DriverInitError.forErrorCode(err);
			instanceManager = new InstanceManager<NativeUSART>(){
				@Override
				protected NativeUSART createInstance(int inst) {
					return new NativeUSART(inst);
				}
				@Override
				public int getInstanceCount() {
					// Asked of the native side on every call rather than cached.
					return command(null, CMD_GET_COUNT);
				}
			};
		}
		return instanceManager;
	}
	
	/**
	 * Convenience method to get an instance of NativeUSART by id. This method
	 * is equivalent to getManager().getInstance(inst).
	 * 
	 * @param inst instance id
	 * @return the instance
	 */
	public static NativeUSART getInstance(int inst){
		return getManager().getInstance(inst);
	}

	
	/*
	 * Exception handling
	 */
	private void errorCheck() throws USARTException{
		if(lastError != 0){
			throw new USARTException(lastError);
		}
	}

	@Override
	public void open(USARTParams params) throws USARTException {
		// Rejected before any native command is sent.
		if(params == null){
			throw new IllegalArgumentException();
		}
		command(this, CMD_OPEN);
		errorCheck();
	}

	@Override
	public boolean isOpened() throws USARTException {
		// The result is taken before errorCheck, so a nonzero lastError wins over the returned
		// flag.
		boolean result = command(this, CMD_IS_OPENED) != 0;
	    errorCheck();
		return result;
	}

	@Override
	public void close() throws USARTException {
		command(this, CMD_CLOSE);
		errorCheck();
	}

	@Override
	public int read() throws USARTException {
		int result = command(this, CMD_READ_BYTE);
		errorCheck();
		return result;
	}
	
	@Override
    public int read(byte[] buffer, int offset, int length) throws USARTException{
        int result = 0;
        // When VM.checkArrayParams returns false, no command is sent and 0 comes back;
        // USARTInputStream treats that 0 as a timeout.
        if  (VM.checkArrayParams(buffer, offset, length)) {
            result = command(this, CMD_READ_BLOCK);
            errorCheck();
        }
        return result;
	}
	
	@Override
	public int read(byte[] buffer) throws USARTException{
		// A null buffer fails with NullPointerException here, before checkArrayParams sees it.
		return read(buffer, 0, buffer.length);
	}
	
	@Override
	public int readFully(byte[] buffer) throws USARTException{
		return readFully(buffer, 0, buffer.length);
	}
	
	@Override
	public int readFully(byte[] buffer, int offset, int length) throws USARTException {
        int result = 0;
        if  (VM.checkArrayParams(buffer, offset, length)) {
            result = command(this, CMD_READ_FULLY);
            errorCheck();
        }
        return result;
	}

	@Override
	public void write(int data) throws USARTException{
		command(this, CMD_WRITE_BYTE);
		errorCheck();
	}
	
	@Override
	public void write(byte[] buffer, int offset, int length) throws USARTException{
        if  (VM.checkArrayParams(buffer, offset, length)) {
    		command(this, CMD_WRITE_BLOCK);
    		errorCheck();
        }
	}
	
	@Override
	public void write(byte[] buffer) throws USARTException {
		write(buffer, 0, buffer.length);
	}

	@Override
	public void flush() throws USARTException {
		command(this, CMD_FLUSH);
		errorCheck();
	}	

	@Override
	public int available() throws USARTException {
		int result = command(this, CMD_AVAILABLE);
		errorCheck();
		return result;
	}
	
	@Override
	public int pending() throws USARTException {
		int result = command(this, CMD_PENDING);
		errorCheck();
		return result;
	}

	/**
	 * Starts at -1, which USART defines as an infinite timeout, and only setReceiveTimeout changes
	 * it.
	 */
	private int timeout = -1;
	
	@Override
	public void setReceiveTimeout(int timeout) throws USARTException {
		// Stored before the command, so the new value stays cached even when errorCheck throws.
		this.timeout = timeout;
		command(this, CMD_SET_RECEIVE_TIMEOUT);
		errorCheck();
	}

	@Override
	public int getReceiveTimeout() throws USARTException {
		// Returns the cached field without a native call.
		return timeout;
	}	
	
	@Override
	public InputStream getInputStream() {
		// Each call makes a new wrapper, and every wrapper shares this device.
		return new USARTInputStream(this);
	}

	@Override
	public OutputStream getOutputStream() {
		return new USARTOutputStream(this);
	}
}
