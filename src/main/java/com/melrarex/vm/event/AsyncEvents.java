package com.melrarex.vm.event;

/**
 * The {@link AsyncEvents} class can be used to register {@link AsyncEvent}s 
 * with their unique id (event ids). The events can be notified on occurrence of
 * any events; this also ensures safety of using multiple events of the same 
 * type. 
 * <p>
 * This class can be used as a publisher (source) to make subscribers (handlers) 
 * aware of the events that are occurring. 
 * 
 * Usage of this class can be summarized as follows:
 * 1. Get the singleton instance (via @{see getAsyncEvents}()).
 * 
 * 2. Bind an AsyncEvent to an eventId that you want to subscribe to (see
 * bind(..)).
 * 
 * 3. This will attach an AsyncEvent to an eventId. 
 * 
 * 4. To add handlers to this event, firstly get the event 
 * (via @see getEvent(..)). 
 * 
 * 5. Now you have an AsyncEvent for an eventId. 
 * 
 * 6. Call the @see AsyncEvent.addHandler(..) method. 
 * 
 * 7. From now onwards, code an handleAsyncEvent(..) in the AsyncEventHandler 
 * class to get notified on any event occurrences. 
 * 
 * 8. you can also unbind the events using the unbind(..) methods.
 * 
 * Note: The event ids are used as indices to the event array.
 * <p>
 * This class is thread-safe.  
 */

public class AsyncEvents extends Thread
{
  /** Singleton instance of this class. */
  private static AsyncEvents instance;
 
  /** Registered events (with unique IDs), used as an array. */
  private AsyncEvent[] asyncEvents;
  
  /**
   * Class constructor. One time constructor. Creates the array of asynchronous
   * events, with the size equal to the number of sources.
   */
  private AsyncEvents()
  {
    // The table size comes from the native source count once; event ids are indices into it.
    asyncEvents = new AsyncEvent[getSourceCount()];
  }
  
