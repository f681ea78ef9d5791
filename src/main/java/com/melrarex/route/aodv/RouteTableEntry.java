/*
 * Holds one route: the neighbor to forward through, the target's last known sequence number, hop
 * count and a time stamp; only sequence number and time have setters, so changing next hop or hop
 * count needs a new entry.
 */
package com.melrarex.route.aodv;

import com.melrarex.net.NetAddress;

class RouteTableEntry
{
  /** Next hop to target node. */
  private NetAddress nextHopAddr;
  /** Last known sequence number for target node. */
  private int destSeqNum;
  private int hopCount;
  private long time;
  
  public RouteTableEntry(NetAddress nextHopAddr, int destSeqNum, int hopCount, long time)
  {
    this.nextHopAddr = nextHopAddr;
    this.destSeqNum = destSeqNum;
    this.hopCount = hopCount;
    this.time = time;
  }
  
  public NetAddress getNextHopAddr()
  {
    return nextHopAddr;
  }
  
  public int getHopCount()
  {
    return hopCount;
  }
  
  public int getDestSeqNum()
  {
    return destSeqNum;
  }
  
  public void setDestSeqNum(int newDestSeqNum)
  {
    this.destSeqNum = newDestSeqNum;
  }
  
  public long getTime()
  {
    return time;
  }
  
  public void setTime(long time)
  {
    this.time = time;
  }
  
  public String toString()
  {
    // Concatenation prints a null next hop as "null" rather than throwing.
    return "next=" + nextHopAddr + ", destSeqNum=" + destSeqNum + ", hopCnt=" + hopCount + ", time=" + time; 
  }
}
