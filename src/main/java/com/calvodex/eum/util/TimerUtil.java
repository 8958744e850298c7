package com.calvodex.eum.util;

import java.util.Timer;

public class TimerUtil {
    /**
     * Blocks the calling thread for about time milliseconds by waiting on a private monitor that a
     * timer task notifies. Each call creates a Timer thread that is cancelled once the wait ends.
     * Interruption is caught and printed.
     */
    public static void sleep(long time) {
        try {
            Object obj = new Object();
            Timer timer = new Timer();
            TimerWaitTask tk = new TimerWaitTask();
            tk.setObject(obj);
            synchronized (obj) {
                timer.schedule(tk, time);
                try {
                    obj.wait();
                } finally {
                    timer.cancel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
