/*
 * Base for every routing message: source and destination addresses, the source sequence number,
 * hop count and TTL, plus the neighbor it arrived from. AbstractCodec encodes the first five per
 * type but never lastHopAddr, which Manager reads to learn which neighbor delivered a message.
 */
package com.melrarex.route.aodv;

import com.melrarex.net.NetAddress;

public abstract class Message implements Cloneable
{

    /**
     * Hops the message may still travel; Manager.received decrements it on arrival, and forwarding
     * requires it to stay above 0.
     */
    protected int ttl;

    /**
     * Hops travelled so far; Manager.received increments it on each arrival.
     */
    protected int hopCount;

    protected int srcSeqNum;

    protected NetAddress srcAddr;

    protected NetAddress destAddr;

    protected NetAddress lastHopAddr;

    public int getTTL()
    {
        return ttl;
    }

    public void setTTL( int hop )
    {
        this.ttl = hop;
    }

    public int getSrcSeqNum()
    {
        return srcSeqNum;
    }

    public void setSrcSeqNum( int srcSeqNum )
    {
        this.srcSeqNum = srcSeqNum;
    }

    public int getHopCount()
    {
        return hopCount;
    }

    public void setHopCount( int hopCount )
    {
        this.hopCount = hopCount;
    }

    public void incHopCount()
    {
        hopCount++;
    }

    public void decTTL()
    {
        ttl--;
    }

    public NetAddress getSrcAddr()
    {
        return srcAddr;
    }

    public void setSrcAddr( NetAddress srcAddr )
    {
        this.srcAddr = srcAddr;
    }

    public NetAddress getDestAddr()
    {
        return destAddr;
    }

    public void setDestAddr( NetAddress destAddr )
    {
        this.destAddr = destAddr;
    }

    public NetAddress getLastHopAddr()
    {
        return lastHopAddr;
    }

    public void setLastHopAddr( NetAddress lastHopAddr )
    {
        this.lastHopAddr = lastHopAddr;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append( "src=" ).append( srcAddr );
        sb.append( ", dest=" ).append( destAddr );
        sb.append( ", last=" ).append( lastHopAddr );

        sb.append( ", srcSN=" ).append( srcSeqNum );
        sb.append( ", hopCnt=" ).append( hopCount );
        sb.append( ", ttl=" ).append( ttl );

        return sb.toString();
    }

    /**
     * Shallow copy that shares the address objects; DataMessage overrides this to copy its
     * payload. Because the class implements Cloneable, the catch branch cannot run.
     */
    public Message clone()
    {
        try {
            return (Message)super.clone();
        }
        catch( CloneNotSupportedException e ) {
            return null;
        }
    }
}
