// Stand-in for the Facebook SDK 3 class com.facebook.Session: a Facebook login session. No network and no
// login screen: opening a session opens it for the fixed user USER_ID / USER_NAME with the asked permissions
// and a plain access token, and calls the request's StatusCallback on the main looper, as the real one
// answers asynchronously.
package com.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {
	/** The Facebook user every session signs in as. */
	public static String USER_ID = "100000000000001";
	public static String USER_NAME = "Facebook Player";

	static Session sActiveSession;
	static int sTokenCount;

	final String mApplicationId;
	SessionState mState = SessionState.CREATED;
	final List<String> mPermissions = new ArrayList<String>();
	String mAccessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class AuthorizationRequest {
		final List<String> mPermissions = new ArrayList<String>();
		StatusCallback mCallback;
	}

	public static final class OpenRequest extends AuthorizationRequest {
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(String... permissions) {
			mPermissions.addAll(Arrays.asList(permissions));
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	public static final class NewPermissionsRequest extends AuthorizationRequest {
		public NewPermissionsRequest(Activity activity, String... permissions) {
			mPermissions.addAll(Arrays.asList(permissions));
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	public static final class Builder {
		final Context mContext;
		String mApplicationId;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setApplicationId(String applicationId) {
			mApplicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(mContext, mApplicationId);
		}
	}

	/**
	 * Leaves the application id null, whereas the SDK reads it from the manifest's metadata.
	 */
	public Session(Context context) {
		this(context, null);
	}

	Session(Context context, String applicationId) {
		mApplicationId = applicationId;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public void openForRead(OpenRequest openRequest) {
		authorize(openRequest, "openForRead", SessionState.OPENED);
	}

	public void openForPublish(OpenRequest openRequest) {
		authorize(openRequest, "openForPublish", SessionState.OPENED);
	}

	public void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
		authorize(newPermissionsRequest, "requestNewReadPermissions", SessionState.OPENED_TOKEN_UPDATED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		authorize(newPermissionsRequest, "requestNewPublishPermissions", SessionState.OPENED_TOKEN_UPDATED);
	}

	/**
	 * Checks no state, so it opens or adds permissions even on an open or closed session, where
	 * the SDK throws UnsupportedOperationException; every asked permission is granted.
	 */
	void authorize(final AuthorizationRequest request, final String how, final SessionState newState) {
		if (newState == SessionState.OPENED) mState = SessionState.OPENING;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mPermissions.isEmpty()) mPermissions.add("public_profile");
				for (String permission : request.mPermissions) {
					if (!mPermissions.contains(permission)) mPermissions.add(permission);
				}
				if (mAccessToken == null) mAccessToken = "fb-token-" + USER_ID + "-" + (++sTokenCount);
				mState = newState;
				System.out.println("[Facebook stand-in] Session." + how + " " + request.mPermissions + " -> " + Session.this);
				if (request.mCallback != null) request.mCallback.call(Session.this, mState, null);
			}
		});
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
	}

	public SessionState getState() {
		return mState;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(mPermissions);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Calls no StatusCallback, whereas the SDK reports the CLOSED state to the session's
	 * callbacks.
	 */
	public void closeAndClearTokenInformation() {
		mState = SessionState.CLOSED;
		mAccessToken = null;
		mPermissions.clear();
		System.out.println("[Facebook stand-in] Session.closeAndClearTokenInformation -> " + this);
	}

	/**
	 * Ignores the result and answers false; the SDK's session takes its login activity's result
	 * here.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public String toString() {
		return "{Session state:" + mState + ", token:" + mAccessToken + ", appId:" + mApplicationId
				+ ", permissions:" + mPermissions + "}";
	}
}
