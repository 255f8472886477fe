/*
 * Requests the product list and reduces it to the distinct payment channels it offers. For each
 * channel it keeps the channel's name and the currency of the first product seen, in local
 * collections. Cancellation sends code 1 on message 185. A reply whose returnObjs.productList
 * cannot be read sends code 2 on the same message, with the exception message prefixed by
 * "error:".
 */
package com.galvabex.android.sdk;

import com.galvabex.android.sdk.internal.BillType;
import com.galvabex.android.sdk.internal.Http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncTaskBillCenter extends AsyncTaskBasement {
	String serverId, gameRoleId, productId, extraData;

	protected AsyncTaskBillCenter(FireflyService service) {
		super(service);

	}

	/**
	 * params0 = urlStr.<br>
	 * params1 = jsonParams.<br>
	 * 
	 */
	@Override
	protected String doInBackground(Object... params) {
		// Params 2 to 5 are read before the request, so callers must pass at least six entries
		// even though only the first two go into the POST.
		this.serverId = params[2] + "";
		this.gameRoleId = params[3] + "";
		this.productId = params[4] + "";
		this.extraData = params[5] + "";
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

		Result billcentergetproductsCallback = new Result(
				1, null, null);
		uiHandler.sendMessage(uiHandler.obtainMessage(
				185,
				billcentergetproductsCallback));
	}

	protected void onCancelled(String result) {
		super.onCancelled(result);
	}

	@Override
	protected void onPostExecute(String result) {
		dismissProgressDialog();
		try {
			JSONArray objectJson = new JSONObject(result).getJSONObject(
					"returnObjs").getJSONArray("productList");
			List<String> bills = new ArrayList<String>();
			List<BillType> tempBillList = new ArrayList<BillType>();
			Map<BillType, String> currencys = new HashMap<BillType, String>();
			for (int i = 0; i < objectJson.length(); i++) {
				// The per-item try logs a bad entry and skips it without failing the whole list.
				try {
					JSONObject object = objectJson.getJSONObject(i);
					int channel = object.optInt("pay_channel_type");
					String currency = object.optString("product_currency");
					BillType type = getBillType(channel + "");
					// The first product seen on a channel fixes that channel's currency, and later
					// products on it are skipped. For example, channel 1 in USD followed by
					// channel 1 in EUR gives bills [GoogleIAB] with currency USD.
					if (!tempBillList.contains(type)) {
						bills.add(type.name());
						tempBillList.add(type);
						currencys.put(type, currency);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Result billcentergetproductsCallback = new Result(
					2, "error:" + e.getMessage(),
					null);
			uiHandler
					.sendMessage(uiHandler
							.obtainMessage(
									185,
									billcentergetproductsCallback));

		}
	}

	/**
	 * Maps a channel code string to a BillType: "1" gives GoogleIAB, and any other number or
	 * non-numeric text gives null.
	 */
	private BillType getBillType(String bill) {
		try {
			switch (Integer.parseInt(bill)) {
			case 1:
				return BillType.GoogleIAB;
			}
		} catch (Exception e) {
			return null;
		}
		return null;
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
