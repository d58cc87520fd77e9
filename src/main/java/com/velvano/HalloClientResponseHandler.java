/*
 * Callback pair through which asynchronous client requests deliver results or errors.
 */
package com.velvano;

public interface HalloClientResponseHandler<T> {
	public void onSuccess(T response);

	public void onFailure(Throwable error);
}
