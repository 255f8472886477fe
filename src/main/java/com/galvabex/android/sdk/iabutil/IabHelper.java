/*
 * A helper is used in a fixed order: startSetup binds the service and sets mSetupDone from the
 * connection callback; only then do launchPurchaseFlow, queryInventoryAsync and consumeAsync pass
 * checkSetupDone, which otherwise throws. The async flag lets one operation run at a time; the
 * purchase flow keeps it until handleActivityResult, which the host activity must call from its
 * onActivityResult. Worker threads read the volatile service reference into a local and post
 * results through a main-looper handler, skipping the post once dispose has run. After dispose the
 * helper cannot be set up again.
 */
package com.galvabex.android.sdk.iabutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API v3) as an app does: binds it by its
 * intent, then calls isBillingSupported, getBuyIntent, getPurchases and consumePurchase.
 * Async methods run on a background thread and call their listeners back on the main thread.
 * The purchase signature is not checked here (the key is not used): the pay server receives the
 * signed data and the signature with the commit (inGooglePurchaseJson).
 */
public class IabHelper {
	// Play billing API v3 response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	// IabHelper's own codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Used when a bundle's response code is not a number, a buy intent is missing, or purchase
	 * data cannot be parsed.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	/**
	 * Returned by consume before contacting the service when a purchase has no token.
	 */
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	public static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * setPackage makes the intent explicit; Android 5.0 and later reject binding a service with an
	 * implicit intent.
	 */
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String VENDING_PACKAGE = "com.android.vending";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * A non-empty token in a getPurchases answer means more owned items wait on another page.
	 */
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	final Context mContext;
	/**
	 * Every async listener call goes through this handler, so listeners run on the main thread
	 * whichever thread finished the work.
	 */
	final Handler mMainHandler = new Handler(Looper.getMainLooper());
	boolean mDebugLog;
	/**
	 * Volatile because the connection callbacks and dispose write these flags while worker threads
	 * read them.
	 */
	volatile boolean mSetupDone;
	volatile boolean mDisposed;
	/**
	 * Read and written only inside the synchronized flagStartAsync and flagEndAsync.
	 */
	boolean mAsyncInProgress;
	String mAsyncOperation = "";
	/**
	 * Nulled by unbind and on disconnect; worker code copies it into a local first so a disconnect
	 * between the null check and the call cannot cause a NullPointerException.
	 */
	volatile IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * These three fields describe the pending purchase flow; a non-null mPurchaseListener is what
	 * makes handleActivityResult accept a result.
	 */
	int mRequestCode;
	String mPurchasingItemType;
	OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * The application context keeps the service binding independent of any activity; the key
	 * argument is not stored.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	/** Binds the billing service; the listener is called on the main thread. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Once disposed, a helper stays unusable; a new IabHelper is needed.
		if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
		if (mSetupDone) {
			// Posting rather than calling directly gives the listener the same main-thread,
			// after-return timing as the binding path.
			mMainHandler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
			return;
		}
		// Drops any earlier connection so two bindings are not left open.
		unbind();
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection arriving after dispose is ignored, and the setup listener is never
				// called.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				if (mService == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
				} else {
					try {
						// Checks API version 3 for in-app items; mSetupDone becomes true only on
						// response 0, and every other code leaves the helper unusable.
						int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
						mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
						result = mSetupDone ? new IabResult(response, "Setup successful.")
								: new IabResult(response, "Error checking for billing v3 support.");
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
					}
				}
				// The system delivers ServiceConnection callbacks on the main thread, so the
				// listener is called directly here.
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
				// After a disconnect every operation throws from checkSetupDone until startSetup
				// runs again, and that call rebinds because mSetupDone is false.
				mSetupDone = false;
			}
		};
		Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
		boolean bound = false;
		try {
			// bindService returns false when no service answers the intent, such as on a device
			// without the Play Store; a SecurityException is treated the same way.
			bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e(TAG, "bindService failed: " + e);
		}
		if (!bound) {
			// Cleared so a later unbind does not unregister a connection that was never bound.
			mServiceConn = null;
			mMainHandler.post(() -> listener.onIabSetupFinished(
					new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")));
		}
	}

	void unbind() {
		if (mServiceConn != null) {
			try {
				// Errors are ignored because unbindService throws IllegalArgumentException for a
				// connection the system does not hold.
				mContext.unbindService(mServiceConn);
			} catch (Exception ignored) {
			}
		}
		mServiceConn = null;
		mService = null;
	}

	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		// mDisposed is set before unbinding so a late onServiceConnected returns early and worker
		// threads stop posting results.
		mDisposed = true;
		unbind();
		mPurchaseListener = null;
	}

	void checkSetupDone(String operation) {
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	synchronized void flagStartAsync(String operation) {
		// A second operation is refused with IllegalStateException rather than queued;
		// flagEndAsync is public so a caller can release the flag when a purchase flow never
		// delivers a result.
		if (mAsyncInProgress) throw new IllegalStateException("Can't start async operation (" + operation
				+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	public synchronized void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	/** Reads RESPONSE_CODE (Integer or Long); a missing code counts as OK, as the Play Store may omit it. */
	static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) return BILLING_RESPONSE_RESULT_OK;
		// For example an Integer 7 gives 7, a Long 0 gives 0, and a String value gives -1002.
		return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
	}

	/**
	 * Asks the service for a buy intent and starts it for a result with requestCode; the result
	 * comes back through handleActivityResult. Failures to start call the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// The setup check comes before taking the async flag, so a helper that is not set up
		// throws without leaving the flag held.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			// When the response is not OK the buy intent may be absent; it is read here but used
			// only on the OK branch.
			int response = getResponseCode(buyIntentBundle);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Unable to buy item");
			} else if (pendingIntent == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent in the response.");
			} else {
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				mPurchasingItemType = itemType;
				// The async flag stays held after this return and is released in
				// handleActivityResult.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// On every failure path the flag is released before the listener runs, so the listener may
		// start another operation.
		mPurchaseListener = null;
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Handles the buy screen's result. A cancelled result (RESULT_CANCELED, or response 1 user
	 * canceled) is IABHELPER_USER_CANCELLED (-1005). Returns false when the result is not for the
	 * pending purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or arriving when no flow is pending, are left to the
		// caller; a repeated result with the same code returns false because the listener was
		// already cleared.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// Released before the listener is called, so the listener can start consumeAsync right
		// away.
		flagEndAsync();
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		IabResult result;
		Purchase purchase = null;
		// Cancellation is tested first, so RESULT_CANCELED with null data reports -1005 rather
		// than a bad response.
		if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			try {
				// Missing strings take the same path as unparsable JSON and give -1002.
				if (purchaseData == null || signature == null) throw new JSONException("no purchase data or signature");
				// The item type comes from the matching launchPurchaseFlow call, not from the
				// returned data.
				purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Queries the owned in-app purchases; the listener always gets an Inventory (empty on failure). */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new Thread(() -> {
			// The inventory is created before querying and handed to the listener even when the
			// query fails.
			final Inventory inv = new Inventory();
			final IabResult result = queryPurchases(inv);
			flagEndAsync();
			// After dispose the result is dropped and the listener is not called.
			if (!mDisposed) mMainHandler.post(() -> listener.onQueryInventoryFinished(result, inv));
		}).start();
	}

	/**
	 * Items added from pages read before an error stay in the inventory passed in.
	 */
	IabResult queryPurchases(Inventory inv) {
		String continueToken = null;
		IInAppBillingService service = mService;
		if (service == null) return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service disconnected.");
		try {
			do {
				// The first call passes a null token; each later call passes the token from the
				// previous page until the service returns none or an empty one.
				Bundle owned = service.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory (querying owned items).");
				ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				// Data and signatures are matched by index, so both lists must exist and have
				// equal length.
				if (data == null || signatures == null || data.size() != signatures.size()) {
					return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response to getPurchases.");
				}
				for (int i = 0; i < data.size(); i++) {
					// Inventory keys by sku, so a later entry with the same sku replaces an
					// earlier one.
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
				}
				continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (continueToken != null && continueToken.length() > 0);
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	IabResult consume(Purchase purchase) {
		String token = purchase.getToken();
		// Purchase fills the token with optString, so a missing token arrives as "" rather than
		// null.
		if (token == null || token.length() == 0) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		IInAppBillingService service = mService;
		if (service == null) return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service disconnected.");
		try {
			int response = service.consumePurchase(3, mContext.getPackageName(), token);
			return response == BILLING_RESPONSE_RESULT_OK
					? new IabResult(response, "Successful consume of sku " + purchase.getSku())
					: new IabResult(response, "Error consuming sku " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
		}
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(() -> {
			final IabResult result = consume(purchase);
			flagEndAsync();
			if (!mDisposed) mMainHandler.post(() -> listener.onConsumeFinished(purchase, result));
		}).start();
	}

	/**
	 * Purchases are consumed one after another on a single thread; a failure does not stop the
	 * rest, results follow the input order, and the async flag is held for the whole batch.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(() -> {
			final List<IabResult> results = new ArrayList<IabResult>();
			for (Purchase purchase : purchases) results.add(consume(purchase));
			flagEndAsync();
			if (!mDisposed) mMainHandler.post(() -> listener.onConsumeMultiFinished(purchases, results));
		}).start();
	}
}
