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
                // This wakes the single waiter, which holds the monitor from scheduling until it
                // waits, so the notify cannot come before the wait.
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
