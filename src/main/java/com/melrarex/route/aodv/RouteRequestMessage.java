package com.melrarex.route.aodv;

import com.melrarex.net.NetAddress;

/**
 * Unlike a reply, a request carries no target sequence number; the originator's srcSeqNum is the
 * only one set.
 */
public final class RouteRequestMessage extends Message
{  
  /**
   * Create a Route Request message.
   * @param srcAddr Address of the originating node.
   * @param srcSeqNum Sequence number for the originating node.
   * @param destAddr Address of the target node.
   * @param ttl Time-to-live.
   * @param hopCount Number of hops from the originator to the target node.
   */
  public RouteRequestMessage(NetAddress srcAddr, int srcSeqNum, 
      NetAddress destAddr, int ttl, int hopCount)
  {
    this.destAddr = destAddr;
    this.srcAddr = srcAddr;    
    this.srcSeqNum = srcSeqNum;    
    this.ttl = ttl;
    this.hopCount = hopCount;
  }
  
  /**
   * The type tag comes first, then the inherited header fields.
   */
  public String toString()
  {
    return "RREQ: " + super.toString();
  }
}
