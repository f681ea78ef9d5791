/*
 * Records one route request this node started: its target, request id, TTL and a time stamp, all
 * replaceable through setters except the target, plus a flag marking whether a route was found.
 */
package com.melrarex.route.aodv;

import com.melrarex.net.NetAddress;

class RouteRequestInfo
{
  private NetAddress destAddr;
  private int rreqId;
  private int ttl;
  private long time;
  /**
   * Starts false, as the constructor never sets it, until setRouteFound is called.
   */
  private boolean routeFound;
  
  public RouteRequestInfo(NetAddress destAddr, int rreqId, int ttl, long time)
  {
    this.destAddr = destAddr;
    this.ttl = ttl;
    this.rreqId = rreqId;
    this.time = time;
  }
  
  public NetAddress getDestAddr()
  {
    return destAddr;
  }
  
  public int getRReqId()
  {
    return rreqId;
  }
  
  public void setRReqId(int rreqId)
  {
    this.rreqId = rreqId;
  }
  
  public int getTTL()
  {
    return ttl;
  }
  
  public void setTTL(int ttl)
  {
    this.ttl = ttl;
  }
  
  public void setRouteFound(boolean routeFound)
  {
    this.routeFound = routeFound;
  }
    
  public boolean getRouteFound()
  {
    return this.routeFound;
  }
  
  public long getTime()
  {
    return time;
  }
  
  public void setTime(long time)
  {
    this.time = time;
  }
}
