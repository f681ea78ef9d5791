package com.melrarex.route.aodv;

import com.melrarex.net.NetAddress;

import java.util.Vector;

/**
 * Entries are kept sorted by absolute expiry (time + expire), latest first, so the entry closest
 * to expiring is always last.
 */
public class RouteRequestBuffer
{
  private class RouteRequestBufferEntry
  {
    NetAddress srcAddr;
    int rreqId;
    NetAddress lastHopAddr;
    long time;
    int expire;
  }
  
  /** Entries of the request buffer. */
  private Vector<RouteRequestBufferEntry> entries;
  
  private Manager routeManager;

  public RouteRequestBuffer(Manager routeManager)
  {
    entries = new Vector<RouteRequestBufferEntry>();
    this.routeManager = routeManager;
  }
  
  /**
   * Adds the received route request to the list of requests sorted by the time left.
   * Expired requests are removed first.
   * @param srcAddr Address of the source node.
   * @param rreqId RREQ id of source node.
   * @param lastHopAddr Address of the last hop node.
   * @param expire Time left in ms.
   */
  public synchronized void add(NetAddress srcAddr, int rreqId, NetAddress lastHopAddr, int expire)
  {
    removeExpiredEntries();
    /* 
     * Add the entries on their correct place in order of the time they're going to be removed.
     * The entries are sorted according to time + expire. 
     */
    
    if (entries.size() == routeManager.getContext().getConfig().MAX_RREQ_BUFFER_SIZE)
    {
      /* Remove the entry that is closest to expiration so that the new entry fits in. */
      entries.remove(entries.size()-1);
    }
        
    RouteRequestBufferEntry entry = new RouteRequestBufferEntry();
    entry.expire = expire;
    entry.lastHopAddr = lastHopAddr;
    entry.rreqId = rreqId;
    entry.srcAddr = srcAddr;
    // time is taken when the entry is added; expire counts from then.
    entry.time = Manager.getTimeMillis();
    
    int i;
    int s = entries.size();
    {
      for(i = 0; i < s; i++)
      {
        RouteRequestBufferEntry e = entries.get(i);
        // Comparing by subtraction keeps the order right even if the millisecond clock wraps.
        // Example: a new entry ending at 1500 goes ahead of one ending at 1200, since 1500 - 1200
        // >= 0.
        if(entry.time + entry.expire - (e.time + e.expire) >= 0)
        {
          /* Compare absolute expiry times. */
          break;
        }
      }
    }
    // If no entry ends later, i equals the size and the new entry goes last.
    entries.add(i, entry);
  }
   
  /** 
   * Searches for the given request buffer entry.
   * @param srcAddr Request source node address.
   * @param rreqId Request id
   * @return Returns the entry in the list or null if none is found.
   */
  private RouteRequestBufferEntry find(NetAddress srcAddr, int rreqId)
  {
    int s = entries.size();
    for(int i = 0; i < s; i++)
    {
      RouteRequestBufferEntry e = entries.get(i);
      if(e.srcAddr.equals(srcAddr) && e.rreqId == rreqId)
      {
        return e;
      }
    }
    return null;
  }
  
  /**
   * Tells if the request buffer contains the given route request entry.
   * @param srcAddr Request source node address.
   * @param rreqId Request id
   * @return true if it does, false otherwise.
   */
  public synchronized boolean contains(NetAddress srcAddr, int rreqId)
  {
    return find(srcAddr, rreqId) != null;
  }
  
  /**
   * Returns the last hop address of the given route request entry.
   * @param srcAddr Request source node address.
   * @param rreqId Request id
   * @return last hop address or null if the entry wasn't found
   */
  public synchronized NetAddress getLastHop(NetAddress srcAddr, int rreqId)
  {
    RouteRequestBufferEntry e = find(srcAddr, rreqId);
    return e == null ? null : e.lastHopAddr;
  }
  
  /**
   * Stops at the first live entry from the end; this is correct only because the list is sorted
   * with the soonest expiry last.
   */
  public synchronized void removeExpiredEntries()
  {
    RouteRequestBufferEntry e;
    while(true)
    {
      if(entries.isEmpty()) break;
      e = entries.lastElement();  
      if(routeManager.isTimeout(e.time, e.expire) == true)
      {
        entries.remove(entries.size()-1);
      }
      else
      {
        break;
      }
    }
  }
  
  /**
   * Returns the number of entries in the buffer.
   * @return Number of entries in the buffer.
   */
  public int size()
  {
    return entries.size();
  }
}
