package com.velvano.android.client;

import com.velvano.android.StubServer;

/**
 * Test helper: a HalloClientCallback that keeps what completed was called with.
 */
public class Result extends HalloClientCallback {
	public volatile boolean done;
	public boolean success;
	public Object data;
	public Throwable ex;

	@Override
	protected void completed(boolean success, Object data, Throwable ex) {
		this.success = success;
		this.data = data;
		this.ex = ex;
		done = true;
	}

	/** One asynchronous call, given the callback to complete. */
	public interface Call {
		void run(Result result) throws Exception;
	}

	/** Makes the call, waits for it, asserts success and returns the result. */
	@SuppressWarnings("unchecked")
	public static <T> T ok(Call call) throws Exception {
		Result result = new Result();
		call.run(result);
		result.await();
		org.junit.Assert.assertTrue("failed: " + result.ex, result.success);
		return (T) result.data;
	}

	/** Idles the main looper until completed has run. */
	public Result await() {
		StubServer.idleUntil(() -> done, 10000);
		return this;
	}
}
