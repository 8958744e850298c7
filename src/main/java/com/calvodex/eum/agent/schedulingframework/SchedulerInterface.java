package com.calvodex.eum.agent.schedulingframework;

/**
 * A task that reports its run state to the schedule manager. When a run lasts longer than
 * getTimeout() milliseconds (only when that is above 0), the manager calls shutDown() and
 * interrupts getRunningThread().
 */
public interface SchedulerInterface {

	public long getStartTime();

	public long getEndTime();

	public long getTimeout();

	public boolean isCompleted();

	public int getStatus();

	public void shutDown();

	/**
	 * May return null. The manager then interrupts the thread that entered the run.
	 */
	public Thread getRunningThread();
}
