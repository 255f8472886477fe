/*
 * Posts an empty JSON object to the given URL and passes the whole reply, parsed as a JSONObject,
 * to the UI handler as message 196 with code 0. A reply that is not a JSON object is reported as
 * code 2 with the exception message. No loading dialog is shown.
 */
package com.galvabex.android.sdk;

import com.galvabex.android.sdk.internal.Http;

import org.json.JSONObject;

public class AsyncTaskNoticeConfig extends AsyncTaskBasement {

	protected AsyncTaskNoticeConfig(FireflyService service) {
		super(service);
	}

	/**
	 * params0 = urlStr.<br>
	 * 
	 */
	@Override
	protected String doInBackground(Object... params) {
		try {
			// Only params[0] is used, and the request body is always the fixed "{}".
			return Http.http_post(params[0] + "", "{}");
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
		dismissProgressDialog();
		try {
			// No field of the reply is checked, so an error object from the server is still
			// delivered with code 0 for the receiver to inspect.
			JSONObject summary = new JSONObject(result);
			uiHandler.sendMessage(uiHandler.obtainMessage(
					196, new Result(
							0, null, summary)));
			return;
		} catch (Exception e) {
			e.printStackTrace();
			uiHandler.sendMessage(uiHandler.obtainMessage(
					196, new Result(2,
                            e.getMessage(), null)));
			return;
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

}
