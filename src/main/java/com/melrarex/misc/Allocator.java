package com.melrarex.misc;

/**
 * Interface that defines methods to create and deallocate instances of objects.
 *
 * The purpose of an allocator is to separate the creation of an object
 * from the class constructor. For example, the allocator might reuse
 * object instances when they are freed and already initialized. Optimizing
 * instance reusage (e.g. by using LIFO or FIFO) is up to the Allocator.
 */
public interface Allocator<T> {
	public T allocate();
	/**
	 * A freed instance may be returned again by a later allocate, so the caller must not keep
	 * using it.
	 */
	public void free(T instance);
}
