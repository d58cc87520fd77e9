/*
 * Callback base class whose completed method does nothing; subclasses override it to receive the
 * results.
 */
package com.velvano.android.client;

public class HalloClientCallback {
	protected void completed(boolean success, Object data, Throwable ex) {
		
	}
}
