/*
 * Neighbor announcement carrying only the sender's address and sequence number; the constructor
 * fixes TTL at 1, and Manager records its sender as one hop away.
 */
package com.melrarex.route.aodv;

import com.melrarex.net.NetAddress;

public final class HelloMessage extends Message implements Cloneable
{

    public HelloMessage( NetAddress srcAddr, int srcSeqNum )
    {
        this.srcAddr = srcAddr;
        this.srcSeqNum = srcSeqNum;
        this.ttl = 1;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "HELLO: " );
        sb.append( super.toString() );
        return sb.toString();
    }

}
