/*
 * Counts permits under the object's monitor: an acquirer takes its requested number only when that
 * many are available and otherwise waits, while release adds permits and wakes all waiters so each
 * rechecks its own request. The count has no upper bound.
 */
package com.melrarex.misc;

import com.melrarex.vm.Time;

/**
 * Simple counting semaphore.
 */
public class Semaphore { 

    private int permits = 0; 
    
    public Semaphore(){
        this.permits = 0;
    }
    
    public Semaphore(int initialPermits){
        this.permits = initialPermits;
    }
    
    public synchronized int availablePermits(){
        return permits; 
    }
    
    public boolean tryAcquire(){
        return tryAcquire(1);
    }
    
    public synchronized boolean tryAcquire(int permits){
        if (this.permits >= permits){
            this.permits -= permits;
            return true;
        } else {
            return false;
        }
    }
    
    public synchronized boolean tryAcquire(int permits, long timeout) throws InterruptedException{
        if (timeout < 0){
            throw new IllegalArgumentException("timeout < 0");
        }
        long startTime = Time.millis();
        while (!tryAcquire(permits)){
            // The remaining time is recomputed after each wake-up, so wake-ups that still leave
            // too few permits do not extend the total timeout.
            long restTime = timeout - (Time.millis() - startTime); 
            if (restTime > 0){
                wait(restTime);
            } else {
                return false;
            }
        }
        return true;
    }
    
    public void acquire() throws InterruptedException {
        acquire(1);
    }
    
    public synchronized void acquire(int permits) throws InterruptedException {
        while (!tryAcquire(permits)){
            wait();
        }
    }

    public void release() {
        release(1);
    }
    
    public synchronized void release(int permits) {
        this.permits += permits;
        // Waiters may need different permit counts, so all are woken; a single woken waiter might
        // still be short while another could proceed.
        notifyAll();
    }
}
