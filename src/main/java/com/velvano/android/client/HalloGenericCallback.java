/*
 * Generic result callback: a typed success value, or an APIError with its throwable.
 */
package com.velvano.android.client;

import com.velvano.entity.APIError;

public interface HalloGenericCallback<T> 
{
	void onSuccess(T response);
	void onFailure(APIError error, Throwable e);
}
