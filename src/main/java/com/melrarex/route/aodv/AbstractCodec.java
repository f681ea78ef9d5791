/*
 * Serializes routing messages into a caller-supplied byte array and parses them back out, moving
 * one shared cursor forward as each field is read or written. readMessage reads a leading type
 * byte and dispatches to a per-type reader. writeMessage picks a writer by the message's runtime
 * class, and each writer emits that type byte first. Single-byte fields (type, sequence number,
 * TTL, hop count and length or count prefixes) keep only their low 8 bits. Subclasses supply
 * readAddress because the stream carries no address length. Nothing marks field boundaries, so
 * each reader must consume fields in exactly the order its matching writer produced them.
 */
package com.melrarex.route.aodv;

import com.melrarex.net.NetAddress;

import java.util.List;
import java.util.Vector;

public abstract class AbstractCodec implements Codec
{

    public static final int TYPE_HELLO = 0;

    public static final int TYPE_RREQ = 1;

    public static final int TYPE_RREP = 2;

    public static final int TYPE_RERR = 3;

    public static final int TYPE_DATA = 4;

    /**
     * Held by reference, so every write lands directly in the caller's array.
     */
    protected byte[] buffer;

    /**
     * Start position given to the constructor; no shown code changes it after construction.
     */
    protected int offset;

    /**
     * Position of the next byte to read or write; every helper advances it by the bytes it
     * consumes, so one instance walks the buffer once from offset.
     */
    protected int ptr;

    public AbstractCodec( byte[] buffer, int offset )
    {
        this.buffer = buffer;
        this.offset = offset;
        ptr = offset;
    }

    /**
     * Copies len bytes at the cursor into a new array; reading past the buffer end makes
     * System.arraycopy throw IndexOutOfBoundsException.
     */
    protected byte[] readData( int len )
    {
        byte[] data = new byte[ len ];
        System.arraycopy( buffer, ptr, data, 0, len );
        ptr += len;
        return data;
    }

    protected byte[] readData()
    {
        // The length prefix is read as an unsigned byte, so a chunk holds 0 to 255 bytes; a prefix
        // byte of 0xC8 gives 200.
        int len = buffer[ ptr++ ] & 0xFF;
        return readData( len );
    }

    protected void writeBytes( byte[] data, int offset, int length )
    {
        System.arraycopy( data, offset, buffer, ptr, length );
        ptr += length;
    }

    protected void writeData( byte[] data, int offset, int length )
    {
        // Only the low 8 bits of length are stored, matching the unsigned prefix that readData()
        // expects.
        buffer[ ptr++ ] = (byte)length;
        writeBytes( data, offset, length );
    }

    /**
     * Subclasses decide how many bytes an address takes, since no address length is written.
     */
    protected abstract NetAddress readAddress();

    protected void writeAddress( NetAddress addr )
    {
        // Raw address bytes with no prefix; the reading side relies on readAddress knowing the
        // size.
        byte[] data = addr.getBytes();
        writeBytes( data, 0, data.length );
    }

    protected int readSeqNum()
    {
        // Masking with 0xFF turns the signed byte back into 0..255, so a stored byte of -1 reads
        // as 255.
        return buffer[ ptr++ ] & 0xFF;
    }

    protected void writeSeqNum( int seqNum )
    {
        buffer[ ptr++ ] = (byte)seqNum;
    }

    protected int readType()
    {
        return buffer[ ptr++ ] & 0xFF;
    }

    protected void writeType( int type )
    {
        buffer[ ptr++ ] = (byte)type;
    }

    protected int readTTL()
    {
        int ttl = buffer[ ptr++ ] & 0xFF;
        return ttl;
    }

    protected void writeTTL( int ttl )
    {
        buffer[ ptr++ ] = (byte)ttl;
    }

    protected int readHopCount()
    {
        int hopCount = buffer[ ptr++ ] & 0xFF;
        return hopCount;
    }

    protected void writeHopCount( int hopCount )
    {
        buffer[ ptr++ ] = (byte)hopCount;
    }

    protected List<NetAddress> readAddressList()
    {
        List<NetAddress> list = new Vector<NetAddress>();
        // One unsigned count byte precedes the addresses.
        int size = buffer[ ptr++ ] & 0xFF;

        for( int i = 0; i < size; i++ ) {
            NetAddress addr = readAddress();
            list.add( addr );
        }

        return list;
    }

    protected void writeAddressList( List<NetAddress> list )
    {
        // Reserve the count byte now and fill it in after the loop, because the number of
        // addresses that fit is only known then.
        int cntPos = ptr++;
        int cnt = 0;

        for( NetAddress addr : list ) {
            int size = addr.size();

            // Stops at the first address that would run past the array end; with buffer length 20,
            // ptr 15 and a 6-byte address, 21 > 20, so that address and any after it are left out
            // and the count covers only those written.
            if( ptr + size > buffer.length ) {
                break;
            }

            writeAddress( addr );
            cnt++;
        }

        // Only the low 8 bits of the count are stored.
        buffer[ cntPos ] = (byte)cnt;
    }

