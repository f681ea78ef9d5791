package com.melrarex.route.aodv;

import com.melrarex.net.NetAddress;

/**
 * Unlike a request, a reply also carries the target's sequence number, read and updated through
 * destSeqNum.
 */
public final class RouteReplyMessage extends Message implements Cloneable
{
  /** Sequence number of the target node. */
  protected int destSeqNum;
  
  /**
   * Create a Route Reply message to be sent back to the 
   * originator of a RREQ.
   * @param srcAddr Address of the originating node.
   * @param srcSeqNum Sequence number for the originating node.
   * @param destAddr Address of the target node.
   * @param destSeqNum Target sequence number.
   * @param hopCount Number of hops from the originator to the target node.
   * @param ttl Time-to-live.
   */
  public RouteReplyMessage(NetAddress srcAddr, int srcSeqNum, 
      NetAddress destAddr, int destSeqNum, int hopCount, int ttl)
  {    
    // Every header field comes from the caller, including ttl and hopCount; nothing here derives
    // or checks them.
    this.srcAddr = srcAddr;
    this.srcSeqNum = srcSeqNum;
    this.destAddr = destAddr;
    this.destSeqNum = destSeqNum;
    this.hopCount = hopCount;
    this.ttl = ttl;
  }  
  
  public int getDestSeqNum()
  {
    return destSeqNum;
  }
  
  public void setDestSeqNum(int destSeqNum)
  {
    this.destSeqNum = destSeqNum;
  }
  
  public String toString()
  {
    // destSN is printed ahead of the inherited fields.
    return "RREP: destSN=" + destSeqNum + "; " + super.toString();
  }
}
