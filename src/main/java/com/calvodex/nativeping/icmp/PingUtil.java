/*
 * Hands out process-wide 16-bit identifiers and sequence numbers from static counters through a
 * lazily created singleton. It also provides big-endian helpers for 16-bit fields.
 */
package com.calvodex.nativeping.icmp;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PingUtil {
	ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private static int sequenceNumber =   0;
	private static int identifier =   0;
	private static PingUtil util = null;

	private PingUtil (){};

	public static synchronized PingUtil getInstance () {
		if (null == util) {
			util = new PingUtil();
		}
		return util;
	}

	/**
	 * Returns the current value and advances it under the write lock; the first call returns 0. At
	 * 0xFFFF the counter restarts at 11, so that call returns 11 and leaves 12.
	 */
	public int getSequenceNumber () {
		Lock writeLock = null;
		int oldSeqNumber = sequenceNumber;
		try {
			writeLock = rwl.writeLock();
			writeLock.lock();
			if (sequenceNumber == 0xFFFF) {
				sequenceNumber = 11;
			}
			oldSeqNumber = sequenceNumber;
			++sequenceNumber;
		}catch(Exception ex) {
			EUMLog.log("DEBUG", "Exception while getting the sequence number");
			EUMLog.log("DEBUG", Util.getStackTrace(ex));
		}finally {
			writeLock.unlock();
		}

		return oldSeqNumber;
	}

	/**
	 * Same scheme as getSequenceNumber with its own counter, restarting at 13 after 0xFFFF.
	 */
	public int getIdentifier () {
		Lock writeLock = null;
		int oldIdentifier = identifier;
		try {
			writeLock = rwl.writeLock();
			writeLock.lock();
			if (identifier == 0xFFFF) {
				identifier = 13;
			}
			oldIdentifier = identifier;
			++identifier;
		}catch(Exception ex) {
			EUMLog.log("DEBUG", "Exception while getting the identifier");
			EUMLog.log("DEBUG", Util.getStackTrace(ex));
		}finally {
			writeLock.unlock();
		}

		return oldIdentifier;
	}

	/**
	 * Reads two bytes as a big-endian value: {0x01, 0x02} gives 258.
	 */
	public int OctetsToInt(  byte[] data, int offset )
	{
		return ((data[ offset     ] & 0xFF) << 8) |
		       ((data[ offset + 1 ] & 0xFF));
	}
	

	/**
	 * Writes the low 16 bits big-endian and drops higher bits, so 0x10102 writes 0x01 and 0x02.
	 */
	public void intToOctets( int val, byte[] data, int offset )
	{
		data[ offset     ] = (byte)(0xFF & (val >>> 8));
		data[ offset + 1 ] = (byte)(0xFF & val);
	}	
}
