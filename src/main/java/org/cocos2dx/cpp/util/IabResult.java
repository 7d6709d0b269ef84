/*
 * Holds one outcome of a billing call, a response code and a message. Only code 0 is success;
 * every other code, including IabHelper's negative ones, makes isFailure true.
 */
package org.cocos2dx.cpp.util;

/** A billing response code, or IabHelper's own below 0, and a message. */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
