package com.melrarex.misc;

import java.util.Iterator;

/**
 * A thread safe FIFO (first in first out) of objects with a fixed maximum
 * capacity.
 * 
 *
 * @param <E>
 *            the type of objects
 */
public final class FixedFifo<E> implements Iterable<E> {

    private E[] elements;

    private int begin;

    private int end;

    private int length;

    /**
     * Creates new FixedFifo with a given capacity.
     * 
     * @param capacity
     *            capacity in number of objects
     */
    @SuppressWarnings("unchecked")
    public FixedFifo(int capacity) {
        // Capacity is fixed; a capacity of zero makes every put fail and leaves the ring
        // arithmetic unused.
        elements = (E[]) new Object[capacity];
    }

    /**
     * Removes all objects of the FIFO.
     */
    public synchronized void clear() {
        // Slots are cleared too, so removed objects are not kept reachable by the array.
        length = 0;
        end = 0;
        begin = 0;
        for (int i = 0; i < elements.length; i++) {
            elements[i] = null;
        }
    }

    /**
     * Puts one object into the FIFO.
     * <p>
     * Objects that were put into this fifo must not be changed later on,
     * otherwise the behavior of this fifo might be degraded.
     * </p>
     * 
     * @param element
     *            object to put into the FIFO
     * @return <code>true></code> if object could be put into the FIFO and
     *         <code>false></code> otherwise.
     */
    public synchronized boolean put(E element) {
        // The element count, not begin and end, tells full from empty, since begin equals end in
        // both cases.
        if (length != elements.length) {
            // Rejected objects are not stored; the caller must handle the false return.
            elements[end] = element;
            end = (end + 1) % elements.length;
            ++length;
            return true;
        }
        return false;
    }

    /**
     * Removes one object from the FIFO.
     * 
     * @return object
     */
    public synchronized E remove() {
        if (length == 0) {
            // Null means empty here, so a stored null cannot be told apart from an empty FIFO.
            return null;
        }
        E elem = elements[begin];
        elements[begin] = null;
        begin = (begin + 1) % elements.length;
        --length;
        return elem;
    }

    /**
     * Removes an object from the FIFO.
     * 
     * @param index
     *            index of object to remove
     * @return object
     */
    public synchronized E remove(int index) {
        if (index >= length || index < 0) {
            throw new IndexOutOfBoundsException(index);
        }
        int i = (begin + index) % elements.length;
        E elem = elements[i];
        elements[i] = null;
        // Removing the first or last element only moves that end; any other index shifts the later
        // elements one slot toward begin.
        if (index == 0) {
            begin = (begin + 1) % elements.length;
        } else if (index == length - 1) {
            end = (end + elements.length - 1) % elements.length;
        } else {
            for (;;) {
                // Copies each following slot down until the one before end; the last element is
                // left in place in its old slot and end is then moved back past it.
                elements[(begin + index) % elements.length] = elements[(begin + index + 1) % elements.length];
                ++index;
                if ((begin + index) % elements.length == end) {
                    break;
                }
            }
            end = (end + elements.length - 1) % elements.length;
        }
        --length;
        return elem;
    }

    /**
     * Gets (but does not remove) one object from the FIFO.
     * 
     * @return object
     */
    public synchronized E peek() {
        if (length == 0) {
            return null;
        }
        return elements[begin];
    }

    /**
     * Gets (but does not remove) an object from the FIFO.
     * 
     * @param index
     *            index of object to get
     * @return object
     */
    public synchronized E peek(int index) {
        if (index >= length || index < 0) {
            throw new IndexOutOfBoundsException(index);
        }
        return elements[(begin + index) % elements.length];
    }

    /**
     * Returns the number of objects that are currently in the FIFO.
     * 
     * @return number of objects that are currently in the FIFO
     */
    public int size() {
        // Not synchronized, so another thread may see a value that is just being changed.
        return length;
    }

    /**
     * Returns the capacity of the FIFO.
     * 
     * @return capacity of the FIFO
     */
    public int capacity() {
        return elements.length;
    }

    /**
     * Returns the number of objects that could additionally be put into the
     * FIFO before its capacity is reached.
     * 
     * @return remaining capacity of the FIFO
     */
    public synchronized int freeCapacity() {
        return elements.length - length;
    }

    /**
     * Returns whether the FIFO does not contain any objects.
     * 
     * @return whether the FIFO does not contain any objects.
     */
    public boolean isEmpty() {
        return length == 0;
    }

    /**
     * Returns whether the maximum capacity of the FIFO is reached.
     * 
     * @return whether the maximum capacity of the FIFO is reached.
     */
    public boolean isFull() {
        return length == elements.length;
    }

    /**
     * Returns an iterator over the objects in the FIFO.
     * <p>
     * <b>Attention: </b> While iterating over the objects in the fifo you
     * <b>must not</b> modify the fifo using one of the put or remove methods
     * otherwise you will get an unspecified behavior.
     * </p>
     * 
     * @return iterator over the objects in the FIFO
     */
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            int index = 0;

            // The iterator reads length and calls peek on each step, so a concurrent removal can
            // make next throw IndexOutOfBoundsException.
            public boolean hasNext() {
                return (index < length);
            }

            public E next() {
                return peek(index++);
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
