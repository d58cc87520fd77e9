package com.velvano.android.newclient;

import static org.junit.Assert.assertTrue;

import com.velvano.android.StubServer;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.entity.APIError;

/**
 * Test helper: a HalloGenericCallback that keeps its outcome.
 */
public class Got<T> implements HalloGenericCallback<T> {
	public volatile boolean done;
	public T response;
	public APIError error;
	public Throwable ex;

	public interface Call<T> {
		void run(Got<T> got) throws Exception;
	}

	/** Makes the call, waits for it, asserts success and returns the response. */
	public static <T> T ok(Call<T> call) throws Exception {
		Got<T> got = outcome(call);
		assertTrue("failed: " + got.ex, got.error == null && got.ex == null);
		return got.response;
	}

	/** Makes the call and waits for its outcome, whatever it is. */
	public static <T> Got<T> outcome(Call<T> call) throws Exception {
		Got<T> got = new Got<T>();
		call.run(got);
		StubServer.idleUntil(() -> got.done, 10000);
		return got;
	}

	@Override
	public void onSuccess(T response) {
		this.response = response;
		done = true;
	}

	@Override
	public void onFailure(APIError error, Throwable e) {
		this.error = error;
		this.ex = e;
		done = true;
	}
}
