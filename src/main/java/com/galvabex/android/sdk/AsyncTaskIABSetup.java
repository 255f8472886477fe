/*
 * Makes sure the service has an IabHelper, then starts its setup. When setup succeeds it marks
 * billing as enabled and runs, through the UI handler, the action whose code is params[0]. A
 * failed setup stores its message in the service's IABSetupResult and runs no action.
 */
package com.galvabex.android.sdk;

import com.galvabex.android.sdk.iabutil.IabHelper;
import com.galvabex.android.sdk.iabutil.IabResult;
import com.galvabex.android.sdk.iabutil.Purchase;

public class AsyncTaskIABSetup extends AsyncTaskBasement {
	private static final String TAG = "AsyncTaskIABSetup";

	protected AsyncTaskIABSetup(FireflyService service) {
		super(service);
	}

	/**
	 * params0 = action code run once setup succeeds.<br>
	 * params1.. = arguments of that action.<br>
	 * 
	 */
	@Override
	protected String doInBackground(Object... params) {
		// The helper is created once and kept on the service, so later tasks reuse it with the RSA
		// key read from preferences when it was built.
		if (service.mHelper == null)
			service.mHelper = new IabHelper(
					mActivity,
					mConfig.getGooglePlayIABRSAKey());
		if (service.mHelper != null) {
			service.mHelper.enableDebugLogging(false);
			service.mHelper
					.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							PassportLog.debug(TAG, "Setup finished.");
							if (!result.isFailure()) {
								PassportLog.debug(TAG, result.toString());
								service.mIabHelperIsEnabled = true;

								// The action is posted to uiHandler, so it runs on the handler's
								// thread whichever thread delivers the setup callback.
								uiHandler.post(new Runnable() {
									public void run() {
										// Code 188 bills with params 1 to 4 as strings, 1884
										// queries owned purchases, 1882 consumes all owned
										// purchases, and 1881 consumes params[1], which must be a
										// Purchase. For example, {188,"a","b","c","d"} calls
										// billGoogleIAB("a","b","c","d"). Other codes do nothing,
										// and a non-numeric params[0] throws inside the Runnable.
										switch (Integer.parseInt("" + params[0])) {
										case 188:
											service.billGoogleIAB("" + params[1], "" + params[2],
													"" + params[3], "" + params[4]);
											break;
										case 1884:
											service.QueryGoogleIABOwnedPurchases();
											break;
										case 1882:
											service.ConsumeGoogleIABOwnedPurchases();
											break;
										case 1881:
											service.ConsumeGoogleIABOwnedPurchase((Purchase)params[1]);
											break;
										}

									}
								});
							} else {
							    PassportLog.debug(TAG,
										"Problem setting up in-app billing: "
												+ result);
								service.IABSetupResult = result.getMessage();
							}
						}
					});
		} else {
			uiHandler.sendMessage(uiHandler.obtainMessage(
					185, new Result(
							2, "IAB Initialization Error!",
							null)));
		}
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
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

}
