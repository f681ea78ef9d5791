package com.melrarex.route.aodv;

/**
 * Per-neighbour record; lastMsgReceivedTime stays 0 until a message is recorded.
 */
class NeighborInfo
{
  /** Time a msg has last been received from the node (in ms). */
  private long lastMsgReceivedTime;
  
  public NeighborInfo()
  {
    
  }
  
  public long getLastMsgReceivedTime()
  {
    return lastMsgReceivedTime;
  }
  
  public void setLastMsgReceivedTime(long lastMsgReceivedTime)
  {
    this.lastMsgReceivedTime = lastMsgReceivedTime;
  }
}
