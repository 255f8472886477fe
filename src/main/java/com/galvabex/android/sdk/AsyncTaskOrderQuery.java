/*
 * Polls a server for one order's payment status in the background and reports completion to the UI
 * handler as message 185. The caller passes URL, body, retry flag, attempt count, delay in seconds
 * and the Billing; each attempt posts the body and reads returnObjs.pay_status.
 */
package com.galvabex.android.sdk;

import android.os.Message;

import com.galvabex.android.sdk.internal.Http;
import com.galvabex.android.sdk.model.Billing;

import org.json.JSONObject;

public class AsyncTaskOrderQuery extends AsyncTaskBasement {
	
	private static final String TAG = "AsyncTaskOrderQuery";
	/**
	 * Set from params[5]; its status is updated before it goes back in the success Result.
	 */
	private Billing mBilling = null;

	protected AsyncTaskOrderQuery(FireflyService uiActivity) {
		super(uiActivity);
	}
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(Object... params) {
		boolean isRetry = Boolean.parseBoolean(""
				+ params[2]);
		int retry = Integer.parseInt(""
				+ params[3]);
		int seconds = Integer.parseInt(""
				+ params[4]);
		mBilling = (Billing) params[5];
		// With retry 3 and delay 2, at most three posts are made, each followed by a 2 s sleep
		// unless polling stops; retry 0 sends nothing.
		for (int i = 0; i < retry; i++) {
			PassportLog.debug(TAG, "isRetry=" + isRetry + "," + i + "/"
					+ retry + ",delayMillis=" + seconds);
			try {
				String data = Http.http_post("" + params[0], "" + params[1]);
				JSONObject jsonObj = new JSONObject(data);
				JSONObject returnObjs = jsonObj.getJSONObject("returnObjs");
				int mStatus = returnObjs.getInt("pay_status");
				// pay_status 6: stop polling without callback; 5: finished
				if(mStatus == 6)
					return null;
				if(mStatus==5){
					mBilling.setStatus(mStatus);
					Message msg = uiHandler.obtainMessage(185, new Result(0, "Callback GameServer Success!", mBilling));
					uiHandler.sendMessage(msg);
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!isRetry)
				break;
			try {
				Thread.sleep(seconds * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		dismissProgressDialog();
	}

	@Override
	protected void onCancelled() {
		dismissProgressDialog();
		// Cancellation reports 185 with code 1 and no Billing, so listeners of 185 also learn of a
		// cancelled poll.
		Result rlt = new Result(1, null, null);
		Message msg = uiHandler.obtainMessage(185, rlt);
		uiHandler.sendMessage(msg);
	}

	@Override
	protected void onCancelled(String result) {
		super.onCancelled(result);
	}

}
