/*
 * Callback through which HttpRequestTask delivers the response body and its error flag.
 */
package com.cyvefen.android;

public interface HttpRequestTaskListener
{
	void onHttpRequestTaskCompleted(String sResponse, Boolean hasError);
}
