package com.IxdaZo.gooddev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives a new number on each call, for request codes that must not repeat in this process.
 */
public final class IdGenerator {
	private static final AtomicInteger next = new AtomicInteger(1);

	private IdGenerator() {}

	public static int next() {
		return next.getAndIncrement();
	}
}
