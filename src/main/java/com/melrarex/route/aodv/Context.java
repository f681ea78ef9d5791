/*
 * Host services the routing manager calls; it passes a null destination when broadcasting.
 */
package com.melrarex.route.aodv;

import com.melrarex.net.NetAddress;

public interface Context
{

    NetAddress getLocalAddr();

    Config getConfig();

    void sendMessage( Message msg, NetAddress dest );

    void handleMessage( Message msg );

    void routeError( Message msg );
}
