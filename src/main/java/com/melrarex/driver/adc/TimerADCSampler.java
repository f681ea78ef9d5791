package com.melrarex.driver.adc;

import com.melrarex.driver.timer.PeriodicTimer;
import com.melrarex.driver.timer.TimerException;
import com.melrarex.vm.event.AsyncEventHandler;
import com.melrarex.vm.event.AsyncEvents;

/**
 * Driver for analog-to-digital converter sampler, using a timer to trigger
 * sampling.
 *
 * The number of timer events is counted, so that a sample is taken for each
 * period even if events arrive while the sampler is busy.
 */
public class TimerADCSampler implements Runnable {

	/** The thread running the sampling loop (Thread's suspend, resume and stop are final). */
	private final Thread thread = new Thread(this);

	/** The sampler driver being used. */
	private TriggeredADCSampler sampler;
	
	/** The timer driving the sampler trigger. */
	private PeriodicTimer timer;
	
	/** Counter for the number of timer events, which are yet to be handled. */
	private int counter;
	
	/** The lock to enable waiting for the counter. */
	private Object lock = new Object();
	
	/** The event handler for timer events. */
	private AsyncEventHandler eventHandler;
	
	/** Flag if the run loop is running or not. */
	private volatile boolean started;
	
	/**
	 * The constructor.
	 *
	 * @param sampler the sampler driver
	 * @param timer the timer to activate the sampler
	 */
	public TimerADCSampler(TriggeredADCSampler sampler, PeriodicTimer timer) {
		this.sampler = sampler;
		this.timer = timer;
	}
	
	/**
	 * Sets up the ADC sampler and the timer to sample data in a repetitive cycle.
	 */
	private void init() {
		// reset sampler:
		sampler.reset();
		
		// no handler, yet, so let's set one:
		if (eventHandler == null) {
			// counts events, no need to read from event queue:
			eventHandler = new AsyncEventHandler() {
				public void handleAsyncEvent(int eventId) {
					synchronized (lock) {
						// The counter is incremented under the lock, so ticks that arrive while a
						// sample is being taken still count.
						counter++;
						lock.notify();
					}
				}
			};
		}
		// add handler (handler is removed again when the run loop ends):
		timer.addHandler(eventHandler);
		
		// make sure event system is running:
		AsyncEvents.getAsyncEvents().ensureRunning();
	}

	/**
	 * Executes the loop which samples data on specific events, notified by the
	 * timer passed in the constructor.
	 */
	public void run() {
		init();
		try {
			timer.start();
		} catch (TimerException e) {
			e.printStackTrace();
			return;
		}
		try {
			while (started) {
				// One sample is taken right away, before the first tick; after that, each tick
				// allows one more sample.
				sampler.trigger();
				synchronized (lock) {
					// wait for event...
					counter--;
					// A negative counter means no tick is pending, so the thread waits; missed
					// ticks are caught up without waiting.
					if (counter<0) {
						lock.wait();
					}
				}
			}
		} catch (InterruptedException e) {
			// ok, stop loop
		} catch (Exception e) {
			// unexpected exception:
			e.printStackTrace();
		}
		// clear interrupted flag
		Thread.interrupted();

		timer.removeHandler(eventHandler);
		try {
			timer.stop();
		} catch (TimerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Suspends the timed sampling by stopping the timer.
	 */
	public synchronized void suspend() {
		try {
			timer.stop();
		} catch (TimerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resumes the timed sampling by continuing the timer.
	 */
	public synchronized void resume() {
		try {
			timer.start();
		} catch (TimerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops executing the sampling loop.
	 */
	public synchronized void stop() throws InterruptedException {
		started = false;
		// The interrupt wakes a wait, which the started flag alone cannot do.
		thread.interrupt();
		thread.join();
	}
	
	/**
	 * Starts executing the sampling loop.
	 */
	public synchronized void start() {
		// Calling start on a thread that already ended is ignored only while it is still alive;
		// Thread allows a single start.
		if (!thread.isAlive()) {
			started = true;
			thread.start();
		}
	}

}
