package com.melrarex.vm.event;

/**
 * A {@link AsyncEvent} can be used for implementing a publisher (event source)
 * to subscribers (event handlers) mechanism. {@link AsyncEventHandler} can be 
 * added to the {@link AsyncEvent} to get notifications on any events that the 
 * {@link AsyncEvent} retrieves.
 * @see AsyncEvents
 * @see AsyncEventHandler
 */
public class AsyncEvent
{
  /** This event's handlers. An event (hardware event) may have 
   * multiple handlers. */
  protected AsyncEventHandler handlers[];
  
  /**
   * Creates a new event and reserves space for one handler.
   */
  public AsyncEvent()
  {
    // One handler slot to start; addHandler grows the array one slot at a time when it is full.
    handlers = new AsyncEventHandler[1];
  }

  /**
   * Creates a new event. 
   * @param n The initial number of handler slots.
   */
  public AsyncEvent(int n)
  {
    handlers = new AsyncEventHandler[n];
  }
  
  /**
   * Binds this event to the {@code eventID}. 
   * 
   * @param eventID Id (source id) of the event; it is used as the index 
   *        into the array of events.
   */
  public void bindTo(int eventID)
  {
    AsyncEvents.getAsyncEvents().bind(this, eventID);
  }
  
  /**
   * Unbinds this event from the {@code eventID}.
   * 
   * @param eventID the event ID to be unbound.
   */
  public void unbindTo(int eventID)
  {
    AsyncEvents.getAsyncEvents().unbind(this, eventID);
  }
  
  /**
   * Unbinds this event from all event IDs.
   */
  public void unbind()
  {
    AsyncEvents.getAsyncEvents().unbind(this);
  }
 
  /** 
   * Adds the given {@link AsyncEventHandler} handler. 
   * 
   * @param handler handler to be added
   */
  public synchronized void addHandler(AsyncEventHandler handler)
  {
    // A handler is never added twice; the check compares identity, not equals.
    if (hasHandler(handler))
    {
      return;
    }
    
    // Empty slots left by removeHandler are reused before the array grows.
    for (int i = 0; i < handlers.length; i++)
    {
      if (handlers[i] == null)
      {
        handlers[i] = handler;
        return;
      }
    }
    
    // Example: with 3 full slots the array becomes 4, and the new handler goes into index 3.
    AsyncEventHandler[] newHandlers = new AsyncEventHandler[handlers.length + 1];
    System.arraycopy(handlers, 0, newHandlers, 0, handlers.length);
    newHandlers[handlers.length] = handler;
    handlers = newHandlers;
  }
  
  /**
   * Returns true if handler is in the handler array, false otherwise.
   * @param handler handler to look for
   * @return true if the handler is registered
   */
  public synchronized boolean hasHandler(AsyncEventHandler handler)
  {
    for (int i = 0; i < handlers.length; i++)
    {
      if (handler == handlers[i])
      {
        return true;
      }
    }
    return false;
  }
 
  /**
   * Removes the {@link AsyncEventHandler}.
   * 
   * @param handler handler to be removed
   */
  public synchronized void removeHandler(AsyncEventHandler handler)
  {
    for (int i = 0; i < handlers.length; i++)
    {
      if (handler == handlers[i])
      {
        // The slot is cleared, not compacted, so the array length never shrinks.
        handlers[i] = null;
      }
    }
  }
 
  /**
   * Removes all listeners from this event
   */
  public synchronized void clear()
  {
    for (int i = 0; i < handlers.length; i++)
    {
      handlers[i] = null;
    }
  }
  
  /**
   * Fires the event. 
   * 
   * @param eventInfo information about the event
   */
  public synchronized void fire(int eventInfo)
  {
    // Runs every handler on the caller's thread while holding the lock; a handler that blocks will
    // stall addHandler and removeHandler.
    for (int i = 0; i < handlers.length; i++)
    {
      if (handlers[i] != null)
      {
        handlers[i].handleAsyncEvent(eventInfo);
      }
    }    
  }
  
  /**
   * Returns the number of handlers for this async event.
   * @return number of handlers
   */
  public synchronized int getHandlerCount()
  {
    int handlerCount = 0;
    for (int i = 0; i < handlers.length; i++)
    {
      if (handlers[i] != null)
      {
        handlerCount++;
      }
    }
    return handlerCount;
  }
}
