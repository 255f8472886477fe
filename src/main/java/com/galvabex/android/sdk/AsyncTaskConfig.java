/*
 * Downloads key/value settings and delivers them as one JSONObject on message 181, with code 0 on
 * success or code 2 with the exception message on any parse failure. onPreExecute does not show
 * the loading dialog, so this request runs without a visible indicator.
 */
package com.galvabex.android.sdk;

import com.galvabex.android.sdk.internal.Config;
import com.galvabex.android.sdk.internal.Http;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncTaskConfig extends AsyncTaskBasement {

	protected AsyncTaskConfig(FireflyService service) {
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
	}

	protected void onCancelled(String result) {
		super.onCancelled(result);
	}

	@Override
	protected void onPostExecute(String result) {
		dismissProgressDialog();
		try {
			JSONArray array = new JSONObject(result).getJSONArray("returnObjs");
			JSONObject configs = new JSONObject();
			// opt yields null for a missing apk_value, and put with a null value removes the key.
			// Such an entry therefore adds nothing and drops any earlier value under that key. A
			// repeated key otherwise keeps the last value.
			for (int x = 0; x < array.length(); x++) {
				JSONObject item = array.getJSONObject(x);
				configs.put(item.getString("apk_key"),
						item.opt("apk_value"));
			}
			// This is set after the loop, so it overrides any server entry of the same key and
			// marks the whole object as coming from the server.
			configs.put(Config.CONFIG_SOURCE.name(), "Server");
			uiHandler.sendMessage(uiHandler.obtainMessage(
					181, new Result(
							0, null, configs)));
			return;
		} catch (Exception e) {
			e.printStackTrace();
			uiHandler.sendMessage(uiHandler.obtainMessage(
					181, new Result(2,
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
