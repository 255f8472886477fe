// Stand-in for the Facebook SDK 3 class com.facebook.FacebookOperationCanceledException: the user canceled.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
