/*
 * Contract for turning routing messages into bytes and back.
 */
package com.melrarex.route.aodv;

public interface Codec
{

    Message readMessage();

    void writeMessage( Message msg );

}
