package com.hw.commons.lang.type;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A point in time that formats itself in the JVM's time zone.
 */
public class TDateTime extends Date {

	private static final long serialVersionUID = 1L;

	public TDateTime(long epochMillis) {
		super(epochMillis);
	}

	/** Formats with a java.text pattern such as "yyyy-MM-dd HH:mm:ss". */
	public String toString(String pattern) {
		// A fresh formatter per call, since a shared SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(pattern).format(this);
	}
}
