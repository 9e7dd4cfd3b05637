package com.cymelin.Hussain;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: unique and increasing while the process lives.
 */
public class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	static int next() {
		// The first value is 1; concurrent calls each get a different value.
		return last.incrementAndGet();
	}
}
