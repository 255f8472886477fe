/*
 * Posts an empty JSON object to the URL in params[0] and hands the parsed reply to the UI handler
 * as message 197 with code 0.
 */
package com.galvabex.android.sdk;

import com.galvabex.android.sdk.internal.Http;

import org.json.JSONObject;

public class AsyncTaskVersionConfig extends AsyncTaskBasement {
	
	protected AsyncTaskVersionConfig(FireflyService uiActivity) {
		super(uiActivity);
	}
	
	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected String doInBackground(Object... params) {

		String str = null;
		try {
			str = Http.http_post("" + params[0], "{}");
		} catch (Exception e) {
			e.printStackTrace();
			// The exception text becomes the result, so onPostExecute reports it as code 2 with
			// the parse error unless that text happens to be valid JSON.
			str = e.getMessage();
		}
		return str;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		dismissProgressDialog();
		
		try {
			JSONObject jo = new JSONObject(result);
			uiHandler.sendMessage(uiHandler.obtainMessage(197, new Result(0, null, jo)));
			
		} catch (Exception e) {
			e.printStackTrace();
			uiHandler.sendMessage(uiHandler.obtainMessage(197, new Result(2, e.getMessage(), null)));
		}		
	}

	@Override
	protected void onCancelled() {
		dismissProgressDialog();
	}

	@Override
	protected void onCancelled(String result) {
		super.onCancelled(result);
	}

}
