/*
 * Runs an AODV-style routing engine for one node, keeping a route table, neighbor liveness, the
 * route discoveries it has started, and a queue of messages waiting for a route. send() uses a
 * known route or queues the message and broadcasts a route request. received() counts the hop,
 * refreshes the neighbor and dispatches by type: requests teach a route back to their source and
 * replies a route to their destination. timeout() must be called periodically to expire the
 * request buffer, send HELLOs, drop silent neighbors with route errors, and retry or abandon
 * discoveries with growing TTL. All sequence numbers come from one wrapping counter, and all
 * output goes through Context.sendMessage.
 */
package com.melrarex.route.aodv;

import com.melrarex.misc.Utils;
import com.melrarex.net.NetAddress;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Manager
{

    private Context context;

    /**
     * One counter serves HELLO, route request ids, RERR and outgoing data sequence numbers.
     */
    private int nextSeqNum;

    private RouteTable routeTable;

    /**
     * Discoveries this node started; send() creates at most one per destination, and code that
     * iterates it synchronizes on the vector.
     */
    private Vector<RouteRequestInfo> routeRequests;

    /**
     * Requests seen from other nodes, keyed by source and sequence number, used to drop repeated
     * floods and to send replies back toward the requester.
     */
    private RouteRequestBuffer routeReqBuffer;

    /**
     * Messages waiting for a route, released when a reply arrives or handed to context.routeError
     * when discovery gives up.
     */
    private MessageQueue msgQueue;

    private Map<NetAddress, NeighborInfo> neighborInfos;

    private long lastHelloTime;

    public Manager( Context context )
    {
        this.context = context;
        this.nextSeqNum = 0;
        routeRequests = new Vector<RouteRequestInfo>();
        routeReqBuffer = new RouteRequestBuffer( this );
        msgQueue = new MessageQueue();
        neighborInfos = new Hashtable<NetAddress, NeighborInfo>();
        routeTable = new RouteTable();
    }

    /**
     * Returns the current value, then advances it with wraparound: with MAX_SEQ_NUM 255,
     * successive calls give 254, 255, 0, 1.
     */
    private int getNewSeqNum()
    {
        int res = nextSeqNum++;

        if( nextSeqNum > context.getConfig().MAX_SEQ_NUM ) {
            nextSeqNum = 0;
        }

        return res;
    }

    /**
     * Milliseconds derived from System.nanoTime, whose origin is arbitrary, so these values only
     * make sense as differences.
     */
    static long getTimeMillis()
    {
        return System.nanoTime() / 1000 / 1000;
    }

    public void timeout()
    {
        routeReqBuffer.removeExpiredEntries();

        if( isTimeout( lastHelloTime, context.getConfig().HELLO_INTERVAL ) ) {
            lastHelloTime = getTimeMillis();
            broadcastHelloMsg();
        }

        neighborExpireCheck();
        routeRequestCheck();
    }

    private void broadcastHelloMsg()
    {
        sendMsg( new HelloMessage( context.getLocalAddr(), getNewSeqNum() ),
                null );
    }

    /**
     * Expired neighbors are removed while holding the map lock, and the destinations lost through
     * them go out in a single RERR after the lock is released.
     */
    private void neighborExpireCheck()
    {
        Vector<NetAddress> list = null;

        synchronized( neighborInfos ) {
            for( Iterator<Map.Entry<NetAddress, NeighborInfo>> it = neighborInfos
                    .entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<NetAddress, NeighborInfo> entry = it.next();
                NetAddress neighbor = entry.getKey();
                NeighborInfo nb = entry.getValue();

                if( isTimeout( nb.getLastMsgReceivedTime(),
                        context.getConfig().NEIGHBOR_EXPIRE_TIME ) ) {
                    it.remove();

                    // Created lazily, so if no neighbor has expired no RERR is sent.
                    if( list == null ) {
                        list = new Vector<NetAddress>();
                    }

                    routeTable.removeNextHop( neighbor, list );
                }
            }
        }

        if( list != null ) {
            broadcastRouteErr( list );
        }
    }

    /**
     * Drops every route whose next hop is the given node and broadcasts the destinations lost;
     * nothing is sent if none were.
     */
    public void routeError( NetAddress unreachable )
    {
        Vector<NetAddress> netAddrs = new Vector<NetAddress>();
        routeTable.removeNextHop( unreachable, netAddrs );
        broadcastRouteErr( netAddrs );
    }

    private int computeTTLTimeout( int ttl )
    {
        Config cfg = context.getConfig();
        // With the defaults this is 1000 + 600 * ttl: TTL 1 waits 1600 ms, TTL 9 waits 6400 ms.
        return cfg.RREQ_TIMEOUT_BASE + cfg.RREQ_TIMEOUT_TTL_FACTOR * ttl;
    }

    private boolean isRouteReqTimeout( RouteRequestInfo rreq )
    {
        int timeout = computeTTLTimeout( rreq.getTTL() );
        return isTimeout( rreq.getTime(), timeout );
    }

    private void routeRequestCheck()
    {
        synchronized( routeRequests ) {
            for( Iterator<RouteRequestInfo> it = routeRequests.iterator(); it
                    .hasNext(); ) {
                RouteRequestInfo rreq = it.next();

                if( !rreq.getRouteFound() ) {
                    if( isRouteReqTimeout( rreq ) ) {
                        // Expanding ring: default TTLs go 1, 3, 5, 7, 9. Each retry takes a fresh
                        // request id so other nodes' request buffers do not discard it as already
                        // seen.
                        if( rreq.getTTL() < context.getConfig().TTL_MAX ) {
                            rreq.setRReqId( getNewSeqNum() );
                            rreq.setTTL( Math.min( rreq.getTTL()
                                    + context.getConfig().TTL_INCREMENT,
                                    context.getConfig().TTL_MAX ) );
                            rreq.setTime( getTimeMillis() );
                            broadcastRouteReq( rreq );
                        }
                        else {
                            // At TTL_MAX the discovery is dropped and every message queued for
                            // that destination is reported through context.routeError.
                            it.remove();
                            Vector<Message> msgs = new Vector<Message>();
                            msgQueue.removeForDest( rreq.getDestAddr(), msgs );
                            for( int i = 0, n = msgs.size(); i < n; i++ ) {
                                Message msg = msgs.get( i );
                                context.routeError( msg );
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isPendingRouteRequest( NetAddress dest )
    {
        synchronized( routeRequests ) {
            for( Iterator<RouteRequestInfo> it = routeRequests.iterator(); it
                    .hasNext(); ) {
                RouteRequestInfo rreq = it.next();

                if( rreq.getDestAddr().equals( dest ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null destination is broadcast whenever TTL remains. Otherwise a message is sent only over
     * a route whose hop count fits the remaining TTL and whose next hop is not the neighbor it
     * just came from. Returns false when nothing was sent.
     */
    private boolean forwardMessage( Message msg, NetAddress dest )
    {
        if( msg.getTTL() > 0 ) {
            if( dest == null ) {
                sendMsg( msg, null );
                return true;
            }

            RouteTableEntry rte = routeTable.find( dest );
            if( rte != null && rte.getHopCount() <= msg.getTTL()
                    && !rte.getNextHopAddr().equals( msg.getLastHopAddr() ) ) {
                NetAddress nextHop = rte.getNextHopAddr();
                sendMsg( msg, nextHop );
                return true;
            }
        }
        return false;
    }

    private void sendMsg( Message msg, NetAddress dest )
    {
        context.sendMessage( msg, dest );
    }

    private void broadcastRouteReq( RouteRequestInfo rreq )
    {
        sendMsg( new RouteRequestMessage( context.getLocalAddr(),
                rreq.getRReqId(), rreq.getDestAddr(), rreq.getTTL(), 0 ), null );
    }

    /**
     * Stamps a fresh source sequence number, then broadcasts when dest is null, sends over a known
     * route, or queues the message and starts discovery.
     */
    public void send( Message msg )
    {
        int seqNum = getNewSeqNum();
        msg.setSrcSeqNum( seqNum );

        NetAddress dest = msg.getDestAddr();

        if( dest == null ) {
            sendMsg( msg, null );
        }
        else {
            if( dest.equals( context.getLocalAddr() ) ) {
                throw new RuntimeException( "Send message to me?" );
            }
            else {
                RouteTableEntry rte = routeTable.find( dest );

                if( rte != null ) {
                    // TTL is set to the route's hop count, just enough to reach the destination
                    // along that route.
                    msg.setTTL( rte.getHopCount() );
                    sendMsg( msg, rte.getNextHopAddr() );
                }
                else {
                    // Queued even when a discovery for dest is already pending, so there is only
                    // one outstanding request per destination.
                    msgQueue.add( msg );

                    if( !isPendingRouteRequest( dest ) ) {
                        RouteRequestInfo rreq = new RouteRequestInfo( dest,
                                getNewSeqNum(),
                                context.getConfig().TTL_START, getTimeMillis() );
                        routeRequests.add( rreq );
                        broadcastRouteReq( rreq );
                    }
                }
            }
        }
    }

    /**
     * Hop count rises and TTL falls before any handler runs, so handlers see values that include
     * this hop; a message sent with TTL 3 is handled with TTL 2.
     */
    public void received( Message msg )
    {
        msg.incHopCount();
        msg.decTTL();
        onNeighborMsgReceived( msg );

        if( msg instanceof HelloMessage ) {
            onHelloMessageReceived( (HelloMessage)msg );
        }
        else if( msg instanceof RouteRequestMessage ) {
            onRouteRequestMessageReceived( (RouteRequestMessage)msg );
        }
        else if( msg instanceof RouteReplyMessage ) {
            onRouteReplyMessageReceived( (RouteReplyMessage)msg );
        }
        else if( msg instanceof RouteErrorMessage ) {
            onRouteErrorMessageReceived( (RouteErrorMessage)msg );
        }
        else {
            onOtherMessageReceived( msg );
        }
    }

    /**
     * Delivered locally when broadcast or addressed here; otherwise forwarded, and a RERR naming
     * the destination is broadcast when no usable route exists.
     */
    private void onOtherMessageReceived( Message msg )
    {
        if( msg.getDestAddr() == null
                || msg.getDestAddr().equals( context.getLocalAddr() ) ) {
            context.handleMessage( msg );
        }
        else {
            if( !forwardMessage( msg, msg.getDestAddr() ) ) {
                broadcastRouteErr( msg.getDestAddr() );
            }
        }
    }

    private void onNeighborMsgReceived( Message msg )
    {
        NetAddress lastHopAddr = msg.getLastHopAddr();
        NeighborInfo ninfo;

        // Doing the lookup and insert under one lock keeps concurrent receivers from creating two
        // entries for the same neighbor.
        synchronized( neighborInfos ) {
            ninfo = neighborInfos.get( lastHopAddr );
            if( ninfo == null ) {
                ninfo = new NeighborInfo();
                neighborInfos.put( lastHopAddr, ninfo );
            }
        }

        ninfo.setLastMsgReceivedTime( getTimeMillis() );
    }

    private void onRouteRequestMessageReceived( RouteRequestMessage msg )
    {
        // check source address and update route entry
        checkUpdateRoute( msg.getSrcAddr(), msg.getSrcSeqNum(),
                msg.getHopCount(), msg.getLastHopAddr() );

        // This node is the target, so it replies with a fresh sequence number to the neighbor that
        // delivered the request, retracing the reverse path.
        if( msg.getDestAddr().equals( context.getLocalAddr() ) ) {
            RouteReplyMessage rrep = new RouteReplyMessage( msg.getSrcAddr(),
                    msg.getSrcSeqNum(), msg.getDestAddr(), getNewSeqNum(), 0,
                    msg.getHopCount() );
            sendMsg( rrep, msg.getLastHopAddr() );
        }
        else if( !msg.getSrcAddr().equals( context.getLocalAddr() ) ) {
            RouteTableEntry rte;

            if( (rte = routeTable.find( msg.getDestAddr() )) != null ) {
                // send reply to requesting node
                int hop = rte.getHopCount();
                int sc = rte.getDestSeqNum();
                RouteReplyMessage rrep = new RouteReplyMessage( msg
                        .getSrcAddr(), msg.getSrcSeqNum(), msg.getDestAddr(),
                        sc, hop, msg.getHopCount() );
                sendMsg( rrep, msg.getLastHopAddr() );

                // send reply to destination
                RouteReplyMessage rrep2 = new RouteReplyMessage( msg
                        .getDestAddr(), rte.getDestSeqNum(), msg.getSrcAddr(),
                        msg.getSrcSeqNum(), msg.getHopCount(), rte
                                .getHopCount() );
                sendMsg( rrep2, rte.getNextHopAddr() );
            }
            else {
                // Otherwise the request is flooded on only while TTL remains and its (source,
                // sequence) pair is new; the buffer entry lasts computeTTLTimeout of the remaining
                // TTL.
                if( msg.getTTL() > 0
                        && !routeReqBuffer.contains( msg.getSrcAddr(), msg
                                .getSrcSeqNum() ) ) {
                    routeReqBuffer.add( msg.getSrcAddr(), msg.getSrcSeqNum(),
                            msg.getLastHopAddr(),
                            computeTTLTimeout( msg.getTTL() ) );
                    forwardMessage( msg, null );
                }
            }
        }
    }

    /**
     * The comparison is strict, so at exactly timeout ms elapsed the entry has not yet expired.
     */
    boolean isTimeout( long tLastMsg, int timeout )
    {
        long now = getTimeMillis();
        return now - tLastMsg > timeout;
    }

    /**
     * Records a route to srcAddr through lastHopAddr; routes to this node or through itself are
     * never stored.
     */
    private void checkUpdateRoute( NetAddress srcAddr, int seqNum, int hopCount,
            NetAddress lastHopAddr )
    {
        NetAddress myAddr = context.getLocalAddr();

        if( srcAddr == null || lastHopAddr == null || myAddr.equals( srcAddr )
                || myAddr.equals( lastHopAddr ) ) {
            return;
        }

        RouteTableEntry rte = routeTable.find( srcAddr );
        boolean reqUpdate = false;

        if( rte == null ) {
            reqUpdate = true;
        }
        else {
            // compare old seq num with received seq num
            int cmpSeq = Utils.ringCmp( seqNum, rte.getDestSeqNum(), 0,
                    context.getConfig().MAX_SEQ_NUM );
            if( cmpSeq == 1 ) { // old is older
                reqUpdate = true;
            }
            else if( cmpSeq == 0 ) {
                if( hopCount < rte.getHopCount() ) {
                    reqUpdate = true;
                }
            }

            // check that oldRte is not expired
            if( !reqUpdate ) {
                if( isTimeout( rte.getTime(),
                        context.getConfig().ROUTE_ENTRY_EXPIRE ) ) {
                    reqUpdate = true;
                }
            }
        }

        if( reqUpdate ) {
            // The next hop is the neighbor that delivered the message, and the new entry is
            // stamped with the current time.
            RouteTableEntry newRte = new RouteTableEntry( lastHopAddr,
                    seqNum, hopCount, getTimeMillis() );
            routeTable.add( srcAddr, newRte );
        }
    }

    private void onHelloMessageReceived( HelloMessage msg )
    {
        // A HELLO always comes straight from a neighbor, so its route is stored as one hop
        // whatever the message's own counter says.
        checkUpdateRoute( msg.getSrcAddr(), msg.getSrcSeqNum(), 1,
                msg.getLastHopAddr() );
    }

    private void onRouteReplyMessageReceived( RouteReplyMessage msg )
    {
        checkUpdateRoute( msg.getDestAddr(), msg.getDestSeqNum(), msg
                .getHopCount(), msg.getLastHopAddr() );

        // This node asked for the route, so every matching discovery is closed and queued messages
        // leave through the neighbor that delivered the reply, with TTL set to the reply's hop
        // count.
        if( context.getLocalAddr().equals( msg.getSrcAddr() ) ) {
            synchronized( routeRequests ) {
                for( Iterator<RouteRequestInfo> it = routeRequests.iterator(); it
                        .hasNext(); ) {
                    RouteRequestInfo req = it.next();
                    if( req.getDestAddr().equals( msg.getDestAddr() ) ) {
                        it.remove();
                        req.setRouteFound( true );
                    }
                }
            }
            Vector<Message> msgs = new Vector<Message>();
            msgQueue.removeForDest( msg.getDestAddr(), msgs );
            for( int i = 0, n = msgs.size(); i < n; i++ ) {
                Message msg2 = msgs.get( i );
                msg2.setTTL( msg.getHopCount() );
                sendMsg( msg2, msg.getLastHopAddr() );
            }
        }
        else {
            // Intermediate nodes send the reply toward the neighbor recorded when the request
            // passed through, never back to the one that just delivered it, and fall back to the
            // route table when no record exists.
            NetAddress lastHop = routeReqBuffer.getLastHop( msg.getSrcAddr(),
                    msg.getSrcSeqNum() );
            if( lastHop != null ) {
                if( !msg.getLastHopAddr().equals( lastHop ) ) {
                    sendMsg( msg, lastHop );
                }
            }
            else {
                forwardMessage( msg, msg.getSrcAddr() );
            }
        }
    }

    private void onRouteErrorMessageReceived( RouteErrorMessage msg )
    {
        Vector<NetAddress> list = new Vector<NetAddress>();
        // Only routes to listed destinations that go through the reporting neighbor are removed,
        // and only those actually removed are rebroadcast, so a RERR spreads only while it still
        // changes tables.
        routeTable.removeList( msg.getUnreachableList(), msg.getLastHopAddr(),
                list );

        if( list.size() > 0 ) {
            broadcastRouteErr( list );
        }
    }

    public Context getContext()
    {
        return context;
    }

    private void broadcastRouteErr( List<NetAddress> unreachables )
    {
        // An empty list sends nothing.
        if( unreachables.size() > 0 ) {
            sendMsg( new RouteErrorMessage( getNewSeqNum(), unreachables ),
                    null );
        }
    }

    private void broadcastRouteErr( NetAddress dest )
    {
        Vector<NetAddress> list = new Vector<NetAddress>();
        list.add( dest );
        broadcastRouteErr( list );
    }
}
