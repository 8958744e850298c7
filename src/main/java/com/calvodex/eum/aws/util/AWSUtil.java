/*
 * Produces a time window that ends at the current time and starts a settable offset earlier, ten
 * minutes by default.
 */
package com.calvodex.eum.aws.util;

import java.util.Date;

public class AWSUtil {

	private Date startTime = null;
	private Date endTime = null;
	private long offsetInMilliseconds = 10 * 60 * 1000;

	public Date getEndTime() {
		getTime();
		return endTime;
	}
	
	public Date getStartTime() {
		getTime();
		startTime = new Date(endTime.getTime()-offsetInMilliseconds);
		return startTime;
	}
	
	public void setOffSet(long offset){
		offsetInMilliseconds = offset;
	}
	
	/**
	 * Renews endTime on the first call, or after getStartTime has paired a start with it, so
	 * getEndTime then getStartTime share one end.
	 */
	private void getTime(){
		if (endTime==null) {
			endTime = new Date();
		} else if(new Date(endTime.getTime()-offsetInMilliseconds).equals(startTime)) {
			endTime = new Date();
		}
	}
}
