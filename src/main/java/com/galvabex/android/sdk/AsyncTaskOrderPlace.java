package com.galvabex.android.sdk;

import android.app.Activity;

import com.galvabex.android.sdk.internal.Http;

import org.json.JSONObject;

/**
 * Places the AD order (ADorderService) with the pay server before a V4VC ad is shown. Only a
 * placed order (returnCode "0") shows the ad.
 */
public class AsyncTaskOrderPlace extends AsyncTaskBasement {
	private static final String TAG = "AsyncTaskOrderPlace";
	String gName, gameRoleId, extra;

	protected AsyncTaskOrderPlace(Activity activity, MonetizationManager mManager) {
		super(activity, mManager);
	}

	/**
	 * params0 = urlStr.<br>
	 * params1 = jsonParams.<br>
	 * params2..4 = gName, gameRoleId, extra, handed on to the ad.<br>
	 */
	@Override
	protected String doInBackground(Object... params) {
		this.gName = params[2] + "";
		this.gameRoleId = params[3] + "";
		this.extra = params[4] + "";
		try {
			return Http.http_post(params[0] + "", params[1] + "");
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/**
	 * This task has no service handler to post a Result to, so outcomes other than a placed order
	 * are logged.
	 */
	@Override
	protected void onCancelled() {
		dismissProgressDialog();
		PassportLog.debug(TAG, new Result(1, "AD order canceled", null).toString());
	}

	protected void onCancelled(String result) {
		super.onCancelled(result);
	}

	@Override
	protected void onPostExecute(String result) {
		dismissProgressDialog();
		boolean placed = false;
		try {
			placed = "0".equals(new JSONObject(result).getString("returnCode"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (placed) {
			monetizationManager.OnAdColonyV4VCAdOrderSuccess(gName, gameRoleId, extra);
		} else {
			PassportLog.debug(TAG, new Result(2, "AD order not placed: " + result, null).toString());
		}
	}

	@Override
	protected void onPreExecute() {
		this.showProgressDialog();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

}
