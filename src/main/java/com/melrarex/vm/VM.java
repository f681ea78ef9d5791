package com.melrarex.vm;

/**
 * VM native interface.
 */
public class VM
{
  /** Threading flag: no automatic thread switch for all threads. */
  public static final int THREADING_FLAG_NO_AUTO_SWITCH_ALL = 1;
  /** Threading flag: exclusive mode. */
  public static final int THREADING_FLAG_EXCLUSIVE = 2;
  /** Threading flag: no automatic thread switch for the current thread. */
  public static final int THREADING_FLAG_NO_AUTO_SWITCH = 4;
  
  /** Delays the currently running VM for the given number of microseconds. The
   * precision depends on the platform.
   * @param delay the time to delay in microseconds 
   */
  public static native void delayUs(int delay);
  
  /**
   * Checks the given array and index parameters.
   * @param array the array to check
   * @param index the index within the array
   * @param ownerID owner id of the object calling the array
   * @return true if the parameters are valid
   */
  public static native boolean checkArrayParams(Object array, int index, int ownerID);
  
  /**
   * Allocates a new array of the given size modelled on the given array.
   * @param <T> array type
   * @param arrayModel array object used as the model
   * @param size size of the new array
   * @return the new array
   */
  public static native <T> T newArray(T arrayModel, int size);
  
  
  /**
   * Creates a new array of given size with class type type.
   * @param c component type of the array
   * @param size size of the new array
   * @return the new array
   */
  public static native Object newArrayOfType(Class<?> c, int size);
  
  /**
   * Returns the array size the given argument.
   * @param array
   * @return length of the array
   */
  public static native int arrayLength(Object array);
  
  /** Sets or unsets the given VM threading flag to true or false.
   * @param flag threading flag
   * @param b whether the flag is set
   */
  public static native void setThreadingFlag(int flag, boolean b);
  
  /**
   * Returns the idle time of this VM.
   * @return the idle time of this VM.
   */
  public static native long getIdleTime();
}
