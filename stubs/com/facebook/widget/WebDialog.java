// Stand-in for the Facebook SDK 3 class com.facebook.widget.WebDialog: the web feed and requests dialogs.
// No web page: show() prints the dialog's parameters and, on the main looper, the user "confirms" it.
// The feed dialog posts (values "post_id"); the requests dialog sends a game request to the "to" ids
// (values "request" and "to"), kept by Request for /me/apprequests; with no "to" it is canceled.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Session;

public class WebDialog {
	final String mAction;
	final Bundle mParameters;
	final OnCompleteListener mListener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class BuilderBase<B extends BuilderBase<B>> {
		final String mAction;
		final Bundle mParameters;
		OnCompleteListener mListener;

		BuilderBase(String action, Bundle parameters) {
			mAction = action;
			mParameters = parameters == null ? new Bundle() : new Bundle(parameters);
		}

		@SuppressWarnings("unchecked")
		public B setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return (B) this;
		}

		public WebDialog build() {
			return new WebDialog(mAction, mParameters, mListener);
		}
	}

	public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super("feed", parameters);
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super("apprequests", parameters);
		}
	}

	WebDialog(String action, Bundle parameters, OnCompleteListener listener) {
		mAction = action;
		mParameters = parameters;
		mListener = listener;
	}

	public void show() {
		System.out.println("[Facebook stand-in] WebDialog " + mAction + " shown: " + mParameters);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				FacebookException error = null;
				if (mAction.equals("feed")) {
					values.putString("post_id", Request.recordPost("feed dialog", mParameters));
				} else {
					String to = mParameters.getString("to");
					if (to == null || to.length() == 0) {
						values = null;
						error = new FacebookOperationCanceledException("User canceled request: no recipient");
					} else {
						values.putString("request", Request.recordAppRequest(mParameters));
						values.putString("to", to);
					}
				}
				System.out.println("[Facebook stand-in] WebDialog " + mAction + " completed: values " + values + ", error " + error);
				if (mListener != null) mListener.onComplete(values, error);
			}
		});
	}
}
