package com.melrarex.vm.event;

/**
 * An object implementing the functionality of an {@link AsyncEventHandler} can
 * be added to an {@link AsyncEvent} to get notified on any events that the
 * {@link AsyncEvent} retrieves.
 * @see AsyncEvent
 */
public interface AsyncEventHandler
{
  /** Signals the occurrence of an {@link AsyncEvent}.  
   *  @param eventInfo Event information.
   */
  public void handleAsyncEvent(int eventInfo);
}
