/*
 * Blocks each caller until a set number of threads have all reached the same point, counting
 * arrivals under one lock and releasing the waiters together once the count reaches zero.
 */
package com.elrotec.framework.utils;

import com.elrotec.framework.plugable.Logger;
import com.elrotec.framework.versionsafe.AvailableAfterVersion;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@AvailableAfterVersion("0.9.3")
public class Barrier {

    private int threadNumber;

    private final Lock lock = new ReentrantLock();

    private final Condition condition = lock.newCondition();

    private static final String TAG = "Barrier";

    public Barrier(int size) {
        threadNumber = size;
    }

    public void waitOthers() {
        lock.lock();
        try {
            // With size 3, the third caller takes the count from 1 to 0, skips the wait and wakes
            // the two blocked threads through signalAll.
            --threadNumber;
            while (threadNumber > 0) {
                condition.await();
            }
            condition.signalAll();
        } catch (InterruptedException e) {
            Logger.w(TAG, "Barrier condition is interrupted");
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
    }
}
