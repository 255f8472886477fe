/*
 * Fetches a list of orders in the background while a progress dialog shows, and posts the first
 * non-empty list to the UI handler as message 184 with code 0. If every attempt fails or returns
 * no orders, no message is sent; only cancellation sends 184 with code 1.
 */
package com.galvabex.android.sdk;

import com.galvabex.android.sdk.internal.Http;
import com.galvabex.android.sdk.model.Billing;

import java.util.ArrayList;
import java.util.List;

public class AsyncTaskOrdersQuery extends AsyncTaskBasement {
	
	private static final String TAG = "AsyncTaskOrdersQuery";

	protected AsyncTaskOrdersQuery(FireflyService uiActivity) {
		super(uiActivity);
	}
	
	@Override
	protected void onPreExecute() {
		showProgressDialog();
	}
	
	@Override
	protected String doInBackground(Object... params) {
		//	0:url 1:json 2:isRetry 3:retry 4:delayMillis
		boolean isRetry = Boolean.parseBoolean(""
				+ params[2]);
		int retry = Integer.parseInt(""
				+ params[3]);
		int seconds = Integer.parseInt(""
				+ params[4]);
		for (int i = 0; i < retry; i++) {
			PassportLog.debug(TAG, "isRetry=" + isRetry + "," + i + "/"
					+ retry + ",delayMillis=" + seconds);
			try {
				// Every attempt waits 5 s before posting, so even a single attempt takes at least
				// that long.
				Thread.sleep(5 * 1000);
				String data = Http.http_post("" + params[0], "" + params[1]);
				List<Billing> list = new ArrayList<Billing>();
				list.addAll(Billing.parseOrders(data));
				if (list.size() > 0) {
					uiHandler.sendMessage(uiHandler.obtainMessage(184, new Result(0, null, list)));
					return null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!isRetry)
				break;
			try {
				// Unlike the single-order query, params[4] is used directly as milliseconds here:
				// 1000 gives a 1 s pause between attempts.
				Thread.sleep(seconds);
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
		Result rlt = new Result(1, null, null);
		uiHandler.sendMessage(uiHandler.obtainMessage(184, rlt));
	}

	@Override
	protected void onCancelled(String result) {
		super.onCancelled(result);
	}

}
