/*
 * Commits one Google purchase to the server through the service and, when that returns "true",
 * consumes the purchase through the service's IabHelper. havenext decides whether a progress
 * dialog is shown. It also decides whether, after a successful consume, the service launches the
 * purchase flow again with the same purchase. A failed consume is reported on message 185 with
 * code 2 and the IabResult message.
 */
package com.galvabex.android.sdk;

import com.galvabex.android.sdk.android.AndroidHelper;
import com.galvabex.android.sdk.iabutil.IabHelper;
import com.galvabex.android.sdk.iabutil.IabResult;
import com.galvabex.android.sdk.iabutil.Purchase;

public class AsyncTaskIABConsume extends AsyncTaskBasement {
	String urlStr;
	Object purchase;
	private static final String TAG = "AsyncTaskIABConsume";
	Object havenext;

	protected AsyncTaskIABConsume(FireflyService service) {
		super(service);
	}

	/**
	 * params0 = urlStr.<br>
	 * params1 = purchase.<br>
	 * params2 = havenext.<br>
	 * 
	 */
	@Override
	protected String doInBackground(Object... params) {
		urlStr = params[0] + "";
		purchase = params[1];
		// params[2] must be a non-null Boolean, since the casts below throw on any other type and
		// unboxing a null throws.
		havenext = params[2];
		// doInBackground runs off the main thread, so the dialog is shown by posting to uiHandler,
		// and only when havenext is true.
		onPreDialog();
		return service.CommitGoogleIAB(urlStr, purchase);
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
		// parseBoolean gives true only for "true" in any letter case, so any other server answer,
		// including null, skips the consume without a message.
		if (Boolean.parseBoolean(result)) {
			final Purchase mPurchase = (Purchase) purchase;
			service.mHelper.flagEndAsync();
			if ((Boolean) havenext)
				AndroidHelper.showProgressDialog(mActivity, "Synchronizing...");
			service.mHelper.consumeAsync(mPurchase,
					new IabHelper.OnConsumeFinishedListener() {
						public void onConsumeFinished(Purchase purchase,
								IabResult result) {
							AndroidHelper.dismissProgressDialog();
							PassportLog.debug(
									TAG,
									"onConsumeFinished(),purchase:" + purchase
											+ "result:" + result);

							// Without havenext a successful consume ends here, and nothing is sent
							// to the handler.
							if (result.isSuccess()) {
								if ((Boolean) havenext)
									service.launchPurchaseFlow(mPurchase);
							} else {
								uiHandler
										.sendMessage(uiHandler
												.obtainMessage(
														185,
														new Result(
																2,
																result.getMessage(),
																null)));
							}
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

	public void onPreDialog() {
		uiHandler.post(new Runnable() {
			public void run() {
				if ((Boolean) havenext)
					showProgressDialog();
			}
		});
	}

}
