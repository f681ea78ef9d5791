/*
 * Pipes two independent stream pairs, in1 to out1 and in2 to out2, each on its own StreamCopier
 * thread, and returns once either copy ends.
 */
package com.melrarex.commander.io;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamConnector implements Runnable {
    public InputStream in1;
    public InputStream in2;
    public OutputStream out1;
    public OutputStream out2;
    
    public StreamCopier c1;
    public StreamCopier c2;
    
    public Thread t1;
    public Thread t2;

    public StreamConnector(InputStream in1, OutputStream out1, InputStream in2,
            OutputStream out2) {
        this.in1 = in1;
        this.out1 = out1;
        this.in2 = in2;
        this.out2 = out2;
    }

    public void run() {
        c1 = new StreamCopier(in1, out1);
        c2 = new StreamCopier(in2, out2);
        
        t1 = new Thread(c1);
        t2 = new Thread(c2);
        
        t1.start();
        t2.start();

        // Polls every 500 ms, and an interrupt of the calling thread also ends the wait. Both
        // workers are then interrupted, so the surviving direction is asked to stop too.
        while (t1.isAlive() && t2.isAlive()) {
            // wait until one of the threads has terminated
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }
        t1.interrupt();
        t2.interrupt();
    }
}
