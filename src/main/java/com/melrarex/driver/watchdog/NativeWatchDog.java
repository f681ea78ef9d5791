/*
 * Drives watchdog hardware the same way as the USART driver: a single native command taking the
 * instance and a code, a lazily built shared InstanceManager, and an errorCheck after each call
 * that converts a nonzero inherited lastError into a WatchDogException. Callers get an instance
 * through getManager or getInstance, open it with a non-negative timeout, reset it through
 * CMD_RESET, and close it when done.
 */
package com.melrarex.driver.watchdog;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;

/**
 * Driver for WatchDog peripheral.
 * 
 * @see WatchDog
 */
public final class NativeWatchDog extends NativeDeviceDriver implements WatchDog {

	/**
	 * device is null only for CMD_INIT and CMD_GET_COUNT.
	 */
	private static native int command(NativeWatchDog device, int cmd);
	
	private static final int CMD_INIT = 0;
	private static final int CMD_GET_COUNT = 1;

	private static final int CMD_OPEN = 2;
	private static final int CMD_CLOSE = 3;
	private static final int CMD_RESET = 4;
	private static final int CMD_IS_OPENED = 5;
	
	private static InstanceManager<NativeWatchDog> instanceManager;

	private NativeWatchDog(int inst){
		super(inst);
	}
		
	/**
	 * Returns the <code>Manager</code> instance for NativeWatchDog.
	 * 
	 * @return instance manager
	 */
	public static synchronized InstanceManager<NativeWatchDog> getManager(){
		// If DriverInitError.forErrorCode throws, the field stays null, so the next call runs
		// CMD_INIT again.
		if(instanceManager == null){
			int err = command(null, CMD_INIT);
			DriverInitError.forErrorCode(err);
			instanceManager = new InstanceManager<NativeWatchDog>(){
				@Override
				protected NativeWatchDog createInstance(int inst) {
					return new NativeWatchDog(inst);
				}
				@Override
				public int getInstanceCount() {
					return command(null, CMD_GET_COUNT);
				}
			};
		}
		return instanceManager;
	}
	
	/**
	 * Convenience method to get an instance of NativeWatchDog by id. This method
	 * is equivalent to getManager().getInstance(inst).
	 * 
	 * @param inst instance id
	 * @return the instance
	 */
	public static NativeWatchDog getInstance(int inst){
		return getManager().getInstance(inst);
	}

	
	/*
	 * Exception handling
	 */
	private void errorCheck() throws WatchDogException{
		if(lastError != 0){
			throw new WatchDogException(lastError);
		}
	}

	@Override
	public void open(int timeout) throws WatchDogException {
		// Zero passes this check; only negative values are rejected, and that happens before any
		// native call.
		if(timeout < 0){
			throw new IllegalArgumentException();
		}
		command(this, CMD_OPEN);
		errorCheck();
	}

	@Override
	public boolean isOpened() throws WatchDogException {
		// The result is taken before errorCheck, so a nonzero lastError wins over the flag.
		boolean result = (command(this, CMD_IS_OPENED) != 0);
		errorCheck();
		return result;
	}
	
	@Override
	public void close() throws WatchDogException {
		command(this, CMD_CLOSE);
		errorCheck();
	}


	@Override
	public void reset() throws WatchDogException {
		command(this, CMD_RESET);
		errorCheck();
	}

	@Override
	public void waitFor() throws InterruptedException{
		// Loops in 1000 ms sleeps; the only exit is the InterruptedException from Thread.sleep,
		// which goes on to the caller.
		while(true){
			Thread.sleep(1000);
		}
	}
}
