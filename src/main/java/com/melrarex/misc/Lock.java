/*
 * Guards a resource with one owning thread at a time, using this object's monitor: every acquire
 * path ends in acquire(long), which waits while an owner is recorded, and release clears the owner
 * and wakes one waiter. The owner calling acquire again waits like any other thread.
 */
package com.melrarex.misc;

import com.melrarex.vm.Time;

/**
 * Simple lock.
 */
public class Lock {
    private volatile Thread currentOwner;

    public Lock() {
    }

    public boolean tryAcquire(){
        return acquire(0);
    }
    
    public void acquire(){
        boolean interrupted = false;
        // acquire(-1) returns false only when its wait is interrupted, so retry until it succeeds,
        // then restore the interrupt flag that wait cleared.
        while (!acquire(-1)){
            interrupted = true;
        }
        if (interrupted){
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * A positive timeout waits for the remaining milliseconds, zero fails at once if held, and a
     * negative value waits without limit.
     */
    public synchronized boolean acquire(long timeout){
        long offset = Time.millis();
        while (currentOwner != null){
            if (timeout > 0){
                long cur = Time.millis();
                if (cur - offset >= timeout){
                    return false;
                } else {
                    try {
                        wait(timeout - (cur - offset));
                    } catch (InterruptedException e){
                        return false;
                    }
                }
            } else if (timeout >= 0){ // immediately
                return false;
            } else {
                try {
                    wait(0);
                } catch (InterruptedException e){
                    return false;
                }
            }
        }
        currentOwner = Thread.currentThread();
        return true;
    }
    
    public synchronized void release(){
        if (currentOwner != Thread.currentThread()){
            throw new IllegalStateException();
        } else {
            currentOwner = null;
            notify();
        }
    }
}
