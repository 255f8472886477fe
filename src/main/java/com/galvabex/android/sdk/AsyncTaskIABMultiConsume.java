/*
 * Commits every owned Google purchase to the server one at a time on the worker thread. The
 * purchases the server accepted are then consumed as one batch through IabHelper. The batch
 * results are only logged, and no message is sent to the UI handler.
 */
package com.galvabex.android.sdk;

import com.galvabex.android.sdk.iabutil.IabHelper;
import com.galvabex.android.sdk.iabutil.IabResult;
import com.galvabex.android.sdk.iabutil.Purchase;

import java.util.ArrayList;
import java.util.List;

public class AsyncTaskIABMultiConsume extends AsyncTaskBasement {
	String urlStr;
	Object ownedPurchases;
	private static final String TAG = "AsyncTaskIABMultiConsume";
	List<Purchase> pendingConsumePurchases = new ArrayList<Purchase>();

	protected AsyncTaskIABMultiConsume(FireflyService service) {
		super(service);
	}

	/**
	 * params0 = urlStr.<br>
	 * params1 = ownedPurchases.<br>
	 * 
	 */
	@Override
	protected String doInBackground(Object... params) {
		urlStr = params[0] + "";
		ownedPurchases = params[1];
		List<Purchase> items = new ArrayList<Purchase>();
		try {
			// If params[1] is not a List, the cast throws and is logged, which leaves items empty
			// and commits nothing.
			items.addAll((List<Purchase>) ownedPurchases);
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (Purchase purchase : items) {
			// Each purchase has its own try, so one failing commit does not stop the rest. Only
			// commits answered with "true" are queued. For example, with three purchases where the
			// second throws and the third returns "false", only the first is queued.
			try {
				if (Boolean.parseBoolean(service.CommitGoogleIAB(urlStr, purchase))) {
					pendingConsumePurchases.add(purchase);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The outcome lives in pendingConsumePurchases, which is filled here and read in
		// onPostExecute once AsyncTask has finished doInBackground.
		return null;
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
		// An empty queue skips IabHelper entirely.
		if (!pendingConsumePurchases.isEmpty()) {
			service.mHelper.flagEndAsync();
			service.mHelper
					.consumeAsync(
							pendingConsumePurchases,
							new IabHelper.OnConsumeMultiFinishedListener() {
								public void onConsumeMultiFinished(
										List<Purchase> purchases,
										List<IabResult> results) {
									PassportLog.debug(
											TAG,
											"onConsumeMultiFinished(),purchases:"
													+ "" + ",results:"
													+ results);
								}
							});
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
