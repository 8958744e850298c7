package com.calvodex.eum.util;

import java.util.Timer;

public class TimerUtil {
    /**
     * Blocks the calling thread for about time milliseconds by waiting on a private monitor that a
     * timer task notifies. Each call creates a non-daemon Timer thread that is never cancelled.
     * Interruption is caught and printed.
     */
    public static void sleep(long time) {
        try {
            Object obj = new Object();
            Timer timer = new Timer();
            TimerWaitTask tk = new TimerWaitTask();
            tk.setObject(obj);
            timer.schedule(tk, time);
            synchronized (obj) {
                obj.wait();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
