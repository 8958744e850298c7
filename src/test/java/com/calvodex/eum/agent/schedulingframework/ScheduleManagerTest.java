/*
 * Checks ScheduleManager's repeating runs, one-shot runs and timeout handling, using counters and
 * latches that the tasks fill in themselves. The first test reads the repeat count right after
 * cancel(false), waits again and expects the same count, so no run may start after the cancel. The
 * second expects both shutDown() and an interrupt of the thread from getRunningThread() within
 * five seconds, for a task whose getTimeout() is 300 and which otherwise sleeps for 30 s.
 */
package com.calvodex.eum.agent.schedulingframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ScheduleManagerTest {

	@Test
	public void periodicTaskRepeatsUntilCancelledAndOneShotRunsOnce() throws Exception {
		ScheduleManager manager = new ScheduleManager(2);
		final AtomicInteger repeats = new AtomicInteger();
		final AtomicInteger once = new AtomicInteger();
		ScheduledFuture<?> periodic = manager.scheduleTask(new Runnable() {
			public void run() {
				repeats.incrementAndGet();
			}
		}, 0, 50);
		manager.scheduleTask(new Runnable() {
			public void run() {
				once.incrementAndGet();
			}
		}, 0, -1);
		// At a 50 ms period, 400 ms leaves room for about eight runs, so the lower bound of three
		// allows for slow scheduling.
		Thread.sleep(400);
		periodic.cancel(false);
		int seen = repeats.get();
		Thread.sleep(200);
		assertTrue("ran " + seen + " times", seen >= 3);
		assertEquals(seen, repeats.get());
		assertEquals(1, once.get());
		manager.shutDownAllThreads();
	}

	@Test
	public void taskPastItsTimeoutIsShutDownAndInterrupted() throws Exception {
		ScheduleManager manager = new ScheduleManager(1);
		SlowTask task = new SlowTask();
		manager.scheduleTask(task, 0, 0);
		assertTrue("shutDown not called", task.shutDown.await(5, TimeUnit.SECONDS));
		assertTrue("thread not interrupted", task.interrupted.await(5, TimeUnit.SECONDS));
		manager.shutDownAllThreads();
	}

	static class SlowTask implements Runnable, SchedulerInterface {
		final CountDownLatch shutDown = new CountDownLatch(1);
		final CountDownLatch interrupted = new CountDownLatch(1);
		volatile Thread running;

		public void run() {
			// getRunningThread() hands this thread to the manager to interrupt. It is volatile
			// because the pool thread writes it and another thread reads it.
			running = Thread.currentThread();
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				interrupted.countDown();
			}
		}

		public long getStartTime() { return 0; }
		public long getEndTime() { return 0; }
		public long getTimeout() { return 300; }
		public boolean isCompleted() { return false; }
		public int getStatus() { return 0; }
		public void shutDown() { shutDown.countDown(); }
		public Thread getRunningThread() { return running; }
	}
}
