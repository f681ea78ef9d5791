package com.melrarex.route.aodv;

import com.melrarex.net.NetAddress;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Maps each destination to a single entry; Hashtable rejects null keys and values, so a null
 * address or entry throws.
 */
public class RouteTable
{
  private Map<NetAddress, RouteTableEntry> table;
  
  public RouteTable()
  {
    table = new Hashtable<NetAddress, RouteTableEntry>();
  }
  
  /**
   * Adding an existing destination replaces its entry.
   */
  public synchronized void add(NetAddress destAddr, RouteTableEntry entry)
  {
    table.put(destAddr, entry);
  }

  private synchronized boolean remove(NetAddress destAddr)
  {
    Object o = table.remove(destAddr);
    if(o == null) return false;
    else return true;
  }
  
  public synchronized RouteTableEntry find(NetAddress destAddr)
  {
    return table.get(destAddr);
  }
  
  /**
   * Removes a list of destination addresses from the table.
   * @param addrList List of destination addresses that will be removed.
   * @return number of removed entries
   */
  public synchronized int removeList(List<NetAddress> addrList)
  {
    Iterator<NetAddress> it = addrList.iterator();
    int removeCount = 0;
    while(it.hasNext())
    {
      // Addresses with no entry are skipped and not counted, so the count can be below the list
      // size.
      NetAddress entry = it.next();
      if(remove(entry) == true)
      {
        removeCount++;
      }
    }
    return removeCount;
  }
  
  /**
   * This method removes a list of destinations from the table that are 
   * reachable via a specific next hop node from the routing table.
   * @param addrList List of destination addresses which should be lost.
   * @param nextHopAddr Address of a next hop node. All entries in the addrList
   * where nextHopAddr is the next hop node will let the entry being removed.
   * @param removedAddrList Receives the removed destination addresses; may be null.
   * @return number of removed entries
   */
  public synchronized int removeList(List<NetAddress> addrList, NetAddress nextHopAddr,
      List<NetAddress> removedAddrList)
  {
    // Destinations that now go through another next hop are kept. This lets a lost link only
    // remove routes that actually used it.
    Iterator<NetAddress> it = addrList.iterator();
    int removeCount = 0;
    while(it.hasNext())
    {
      NetAddress addr = it.next();
      
      RouteTableEntry entry = table.get(addr);
      if(entry != null)
      {
        // A null next hop in an entry would throw here.
        if(entry.getNextHopAddr().equals(nextHopAddr))
        {
          table.remove(addr);
          if (removedAddrList != null) removedAddrList.add(addr);
          removeCount++;
        }
      }
    }
    return removeCount;
  }

  /**
   * This method removes all routes with a specified next hop node.
   * @param nextHopAddr Address of a next hop node. All entries
   * where nextHopAddr is the next hop node will let the entry being removed.
   * @param addrList Receives the removed destination addresses; may be null.
   * @return number of removed entries
   */
  public synchronized int removeNextHop(NetAddress nextHopAddr, List<NetAddress> addrList)
  {
    int removeCount = 0;
    
    // Removes through the iterator, which is the only safe way to delete while walking the entry
    // set.
    Iterator<Map.Entry<NetAddress, RouteTableEntry>> iter = table.entrySet().iterator();
    while(iter.hasNext())
    {
      Map.Entry<NetAddress, RouteTableEntry> entry = iter.next();
      RouteTableEntry rte = entry.getValue();
      if(rte.getNextHopAddr().equals(nextHopAddr))
      {
        iter.remove();
        removeCount++;
        if (addrList != null) addrList.add(entry.getKey());
      }
    }
    return removeCount;
  }
  
  /**
   * This method is used in order to find all destinations for which a specific node is 
   * the next hop.
   * @param nextHopAddr Address of a next hop node for which all destinations are searched.
   * @return List of destinations for which the passed node address is the next hop address
   */
  public synchronized List<NetAddress> getDestsForNextHop(NetAddress nextHopAddr)
  {
    // Returns a fresh list, empty if no route uses nextHopAddr; the table is left unchanged.
    List<NetAddress> addrList = new Vector<NetAddress>();
        
    Iterator<Map.Entry<NetAddress, RouteTableEntry>> iter = table.entrySet().iterator();
    while(iter.hasNext())
    {
      Map.Entry<NetAddress, RouteTableEntry> entry = iter.next();
      RouteTableEntry rte = entry.getValue();
      NetAddress destAddr = entry.getKey();
      
      if(rte.getNextHopAddr().equals(nextHopAddr))
      {
        addrList.add(destAddr);
      }
    }
    return addrList;
  }

  /**
   * Not synchronized, so the value may be stale while another thread is changing the table.
   */
  public int size()
  {
    return table.size();
  } 
}
