package com.calvodex.eum.vservers.util;

/**
 * Rollups over the samples of one vSphere performance series (PerfMetricIntSeries.value).
 * The -1 samples ("no value") are left out; every method gives -1, the collectors' "no value", for a
 * null array or one without other samples.
 */
public class MathUtil {

	/** The samples other than -1. */
	private static long[] real(long[] values) {
		return values == null ? null : java.util.Arrays.stream(values).filter(v -> v != -1).toArray();
	}

	public static long average(long[] values) {
		values = real(values);
		if (values == null || values.length == 0) {
			return -1;
		}
		return sum(values) / values.length;
	}

	public static long sum(long[] values) {
		values = real(values);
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
		values = real(values);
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
		values = real(values);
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
