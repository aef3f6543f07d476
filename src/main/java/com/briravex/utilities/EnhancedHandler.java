/*
 * Gives a Handler tied to the main looper plus a helper that removes several message types at
 * once.
 */
package com.briravex.utilities;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler bound to the main thread's looper, so it can be created from any thread (even as a
 * static field at class load) and its messages always run on the main thread.
 */
public class EnhancedHandler extends Handler {
	public EnhancedHandler() {
		super(Looper.getMainLooper());
	}
	
	/**
	 * Removes the pending messages of every given type.
	 */
	public void removeMessages(int[] whats) {
		// Each type goes through Handler.removeMessages, so messages of types not listed stay
		// queued.
		for (int what : whats) removeMessages(what);
	}
}
