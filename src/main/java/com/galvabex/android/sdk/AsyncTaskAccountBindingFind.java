/*
 * Fetches the user's account bindings and reports their login types to the UI handler as message
 * 1823. onPostExecute walks returnObjs.data in order and collects each entry's login_type. The raw
 * JSON of an entry whose type equals the service's current login type is saved through the
 * service. Any parse error in the reply, including a missing key, replaces the whole list with a
 * Result of code 2 carrying the exception message.
 */
package com.galvabex.android.sdk;

import com.galvabex.android.sdk.internal.Http;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncTaskAccountBindingFind extends AsyncTaskBasement {
	public static final String TAG = "AsyncTaskAccountBindingFind";

	protected AsyncTaskAccountBindingFind(FireflyService service) {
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
			return Http.http_post(params[0] + "",params[1] + "");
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
			// The list is only sent after the loop completes, so a failure partway through
			// discards the types collected so far.
			List<Integer> accountBindingList = new ArrayList<Integer>();
			JSONObject rootJson = new JSONObject(result);
			JSONArray objectJson = rootJson.getJSONObject("returnObjs").getJSONArray("data");
			for (int i = 0; i < objectJson.length(); i++) {
				int type = objectJson.getJSONObject(i).getInt("login_type");
				accountBindingList.add(type);
				// currentLoginType is parsed on each pass, so a non-numeric value throws and turns
				// the call into the failure result. For example, data
				// [{login_type:1},{login_type:3}] with currentLoginType "3" sends [1,3] and saves
				// only the second entry. If several entries match, saveAccount is called once for
				// each.
				if(type == Integer.parseInt(service.currentLoginType)){
					PassportLog.debug(TAG, "type:"+type+" service.currentLoginType:" + service.currentLoginType);
					service.saveAccount(objectJson.getJSONObject(i).toString());
				}
			}
			
			Result accountBindingFindCallback = new Result(0,
					null, accountBindingList);
			uiHandler.sendMessage(uiHandler
					.obtainMessage(1823,
							accountBindingFindCallback));
			return;
		} catch (Exception e) {
			e.printStackTrace();

			Result callback = new Result(2,
					e.getMessage(), null);
			uiHandler.sendMessage(uiHandler.obtainMessage(
					1823, callback));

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
