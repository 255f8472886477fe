/*
 * Posts an authentication request and reports the parsed user to the UI handler as message 182.
 * Success gives code 0 with the User. Any failure to read the reply gives code 2 with a fixed
 * network-failure text, and cancellation gives code 1.
 */
package com.galvabex.android.sdk;

import com.galvabex.android.sdk.internal.Http;
import com.galvabex.android.sdk.model.User;

import org.json.JSONObject;

public class AsyncTaskAuthentication extends AsyncTaskBasement {

	protected AsyncTaskAuthentication(FireflyService service) {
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
			return Http.http_post(params[0] + "", params[1] + "");
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	@Override
	protected void onCancelled() {
		dismissProgressDialog();
		// Cancellation also notifies the handler, with code 1 and no payload, so the caller still
		// receives an answer for a cancelled request.
		Result authCallback = new Result(1,
                null, null);
		uiHandler.sendMessage(uiHandler.obtainMessage(
				182, authCallback));
	}

	protected void onCancelled(String result) {
		super.onCancelled(result);
	}

	@Override
	protected void onPostExecute(String result) {
		dismissProgressDialog();
		User user = null;
		try {
		    JSONObject rootJson = new JSONObject(result);
		    // getJSONObject throws when returnObjs is absent, as it is when doInBackground
		    // returned an exception message, so that case lands in the catch below.
		    user = User.parseUser(rootJson.getJSONObject("returnObjs").toString());
		} catch (Exception e) {
			e.printStackTrace();
			Result authCallback = new Result(2,
					"Network connected failed.", null);
			uiHandler.sendMessage(uiHandler.obtainMessage(
					182, authCallback));
			return;
		}

		Result authCallback = new Result(0,
                null, user);
		uiHandler.sendMessage(uiHandler.obtainMessage(
				182, authCallback));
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
