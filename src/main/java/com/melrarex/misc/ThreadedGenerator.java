package com.melrarex.misc;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * This generic interface implements an {@code java.util.Iterator<T>} for a
 * producer/consumer situation. The producer is executed in a separate thread.
 * 
 * <br>
 * Example: A ThreadedGenerator for integers.
 * 
 * <pre>
 * ThreadedGenerator&lt;Integer&gt; g = new ThreadedGenerator&lt;Integer&gt;() {
 * 
 *     private int nlim = (int) (Math.random() * 100);
 * 
 *     protected void generate() {
 *         int v = 0;
 *         while (--nlim &gt;= 0) {
 *             yield(v++);
 *         }
 *     }
 * };
 * 
 * while (g.hasNext()) {
 *     int next = g.next();
 *     System.out.println(next);
 * }
 * </pre>
 * 
 * <br>
 * This class produces the observable effect that after a get-call printing
 * takes place. During the execution of 'println' the {@code generate} function
 * waits. When the (integer) value are exhausted, same situation occurs, but
 * after the value was printed, {@code hasNext} will return false.
 * 
 * @param <T> Class (short for 'type').
 */
public abstract class ThreadedGenerator<T> implements Iterable<T>, Iterator<T>,
        Closeable {

    /**
     * A marker class used as queue element to indicate that an unhandled
     * exception occurred. The exception itself is contained in the exception
     * element and is rethrown on the consumer side (wrapped into a
     * {@link java.lang.RuntimeException} if necessary).
     */
    protected static final class ExceptionElement {
        /**
         * Holds the producer's failure until the consumer polls this element from the queue.
         */
        Throwable exception;

        ExceptionElement(Throwable exception) {
            this.exception = exception;
        }
    }

    /**
     * an exception class used internally to signal the generator to terminate.
     */
    protected static final class ClosedException extends RuntimeException {
    }

    /** Buffer for values to transport. */
    protected Queue<Object> queue;

    /**
     * This flag defines the size of the internal queue. It corresponds to the
     * number of values cached and how far the producer thread can run ahead.
     * </br> The default value is 1.
     */
    protected int maxQueueSize;

    /** The generator will stop when true. */
    protected boolean closed;

    /** Create a generator with a queue of maximum size 1. */
    public ThreadedGenerator() {
        this(1);
    }

    /**
     * Create a generator with a queue of maximum size {@code maxSize}.
     * 
     * @param maxSize numbers of values cached
     */
    public ThreadedGenerator(int maxSize) {
        if (maxSize <= 0)
            throw new IllegalArgumentException();
        maxQueueSize = maxSize;
        // The capacity is one more than maxQueueSize because the producer thread can add an
        // ExceptionElement even when the queue is full.
        queue = new ArrayDeque<Object>(maxQueueSize + 1);
    }

    /**
     * The background service runs here.
     */
    protected Thread thread = new Thread() {
        @Override
        public void run() {
            try {
                generate();
            } catch (ClosedException e) {
                // ok
            } catch (Throwable e) { // other exceptions will be passed on
                // The failure is queued after any values already yielded, so the consumer receives
                // those values before the exception is rethrown.
                synchronized (ThreadedGenerator.this) {
                    queue.add(new ExceptionElement(e));
                }
            } finally {
                // Always runs, so a waiting consumer wakes and sees closed even if generate
                // returns normally.
                synchronized (ThreadedGenerator.this) {
                    closed = true;
                    ThreadedGenerator.this.notify();
                }
            }
        }
    };

    /**
     * Waits until a value (exception) is available. This function starts the
     * thread when called for the first time.
     * 
     * @return Returns true if a value or exception is at hand.
     */
    protected synchronized boolean waitForNextElement() {
        // The loop guards against spurious wakeups and against wakeups that arrive before anything
        // is queued.
        while (queue.isEmpty() && !closed) {
            // The producer thread is started lazily on the first request for a value, so generate
            // never runs if the iterator is never used.
            if (!thread.isAlive()) {
                thread.start();
            }
            // Wakes a producer blocked in yield on a full queue before this thread waits.
            notify();
            try {
                // Interruption is swallowed here; the loop condition is rechecked instead.
                wait();
            } catch (InterruptedException e) {
            }
        }
        // Queued values are still delivered after close; false means the queue is drained and the
        // producer has finished.
        return !queue.isEmpty();
    }

    /**
     * Throws an {@code java.lang.RuntimeException} if an
     * {@code ExceptionElement} is the next value in the queue. This discriminate
     * between an element and an exception is neccessary since the exceptions
     * form thread can't be propagated to the master thread in another way.
     */
    protected void throwIfExceptionElement(Object o) {
        if (o instanceof ExceptionElement) {
            ExceptionElement eo = (ExceptionElement) o;
            if (eo.exception instanceof RuntimeException) {
                throw (RuntimeException) eo.exception;
            }
            throw new RuntimeException(eo.exception);
        }
    }

    @Override
    public Iterator<T> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return waitForNextElement();
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized T next() {
        T ret = null;
        if (waitForNextElement()) {
            // The remove happens under the same lock as the wait, so the element cannot disappear
            // between waitForNextElement and poll.
            Object tmp = queue.poll();
            throwIfExceptionElement(tmp);
            ret = (T) tmp;
            // Taking an element frees a slot, so a producer blocked on a full queue is woken.
            notify();
        } else {
            throw new NoSuchElementException();
        }
        return ret;
    }

    /**
     * Used to halt the generator, may not be called from within the generator
     * thread.
     */
    @Override
    public void close() {
        closed = true;
        if (thread == Thread.currentThread()) {
            // Inside the producer thread, close unwinds generate by throwing; run catches
            // ClosedException as a normal end.
            throw new ClosedException();
        }
        // Interrupting wakes a producer blocked in wait so it can see closed and stop.
        thread.interrupt();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    // --------------------------- user interface ------------------------------
    /**
     * Abstract method of the ThreadedGenerator class.
     * */
    protected abstract void generate();

    /**
     * Puts a value in the queue. Use only while {@code generate()} is active. </br>
     * Null values are not permitted by the internal queue.
     * 
     * @param value value
     */
    protected synchronized void yield(T value) {
        if (closed)
            throw new ClosedException();
        // Blocks while the queue is full; with the default size of 1 the producer runs at most one
        // value ahead of the consumer.
        while (queue.size() >= maxQueueSize) {
            notify(); // notify consumer side before waiting
            try {
                wait();
            } catch (InterruptedException e) {
            } finally {
                // Checked after every wakeup, including an interrupt from close, so a closed
                // generator never adds another value.
                if (closed)
                    throw new ClosedException();
            }
        }
        queue.add(value);
        notify();
    }

}
