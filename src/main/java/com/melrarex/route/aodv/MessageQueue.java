/*
 * Keeps routing messages in arrival order; removeForDest pulls out every message for one
 * destination, keeping their order, into the caller's list when one is given.
 */
package com.melrarex.route.aodv;

import com.melrarex.net.NetAddress;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

class MessageQueue
{
  /** Vector containing the routing messages. */
  private Vector<Message> list;
  
  public MessageQueue()
  {
    list = new Vector<Message>();
  }
  
  public synchronized void add(Message msg)
  {
    list.add(msg);
  }
  
  public synchronized void removeForDest(NetAddress destAddr, List<Message> removedEntries)
  {
    Iterator it = list.listIterator(0);
    while(it.hasNext())
    {
      Message msg = (Message)it.next();
      if(msg.getDestAddr().equals(destAddr))
      {
        // Iterator removal keeps the scan valid as later entries shift down.
        it.remove();
        if (removedEntries != null) removedEntries.add(msg);
      }
    }
  }
  
  public int size()
  {
    return list.size();
  }
}
