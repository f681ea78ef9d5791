package com.melrarex.radio.ieee_802_15_4;

public class PrototypeFrameFactory {
	protected Frame[] frames;
	protected int length;

	public PrototypeFrameFactory(Frame frame, int length) {
		frames = new Frame[length];
		if (frame == null || length < 1) {
			throw new IllegalArgumentException();
		}
		// The given frame itself is pooled; the other slots are clones with their own buffers.
		frames[0] = frame;
		for (int a = 1; a < length; a++) {
			frames[a] = frame.clone();
		}
		this.length = length;
	}

	/**
	 * Block until an instance of a frame is available.
	 * 
	 * @return a frame
	 * @throws InterruptedException
	 */
	public synchronized Frame getInstance() throws InterruptedException {
		// Frames are handed out last in, first out; callers wait here until one is released.
		while (length == 0) {
			wait();
		}
		return frames[--length];
	}

	/**
	 * Return a frame immediately or null, if no instance is available.
	 * 
	 * @return return a frame or null
	 */
	public synchronized Frame pollInstance() {
		if (length == 0)
			return null;
		return frames[--length];
	}

	public synchronized void releaseInstance(Frame f) {
		frames[length++] = f;
		// Wakes every waiting getInstance caller; each one rechecks length.
		notifyAll();
	}
}
