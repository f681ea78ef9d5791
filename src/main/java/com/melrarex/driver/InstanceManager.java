package com.melrarex.driver;

/**
 * Manages native driver instances. A driver instance is basically a (uninitialized) Java object
 * for a native driver instance that is then opened (= initialized) with a "open" call to the native driver of this instance.
 *
 * @param <T> The subclass of the managed driver.
 */
public abstract class InstanceManager<T> {

	/**
	 * Created on first use, with one slot per instance ID. Each instance is created once and then
	 * reused.
	 */
	private Object[] instances;

	/**
	 * Returns the total count of available instances of the driver.
	 *
	 * @return The instance count.
	 */
	public abstract int getInstanceCount();

	/**
	 * Create a new driver instance.
	 *
	 * @param instance The instance id.
	 * @return The new instance.
	 */
	protected abstract T createInstance(int instance);

	protected InstanceManager() {
		// nothing
	}

	/**
	 * Gets the driver instance associated with the specified id.
	 *
	 * @param instance The instance id.
	 * @return The driver instance.
	 */
	@SuppressWarnings("unchecked")
	synchronized public T getInstance(int instance) {
		// The count is asked for only until the array exists. Later changes to getInstanceCount
		// are not seen.
		int numInstances = instances == null ? getInstanceCount() : instances.length;
				if ((instance < 0) || (instance >= numInstances)) {
					throw new IllegalArgumentException();
				} else {
					if (instances == null) {
						instances = new Object[numInstances];
					}
					// Created under the lock on first request, so each ID maps to a single object.
					if (instances[instance] == null) {
						instances[instance] = createInstance(instance);
					}
					return (T) instances[instance];
				}
	}

}
