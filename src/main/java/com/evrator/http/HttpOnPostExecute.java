/*
 * Callback AsyncHttp invokes on the main thread with a fetched body, or on failure.
 */
package com.evrator.http;

public interface HttpOnPostExecute {
	public void onSuccess(String result);
	public void onGenericError();
}
