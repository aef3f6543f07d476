package com.briravex.utilities;

public class ThreadUtilities {
	/**
	 * Sleeps the calling thread. An interruption ends the sleep early and is kept in the thread's
	 * interrupted flag.
	 */
	public static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			LogUtilities.show(ThreadUtilities.class, e);
			Thread.currentThread().interrupt();
		}
	}
}
