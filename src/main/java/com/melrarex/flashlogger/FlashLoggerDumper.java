/*
 * Prints every data set from an iterator as one line holding an index, the buffer length, a colon
 * and the bytes as two lowercase hex digits each. Sets whose checksum failed are skipped unless
 * dumpAll is set, in which case they print with a leading '!'.
 */
package com.melrarex.flashlogger;

import java.io.PrintStream;
import java.util.Iterator;

public class FlashLoggerDumper
{
    protected Iterator<DataSet> it;
    protected boolean dumpAll;
    
    public FlashLoggerDumper(Iterator<DataSet> it)
    {
        this.it = it;
    }
    
    public FlashLoggerDumper(Iterable<DataSet> iterable)
    {
        this(iterable.iterator());
    }
    
    public void setDumpAll(boolean dumpAll)
    {
        this.dumpAll = dumpAll;
    }
    
    /**
     * Keeps only the low four bits, so 0xAB yields 'b' (11 - 10 + 'a').
     */
    protected char getHexChar(int v)
    {
        v = v & 0x0F;
        if (v > 9) {
            return (char)(v - 10 + 'a');
        } else {
            return (char)(v + '0');
        }
    }
    
    public synchronized void dump() throws Exception
    {
        dump(System.out);
    }
    
    public synchronized void dump(PrintStream out) throws Exception
    {
        DataSet dataSet = null;

        // Counts printed sets only, so skipped bad sets leave no gap in the numbering.
        int index = 0;
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            
            dataSet = it.next();

            boolean isOk = dataSet.isOk();
            if (isOk || dumpAll) {
                
                byte[] buffer = dataSet.getBuffer();
                
                sb.setLength(0);
                if (!isOk) {
                    sb.append('!');
                }
                sb.append(index);
                sb.append(' ');
                sb.append(buffer.length);
                sb.append(':');
                sb.append(' ');
                int length = dataSet.getLength();
                for (int i = 0; i < length; i++) {
                    // Masking turns a negative byte into 0..255, so -1 becomes 255 and prints as
                    // ff.
                    int v = ((int)buffer[i]) & 0x00FF;
                    sb.append(getHexChar(v >> 4));
                    sb.append(getHexChar(v));
                }
                out.println(sb.toString());
                index++;
            }
        }
    }
}
