/*
 * Hands out process-wide increasing ints starting at 1; the counter is atomic, so concurrent
 * callers get distinct numbers until the int wraps.
 */
package com.bramedex.lampong;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
