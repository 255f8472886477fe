package com.galvabex.android.sdk.android;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	/**
	 * The body of every request to the game's server: {"method": method, "params": params}.
	 */
	public static JSONObject getRequestJSON(String method, JSONObject params) throws JSONException {
		JSONObject request = new JSONObject();
		request.put("method", method);
		request.put("params", params);
		return request;
	}
}
