// Stand-in for the Facebook SDK 3 class com.facebook.widget.FacebookDialog: the native share dialog.
// The stand-in plays the Facebook app too: present() records the post and, on the main looper, hands the
// activity its result (onActivityResult, request code 0xface, extras with the post id), which the activity
// passes to UiLifecycleHelper.onActivityResult and so to the FacebookDialog.Callback.
package com.facebook.widget;

import java.lang.reflect.Method;
import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.Request;

public class FacebookDialog {
	public static final String RESULT_POST_ID = "com.facebook.platform.extra.POST_ID";
	static final int REQUEST_CODE = 0xface;

	final Activity mActivity;
	final Bundle mParameters;

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);
		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {
		final UUID mCallId = UUID.randomUUID();

		public int getRequestCode() {
			return REQUEST_CODE;
		}

		@Override
		public String toString() {
			return "PendingCall{" + mCallId + ", requestCode " + REQUEST_CODE + "}";
		}
	}

	public static class ShareDialogBuilder {
		final Activity mActivity;
		final Bundle mParameters = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			mActivity = activity;
		}

		public ShareDialogBuilder setName(String name) {
			mParameters.putString("name", name);
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			mParameters.putString("caption", caption);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			mParameters.putString("description", description);
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			mParameters.putString("link", link);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			mParameters.putString("picture", picture);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(mActivity, mParameters);
		}
	}

	FacebookDialog(Activity activity, Bundle parameters) {
		mActivity = activity;
		mParameters = parameters;
	}

	/**
	 * Always true; the SDK answers true only when an installed Facebook app supports the asked
	 * features.
	 */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return true;
	}

	/**
	 * Starts no activity: it records the post and calls the activity's onActivityResult itself,
	 * always with RESULT_OK, whereas the SDK launches the Facebook app, where the user may cancel.
	 */
	public PendingCall present() {
		final PendingCall call = new PendingCall();
		System.out.println("[Facebook stand-in] share dialog presented: " + mParameters);
		final Intent result = new Intent();
		result.putExtra("com.facebook.platform.extra.DID_COMPLETE", true);
		result.putExtra(RESULT_POST_ID, Request.recordPost("share dialog", mParameters));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					onActivityResult.setAccessible(true);
					onActivityResult.invoke(mActivity, REQUEST_CODE, Activity.RESULT_OK, result);
				} catch (Exception e) {
					System.out.println("[Facebook stand-in] share dialog result not delivered: " + e);
				}
			}
		});
		return call;
	}
}
