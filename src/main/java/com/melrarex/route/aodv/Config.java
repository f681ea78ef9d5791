package com.melrarex.route.aodv;

public class Config
{

    public int MAX_SEQ_NUM = 255;

    public int HELLO_INTERVAL = 30000;

    /**
     * Computed once from the HELLO_INTERVAL default (90000 ms). Changing HELLO_INTERVAL later does
     * not update this value.
     */
    public int NEIGHBOR_EXPIRE_TIME = 3 * HELLO_INTERVAL;

    public int TTL_START = 1;

    public int TTL_INCREMENT = 2;

    public int TTL_MAX = 9;

    /** route request reply timeout base in ms */
    public int RREQ_TIMEOUT_BASE = 1000;

    /** route request reply timeout ttl factor */
    public int RREQ_TIMEOUT_TTL_FACTOR = 600;

    public int MAX_RREQ_BUFFER_SIZE = 15;

    /**
     * Integer division: 255 / 2 = 127, and 127 * 50 = 6350 ms.
     */
    public int ROUTE_ENTRY_EXPIRE = MAX_SEQ_NUM / 2 * 50;

}
