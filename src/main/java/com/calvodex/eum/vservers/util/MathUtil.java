package com.calvodex.eum.vservers.util;

/**
 * Rollups over the samples of one vSphere performance series (PerfMetricIntSeries.value).
 * Every method gives -1, the collectors' "no value", for a null or empty array.
 */
public class MathUtil {

	public static long average(long[] values) {
		if (values == null || values.length == 0) {
			return -1;
		}
		return sum(values) / values.length;
	}

	public static long sum(long[] values) {
		if (values == null || values.length == 0) {
			return -1;
		}
		long total = 0;
		for (long v : values) {
			total += v;
		}
		return total;
	}

	public static long max(long[] values) {
		if (values == null || values.length == 0) {
			return -1;
		}
		long m = values[0];
		for (long v : values) {
			if (v > m) {
				m = v;
			}
		}
		return m;
	}

	public static long min(long[] values) {
		if (values == null || values.length == 0) {
			return -1;
		}
		long m = values[0];
		for (long v : values) {
			if (v < m) {
				m = v;
			}
		}
		return m;
	}
}
