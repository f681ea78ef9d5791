/*
 * Carries an application payload as a slice of a byte array, given by offset and length, without
 * copying the array on construction. The codec writes only that slice and reads it back as an
 * array that is exactly the payload. clone() makes the copy independent by copying the slice into
 * a fresh array that starts at offset 0.
 */
package com.melrarex.route.aodv;

import com.melrarex.net.NetAddress;

public class DataMessage extends Message
{

    protected byte[] data;

    protected int offset;

    protected int length;

    public DataMessage( NetAddress srcAddr, NetAddress destAddr, byte[] data,
            int off, int len )
    {
        this.srcAddr = srcAddr;
        this.destAddr = destAddr;
        this.data = data;
        this.offset = off;
        this.length = len;
    }

    public DataMessage( NetAddress srcAddr, NetAddress destAddr, byte[] data )
    {
        // Wraps the whole array with offset 0 and length data.length.
        this( srcAddr, destAddr, data, 0, data.length );
    }

    public int getLength()
    {
        return length;
    }

    public byte[] getBuffer()
    {
        return data;
    }

    public int getOffset()
    {
        return offset;
    }

    public int copyTo( byte[] dest, int offsetDest )
    {
        // dest needs room for length bytes from offsetDest; the return value is the number of
        // bytes copied.
        System.arraycopy( data, offset, dest, offsetDest, length );
        return length;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "DATA: " );
        sb.append( super.toString() );
        sb.append( "; Len: " ).append( length );
        return sb.toString();
    }

    public Message clone()
    {
        DataMessage copy = (DataMessage)super.clone();
        copy.data = new byte[ length ];
        copy.offset = 0;
        System.arraycopy( data, offset, copy.data, 0, length );
        return copy;
    }
}
