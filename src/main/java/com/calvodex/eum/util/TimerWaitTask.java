package com.calvodex.eum.util;

import java.util.TimerTask;

/**
 * This task is used to notify an object in timer thread to get out
 * of wait state
 */
class TimerWaitTask extends TimerTask {
    /**
     * The monitor the sleeping thread waits on. It must be set before the task is scheduled,
     * otherwise run throws NullPointerException.
     */
    Object obj;

    @Override
    public void run() {
        try {
            synchronized (obj) {
                // This wakes the single waiter. If it runs before the waiter reaches wait, the
                // notify is lost and the waiter blocks.
                obj.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setObject(Object obj) {
        this.obj = obj;
    }
}
