/*
 * Posts an account-binding request on a worker thread and reports the outcome to the service's UI
 * handler as message 1824. The loading dialog is shown before the request and dismissed on
 * completion or cancellation. A reply whose returnCode is the string "0" gives a Result with code
 * 0. Anything else gives code 2 with a localized failure message, including an unparsable reply.
 */
package com.galvabex.android.sdk;

import com.galvabex.android.sdk.android.StringUtils;
import com.galvabex.android.sdk.internal.Http;

import org.json.JSONObject;

public class AsyncTaskAccountBinding extends AsyncTaskBasement {
	protected AsyncTaskAccountBinding(FireflyService service) {
		super(service);
	}

	/**
	 * params0 = urlStr.<br>
	 * params1 = jsonParams.<br>
	 * 
	 */
	@Override
	protected String doInBackground(Object... params) {
		try {
			// Both params become strings by concatenation, so a null turns into "null". On an
			// exception its message is returned as the result, and onPostExecute falls through to
			// the failure branch unless that text is a JSON object with returnCode "0".
			return Http.http_post(params[0] + "", params[1] + "");
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	@Override
	protected void onCancelled() {
		dismissProgressDialog();
	}

	protected void onCancelled(String result) {
		super.onCancelled(result);
	}

	@Override
	protected void onPostExecute(String result) {
		this.dismissProgressDialog();
		String errorMessage = null;
		// The empty catch sends parse errors and a missing returnCode down the same failure path
		// as a nonzero returnCode.
		try {
			JSONObject rootJson = new JSONObject(result);
			if (rootJson.getString("returnCode").equals("0")) {
				Result binderCallback = new Result(0,
						null, null);
				uiHandler.sendMessage(uiHandler
						.obtainMessage(1824,
								binderCallback));
				return;
				
			}
		} catch (Exception e) {
		}
		// 绑定失败
		if (StringUtils.isEmpty(errorMessage))
			errorMessage = mActivity.getString(R.string.com_galvabex_account_linking_failed);

		Result binderCallback = new Result(2,
				errorMessage, null);
		uiHandler.sendMessage(uiHandler.obtainMessage(
				1824, binderCallback));
		return;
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
