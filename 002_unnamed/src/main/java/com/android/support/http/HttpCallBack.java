/*
 * Receives a request's start, its success result, or its failure exception.
 */
package com.android.support.http;

public interface HttpCallBack {
	
	void onHttpStarted();
	
	void onHttpSuccess(Object data);
	
	void onHttpFailure(Exception ex);
	
}
