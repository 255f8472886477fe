// Stand-in for the Facebook SDK 3 class com.facebook.Response: the answer to a Request, as its raw JSON
// text. getError gives a FacebookException (the real SDK's FacebookRequestError), or null on success.
package com.facebook;

public class Response {
	final String mRawResponse;
	final FacebookException mError;

	Response(String rawResponse, FacebookException error) {
		mRawResponse = rawResponse;
		mError = error;
	}

	public String getRawResponse() {
		return mRawResponse;
	}

	public FacebookException getError() {
		return mError;
	}

	@Override
	public String toString() {
		return "{Response: " + mRawResponse + ", error: " + mError + "}";
	}
}
