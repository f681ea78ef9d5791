package com.melrarex.route.aodv;

import com.melrarex.net.NetAddress;

import java.util.List;

public final class RouteErrorMessage extends Message implements Cloneable
{
  /** List of addresses which aren't reachable anymore. */
  private List<NetAddress> unreachableList;
  
  /**
   * The list is kept as given, not copied, so later changes by the caller show in this message.
   */
  public RouteErrorMessage(int srcSeqNum, List<NetAddress> unreachableList)
  {
    this.srcSeqNum = srcSeqNum;
    this.unreachableList = unreachableList;
    
    /* The broadcast RERR is only sent to the direct neighbors. */
    this.ttl = 1;
  }
  
  /** Returns the list of unreachable node addresses. */
  public List<NetAddress> getUnreachableList()
  {
    return unreachableList;
  }
  
  /**
   * Fails with a NullPointerException if the message was built with a null unreachable list.
   */
  public String toString()
  {
    return "RERR: " + super.toString() + "; Nodes: " + unreachableList.toString();
  }
}