  /**
   * Gets the singleton instance of this class.
   *
   * @return Singleton instance of this class.
   */
  public static synchronized AsyncEvents getAsyncEvents()
  {
    if(instance == null)
    {
      instance = new AsyncEvents();
    }
    
    return instance;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Thread#run()
   */
  public void run()
  {
    // Dispatch runs at top priority so events are passed to handlers quickly.
    setPriority(Thread.MAX_PRIORITY);
    
    while (true)
    {
      int event = waitForEvent();
      // Out-of-range ids from the native wait are dropped.
      if (event < 0 || event >= asyncEvents.length) continue;
      
      AsyncEvent ae = null;
      // The event is read under the lock but fired outside it, so bind and unbind are not held up
      // by handlers.
      synchronized (asyncEvents)
      {
        ae = asyncEvents[event];
      }
      
      if (ae != null)
      {
        try
        {
          // A failing handler is swallowed so the dispatch loop keeps running; later handlers on
          // the same event are then skipped for that fire.
          ae.fire(event);
        }
        catch (Throwable t)
        {
          
        }
      }
    }
  }
  
  /**
   * Registers an AsyncEvent with a unique eventID. 
   * See {@link AsyncEvents#getFreeEventId()} if it is necessary to request a 
   * new free eventID. 
   * @param event Event that has to be registered with a unique event / source 
   * ID, which is used as the index in to the array of events.
   * @param eventID Number of a hardware event (or a software event)
   * @throws IllegalArgumentException if the eventID is either less than 0 or 
   * not less than the number of asynchronous events that can be generated.
   */
  public void bind(AsyncEvent event, int eventID) throws IllegalArgumentException
  {
    synchronized (asyncEvents)
    {
      if(eventID < 0 || eventID >= asyncEvents.length)
      {
        throw new IllegalArgumentException();
      }
      
      // Replaces any event already bound to this id.
      asyncEvents[eventID] = event; 
    }
  }
  
  /**
   * Unbinds the internal event instance bound with the eventId denoted by
   * eventId argument. This method removes the AsyncEvent object from the event
   * array denoted by the index eventID.
   * 
   * @param eventID ID of the event to be unbound.
   * @throws IllegalArgumentException if the eventID is either less than 0 or 
   * not less than the number of asynchronous events that can be generated.
   */
  public void unbind(int eventID)
  {
    unbind(null, eventID);
  }
    
  /**
   * Unbinds the event instance <code>event</code> from the eventId 
   * <code>eventId</code>. This method removes the object 
   * <code>event</code> from the event array denoted by the index 
   * <code>eventId</code>; if <code>event</code> is null, the entry is 
   * removed regardless of the bound instance.
   * 
   * @param event Event instance to be unbound.
   * @param eventID ID of the event to be unbound.
   * @throws IllegalArgumentException if the eventID is either less than 0 or 
   * not less than the number of asynchronous events that can be generated.
   */
  public void unbind(AsyncEvent event, int eventID)
  {
    synchronized (asyncEvents)
    {
      if(eventID < 0 || eventID >= asyncEvents.length)
      {
        throw new IllegalArgumentException();
      }
    
      // A non-null event is only unbound if it is the one bound there; null clears the slot
      // unconditionally.
      if(asyncEvents[eventID] == event || event == null) 
      {
        asyncEvents[eventID] = null;
      }
    }
  }
  /**
   * Unbinds the given event instance <code>event</code> by checking all the
   * events registered with every eventID. If <code>event</code> is found, 
   * it is removed from the array of events. If it occurs multiple times, then
   * all those occurrences are removed.
   * 
   * @param event The event instance to be unbound.
   */
  public void unbind(AsyncEvent event)
  {
    // Passing null does nothing, instead of clearing every empty slot.
    if (event == null)
    {
      return;
    }
    
    synchronized (asyncEvents)
    {
      for (int i = 0; i < asyncEvents.length; i++)
      {
        if (asyncEvents[i] == event)
        {
          asyncEvents[i] = null;
        }
      }
    }
  }
    
  /**
   * Returns the AsyncEvent instance associated with the <code>eventID</code>.
   * If no event is registered for the given eventID yet, a new AsyncEvent 
   * instance is created and registered for it.
   * 
   * @param eventID ID of the event.
   * @return the {@link AsyncEvent} registered for the eventID
   * @throws IllegalArgumentException if the eventID is either less than 0 or 
   * not less than the number of asynchronous events that can be generated.
   */
  public AsyncEvent getEvent(int eventID)
  {
    synchronized (asyncEvents)
    {
      if(eventID < 0 || eventID >= asyncEvents.length)
      {
        throw new IllegalArgumentException();
      }

      // Creates the event on demand, so getEvent never returns null for a valid id.
      if(asyncEvents[eventID] == null)
      {
        asyncEvents[eventID] = new AsyncEvent();
      }
      
      return asyncEvents[eventID];
    }
  }
    
  /** 
   * This method performs unbind operation for all the events.
   */
  public void clear()
  {
    synchronized (asyncEvents)
    {
      for (int i = 0; i < asyncEvents.length; i++)
      {
        asyncEvents[i] = null;
      }
    }
  }
  
  /**
   * This method is used to obtain a unique eventID for binding a new event.
   * This searches the array of registered events for an entry that is empty 
   * or has no handlers.
   * 
   * @return Free index, or -1 if none is left
   */
  public int getFreeEventId()
  {
    synchronized (asyncEvents)
    {
      for (int i = 0; i < asyncEvents.length; i++)
      {
        // A slot whose event has no handlers counts as free, so the returned id may still have an
        // event bound to it.
        if (asyncEvents[i] == null || asyncEvents[i].getHandlerCount() == 0)
        {
          return i;
        }
      }
    }
    
    return -1;
  }
  
  /**
   * This method is used to fetch a free AsyncEvent.
   * @return a free AsyncEvent or null, if no ids left
   */
  public AsyncEvent getFreeEvent()
  {
    // The id is found and then taken under two separate locks, so two callers can get the same id.
    int id = getFreeEventId();
    if (id < 0)
    {
      return null;
    }
    else
    {
      return getEvent(id);
    }
  }
 
  /**
   * start is only called when the thread is not alive; a thread that has finished would still fail
   * here, since a Thread cannot be started twice.
   */
  public synchronized void ensureRunning()
  {
    if (!isAlive())
    {
      start();
    }
  }
  
  // *********************************************************************
  // Native methods 
  // Waits for a signal/event to occur.
  private final native int waitForEvent();
  
  // Fires an asynchronous event to be asynchronously handled.
  public native void fire(int eventID);
  
  /**
   * Gets the number of asynchronous events.
   * @return number of asynchronous events
   */
  public final native int getSourceCount();
  // *********************************************************************
}
