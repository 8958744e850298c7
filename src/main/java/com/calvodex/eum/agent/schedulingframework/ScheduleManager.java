package com.calvodex.eum.agent.schedulingframework;

import com.calvodex.eum.util.EUMLog;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A pool of worker threads that runs tasks once after a delay or periodically at a fixed rate.
 * The workers are ordinary non-daemon threads, so a running pool keeps the JVM alive. Tasks that
 * implement SchedulerInterface are watched while they run: when a run lasts longer than the task's
 * getTimeout() milliseconds (only when that is above 0), the task's shutDown() is called and its
 * running thread is interrupted, once per run.
 */
public class ScheduleManager {

	private static final String module = "SCHEDULER";

	/** How often the watchdog looks at the running tasks, in milliseconds. */
	private static final long WATCH_INTERVAL = 1000L;

	/** Runs of SchedulerInterface tasks in progress, over all managers. */
	private static final Map<TimedRun, Boolean> runningTasks = new ConcurrentHashMap<TimedRun, Boolean>();

	/**
	 * Shared by every manager and created on the first timed run. Its thread is a daemon, so it
	 * never keeps the JVM alive on its own.
	 */
	private static ScheduledExecutorService watchdog = null;

	private ScheduledThreadPoolExecutor executor = null;

	public ScheduleManager(int maxThreads) {
		// The pool keeps exactly this many threads. A count of 0 or below gives 1.
		executor = new ScheduledThreadPoolExecutor(maxThreads > 0 ? maxThreads : 1);
	}

	/**
	 * Schedules task, which must be a Runnable. With periodMs above 0 it runs first after delayMs
	 * and then every periodMs at a fixed rate; otherwise it runs once after delayMs. The returned
	 * future cancels the task.
	 */
	public ScheduledFuture<?> scheduleTask(Object task, long delayMs, long periodMs) {
		if (!(task instanceof Runnable)) {
			throw new IllegalArgumentException("Task is not a Runnable : " + task);
		}
		Runnable runnable = (Runnable) task;
		if (task instanceof SchedulerInterface) {
			// From here on, futures returned by the pool wrap this TimedRun rather than task
			// itself.
			runnable = new TimedRun((SchedulerInterface) task, runnable);
		}
		if (periodMs > 0) {
			// Runs of one task never overlap, so a run longer than periodMs delays the next one. A
			// run that throws ends all later runs of that task.
			return executor.scheduleAtFixedRate(runnable, delayMs, periodMs, TimeUnit.MILLISECONDS);
		}
		return executor.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
	}

	/** Stops taking new tasks; delayed and periodic tasks already queued are still run. */
	public void shutDownAllThreads() {
		executor.shutdown();
	}

	/**
	 * Stops the pool at once, interrupting running tasks, and returns the tasks that never ran.
	 * Each element is the pool's ScheduledFuture for that task.
	 */
	public List<Runnable> waitingTaskAfterShutdDown() {
		return executor.shutdownNow();
	}

	/** Removes cancelled tasks from the queue. */
	public void purgeScheduler() {
		executor.purge();
	}

	private static synchronized void startWatchdog() {
		if (watchdog != null) {
			return;
		}
		watchdog = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ScheduleManager-Watchdog");
				t.setDaemon(true);
				return t;
			}
		});
		// Checks are 1 s apart, so a timeout is acted on up to about a second late. With
		// getTimeout() of 5000, shutDown comes between 5 and 6 s into the run.
		watchdog.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				checkTimeouts();
			}
		}, WATCH_INTERVAL, WATCH_INTERVAL, TimeUnit.MILLISECONDS);
	}

	private static void checkTimeouts() {
		long now = System.currentTimeMillis();
		// The concurrent map lets runs register and leave while this loop walks it, without a
		// ConcurrentModificationException.
		for (Iterator<TimedRun> it = runningTasks.keySet().iterator(); it.hasNext();) {
			TimedRun run = it.next();
			try {
				run.checkTimeout(now);
			} catch (Throwable e) {
				EUMLog.log(module, "[ ScheduleManager ] Timeout check failed : " + e);
			}
		}
	}

	/**
	 * Wraps one SchedulerInterface task so that each run is registered with the watchdog while it
	 * lasts.
	 */
	private static class TimedRun implements Runnable {

		private final SchedulerInterface task;
		private final Runnable runnable;
		private long runStart = 0;
		private Thread worker = null;
		private boolean running = false;
		private boolean timedOut = false;

		TimedRun(SchedulerInterface task, Runnable runnable) {
			this.task = task;
			this.runnable = runnable;
		}

		public void run() {
			synchronized (this) {
				// A periodic task reuses one TimedRun, so this state is reset at the start of each
				// run.
				runStart = System.currentTimeMillis();
				worker = Thread.currentThread();
				running = true;
				timedOut = false;
			}
			// The watchdog is started before the run is registered, so every registered run is
			// watched.
			startWatchdog();
			runningTasks.put(this, Boolean.TRUE);
			try {
				runnable.run();
			} finally {
				// This is in finally, so a run that throws still leaves the watchdog's map.
				runningTasks.remove(this);
				synchronized (this) {
					running = false;
					worker = null;
				}
			}
		}

		/**
		 * The timeout is read on every check, because a task may set it only after its run has
		 * started.
		 */
		synchronized void checkTimeout(long now) {
			// timedOut makes shutDown and the interrupt happen at most once per run.
			if (!running || timedOut) {
				return;
			}
			long timeout = task.getTimeout();
			// Example: a run started at 10000, with timeout 2000, checked at 12500 gives 2500 >
			// 2000, so the task is shut down.
			if (timeout <= 0 || now - runStart <= timeout) {
				return;
			}
			timedOut = true;
			// The thread is taken before shutDown, because a task may clear it there.
			Thread t = task.getRunningThread();
			if (t == null) {
				t = worker;
			}
			EUMLog.log(module, "[ ScheduleManager ] Task " + task + " ran " + (now - runStart) + " ms, over its timeout of " + timeout + " ms. Shutting it down.");
			try {
				// This runs while holding this TimedRun's lock, so the worker's finally block
				// waits here before it can mark the run as ended.
				task.shutDown();
			} finally {
				// The interrupt happens even when shutDown throws. That exception then reaches
				// checkTimeouts, which logs it.
				if (t != null) {
					t.interrupt();
				}
			}
		}
	}
}