    public Message readMessage()
    {
        Message msg;
        int type = readType();

        switch( type ) {
            case TYPE_HELLO:
                msg = readHelloMessage();
                break;
            case TYPE_RREQ:
                msg = readRouteRequestMessage();
                break;
            case TYPE_RREP:
                msg = readRouteReplyMessage();
                break;
            case TYPE_RERR:
                msg = readRouteErrorMessage();
                break;
            case TYPE_DATA:
                msg = readDataMessage();
                break;

            default:
                // Unrecognized type bytes go to a hook that throws UnsupportedOperationException
                // unless a subclass overrides it.
                msg = readUnknownMessage();
                break;
        }

        return msg;
    }

    public void writeMessage( Message msg )
    {
        // The writers themselves emit the type byte, so callers pass only the message.
        if( msg instanceof HelloMessage ) {
            writeHelloMessage( (HelloMessage)msg );
        }
        else if( msg instanceof RouteRequestMessage ) {
            writeRouteRequestMessage( (RouteRequestMessage)msg );
        }
        else if( msg instanceof RouteReplyMessage ) {
            writeRouteReplyMessage( (RouteReplyMessage)msg );
        }
        else if( msg instanceof RouteErrorMessage ) {
            writeRouteErrorMessage( (RouteErrorMessage)msg );
        }
        else if( msg instanceof DataMessage ) {
            writeDataMessage( (DataMessage)msg );
        }
        else {
            writeUnknownMessage( msg );
        }
    }

    /**
     * Overridable hooks for message types outside the five built-in ones.
     */
    protected Message readUnknownMessage()
    {
        throw new UnsupportedOperationException();
    }

    protected void writeUnknownMessage( Message msg )
    {
        throw new UnsupportedOperationException();
    }

    protected HelloMessage readHelloMessage()
    {
        int srcSeqNum = readSeqNum();
        NetAddress srcAddr = readAddress();
        // The wire form of HELLO carries no TTL or hop count; the constructor sets TTL to 1.
        return new HelloMessage( srcAddr, srcSeqNum );
    }

    protected void writeHelloMessage( HelloMessage msg )
    {
        writeType( TYPE_HELLO );
        writeSeqNum( msg.getSrcSeqNum() );
        writeAddress( msg.getSrcAddr() );
    }

    protected RouteRequestMessage readRouteRequestMessage()
    {
        int ttl = readTTL();
        int hopCount = readHopCount();
        int srcSeqNum = readSeqNum();
        NetAddress srcAddr = readAddress();
        NetAddress destAddr = readAddress();
        // Wire order is TTL, hop count, source sequence number, source address, then destination
        // address.
        return new RouteRequestMessage( srcAddr, srcSeqNum, destAddr, ttl,
                hopCount );
    }

    protected void writeRouteRequestMessage( RouteRequestMessage msg )
    {
        writeType( TYPE_RREQ );
        writeTTL( msg.getTTL() );
        writeHopCount( msg.getHopCount() );
        writeSeqNum( msg.getSrcSeqNum() );
        writeAddress( msg.getSrcAddr() );
        writeAddress( msg.getDestAddr() );
    }

    protected RouteReplyMessage readRouteReplyMessage()
    {
        int ttl = readTTL();
        int hopCount = readHopCount();
        int srcSqc = readSeqNum();
        NetAddress srcAddr = readAddress();
        int destSqc = readSeqNum();
        NetAddress destAddr = readAddress();
        // The constructor takes hop count before TTL, the reverse of their order on the wire.
        return new RouteReplyMessage( srcAddr, srcSqc, destAddr, destSqc,
                hopCount, ttl );
    }

    protected void writeRouteReplyMessage( RouteReplyMessage msg )
    {
        writeType( TYPE_RREP );
        writeTTL( msg.getTTL() );
        writeHopCount( msg.getHopCount() );
        writeSeqNum( msg.getSrcSeqNum() );
        writeAddress( msg.getSrcAddr() );
        writeSeqNum( msg.getDestSeqNum() );
        writeAddress( msg.getDestAddr() );
    }

    protected RouteErrorMessage readRouteErrorMessage()
    {
        int srcSqc = readSeqNum();
        List<NetAddress> list = readAddressList();
        // RERR carries only a sequence number and the unreachable list, with no source or
        // destination address.
        return new RouteErrorMessage( srcSqc, list );
    }

    protected void writeRouteErrorMessage( RouteErrorMessage msg )
    {
        writeType( TYPE_RERR );
        writeSeqNum( msg.getSrcSeqNum() );
        writeAddressList( msg.getUnreachableList() );
    }

    protected DataMessage readDataMessage()
    {
        int ttl = readTTL();
        int hopCount = readHopCount();
        int srcSqc = readSeqNum();
        NetAddress srcAddr = readAddress();
        NetAddress destAddr = readAddress();
        byte[] data = readData();
        // The three-argument constructor wraps the whole array at offset 0; TTL, hop count and
        // sequence number are set afterwards because that constructor takes none of them.
        DataMessage dm = new DataMessage( srcAddr, destAddr, data );
        dm.setTTL( ttl );
        dm.setHopCount( hopCount );
        dm.setSrcSeqNum( srcSqc );
        return dm;
    }

    protected void writeDataMessage( DataMessage msg )
    {
        writeType( TYPE_DATA );
        writeTTL( msg.getTTL() );
        writeHopCount( msg.getHopCount() );
        writeSeqNum( msg.getSrcSeqNum() );
        writeAddress( msg.getSrcAddr() );
        writeAddress( msg.getDestAddr() );
        // Only the slice from offset for length bytes is written, behind a one-byte length prefix.
        writeData( msg.getBuffer(), msg.getOffset(), msg.getLength() );
    }

}
