/*
 * Drives SPI hardware through one native method, command, which takes the driver instance and an
 * integer command code. A synchronized, lazily built InstanceManager runs the init command once
 * and then hands out instances by number. Each instance method issues one command and then reads
 * lastError: zero means success, and any other value is thrown as an SPIException carrying that
 * code. Stream access wraps the instance in SPIInputStream or SPIOutputStream.
 */
package com.melrarex.driver.spi;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;
import com.melrarex.vm.VM;

import java.io.InputStream;
import java.io.OutputStream;

public final class NativeSPI extends NativeDeviceDriver implements SPI
{

	/**
	 * Codes passed to command; each value selects one operation, so they must match what the
	 * native side expects.
	 */
	private static final int CMD_INIT = 0;
	private static final int CMD_GET_COUNT = 1;
	private static final int CMD_OPEN = 2;
	private static final int CMD_CLOSE = 3;
	private static final int CMD_ACQUIRE_LOCK = 4;
	private static final int CMD_RELEASE_LOCK = 5;
	private static final int CMD_READ_BYTE = 6;
	private static final int CMD_READ_BLOCK = 7;
	private static final int CMD_WRITE_BYTE = 8;
	private static final int CMD_WRITE_BLOCK = 9;
	private static final int CMD_WRITE_READ_BYTE = 10;
	private static final int CMD_WRITE_READ_BLOCK = 11;
	private static final int CMD_IS_OPENED = 12;

	/**
	 * Class-wide commands (init and count) pass null as the instance, while per-port commands pass
	 * this.
	 */
	private static native int command(NativeSPI instance, int cmd);

	private static InstanceManager<NativeSPI> instanceManager;

	/**
	 * The first call runs the init command and passes its result code to
	 * DriverInitError.forErrorCode before building the manager. Later calls return the cached
	 * manager without initializing again. Synchronization keeps two threads from initializing at
	 * once.
	 */
	public static synchronized InstanceManager<NativeSPI> getManager()
	{
		if (instanceManager == null)
		{
			DriverInitError.forErrorCode(command(null, CMD_INIT));
			instanceManager = new InstanceManager<NativeSPI>()
			{

				@Override
				protected NativeSPI createInstance(int num)
				{
					return new NativeSPI(num);
				}

				@Override
				public int getInstanceCount()
				{
					// The count is asked of the native side on every call and is not cached.
					return command(null, CMD_GET_COUNT);
				}
			};
		}
		return instanceManager;
	}

	public static NativeSPI getInstance(int num)
	{
		return getManager().getInstance(num);
	}

	private NativeSPI(int num)
	{
		super(num);
	}

	@Override
	public void open(int port, int bitOrder, int mode) throws SPIException
	{
		// The port must be 0 to 3 and the bit order one of the two BIT_ORDER constants, or
		// IllegalArgumentException is thrown before any native call. For example, port 4 fails
		// here.
		if (!((port >= 0) && (port <= 3)))
		{
			throw new IllegalArgumentException();
		}
		if (!((BIT_ORDER_MSB_FIRST == bitOrder) || (BIT_ORDER_LSB_FIRST == bitOrder)))
		{
			throw new IllegalArgumentException();
		}
		// The result of the open command is ignored, and success is judged only by lastError.
		command(this, CMD_OPEN);
		if (this.lastError != 0)
		{
			throw new SPIException(this.lastError);
		}
	}

	@Override
	public boolean isOpened() throws SPIException
	{
		boolean ret = command(this, CMD_IS_OPENED) != 0;
		if (this.lastError != 0)
		{
			throw new SPIException(this.lastError);
		}
		return ret;
	}

	@Override
	public void close() throws SPIException
	{
		command(this, CMD_CLOSE);
		if (this.lastError != 0)
		{
			throw new SPIException(this.lastError);
		}
	}

	@Override
	public void acquireLock() throws SPIException
	{
		command(this, CMD_ACQUIRE_LOCK);
		if (this.lastError != 0)
		{
			throw new SPIException(this.lastError);
		}
	}

	@Override
	public void releaseLock() throws SPIException
	{
		command(this, CMD_RELEASE_LOCK);
		if (this.lastError != 0)
		{
			throw new SPIException(this.lastError);
		}
	}

	@Override
	public int read() throws SPIException
	{
		int ret = command(this, CMD_READ_BYTE);
		if (this.lastError != 0)
		{
			throw new SPIException(this.lastError);
		}
		return ret;
	}

	@Override
	public int read(byte[] buf, int offset, int count) throws SPIException
	{
		int ret = 0;
		// If VM.checkArrayParams rejects the buffer, offset or count, no native call is made and 0
		// is returned.
		if (VM.checkArrayParams(buf, offset, count))
		{
			ret = command(this, CMD_READ_BLOCK);
			if (this.lastError != 0)
			{
				throw new SPIException(this.lastError);
			}
		}
		return ret;
	}

	@Override
	public int read(byte[] buf) throws SPIException
	{
		return read(buf, 0, buf.length);
	}

	@Override
	public void write(int b) throws SPIException
	{
		command(this, CMD_WRITE_BYTE);
		if (this.lastError != 0)
		{
			throw new SPIException(this.lastError);
		}
	}

	@Override
	public void write(byte[] buf, int offset, int count) throws SPIException
	{
		if (VM.checkArrayParams(buf, offset, count))
		{
			command(this, CMD_WRITE_BLOCK);
			if (this.lastError != 0)
			{
				throw new SPIException(this.lastError);
			}
		}
	}

	@Override
	public void write(byte[] buf) throws SPIException
	{
		write(buf, 0, buf.length);
	}

	@Override
	public int writeRead(int b) throws SPIException
	{
		int ret = command(this, CMD_WRITE_READ_BYTE);
		if (this.lastError != 0)
		{
			throw new SPIException(this.lastError);
		}
		return ret;
	}

	@Override
	public void writeRead(byte[] writeBuf, byte[] readBuf) throws SPIException
	{
		// The count comes from writeBuf alone, so readBuf is checked against that same length,
		// starting at offset 0.
		writeRead(writeBuf, 0, readBuf, 0, writeBuf.length);
	}

	@Override
	public void writeRead(byte[] writeBuf, int writeOffset, byte[] readBuf, int readOffset, int count) throws SPIException
	{
		// Both buffers must pass the check for the same count; if either fails, the native call is
		// skipped.
		if (VM.checkArrayParams(writeBuf, writeOffset, count) && VM.checkArrayParams(readBuf, readOffset, count))
		{
			command(this, CMD_WRITE_READ_BLOCK);
			if (this.lastError != 0)
			{
				throw new SPIException(this.lastError);
			}
		}
	}

	@Override
	public InputStream getInputStream()
	{
		// Each call returns a new stream over this same instance.
		return new SPIInputStream(this);
	}

	@Override
	public OutputStream getOutputStream()
	{
		return new SPIOutputStream(this);
	}

}
