package com.galvabex.android.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.galvabex.android.sdk.android.AndroidHelper;
import com.galvabex.android.sdk.android.JsonUtils;
import com.galvabex.android.sdk.android.ShareUtils;
import com.galvabex.android.sdk.android.StringUtils;
import com.galvabex.android.sdk.iabutil.BaseGameUtils;
import com.galvabex.android.sdk.iabutil.IabHelper;
import com.galvabex.android.sdk.iabutil.IabResult;
import com.galvabex.android.sdk.iabutil.Inventory;
import com.galvabex.android.sdk.iabutil.Purchase;
import com.galvabex.android.sdk.internal.AnalysisType;
import com.galvabex.android.sdk.internal.AuthType;
import com.galvabex.android.sdk.internal.BillType;
import com.galvabex.android.sdk.internal.Config;
import com.galvabex.android.sdk.internal.Http;
import com.galvabex.android.sdk.internal.RequestType;
import com.galvabex.android.sdk.model.Auth;
import com.galvabex.android.sdk.model.Balance;
import com.galvabex.android.sdk.model.Billing;
import com.galvabex.android.sdk.model.Deposit;
import com.galvabex.android.sdk.model.User;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Google API callbacks itself so that the Google+ client built in
 * initGoogleApiClient_Plus reports to onConnected and onConnectionFailed below; the Games client
 * uses the separate listener fields instead.
 */
public class FireflyService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	static final String TAG = "FireflyService";
	/**
	 * Records which Games screen to open once the Games client connects; doShowAchievements and
	 * doShowLeaderboards set it, and GamesConnCallback reads it and resets it to NONE.
	 */
	public static enum PendingDisplay{NONE,GOOGLE_ACHIEVEMENTS,GOOGLE_LEADERBOARDS};
	/**
	 * Request codes matched in onActivityResult: the Plus code receives the Google+ resolution
	 * result and the Games code receives the Games sign-in resolution result.
	 */
	static final int	RC_SIGN_IN_PLUS	= 9000;
	static final int	RC_SIGN_IN_GAMES = 9001;
	/**
	 * Used when starting the Games achievements and leaderboards screens; a result code of 10001
	 * on it makes onActivityResult drop the Games client.
	 */
	private static final int RC_UNUSED_GAMES = 5001;
	//iab-util
	String IABSetupResult = "Sorry, temporarily unavailable.";
	/**
	 * Created lazily in setupGoogleIAB, and rebuilt there when the config is re-initialised, so a
	 * new RSA key takes effect.
	 */
	IabHelper mHelper;
	/**
	 * Set only after a successful IAB setup; each IAB entry point checks it and otherwise calls
	 * setupGoogleIAB with an action code that replays the same call once setup succeeds.
	 */
	boolean mIabHelperIsEnabled;
	/**
	 * Cleared before each multi-purchase consume run started by ConsumeGoogleIABOwnedPurchases.
	 */
	List<Purchase> mConsumeErrorList = new ArrayList<Purchase>();
	private PendingDisplay pendingDisplay = PendingDisplay.NONE;
	//share to facebook timeline
	Session.StatusCallback facebookCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			FireflyService.this.onSessionStateChange(session, state, exception);
		}
	};
	/**
	 * Single-permission arrays passed to the session open and new-permission requests.
	 */
	String[] publish_actions = {"publish_actions"};
	String[] user_friends = {"user_friends"};
	/**
	 * A null session counts as lacking the permission, so callers fall through to requesting it.
	 */
	boolean hasPublishPermission(Session session) {
	    return session != null && session.getPermissions().contains("publish_actions");
	}
	boolean hasQueryAppFriendsPermission(Session session) {
		return session != null && session.getPermissions().contains("user_friends");
	}
	/**
	 * Both the failed-login and the plain closed state count as closed; a session in this state
	 * cannot be reused, so ObtainFacebookActiveSession builds a new one.
	 */
	boolean isSessionStateClosed(Session session) {
		return session.getState() == SessionState.CLOSED_LOGIN_FAILED
				|| session.getState() == SessionState.CLOSED;
	}
	/**
	 * Callback is abstract but has only empty methods, so this default lets uiHandler dispatch
	 * results before setCallback installs the host's real callback.
	 */
	Callback callback = new Callback() {};
	UiLifecycleHelper uiHelper;
	/**
	 * Receives native Facebook share dialog results through uiHelper.onActivityResult and turns
	 * them into share results (code 183) for uiHandler.
	 */
	FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			PassportLog.debug(TAG,"dialogCallback:Success!");
			PassportLog.debug(TAG,"dialogCallback>onComplete>pendingCall:"+pendingCall);
			PassportLog.debug(TAG,"dialogCallback>onComplete>data:"+data);
			JSONObject retval = new JSONObject();
			// Copies every bundle entry into the JSON result; an entry that JSONObject.put rejects
			// is skipped, so the rest of the result is still reported.
			for(String key:data.keySet()) {
				try {
					retval.put(key, data.get(key));
				} catch (Exception ignore) {}
			}
			uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(0, "Success!",retval.toString())));
		}
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			PassportLog.debug(TAG,"dialogCallback:"+String.format("Error: %s",error.toString()));
			PassportLog.debug(TAG,"dialogCallback>onError>pendingCall:"+pendingCall);
			PassportLog.debug(TAG,"dialogCallback>onError>error:"+error);
			PassportLog.debug(TAG,"dialogCallback>onError>data:"+data);
			// Errors carry status 2 and no payload, so onShareFinished receives a null json
			// string.
			uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(2, error.getMessage(),null)));
		}
	};
	/**
	 * Kept as fields so the dismiss methods can close them; the version dialog is deliberately not
	 * among them and stays local to PopupVersionDialog.
	 */
	Dialog mAccountDialog,mNoticeDialog,mAuthNoticeDialog,mAuthRetryDialog;
	View loginEntryView;
	ImageView fireflyLogo;
	Button mSignInGoogle,mSignInGuest,mSignInFacebook;
	Button mLinkToGoogle,mLinkToFacebook;
	Button mShareToFacebook;
	TextView mAccountStatus;
	/**
	 * The Facebook operation to resume after the session opens or gains permissions; doRequest,
	 * doShare and FacebookAuth set it, and handlePendingAction reads it and resets it to NONE.
	 */
	RequestType pendingAction = RequestType.NONE;
	/**
	 * Parameters of the pending Facebook operation; doRequest and doShare clear and refill it, and
	 * NewPublishFeedRequest adds the link and fixes the picture URL in place.
	 */
	Bundle pendingBundle = new Bundle();
	AnalyticsManager mAnalyticsManager;
	MonetizationManager mMonetizationManager;
	/**
	 * Static, so every instance shares one preferences object and one SharedPreferences; the
	 * constructor reassigns both.
	 */
	static FireflyPreferences mConfig;
	static SharedPreferences mPrefer;
	Typeface mTypeFace;
	
	GoogleApiClient mGoogleApiClient_Plus,mGoogleApiClient_Games;
	GraphUser mFacebookGraphUser;
	Person mGooglePerson_Plus;
	ConnectionResult mConnectionResult;
	/**
	 * Google+ resolution flags; onConnectionFailed and the Plus branch of onActivityResult update
	 * mIsResolving, and GoogleAuth and onConnected set and clear mShouldResolve.
	 */
	boolean mIsResolving = false;
	boolean mShouldResolve = false;
	/**
	 * The sign-in request in progress; its link flag decides whether a successful Facebook or
	 * Google login authenticates the user or binds the third-party id to the current account, and
	 * its callback flag decides whether onAuthFinished fires.
	 */
	Auth mPendingAuth;
	/**
	 * Billing request stored by doBilling before the auth check, so doPendingBilling can replay it
	 * after a successful sign-in; cleared as soon as any billing result (code 185) arrives.
	 */
	Billing mPendingBill;
	
	/**
	 * Login type code: the AuthCenter branch of doAuth maps "2" to guest, "3" to Facebook and "4"
	 * to Google; bindingAccount and doAccount overwrite it.
	 */
	String currentLoginType = "2";
	/**
	 * Time stamps in milliseconds of the last accepted request and billing call, used by the
	 * throttles; 0 lets the next call through.
	 */
	long mLastRequest, mLastRequestBill;
	/**
	 * Throttle window in milliseconds: a call less than 300 ms after the last accepted one is
	 * refused by checkAllowRequest or checkAllowBilling.
	 */
	final int MIN_REQUEST = 300;
	final int MIN_SHARE = 180000;
	Bundle mSavedInstanceState;
	/**
	 * The Activity, its context and the application context; setCallback can replace all three,
	 * and later dialogs and windows use the new ones.
	 */
	Context mCurrContext;
	Context mAppContext;
	Activity mCurrActivity;
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Each case expects msg.obj to be a Result and reads its payload object before
			// dispatching to the Callback.
			switch (msg.what) {
			// Sign-in results. The flags are read from mPendingAuth first, so with no pending auth
			// the exception is caught below and neither branch nor onAuthFinished runs.
			case 182:
				Result authResult = (Result) msg.obj;
				Object authObject = authResult.getObject();
				try {
					boolean isLinkAction = mPendingAuth.isLinkAction();
					boolean isCallback = mPendingAuth.isCallback();
					// Success stores the user JSON and closes the account dialog. Only for a
					// sign-in (not a link) does it also remove the login overlay, track a new
					// account, consume owned Google purchases left from earlier, replay the stored
					// bill and start the ad network.
					if(authResult.isSuccess()) {
						User user = (User) authObject;
						FireflyService.this.dismissAccountDialog();
						FireflyService.this.saveAccount(user.getOriginalJson());
						if(!isLinkAction) {
							FireflyService.this.RemoveWindowView();
							if(user.isNewUser()) mAnalyticsManager.doTrack(AnalysisType.GALVABEX_AccountCreation);
							ConsumeGoogleIABOwnedPurchases();
							doPendingBilling();
							mMonetizationManager.initAdColony();
						}
						removePendingAuth();
					} else {
						if(isCallback) {PopupAuthRetryDialog();}//保留一次性回调机会
						enableAuthButton();
						if(isLinkAction) {removePendingAuth();}//绑定失败的自动清除重试机会
					}
					// The user argument is a User only on success; failure payloads such as
					// AuthType.Facebook or null arrive as a null user.
					if(isCallback) callback.onAuthFinished(authResult,authObject instanceof User?(User)authObject:null);}
				catch (Exception ex) {ex.printStackTrace();}
				break;
				// Billing results; the pending bill is cleared before anything else, so a later
				// doPendingBilling cannot replay a bill that already got a result.
				case 185:
					Result billResult = (Result) msg.obj;
					Object billObject = billResult.getObject();
					removePendingBill();
					// For a successful bill whose status is neither 5 nor 6, it tracks the
					// purchase amount and starts an order query on a copy of the bill; a
					// non-numeric pay amount throws here and skips the tracking, but the callback
					// below still runs.
					if (billResult.isSuccess()) {
						try {
							Billing billing = (Billing) billObject;
							double payMoney = Double.parseDouble(billing
									.getPayMoney());
							if (billing.getStatus() != 5
									&& billing.getStatus() != 6) {
								mAnalyticsManager.doTrack(
										AnalysisType.GALVABEX_Purchase,
										payMoney);
								JSONObject payObj = new JSONObject();
								payObj.putOpt("payid", billing.getOrderId());
								String payBaseUri = mConfig
										.optString(Config.BILL_BASE_URI);
								String requestJSON = JsonUtils.getRequestJSON(
										"GetPayMain", payObj).toString();
								new AsyncTaskOrderQuery(FireflyService.this)
										.executeOnExecutor(
												Executors.newCachedThreadPool(),
												payBaseUri, requestJSON, true, 5, 5,
												new Billing(billing));
							}

						} catch (Exception ignored) {
						}
					}
					// Runs for every billing result; consume and inventory results carry no
					// payload and arrive as a null Billing.
					callback.onBillingFinished(billResult, billObject != null ? (Billing) billObject
							: null);
					break;
				// Balance results are passed straight to the callback with no local state change.
				case 187:
					Result balanceResult = (Result) msg.obj;
					Object balanceObject = balanceResult.getObject();
					callback.onBalanceFinished(balanceResult, balanceObject != null ? (Balance) balanceObject
							: null);
					break;
				// Deposit results are passed straight through.
				case 186:
					Result depositResult = (Result) msg.obj;
					Object depositObject = depositResult.getObject();
					callback.onDepositFinished(depositResult,depositObject!=null?(Deposit)depositObject:null);
					break;
				// Order query results; the payload is cast to a Billing list without checking its
				// element type.
				case 184:
					Result queryResult = (Result) msg.obj;
					Object queryObject = queryResult.getObject();
					callback.onQueryingFinished(queryResult, queryObject != null ? (List<Billing>)queryObject : null);
					break;
				// Share results; the payload, when present, is a JSON string.
				case 183:
					Result shareResult = (Result) msg.obj;
					Object shareObject = shareResult.getObject();
					callback.onShareFinished(shareResult, shareObject != null ? (String)shareObject : null);
					break;
				// Facebook request results; the payload is a two-element array of the RequestType
				// and the response JSON string, or null on failure.
				case 195:
					Result requestResult = (Result) msg.obj;
					Object[] requestObject = (Object[]) requestResult.getObject();
					callback.onRequestFinished(requestResult, (RequestType)requestObject[0],requestObject[1]!=null?(String)requestObject[1]:null);
					break;
				// Notice config results only show the notice dialog when successful; no Callback
				// method is told.
				case 196:
					Result noticeResult = (Result) msg.obj;
					Object noticeObject = noticeResult.getObject();
					if(noticeResult.isSuccess()) {
						PopupNoticeDialog((JSONObject)noticeObject);
					}
					break;
				// Version config results likewise only open the update dialog.
				case 197:
					Result versionResult = (Result) msg.obj;
					Object versionObject = versionResult.getObject();
					if(versionResult.isSuccess()) {
						PopupVersionDialog((JSONObject)versionObject);
					}
					break;
				// Remote config results: the local config is updated and then Facebook and IAB are
				// re-initialised. Each step has its own try, so a failed update still lets reInit
				// run, and onInitFinished fires on both success and failure.
				case 181:
					Result configResult = (Result) msg.obj;
					Object configObject = configResult.getObject();
					if(configResult.isSuccess()) {
						try {
							updateLocalConfig((JSONObject)configObject);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							reInit();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					callback.onInitFinished(configResult, configObject);
					break;
				// Sign-out results close the account dialog and drop the pending auth before the
				// callback.
				case 1821:
					Result deauthResult = (Result) msg.obj;
					Object deauthObject = deauthResult.getObject();
					if(deauthResult.isSuccess()) {
						dismissAccountDialog();removePendingAuth();
					}
					callback.onDeauthFinished(deauthResult, deauthObject);
					break;
				// Revoke results drop the pending auth on success.
				case 1822:
					Result revokeResult = (Result) msg.obj;
					Object revokeObject = revokeResult.getObject();
					if(revokeResult.isSuccess()) {
						removePendingAuth();
					}
					callback.onRevokeFinished(revokeResult, revokeObject);
					break;
				// Account binding lookups build or refresh the account dialog.
				case 1823:
					Result findBindingResult = (Result) msg.obj;
					Object findBindingObject = findBindingResult.getObject();
					OnFindBindingAccountFinished(findBindingResult,findBindingObject);
					break;
				// Bind results either refresh the binding list or show the error in a toast.
				case 1824:
					Result bindingResult = (Result) msg.obj;
					OnBindingAccountFinished(bindingResult);
					break;

			// Debug results go straight to the callback.
			case 180:
				Result debugResult = (Result) msg.obj;
				Object debugObject = debugResult.getObject();
				callback.onDebugFinished(debugResult, debugObject);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Listener for the Play Games client; a successful connect also marks Games as enabled in
	 * config, so the next init reconnects on its own.
	 */
	GoogleApiClient.ConnectionCallbacks GamesConnCallback = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle connectionHint) {
			PassportLog.debug(TAG,"onConnected(): connected to Google APIs");
			// The pending screen is read and reset before it is shown, so a later reconnect does
			// not open it a second time.
			PendingDisplay display = pendingDisplay;
			pendingDisplay = PendingDisplay.NONE;
			mConfig.setGooglePlayGameEnabled(true);
			if (display == PendingDisplay.GOOGLE_ACHIEVEMENTS) {
				doShowAchievements();
			} else if (display == PendingDisplay.GOOGLE_LEADERBOARDS) {
				doShowLeaderboards();
			}
		}
		@Override
		public void onConnectionSuspended(int cause) {
			PassportLog.debug(TAG,"onConnectionSuspended(): attempting to connect");
			mGoogleApiClient_Games.connect();
		}
	};
	/**
	 * Only failures that have a resolution start the sign-in UI, whose result returns with
	 * RC_SIGN_IN_GAMES; failures without a resolution are only logged.
	 */
	GoogleApiClient.OnConnectionFailedListener GamesOnConnFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			PassportLog.debug(TAG,"onConnectionFailed(): attempting to resolve,connectionResult:"+connectionResult);
			if (connectionResult.hasResolution()) {
				try {
					connectionResult.startResolutionForResult(mCurrActivity, RC_SIGN_IN_GAMES);
				} catch (IntentSender.SendIntentException e) {
					mGoogleApiClient_Games.connect();
				}
			}
		}
	};
	/**
	 * Builds the service for an activity. Local config must load before init, because init reads
	 * the Facebook app id, the login flags and the IAB key from it. The remote, notice and version
	 * syncs then run asynchronously and report back through uiHandler. Any exception in that block
	 * ends it early, but the typeface and the two managers are still set up after it.
	 */
	public FireflyService(Activity activity, Bundle savedInstanceState) {
		mSavedInstanceState = savedInstanceState;
		Log.d("TIAOSHI","===============================");
		Log.d("TIAOSHI", "Service() created.");
		try {
			AndroidHelper.init_gpsad_id(activity);
			mCurrActivity = activity;
			mCurrContext = activity;
			mAppContext = mCurrActivity.getApplicationContext();
			mConfig = FireflyPreferences.single(mCurrContext);
			// Private SharedPreferences file shared through the static field.
			mPrefer = mCurrActivity.getSharedPreferences("mPrefer", Context.MODE_PRIVATE);
			DisplayMetrics metric = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
			PassportLog.debug(TAG,"landscape:"+AndroidHelper.isLandscape(activity)+" fullscren:"+AndroidHelper.isFullScreen(activity)+
					" widthPixels:"+metric.widthPixels+" heightPixels:"+metric.heightPixels+" scaledDensity:"+metric.scaledDensity);
			loadLocalConfig();
			init();
			syncRemoteConfig(mConfig.optString(Config.APP_ID));
			syncNoticeConfig();
			syncVersionConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// A missing font asset leaves mTypeFace null, and setTypeface(View, Typeface) then
			// leaves each view's font unchanged.
			mTypeFace = Typeface.createFromAsset(mCurrContext.getAssets(), "galvabex/typeface.ttf");
		} catch (Exception ignored) {
		}
		// Each manager is only fetched when this instance has none yet.
		if(mAnalyticsManager==null)getAnalyticsManager(mCurrActivity);
		if(mMonetizationManager==null)getMonetizationManager(mCurrActivity);
	}
	

	/**
	 * Sends a Google purchase receipt to the bill server and reports the result as a billing
	 * message (185). The developer payload is split into six fields in the order
	 * launchPurchaseFlow joined them: server id, source, role id, product id, currency and extra
	 * param. It returns the string "true" when the server accepted or already had the order, and
	 * "false" with a status-2 message otherwise.
	 */
	String CommitGoogleIAB(String billUrl,Object purchase) {
		String resMsg;
		try {
			Purchase mPurchase = (Purchase)purchase;
			String myDevPayload = mPurchase.getDeveloperPayload();
			// A payload with fewer than six parts throws an index exception here; the catch turns
			// its message into the failure result and "false" is returned.
			String[] mDevPayload = myDevPayload.split("\u2507");
			JSONObject json = new JSONObject();
			json.putOpt("gName", mConfig.optString(Config.APP_ID));
			json.putOpt("serverCode",mDevPayload[0]);
			json.putOpt("source",mDevPayload[1]);
			json.putOpt("uID",mDevPayload[2]);
			json.putOpt("productId",mDevPayload[3]);
			json.putOpt(Constant.SIGNED_DATA, mPurchase.getOriginalJson());
			json.putOpt(Constant.SIGNATURE, mPurchase.getSignature());
			json.putOpt("currency",mDevPayload[4]);
			json.putOpt("cparam",mDevPayload[5]);
			String requestJSON = JsonUtils.getRequestJSON("inGooglePurchaseJson", json).toString();
			String postData = Http.http_post(billUrl, requestJSON);
			JSONObject jsonObj = new JSONObject(postData);
			// Server id, product id and extra data are copied from the payload onto the parsed
			// bill, and the extra param is stored as both cparam and extraData.
			Billing bill = Billing.parseBilling2(jsonObj);
			if(bill!=null) {
				bill.setIabOrderId(mPurchase.getOrderId());
				bill.setServerId(mDevPayload[0]);
				bill.setProductId(mDevPayload[3]);
				bill.setCparam(mDevPayload[5]);
				bill.setExtraData(mDevPayload[5]);
			}
			String errorCode = bill.getErrorCode();
			
			// Error code "-505" means the server already has this order (the log says it will be
			// consumed directly), so it is reported as a success just like a new order.
			if("-505".equals(errorCode)) {
				PassportLog.debug(TAG,"Order have existed!. Will directly consume it!");
				uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(0, "success process",bill)));
				return "true";
			}
			String orderId = bill.getOrderId();
			// A non-empty order id from the server means the receipt was accepted.
			if(!StringUtils.isEmpty(orderId)) {
				PassportLog.debug(TAG,"inGooglePurchaseJson commit success. orderid is "+orderId);
				uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(0, "success process",bill)));
				return "true";
			}
			// Any other response falls through with the server's error info as the failure
			// message.
			resMsg = bill.getErrorInfo();
		} catch(Exception e){
			e.printStackTrace();
            resMsg = e.getMessage();
		}
		uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(2, resMsg,null)));
		return "false";
	}
	/**
	 * Builds the Games client once (Games API and scope, with the listeners above) and reuses it;
	 * every call starts a new connect.
	 */
	void ConnGames() {
		if(mGoogleApiClient_Games==null) {
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mCurrContext);
	        builder.addConnectionCallbacks(GamesConnCallback);
	        builder.addOnConnectionFailedListener(GamesOnConnFailedListener);
	        builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
	        mGoogleApiClient_Games = builder.build();
		}
        // connect to Google Play Services
        mGoogleApiClient_Games.connect();
	}
	/**
	 * Consumes one Google purchase and reports status 0 or 2 as a billing message with no payload.
	 * flagEndAsync clears the helper's busy flag first, so a stale async operation does not block
	 * this one. If IAB is not set up yet, setup runs with action 1881, which calls this method
	 * again with the same purchase.
	 */
	public void ConsumeGoogleIABOwnedPurchase(final Purchase mPurchase){
		PassportLog.debug(TAG,"ConsumeGoogleIABOwnedPurchase("+mPurchase+")...");
		if(mIabHelperIsEnabled){
			try {
				mHelper.flagEndAsync();
				mHelper.consumeAsync(mPurchase, new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						PassportLog.debug(TAG,result.toString());
						if (result.isFailure()) {
							uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(2, result.getMessage(),null)));
						} else {
							uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(0, result.getMessage(),null)));
						}
					}
				});					
			} catch(Exception ignored){}
		} else {
			setupGoogleIAB(1881,false, new Object[]{mPurchase});
		}
	}
	/**
	 * Queries the Google inventory and hands every owned purchase to the multi-consume task; a
	 * failed query is only logged. Without setup, action 1882 replays this after setup succeeds.
	 */
	public void ConsumeGoogleIABOwnedPurchases(){
		PassportLog.debug(TAG,"ConsumeGoogleIABOwnedPurchases()...");
		if(mIabHelperIsEnabled){
			try {
				mConsumeErrorList.clear();
				mHelper.flagEndAsync();
				mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
						PassportLog.debug("FireflyService", "onQueryInventoryFinished()"+",result:"+result+",Owned.size:"+inventory.getAllOwnedSkus().size());
						if (result.isSuccess()){
							launchConsumeMultiFlow(inventory.getAllPurchases());
						}
					}
				});
			} catch(Exception ignored){}
		} else {
			setupGoogleIAB(1882,false);
		}
	}
	/**
	 * With an open session it deletes the requests at once; otherwise it opens the session, and
	 * handlePendingAction resumes the delete, provided pendingAction was set by doRequest.
	 */
	void DeleteFacebookGameRequests(){
		PassportLog.debug(TAG,"DeleteFacebookGameRequests:");
		Session session = ObtainFacebookActiveSession();
		if (session.isOpened()) {
			NewDeleteGameRequests();
		} else {
			OpenFacebookSessionForRead();
		}
	}
	/**
	 * pendingAction is set first so that, if the session has to open, handlePendingAction
	 * continues into NewMeRequest. The buttons stay disabled and the progress dialog stays up
	 * until NewMeRequest completes or a failure re-enables them.
	 */
	void FacebookAuth(){
		pendingAction = RequestType.FACEBOOK_AUTH;
		disableAuthButton();
		AndroidHelper.showProgressDialog(mCurrContext,mCurrContext.getString(R.string.com_galvabex_signing_in));
		Session session = ObtainFacebookActiveSession();
		if (session.isOpened()) {
			// make request to the /me API
			NewMeRequest();
		} else {
			OpenFacebookSessionForRead();
		}
	}
	/**
	 * Presents the native Facebook share dialog for a copy of pendingBundle, and clears the
	 * pending state only after the dialog was presented. Any exception, including the null builder
	 * returned when no picture is given, falls back to ShareToFacebookTimeline, which still finds
	 * the parameters in pendingBundle.
	 */
	void FacebookShareDialog(){
		try {
			PassportLog.debug(TAG,"canPresentShareDialog:"+FacebookDialog.canPresentShareDialog(mAppContext,FacebookDialog.ShareDialogFeature.SHARE_DIALOG));
			FacebookDialog shareDialog = createShareDialogBuilderForLink(new Bundle(pendingBundle)).build();
			if (shareDialog != null) uiHelper.trackPendingDialogCall(shareDialog.present());// Starts the dialog call
			ResetPendingAction();pendingBundle.clear();
		} catch (Exception ignored) {
			ShareToFacebookTimeline();
		}
	}

	/**
	 * When Play Services is not usable it shows the error dialog instead. Otherwise the progress
	 * dialog shown here is what onConnectionFailed checks before it starts a resolution, and a
	 * successful connect reaches updateButtons, which continues the pending auth.
	 */
	void GoogleAuth(){
		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCurrContext) != ConnectionResult.SUCCESS) {
			showDialog(1);//google play services not available
		} else {
			disableAuthButton();
			PassportLog.debug(TAG,"mConnectionResult1:"+mConnectionResult);
			AndroidHelper.showProgressDialog(mCurrContext,mCurrContext.getString(R.string.com_galvabex_signing_in));
			mShouldResolve = true;
			mGoogleApiClient_Plus.connect();
		}
	}
	/**
	 * Guest sign-in reuses the given Auth with its type forced to Guest.
	 */
	void GuestAuth(Auth auth){
		disableAuthButton();
		doAuth(auth.setAuthType(AuthType.Guest));
	}
	/**
	 * Sends a DELETE to the graph root with pendingBundle as its parameters, and reports the raw
	 * response as a Facebook request result (195); a response that does not parse as JSON is
	 * reported as status 2.
	 */
	void NewDeleteGameRequests() {
		PassportLog.debug(TAG,"NewDeleteGameRequests>pendingBundle:"+pendingBundle);
		Request request = new Request(Session.getActiveSession(),"/",pendingBundle,HttpMethod.DELETE,new Request.Callback() {
			public void onCompleted(Response response) {
				PassportLog.debug(TAG,"onCompleted.response:"+response);
				PassportLog.debug(TAG,"NewDeleteGameRequests onCompleted response.getRawResponse:"+response.getRawResponse());
				final RequestType type = RequestType.FACEBOOK_DELETE_GAME_REQUESTS;
				try {
					String retval = response.getRawResponse();
					JSONObject obj = new JSONObject( retval );
					uiHandler.sendMessage(uiHandler.obtainMessage(195, new Result(0, "Success!",new Object[]{type,obj.toString()})));
				} catch (Exception ex) {
					uiHandler.sendMessage(uiHandler.obtainMessage(195, new Result(2, ex.getMessage(),new Object[]{type,null})));
				}
			}
		});
		request.executeAsync();
	}
	/**
	 * Fetches the signed-in Facebook user and continues the pending auth with it.
	 */
	void NewMeRequest() {
		Session session = Session.getActiveSession();
		PassportLog.debug(TAG,"newMeRequest session:"+session+" cachedFacebookGraphUser:"+mFacebookGraphUser);
		// Make an API call to get user data and define a
		// new callback to handle the response.
		Request request = Request.newMeRequest(session,new Request.GraphUserCallback() {
			// The progress dialog opened by FacebookAuth is closed on every completion.
			public void onCompleted(GraphUser user,Response response) {
				AndroidHelper.dismissProgressDialog();
				PassportLog.debug(TAG,"Request.newMeRequest onCompleted user:"+user+" response:"+response);
				mFacebookGraphUser = user;
				// A null user is a sign-in failure; the payload is an AuthType, which
				// handleMessage turns into a null User for the callback.
				if (user == null) {
					uiHandler.sendMessage(uiHandler.obtainMessage(182, new Result(2, "response.getError:"+response.getError(),AuthType.Facebook)));
				} else {
					// For a sign-in, doAuth picks up the cached graph user's id and the session
					// token; for a link, the Facebook id is bound to the current ppid as type "3".
					if(!mPendingAuth.isLinkAction()){
						doAuth(mPendingAuth.setAuthType(AuthType.Facebook));
					} else {
						bindingAccount(User.current.getPpid(),"3",mFacebookGraphUser.getId());
					}
				}
			}
		});
		request.executeAsync();
	}
	/**
	 * Lists the user's friends with their name and picture details, reporting the raw JSON as a
	 * Facebook request result.
	 */
	void NewMyFriendsRequest() {
		Session session = Session.getActiveSession();
		PassportLog.debug(TAG,"NewMyFriendsRequest.session:"+session+" cachedFacebookGraphUser:"+mFacebookGraphUser);
		Bundle params = new Bundle();
		params.putString("fields", "picture{height,is_silhouette,url,width},name");
		Request request = new Request(session,"/me/friends",params,HttpMethod.GET,new Request.Callback() {
			public void onCompleted(Response response) {
				PassportLog.debug(TAG,"NewMyFriendsRequest onCompleted response.getRawResponse:"+response.getRawResponse());
				final RequestType type = RequestType.FACEBOOK_QUERY_APP_FRIENDS;
				try {
					String retval = response.getRawResponse();
					JSONObject obj = new JSONObject( retval );
					uiHandler.sendMessage(uiHandler.obtainMessage(195, new Result(0, "Success!", new Object[]{type,obj.toString()})));
				} catch (Exception ex) {
					uiHandler.sendMessage(uiHandler.obtainMessage(195, new Result(2, ex.getMessage(), new Object[]{type,null})));
				}
			}
		});
		request.executeAsync();
	}
	@SuppressLint("DefaultLocale")
	void NewPublishFeedRequest() {// make request to the /me/feed API
		Session session = Session.getActiveSession();
		PassportLog.debug(TAG,"NewPublishFeedRequest.session:"+session+" pendingBundle:"+pendingBundle);
		pendingBundle.putString("link",mConfig.getFacebookAppLink());
		if(pendingBundle.containsKey("picture")) {
			String picUrl = pendingBundle.getString("picture");
			// The check looks for "http" anywhere in the lower-cased URL, not only at its start.
			if(picUrl.toLowerCase().contains("http")) {} else {
				pendingBundle.putString("picture", mConfig.getAppCDNPath()+picUrl);
			}
		} else {PassportLog.debug(TAG,"Error when share: 'picture' parameter not found!");}
		PassportLog.debug(TAG,"NewPublishFeedRequest.pendingBundle:"+pendingBundle);
		// share_way defaults to "dialog": "api" posts straight to /me/feed, "dialog" shows the
		// feed web dialog, and any other value sends nothing and reports nothing.
		String shareWay = pendingBundle.getString("share_way","dialog");
		if(shareWay.equalsIgnoreCase("api")) {
			Request request = new Request(session,"/me/feed",pendingBundle,HttpMethod.POST, new Request.Callback() {
				public void onCompleted(Response response) {
					PassportLog.debug(TAG,"NewPublishFeedRequest onCompleted response.getRawResponse:"+response.getRawResponse());
					try {
						String retval = response.getRawResponse();
						JSONObject obj = new JSONObject(retval);
						uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(0, "Success!",obj.toString())));
					} catch (Exception ex) {
						uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(2, ex.getMessage(),null)));
					}
				}
			});
			request.executeAsync();
		} else if(shareWay.equalsIgnoreCase("dialog")) {
			WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(mCurrContext,session,pendingBundle))
					.setOnCompleteListener(new WebDialog.OnCompleteListener() {
						public void onComplete(Bundle values,FacebookException error) {
							PassportLog.debug(TAG,"NewPublishFeedRequest>onComplete>values:"+values);
							// A post id means the post went out; no post id, or a cancellation
							// exception, is reported as status 1 (canceled); any other error is
							// status 2.
							if (error == null) {
								final String postId = values.getString("post_id");
								if (postId != null) {
									JSONObject obj = new JSONObject();
									try {
										obj.put("post_id", postId);
									} catch (JSONException ignored) {
									}
									uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(0, "Posted Successfully!",obj.toString())));
								} else {
									uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(1, "Post canceled",null)));
								}
							} else {
								if (error instanceof FacebookOperationCanceledException) {
									uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(1, error.getMessage(),null)));
								} else {
									uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(2, error.getMessage(),null)));
								}
							}
						}
					}).build();
			feedDialog.show();
		}
	}
	/**
	 * Reads the user's pending app requests with the listed fields and reports them as a Facebook
	 * request result.
	 */
	void NewQueryGameRequests() {
		PassportLog.debug(TAG,"NewQueryGameRequests:");
		Bundle params = new Bundle();
		params.putString("fields","action_type,message,object,from,data");
		Request request = new Request(Session.getActiveSession(),"/me/apprequests",params,HttpMethod.GET,new Request.Callback() {
			public void onCompleted(Response response) {
				PassportLog.debug(TAG,"NewQueryGameRequests onCompleted response.getRawResponse:"+response.getRawResponse());
				final RequestType type = RequestType.FACEBOOK_QUERY_GAME_REQUESTS;
				try {
					String retval = response.getRawResponse();
					JSONObject obj = new JSONObject( retval );
					uiHandler.sendMessage(uiHandler.obtainMessage(195, new Result(0, "Success!",new Object[]{type,obj.toString()})));
				} catch (Exception ex) {
					uiHandler.sendMessage(uiHandler.obtainMessage(195, new Result(2, ex.getMessage(), new Object[]{type,null})));
				}
			}
		});
		request.executeAsync();
	}
	/**
	 * Shows the Facebook requests dialog built from pendingBundle and reports its outcome as a
	 * Facebook request result.
	 */
	void NewSendGameRequests() {
		PassportLog.debug(TAG,"NewSendGameRequests>pendingBundle:"+pendingBundle);
		WebDialog.RequestsDialogBuilder builder = new WebDialog.
		RequestsDialogBuilder(mCurrActivity,Session.getActiveSession(),pendingBundle)
		.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				PassportLog.debug(TAG,"NewSendGameRequests>onComplete>values:"+values);
				Message message = uiHandler.obtainMessage(195);
				final RequestType type = RequestType.FACEBOOK_SEND_GAME_REQUESTS;
				// A cancellation is status 1 and any other error is status 2 with the fixed text
				// "Network Error"; the SDK's own message is not passed on.
				if (error != null) {
					if (error instanceof FacebookOperationCanceledException) {
						message.obj = new Result(1, "Request canceled",new Object[]{type,null});
					} else {
						message.obj = new Result(2, "Network Error",new Object[]{type,null});
					}
				} else {
					// A returned request id marks success, and all returned values are passed on
					// as JSON; closing the dialog without an id counts as canceled.
					String id = values.getString("request");
					if (id != null) {
						JSONObject obj = new JSONObject();
						for (String key: values.keySet()) {
							try {obj.put(key, values.get(key));} catch (JSONException ignored) {}
						}
						message.obj = new Result(0, "Request sent",new Object[]{type,obj.toString()});
					} else {
						message.obj = new Result(1, "Request canceled",new Object[]{type,null});
					}
				}
				uiHandler.sendMessage(message);
			}
		});
		WebDialog requestsDialog = builder.build();
		requestsDialog.show();
	}
	/**
	 * Reuses the active session unless it is missing or closed; otherwise it installs a new,
	 * unopened session for the configured app id as the active one, so later getActiveSession
	 * calls, such as those in the open methods, act on it.
	 */
	Session ObtainFacebookActiveSession(){
		Session session = Session.getActiveSession();
		if (session == null || isSessionStateClosed(session)) {
			String facebookAppId = mConfig.getFacebookAppId();
            session = new Session.Builder(mCurrContext).setApplicationId(facebookAppId).build();
            Session.setActiveSession(session);
        }
		PassportLog.debug(TAG,"ObtainFacebookActiveSession.session:"+session);
		return session;
	}
	/**
	 * After a successful bind, the binding list is fetched again, so the account dialog greys out
	 * the newly linked button.
	 */
	void OnBindingAccountFinished(Result result){
		if(result.isSuccess()) {
			findBindingAccount(User.current.getPpid());
		} else {
			Toast.makeText(mCurrContext, result.getMessage(), Toast.LENGTH_LONG).show();
		}
	}	
	/**
	 * Restarts the Facebook operation of the given type through its normal entry point; other
	 * types do nothing.
	 */
	void OnClickPGRetry(RequestType type){
		switch(type) {
		case FACEBOOK_AUTH:
			FacebookAuth();
			break;
		case FACEBOOK_SHARE_TO_TIMELINE:
			RequestNewPublishFeedPermissions();//parameters:publish_actions
			break;
		case FACEBOOK_QUERY_APP_FRIENDS:
			RequestNewReadUserFriendsPermissions();//parameters:user_friends
			break;
		case FACEBOOK_SEND_GAME_REQUESTS:
			SendFacebookGameRequests();
			break;
		case FACEBOOK_QUERY_GAME_REQUESTS:
			QueryFacebookGameRequests();
			break;
		case FACEBOOK_DELETE_GAME_REQUESTS:
			DeleteFacebookGameRequests();
			break;
		default:
		}
	}
	@SuppressLint("InflateParams")
	void OnFindBindingAccountFinished(Result result,final Object accountTypes){
		if(result.isSuccess()) {
			List<Integer> list = (List<Integer>)accountTypes;
			PassportLog.debug(TAG,""+list);
			// A dialog that is already showing only gets its link buttons and status refreshed.
			if(mAccountDialog!=null && mAccountDialog.isShowing()) {
				updateLinkState(list);
			} else {
				View linkAccount = LayoutInflater.from(mAppContext).inflate(R.layout.com_galvabex_dialog_account, null);
				mAccountStatus = (TextView) linkAccount.findViewById(R.id.com_galvabex_title_text);
				ImageView mImage_Close = (ImageView) linkAccount.findViewById(R.id.com_galvabex_image_close);
				RelativeLayout mAccount_Facebook = (RelativeLayout) linkAccount.findViewById(R.id.com_galvabex_account_facebook);
				RelativeLayout mAccount_Google = (RelativeLayout) linkAccount.findViewById(R.id.com_galvabex_account_google);
				TextView mTextView_FB = (TextView) linkAccount.findViewById(R.id.com_galvabex_link_facebook_label);
				TextView mTextView_G = (TextView) linkAccount.findViewById(R.id.com_galvabex_link_google_label);
				mLinkToFacebook = (Button) linkAccount.findViewById(R.id.com_galvabex_link_facebook);
				mLinkToGoogle = (Button) linkAccount.findViewById(R.id.com_galvabex_link_google);
				Button mDeauth = (Button) linkAccount.findViewById(R.id.com_galvabex_deauth);
				setTypeface(mAccountStatus,	mTypeFace);
				setTypeface(mTextView_FB, mTypeFace);
				setTypeface(mTextView_G, mTypeFace);
				setTypeface(mLinkToFacebook, mTypeFace);
				setTypeface(mLinkToGoogle, mTypeFace);
				setTypeface(mDeauth, mTypeFace);
				if (mConfig.isFacebookLoginEnabled()) {
					mAccount_Facebook.setVisibility(View.VISIBLE);
				} else {
					mAccount_Facebook.setVisibility(View.GONE);
				}
				if (mConfig.isGoogleLoginEnabled()) {
					mAccount_Google.setVisibility(View.VISIBLE);
				} else {
					mAccount_Google.setVisibility(View.GONE);
				}
				updateLinkState(list);
				mImage_Close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismissAccountDialog();
					}
				});
				// Facebook is signed out first, so the link starts from a clean session. The new
				// link Auth is created only after the 2000 ms delay, because doDeauth clears
				// mPendingAuth and would otherwise wipe it. NewMeRequest then sees a link action
				// and binds the account instead of signing in.
				mLinkToFacebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						doDeauth(AuthType.Facebook);
						AndroidHelper.showProgressDialog(mCurrContext,"loading...");
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								AndroidHelper.dismissProgressDialog();
								FireflyService.this.mPendingAuth = new Auth(false,true,null,null,null,null,AuthType.AuthCenter);
								FireflyService.this.FacebookAuth();
							}
							
						}, 2000);
					}
				});
				// Same sequence for Google: signing out clears the Plus default account, so the
				// user can pick which Google account to link, and updateButtons binds it as type
				// "4".
				mLinkToGoogle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						doDeauth(AuthType.Google);
						AndroidHelper.showProgressDialog(mCurrContext,"loading...");
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								AndroidHelper.dismissProgressDialog();
								FireflyService.this.mPendingAuth = new Auth(false,true,null,null,null,null,AuthType.AuthCenter);
								FireflyService.this.GoogleAuth();
							}
							
						}, 2000);
					}
				});
				// Full sign-out clears the saved account and both providers, and closes this
				// dialog when its delayed result arrives.
				mDeauth.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						doDeauth();
					}
				});
				mAccountDialog = new Dialog(mCurrActivity,R.style.com_galvabex_dialog4);
				// Back closes the dialog; returning true for every key keeps other keys from
				// reaching the dialog.
				mAccountDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
							dismissAccountDialog();
						}
						return true;
					}
				});
				mAccountDialog.setContentView(linkAccount);
				mAccountDialog.setCanceledOnTouchOutside(false);
				mAccountDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
				mAccountDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mAccountDialog.show();
			}
		}
	}
	/**
	 * Opens the current active session, so callers first make sure one exists through
	 * ObtainFacebookActiveSession; the result arrives through facebookCallback.
	 */
	void OpenFacebookSessionForPublish(String... permissions) {
		Session.getActiveSession().openForPublish(new Session.OpenRequest(mCurrActivity).setPermissions(permissions).setCallback(facebookCallback));
	}
	/**
	 * Called with no permissions, it opens with the SDK's default read permissions.
	 */
	void OpenFacebookSessionForRead(String... permissions) {
		Session.getActiveSession().openForRead(new Session.OpenRequest(mCurrActivity).setPermissions(permissions).setCallback(facebookCallback));
	}
	@SuppressLint({ "InflateParams", "SimpleDateFormat" })
	void PopupAuthNoticeDialog(final Auth auth){
		PassportLog.debug(TAG,"PopupAuthNoticeDialog()");
		View authnotice = LayoutInflater.from(mAppContext).inflate(R.layout.com_galvabex_dialog_notice, null);
		authnotice.findViewById(R.id.com_galvabex_notice_content).setVisibility(View.VISIBLE);
		ImageView mImage_Close = (ImageView) authnotice.findViewById(R.id.com_galvabex_image_close);
		mImage_Close.setVisibility(View.VISIBLE);
		authnotice.findViewById(R.id.com_galvabex_webview).setVisibility(View.GONE);
		Button mNotice_Ok = (Button) authnotice.findViewById(R.id.com_galvabex_ok);
		mNotice_Ok.setText("Continue as Guest");
		mImage_Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {dismissAuthNoticeDialog();}
		});
		mNotice_Ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissAuthNoticeDialog();
				GuestAuth(auth);
			}
		});
		mAuthNoticeDialog = new Dialog(mCurrActivity,R.style.com_galvabex_dialog4);
		mAuthNoticeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					dismissAuthNoticeDialog();
				}
				return true;
			}
		});
		mAuthNoticeDialog.setContentView(authnotice);
		mAuthNoticeDialog.setCanceledOnTouchOutside(false);
		mAuthNoticeDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
		mAuthNoticeDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mAuthNoticeDialog.show();
	}
	@SuppressLint({ "InflateParams", "SimpleDateFormat" })
	void PopupGamesSignInDialog(){
		PassportLog.debug(TAG,"PopupVersion() User.isAuthSuccess="+User.isAuthSuccess());
		View authretry = LayoutInflater.from(mAppContext).inflate(R.layout.com_galvabex_dialog_notice, null);
		authretry.findViewById(R.id.com_galvabex_notice_content).setVisibility(View.VISIBLE);
		TextView mAuthRetry_Title = (TextView) authretry.findViewById(R.id.com_galvabex_account_title);
		mAuthRetry_Title.setText("Lumora Play");
		ImageView mImage_Close = (ImageView) authretry.findViewById(R.id.com_galvabex_image_close);
		mImage_Close.setVisibility(View.VISIBLE);
		authretry.findViewById(R.id.com_galvabex_webview).setVisibility(View.GONE);
		Button mNotice_Ok = (Button) authretry.findViewById(R.id.com_galvabex_ok);
		TextView mNoticeContent = (TextView) authretry.findViewById(R.id.com_galvabex_notice_content);
		mNoticeContent.setGravity(Gravity.CENTER_HORIZONTAL);
		mNoticeContent.setText("\r\n"+mCurrContext.getString(R.string.com_galvabex_login_googlegames)+"\r\n\r\n");
		mNoticeContent.setTextColor(0xFFFF8000);
		mImage_Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissAuthRetryDialog();
			}
		});
		mNotice_Ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissAuthRetryDialog();
				ConnGames();
			}
		});
		// Shares the mAuthRetryDialog field with the retry dialog, so only one of the two exists
		// at a time and a reused Dialog gets its content replaced.
		if(mAuthRetryDialog==null)mAuthRetryDialog = new Dialog(mCurrActivity,R.style.com_galvabex_dialog4);
		mAuthRetryDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					dismissAuthRetryDialog();
				}
				// Returns false so that back is still handled normally after closing, unlike the
				// other dialogs, which consume every key.
				return false;
			}
		});
		mAuthRetryDialog.setContentView(authretry);
		mAuthRetryDialog.setCanceledOnTouchOutside(false);
		mAuthRetryDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
		mAuthRetryDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mAuthRetryDialog.show();
	}
	@SuppressLint({ "InflateParams", "SimpleDateFormat" })
	void PopupAuthRetryDialog(){
		PassportLog.debug(TAG,"PopupVersion() User.isAuthSuccess="+User.isAuthSuccess());
		View authretry = LayoutInflater.from(mAppContext).inflate(R.layout.com_galvabex_dialog_notice, null);
		authretry.findViewById(R.id.com_galvabex_notice_content).setVisibility(View.VISIBLE);
		TextView mAuthRetry_Title = (TextView) authretry.findViewById(R.id.com_galvabex_account_title);
		mAuthRetry_Title.setText("Lumora Play");
		ImageView mImage_Close = (ImageView) authretry.findViewById(R.id.com_galvabex_image_close);
		mImage_Close.setVisibility(View.VISIBLE);
		authretry.findViewById(R.id.com_galvabex_webview).setVisibility(View.GONE);
		Button mNotice_Ok = (Button) authretry.findViewById(R.id.com_galvabex_ok);
		mNotice_Ok.setText("TRY AGAIN");
		TextView mNoticeContent = (TextView) authretry.findViewById(R.id.com_galvabex_notice_content);
		mNoticeContent.setGravity(Gravity.CENTER_HORIZONTAL);
		mNoticeContent.setText("\r\n"+mCurrContext.getString(R.string.com_galvabex_authretry_content)+"\r\n\r\n");
		mNoticeContent.setTextColor(0xFFFF8000);
		mImage_Close.setVisibility(View.GONE);
		mImage_Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		mNotice_Ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Resends the current pending auth; if it has been cleared in the meantime, doAuth
				// returns at its null check and nothing is sent.
				dismissAuthRetryDialog();
				doAuth(FireflyService.this.mPendingAuth);
			}
		});
		if(mAuthRetryDialog==null)mAuthRetryDialog = new Dialog(mCurrActivity,R.style.com_galvabex_dialog4);
		mAuthRetryDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					dismissAuthRetryDialog();
				}
				return false;
			}
		});
		mAuthRetryDialog.setContentView(authretry);
		mAuthRetryDialog.setCanceledOnTouchOutside(false);
		mAuthRetryDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
		mAuthRetryDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mAuthRetryDialog.show();
	}
	@SuppressLint({ "InflateParams", "SimpleDateFormat" })
	@SuppressWarnings("deprecation")
	void PopupNoticeDialog(JSONObject json) {
		PassportLog.debug(TAG,"PopupNoticeDialog() User.isAuthSuccess="+User.isAuthSuccess());
		String noticeUri;
		String nowDate;
		JSONArray announcements;
		try {
			noticeUri = null;nowDate = null;
			announcements = json.getJSONArray("announcement");
			for (int i = 0; i < announcements.length(); i++) {

				JSONObject childJSONObject = announcements.getJSONObject(i);
				String gameId = childJSONObject.getString("game_id");
				if (mConfig.optString(Config.APP_ID).equalsIgnoreCase(gameId)) {
					noticeUri = childJSONObject.getString("announcement_url");
					String active = childJSONObject.getString("active");
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					String timeZone = childJSONObject.getString("time_zone").trim();
					if(StringUtils.isEmpty(timeZone)) {
						timeZone="America/Los_Angeles";
					}
					TimeZone mTimeZone = TimeZone.getTimeZone(timeZone);
					df.setTimeZone(mTimeZone);
					long startMillis = df.parse(childJSONObject.getString("start_date")).getTime();
					// Dates parse to midnight in the entry's zone, so adding 86400000 ms (24 h)
					// keeps the whole end day inside the range.
					long endMillis = df.parse(childJSONObject.getString("end_date")).getTime()+86400000L;//把到期时间延长一天
					// The epoch milliseconds do not depend on the zone; the zone only affects how
					// the start and end date strings are parsed.
					long nowMillis = Calendar.getInstance(mTimeZone).getTimeInMillis();
					DateFormat df2 = new SimpleDateFormat();
					df2.setTimeZone(mTimeZone);
					// The label text is the device clock formatted with the default pattern in the
					// entry's zone.
					nowDate = df2.format(Calendar.getInstance(mTimeZone).getTime());
					PassportLog.debug(TAG,"time_zone:"+timeZone+",start_date:"+startMillis+",end_date:"+endMillis+",now_date:"+nowMillis);
					if("1".equals(active) && nowMillis>=startMillis && nowMillis<=endMillis){//在活动期内
						break;
					}
					return;
				}
			}
		} catch (Exception ex) {
			PassportLog.debug(TAG,"error");
			ex.printStackTrace();
			return;
		}
		// no announcement for this app
		if (noticeUri == null) return;
		View noticedialog = LayoutInflater.from(mAppContext).inflate(R.layout.com_galvabex_dialog_notice, null);
		ImageView mImage_Close = (ImageView) noticedialog.findViewById(R.id.com_galvabex_image_close);
		WebView mWebView = (WebView) noticedialog.findViewById(R.id.com_galvabex_webview);
		TextView mServerTime = (TextView) noticedialog.findViewById(R.id.com_galvabex_server_time);
		mServerTime.setText("Server Time:\r\n"+nowDate);
		final ProgressBar prog = new ProgressBar(mCurrContext);
		prog.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		prog.setLayoutParams(params);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				PassportLog.debug(TAG,"announcement:onPageFinished()");
			}
		});
		mWebView.loadUrl(noticeUri);
		Button mNotice_Ok = (Button) noticedialog.findViewById(R.id.com_galvabex_ok);
		setTypeface(mNotice_Ok, mTypeFace);
		// The close icon does nothing; only OK or back closes the notice.
		mImage_Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		mNotice_Ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissNoticeDialog();
			}
		});
		mNoticeDialog = new Dialog(mCurrActivity,R.style.com_galvabex_dialog4);
		mNoticeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					dismissNoticeDialog();
				}
				return true;
			}
		});
		mNoticeDialog.setContentView(noticedialog);
		mNoticeDialog.setCanceledOnTouchOutside(false);
		mNoticeDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
		mNoticeDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mNoticeDialog.show();
	}
	@SuppressLint({ "InflateParams", "SimpleDateFormat" })
	@SuppressWarnings("deprecation")
	void PopupVersionDialog(JSONObject json) {
		PassportLog.debug(TAG,"PopupVersionDialog() User.isAuthSuccess="+User.isAuthSuccess());
		String noticeUri;
		String storeUrl;
		JSONArray versions;
		try {
			noticeUri = null;storeUrl = null;
			versions = json.getJSONArray("versions");
			for (int i = 0; i < versions.length(); i++) {

				JSONObject childJSONObject = versions.getJSONObject(i);
				String gameId = childJSONObject.getString("game_id");
				if (mConfig.optString(Config.APP_ID).equalsIgnoreCase(gameId)) {
					noticeUri = childJSONObject.getString("announcement_url");
					storeUrl = childJSONObject.getString("store_url");
					String active = childJSONObject.getString("active");
					String valids = childJSONObject.getJSONArray("valid").toString();
					String currentVersion = AndroidHelper.getVersionName(mAppContext);
					PassportLog.debug(TAG,"active:"+active+",valids:"+valids);
					// The check runs on the array's JSON text with the version in quotes, so a
					// valid array of "1.2" and "1.3" hides the dialog for 1.3 and shows it for
					// 1.4, and "1.3" never matches "1.30".
					if("1".equals(active) && !valids.contains("\""+currentVersion+"\"")){//可用期内发现当前版本无效才显示
						break;
					}
					return;
				}
			}
		} catch (Exception ex) {
			PassportLog.debug(TAG,"error");
			ex.printStackTrace();
			return;
		}
		// no version entry for this app
		if (noticeUri == null) return;
		View versiondialog = LayoutInflater.from(mAppContext).inflate(R.layout.com_galvabex_dialog_notice, null);
		ImageView mImage_Close = (ImageView) versiondialog.findViewById(R.id.com_galvabex_image_close);
		WebView mWebView = (WebView) versiondialog.findViewById(R.id.com_galvabex_webview);
		TextView mheaderTitle = (TextView) versiondialog.findViewById(R.id.com_galvabex_account_title);
		mheaderTitle.setText(R.string.com_galvabex_new_version_available);
		final ProgressBar prog = new ProgressBar(mCurrContext);
		prog.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		prog.setLayoutParams(params);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				PassportLog.debug(TAG,"versions:onPageFinished()");
			}
		});
		mWebView.loadUrl(noticeUri);
		Button mVersion_Ok = (Button) versiondialog.findViewById(R.id.com_galvabex_ok);
		setTypeface(mVersion_Ok, mTypeFace);
		mImage_Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//取消按钮无效，必须点OK
			}
		});
		// OK opens the store URL but leaves the dialog open, and the back key is consumed, so the
		// dialog cannot be dismissed and no field keeps it.
		final String storeUri = storeUrl;
		mVersion_Ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri));
				mCurrContext.startActivity(i);
			}
		});
		Dialog versionDialog = new Dialog(mCurrActivity,R.style.com_galvabex_dialog4);
		versionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					//返回按钮无效，必须点击OK
				}
				return true;
			}
		});
		versionDialog.setContentView(versiondialog);
		versionDialog.setCanceledOnTouchOutside(false);
		versionDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
		versionDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		versionDialog.show();
	}
	/**
	 * Three paths: an open session with user_friends queries at once; an open session without it
	 * asks for the permission; a closed session opens with it. The last two resume through
	 * handlePendingAction.
	 */
	void QueryFacebookAppFriends(){
		PassportLog.debug(TAG,"QueryFacebookAppFriends:");
		Session session = ObtainFacebookActiveSession();
		PassportLog.debug(TAG,"session.isOpened:"+session.isOpened()+", hasQueryAppFriendsPermission:"+hasQueryAppFriendsPermission(session));
		if (session.isOpened()) {
			if(hasQueryAppFriendsPermission(session)){
				NewMyFriendsRequest();
			} else {
				RequestNewReadUserFriendsPermissions();//parameters:user_friends
			}
		} else {
			OpenFacebookSessionForRead(user_friends);
		}
	}
	/**
	 * Queries at once with an open session; otherwise the opened session resumes the query through
	 * pendingAction.
	 */
	void QueryFacebookGameRequests() {
		PassportLog.debug(TAG,"QueryFacebookGameRequests:");
		Session session = ObtainFacebookActiveSession();
		if (session.isOpened()) {
			// make request to the /me/apprequests API
			NewQueryGameRequests();
		} else {
			OpenFacebookSessionForRead();
		}
	}
	/**
	 * Only reports whether the inventory query worked, as a billing message with no payload; the
	 * inventory itself is not passed on. Without setup, action 1884 replays it.
	 */
	public void QueryGoogleIABOwnedPurchases(){
		PassportLog.debug(TAG,"QueryGoogleIABOwnedPurchases()...");
		if(mIabHelperIsEnabled){
			try {
				mHelper.flagEndAsync();
				mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
						PassportLog.debug(TAG,result.toString());
						if (result.isFailure()) {
							uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(2, result.getMessage(),null)));
						} else {
							uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(0, result.getMessage(),null)));
						}
					}
				});
			} catch(Exception ignored){}
		} else {
			setupGoogleIAB(1884,false);
		}
	}
	/**
	 * Removes the logo and login panel that doAuth added to the window manager; removeView throws
	 * for a view that is not attached, and that is caught, so calling this with nothing shown has
	 * no effect.
	 */
	void RemoveWindowView() {
		WindowManager mgr = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
		try {mgr.removeView(fireflyLogo);PassportLog.debug(TAG,"RemoveWindowView() Called.fireflyLogo="+fireflyLogo);} catch (Exception ignored) {}
		try {mgr.removeView(loginEntryView);PassportLog.debug(TAG,"RemoveWindowView() Called.loginEntryView="+loginEntryView);} catch (Exception ignored) {}
	}
	/**
	 * pendingBundle is left as it is; callers that are done with it clear it themselves.
	 */
	void ResetPendingAction(){
		PassportLog.debug(TAG,"ResetPendingAction>pendingBundle:"+pendingBundle);
		pendingAction = RequestType.NONE;
	}
	/**
	 * Asks the active session for publish_actions; the answer comes back through facebookCallback
	 * to onSessionStateChange.
	 */
	void RequestNewPublishFeedPermissions(){
		Session session = Session.getActiveSession();
		session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mCurrActivity,publish_actions)
		.setCallback(facebookCallback));
	}
	/**
	 * Asks the active session for user_friends, answered the same way.
	 */
	void RequestNewReadUserFriendsPermissions(){
		Session session = Session.getActiveSession();
		session.requestNewReadPermissions(new Session.NewPermissionsRequest(mCurrActivity,user_friends)
		.setCallback(facebookCallback));
	}
	void SendFacebookGameRequests() {
		PassportLog.debug(TAG,"SendFacebookGameRequests:");
		Session session = ObtainFacebookActiveSession();
		if (session.isOpened()) {
			NewSendGameRequests();
		} else {
			OpenFacebookSessionForRead();
		}
	}
	/**
	 * Posts directly when the open session can publish; otherwise it asks for publish permission
	 * or opens the session with it, and the resumed pending action posts afterwards.
	 */
	void ShareToFacebookTimeline() {
		PassportLog.debug(TAG,"ShareToFacebookTimeline:");
		Session session = ObtainFacebookActiveSession();
		PassportLog.debug(TAG,"session.isOpened:"+session.isOpened()+", hasPublishPermission:"+hasPublishPermission(session));
		if (session.isOpened()) {
			if(hasPublishPermission(session)){
				NewPublishFeedRequest();
			} else {
				RequestNewPublishFeedPermissions();//parameters:publish_actions
			}
		} else {
			OpenFacebookSessionForPublish(publish_actions);
		}
	}
	public void achievementIncrement(int id,final int amount,String note) {
		// The int overloads look up the achievement id as a string resource.
		achievementIncrement(mCurrContext.getString(id), amount,note);
	}
	public void achievementIncrement(String id,final int amount,String note) {
		// Without a Games connection the increment is not queued; only a non-empty note is shown
		// as a toast.
		if (isSignedIn()) {
            Games.Achievements.increment(mGoogleApiClient_Games, id, amount);
        } else {
            if(!StringUtils.isEmpty(note))Toast.makeText(mCurrContext, note, Toast.LENGTH_LONG).show();
        }
	}
	/**
	 * Toasts the achievement name only when not signed in to Games.
	 */
	void achievementToast(String name) {
        if (!isSignedIn()) {
            String message = "Achievement: " + name;
            Toast.makeText(mCurrContext, message,Toast.LENGTH_LONG).show();
        }
    }
	public void achievementUnlock(int id,String note) {
		achievementUnlock(mCurrContext.getString(id),note);
	}
	public void achievementUnlock(String id,String note) {
		// Unlocks are likewise dropped when not signed in, with only the optional note shown.
		if (isSignedIn()) {
			Games.Achievements.unlock(mGoogleApiClient_Games, id);
        } else {
        	if(!StringUtils.isEmpty(note))Toast.makeText(mCurrContext, note, Toast.LENGTH_LONG).show();
        }
	}
	/**
	 * Asks the bill server for the product's payment config, sending the SIM operator as plmn; the
	 * async task receives the server, role, product and extra data it needs to continue.
	 */
	void billBillCenter(String serverId,String gameRoleId,String productId,String extraData){
		PassportLog.debug(TAG,"billBillCenter(serverId:"+serverId+",gameRoleId:"+gameRoleId+",productId:"+productId+",extraData:"+extraData+")");
		try {
			JSONObject json = new JSONObject();
			json.putOpt("sName", mConfig.optString(Config.APP_ID));
			json.putOpt("productId", productId);
			String so = getMyOperator();
			PassportLog.debug(TAG,"Sim Operator:"+so);
			json.putOpt("plmn", so);
			String baseUri = mConfig.optString(Config.BASE_URI);
			String requestJSON = JsonUtils.getRequestJSON("GetPayProductConfig", json).toString();
			new AsyncTaskBillCenter(FireflyService.this).executeOnExecutor(Executors.newCachedThreadPool(),baseUri,requestJSON,serverId,gameRoleId,productId,extraData);		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The currency is taken from the configuration.
	 */
	public void billGoogleIAB(String serverId,String gameRoleId, String productId,String extraData) {
		billGoogleIAB(serverId, gameRoleId, productId, null,  extraData);
	}
	/**
	 * Runs only when Google IAB is enabled in config. It first queries the inventory: a product
	 * that is already owned, i.e. bought earlier and not consumed, is sent to the server through
	 * the consume flow with isExisting true instead of being bought again. Otherwise the purchase
	 * flow starts. The Purchase fields set here become the developer payload in
	 * launchPurchaseFlow.
	 */
	void billGoogleIAB(String serverId, String gameRoleId, String productId,String currency, String extraData) {
		if(mConfig.isGooglePlayIABEnabled()) {
			currency = getCurrency(BillType.GoogleIAB,currency);
			PassportLog.debug(TAG,"billGoogleIAB(gameServerId:"+serverId+",gameRoleId:"+gameRoleId+",productId:"+productId+",currency:"+currency+",extraData:"+extraData+")");
			if(mIabHelperIsEnabled){
				final String finalProductId = productId;
		    	final String finalCurrency = currency;
		    	final String finalExtraData = extraData;
		    	final String finalGameServerId = serverId;
		    	final String finalGameRoleId = gameRoleId;
				try {
					AndroidHelper.showProgressDialog(mCurrContext,"Checking...");
					mHelper.flagEndAsync();
					mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
				       @Override
				       public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				    	   try {
				    		   AndroidHelper.dismissProgressDialog();
				    		   PassportLog.debug(TAG,"onQueryInventoryFinished()"+",result:"+result+",Owned.size:"+inventory.getAllOwnedSkus().size());
				    		   if (result.isFailure()) {
				    			   uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(2, result.getMessage(),null)));
				    		   } else {
				    			   Purchase purchase = new Purchase();
				    			   Purchase ownedItem = inventory.getPurchase(finalProductId);
				    			   if(ownedItem!=null)purchase = new Purchase(ownedItem);
				    			   purchase.setmGName(mConfig.optString(Config.APP_ID));
				    			   purchase.setServerId(finalGameServerId);//设置必要参数
				    			   purchase.setSource(User.current.getPpid());
				    			   purchase.setUID(finalGameRoleId);
				    			   purchase.setSku(finalProductId);
				    			   purchase.setCurrency(finalCurrency);
				    			   purchase.setCparam(finalExtraData);
				    			   if(ownedItem!=null) {
				    				   launchConsumeFlow(purchase,true);
				    			   } else {
				    				   launchPurchaseFlow(purchase);//开始Purchase
				    			   }
				    		   }
							} catch (Exception ignored) {
							}
				    	 }
					});
				} catch(Exception ignored){}
			} else {
				// Without setup, action 188 replays this call with the same five arguments after
				// setup succeeds.
				setupGoogleIAB(188,false, new Object[]{serverId,gameRoleId,productId,currency,extraData});
			}
		}
	}
	/**
	 * Binds a third-party id to the account; type is a login type code such as "3" or "4", which
	 * is also remembered in currentLoginType.
	 */
	void bindingAccount(String pID,String type,String cPID) {
		PassportLog.debug(TAG,"bindingAccount ppid:"+pID+" type:"+type+" cpid:"+cPID);
		try {
			JSONObject json = new JSONObject();
			json.putOpt("ppid", pID);
			json.putOpt("type", type);
			currentLoginType = type;
			json.putOpt("login_name", cPID);
			String authBaseUri = mConfig.optString(Config.AUTH_BASE_URI);
			String requestJSON = JsonUtils.getRequestJSON("bindingAccount", json).toString();
			new AsyncTaskAccountBinding(FireflyService.this).executeOnExecutor(Executors.newCachedThreadPool(), authBaseUri, requestJSON);		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * When the user is not signed in, it starts the pending auth without a callback and refuses;
	 * the bill stored by doBilling is replayed after a successful sign-in. When signed in, it
	 * throttles: with accepted calls at 1000 and then 1200 ms, the second is refused (200 < 300),
	 * and a call at 1400 ms passes (400 from 1000).
	 */
	boolean checkAllowBilling(){
		boolean isValid = false;
		if(!User.isAuthSuccess()) {
			doPendingAuth(false);//调用授权
		} else {
			long deltaTime = System.currentTimeMillis() - mLastRequestBill;
			if(deltaTime > MIN_REQUEST) {
				mLastRequestBill = System.currentTimeMillis();
				isValid = true;
			}
		}
		return isValid;
	}
	/**
	 * Same 300 ms throttle as billing, with its own time stamp; the first call passes, because the
	 * stamp starts at 0.
	 */
	boolean checkAllowRequest() {
		boolean isValid = false;
		long deltaTime = System.currentTimeMillis() - mLastRequest;
		if(deltaTime > MIN_REQUEST) {
			mLastRequest = System.currentTimeMillis();
			isValid = true;
		}
		return isValid;
	}
	/**
	 * Forgets the current user and stores an empty saved account, so loadAccount returns null and
	 * the next AuthCenter sign-in shows the login panel.
	 */
	void clearAccount(){
		try {
			resetCurrentUser();
			mConfig.put(Config.DEFAULT_ACCOUNT,"");
			mConfig.commit();
		} catch (Exception ignored) {}
	}
	@SuppressLint("DefaultLocale")
	FacebookDialog.ShareDialogBuilder createShareDialogBuilderForLink(Bundle bundle){
		PassportLog.debug(TAG,"params:"+bundle);
		FacebookDialog.ShareDialogBuilder builder = bundle == null ?
				null :new FacebookDialog.ShareDialogBuilder(mCurrActivity);
		if(builder!=null) {
			if(bundle.containsKey("name"))
				builder.setName(bundle.getString("name"));
			if(bundle.containsKey("caption"))
				builder.setCaption(bundle.getString("caption"));
			if(bundle.containsKey("description"))
				builder.setDescription(bundle.getString("description"));
			builder.setLink(mConfig.getFacebookAppLink());
			if(bundle.containsKey("picture")) {
				String picUrl = bundle.getString("picture");
				if(picUrl.toLowerCase().contains("http")) {
					builder.setPicture(picUrl);
					PassportLog.debug(TAG,"picture:"+picUrl);
				} else {
					builder.setPicture(mConfig.getAppCDNPath()+picUrl);
					PassportLog.debug(TAG,"picture:"+mConfig.getAppCDNPath()+picUrl);
				}
			} else {
				PassportLog.debug(TAG,"Error when share: 'picture' parameter not found!");
				return null;
			}
		}
		return builder;
	}
	/**
	 * Each button is null-checked, because the login panel may never have been built.
	 */
	void disableAuthButton(){
		if(mSignInGoogle!=null)mSignInGoogle.setEnabled(false);
		if(mSignInGuest!=null)mSignInGuest.setEnabled(false);
		if(mSignInFacebook!=null)mSignInFacebook.setEnabled(false);
	}
	void dismissAuthNoticeDialog(){
		if(mAuthNoticeDialog!=null) {
			if(mAuthNoticeDialog.isShowing()) {
				mAuthNoticeDialog.dismiss();
			}
		}
	}
	void dismissAuthRetryDialog(){
		if(mAuthRetryDialog!=null) {
			if(mAuthRetryDialog.isShowing()) {
				mAuthRetryDialog.dismiss();
			}
		}
	}
	void dismissAccountDialog(){
		if(mAccountDialog!=null) {
			if(mAccountDialog.isShowing()) {
				mAccountDialog.dismiss();
			}
		}
	}
	void dismissNoticeDialog(){
		if(mNoticeDialog!=null) {
			if(mNoticeDialog.isShowing()){
				mNoticeDialog.dismiss();
			}
		}
	}
	/**
	 * Opening the account dialog is asynchronous: this fetches the bindings, and the dialog
	 * appears when that result arrives.
	 */
	public void doAccount(){
		currentLoginType = User.current.getLoginType();
		findBindingAccount(User.current.getPpid());
	}
	public void doAnything(String anything){
	}
	@SuppressLint("InflateParams")
	void doAuth(Auth auth){
		if (auth==null) return;
		AuthType authType = auth.getAuthType();
		String loginName = auth.getUsername();
		String userId = auth.getThirdUserId();
		String accessToken = auth.getThirdAccessToken();
		switch (authType) {
		case ContentProvider:
			doAuth("1",loginName,null,null,null,null);
			break;
		case Google:
			String gType;
			if(StringUtils.isEmpty(loginName)) {
				loginName = mConfig.optString(Config.UDID);
				gType = "2";
			} else {
				gType = "1";
			}
			if(StringUtils.isEmpty(userId)) {
				if(mGooglePerson_Plus==null) return;
				userId = mGooglePerson_Plus.getId();
			}
			doAuth(gType,loginName,null,"4",userId,accessToken);
			break;
		case Facebook:
			String fbtype;
			if(StringUtils.isEmpty(loginName)) {
				loginName = mConfig.optString(Config.UDID);
				fbtype = "2";
			} else {
				fbtype = "1";
			}
			if(StringUtils.isEmpty(userId)){
				Session session = Session.getActiveSession();
				if (session == null || !session.isOpened() || mFacebookGraphUser==null) return;
				userId = mFacebookGraphUser.getId();
				accessToken = session.getAccessToken();
			}
			doAuth(fbtype,loginName,null,"3",userId,accessToken);
			break;
		case Guest:
			doAuth("2",mConfig.optString(Config.UDID),null,null,null,null);
			break;
		case AuthCenter:
			// AuthCenter with a saved account: "2" signs in as guest, "3" with Facebook and "4"
			// with Google; other types do nothing.
			final User user = loadAccount();
			if(user!=null) {
				PassportLog.debug(TAG,user.toString().replaceAll("\r|\n",""));
				if(user.getLoginType().equals("2")) {
					GuestAuth(auth);
				} else if(user.getLoginType().equals("3")) {
					FacebookAuth();
				} else if(user.getLoginType().equals("4")) {
					GoogleAuth();
				}
			} else {
				// The panel and logo views are inflated once and reused, and their listeners are
				// set again each time.
				if(loginEntryView==null) {
					loginEntryView = LayoutInflater.from(mAppContext).inflate(R.layout.com_galvabex_dialog_login, null);
				} else {
					PassportLog.debug(TAG,"loginEntryView="+loginEntryView);
				}
				mSignInGoogle = (Button) loginEntryView.findViewById(R.id.com_galvabex_signin_with_google);
				mSignInFacebook = (Button) loginEntryView.findViewById(R.id.com_galvabex_signin_with_facebook);
				mSignInGuest = (Button) loginEntryView.findViewById(R.id.com_galvabex_signin_with_guest);
				setTypeface(mSignInGoogle,	mTypeFace);
				setTypeface(mSignInFacebook, mTypeFace);
				setTypeface(mSignInGuest, mTypeFace);
				if (mConfig.isFacebookLoginEnabled()) {
					mSignInFacebook.setVisibility(View.VISIBLE);
				} else {
					mSignInFacebook.setVisibility(View.GONE);
				}
				if (mConfig.isGoogleLoginEnabled()) {
					mSignInGoogle.setVisibility(View.VISIBLE);
				} else {
					mSignInGoogle.setVisibility(View.GONE);
				}
				mSignInGoogle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						FireflyService.this.resetAllowRequest();
						FireflyService.this.GoogleAuth();
					}
				});
				mSignInFacebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						FireflyService.this.resetAllowRequest();
						FireflyService.this.FacebookAuth();
					}
				});
				mSignInGuest.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						FireflyService.this.resetAllowRequest();
						FireflyService.this.PopupAuthNoticeDialog(auth);
					}
				});
				// The logo is a non-focusable panel at the top centre of the app window, so
				// touches outside it still reach the game.
				WindowManager.LayoutParams lParams1 = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
				lParams1.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
				lParams1.x = 0;
				lParams1.y = 0;
				WindowManager wm = (WindowManager)mCurrContext.getSystemService(Context.WINDOW_SERVICE);
				if(fireflyLogo==null) {
					fireflyLogo = new ImageView(mCurrContext);
					fireflyLogo.setImageResource(R.drawable.com_galvabex_logo_logo);
				} else {
					PassportLog.debug(TAG,"fireflyLogo="+fireflyLogo);
				}
				WindowManager.LayoutParams lParams2 = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
				lParams2.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
				lParams2.x = 0;
				DisplayMetrics dm = new DisplayMetrics();
				mCurrActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The sign-in panel sits at 0.618 of the screen height, e.g. 0.618 × 1920 =
				// 1186.56, which rounds to 1187 px from the top.
				lParams2.y = Math.round((float)(0.618*dm.heightPixels));
				enableAuthButton();
				// A view without a window token is not attached yet and is added; an attached view
				// is only made visible again, since adding it twice would throw.
				if(fireflyLogo.getWindowToken() == null){
					wm.addView(fireflyLogo,lParams1);
				} else{
					fireflyLogo.setVisibility(View.VISIBLE);
				}
				if (loginEntryView.getWindowToken() != null) {
					loginEntryView.setVisibility(View.VISIBLE);
				} else {
					wm.addView(loginEntryView, lParams2);
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Public sign-in entry: calls refused by the throttle do nothing; accepted ones replace the
	 * pending auth and dispatch it.
	 */
	public void doAuth(String loginType,String loginName, String loginPassword,String userloginType,AuthType authType){
		if(checkAllowRequest()) {
			mPendingAuth = new Auth(true,false,loginType,loginName,loginPassword,userloginType,authType);
			doAuth(mPendingAuth);
		}
	}
	/**
	 * Sends the sign-in request with device, channel, locale and third-party fields;
	 * JSONObject.putOpt leaves out null values. Passwords and tokens are masked in the log, and
	 * the result comes back as a sign-in message.
	 */
	void doAuth(String loginType,String loginName, String loginPassword,String userloginType,String userId,String accessToken) {
		PassportLog.debug(TAG,"doAuth(loginType:"+loginType+",gameRoleId:"+loginName+",loginPassword:"+(loginPassword==null?null:"***")+
				",thirdLoginType:"+userloginType+",thirdUserId:"+userId+",thirdAccessToken:"+(accessToken==null?null:"***")+")");
		try {
			JSONObject json = new JSONObject();
			json.putOpt("login_type", loginType);
			json.putOpt("login_name", loginName);
			json.putOpt("u_deviceid", mConfig.optString(Config.IMEI));
			json.putOpt("u_releaseChannel", mConfig.optString(Config.APP_RELEASE_CHANNEL));
			json.putOpt("gameId", mConfig.optString(Config.APP_ID));
			json.putOpt("locale", mConfig.optString(Config.LOCALE));
			json.putOpt("clientType", mConfig.optString(Config.CLIENT));
			json.putOpt("login_password", loginPassword);
			json.putOpt("userloginType", userloginType);
			json.putOpt("userId", userId);
			json.putOpt("accessToken", accessToken);
			json.putOpt("gpsad_id", AndroidHelper.getGoogleAdvertisingID(mCurrContext));
			json.putOpt("android_id", AndroidHelper.getAndroidID(mCurrContext));
			String authBaseUri = mConfig.optString(Config.AUTH_BASE_URI);
			String requestJSON = JsonUtils.getRequestJSON("startGameJson", json).toString();
			new AsyncTaskAuthentication(FireflyService.this).executeOnExecutor(Executors.newCachedThreadPool(), authBaseUri, requestJSON);		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void doAuth(JSONObject doAuth_Method){
	}
	public void doBalance(String serverId,String gameRoleId,String productId,String extraData,BillType billType){
		switch(billType) {
		case BillCenter:
			break;
		case GoogleIAB:
				break;
		default:
			break;
		}
	}
	/**
	 * The bill is stored before the check, so a refusal for missing auth can still be replayed
	 * after sign-in; only accepted calls are tracked and routed by type.
	 */
	public void doBilling(String serverId,String gameRoleId,String productId,String extraData,BillType billType){
		mPendingBill = new Billing(serverId, gameRoleId, productId, extraData,billType);
		if(checkAllowBilling()) {
			mAnalyticsManager.doTrack(AnalysisType.GALVABEX_PlaceOrder);
			switch(billType) {
			case GoogleIAB:
				billGoogleIAB(serverId, gameRoleId, productId, extraData);
				break;
			case BillCenter:
				billBillCenter(serverId, gameRoleId, productId, extraData);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * serverId, gameRoleId, productId and extraData are required, and a missing key throws
	 * JSONException to the caller. billType defaults to BillCenter, and any value other than SMS
	 * or GoogleIAB also goes to BillCenter.
	 */
	public void doBilling(JSONObject doBilling_Method) throws Exception{
		String serverId = doBilling_Method.getString("serverId");
		String gameRoleId = doBilling_Method.getString("gameRoleId");
		String productId = doBilling_Method.getString("productId");
		String extraData = doBilling_Method.getString("extraData");
		String type = doBilling_Method.optString("billType","BillCenter");
		if("SMS".equalsIgnoreCase(type)) {
			// SMS billing is not handled
		} else if("GoogleIAB".equalsIgnoreCase(type)) {
			doBilling(serverId,gameRoleId,productId,extraData,BillType.GoogleIAB);
		} else {
			doBilling(serverId,gameRoleId,productId,extraData,BillType.BillCenter);
		}
	}
	/**
	 * Clears the saved account, signs out of Facebook and Google, and after 2000 ms posts a
	 * successful sign-out result; no failure result is produced.
	 */
	public void  doDeauth(){
		pendingAction = RequestType.FACEBOOK_DEAUTH;
		PassportLog.debug(TAG,"doDeauth("+pendingAction+")");
		clearAccount();
		doDeauth(AuthType.Facebook);
		doDeauth(AuthType.Google);
		AndroidHelper.showProgressDialog(mCurrContext,"Logging out...");
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AndroidHelper.dismissProgressDialog();
				uiHandler.sendMessage(uiHandler.obtainMessage(1821, new Result(0, "Deauth Success!",null)));
			}
		}, 2000);
	}
	/**
	 * Google is cleared only while its client is connected. For Facebook, a missing active session
	 * is replaced by a new one just so its cached token can be cleared. The pending auth is
	 * dropped in every case.
	 */
	public void  doDeauth(AuthType authType){
		switch(authType) {
		case Google:
			if (mGoogleApiClient_Plus != null && mGoogleApiClient_Plus.isConnected()) {
				Plus.AccountApi.clearDefaultAccount(mGoogleApiClient_Plus);
				mGoogleApiClient_Plus.disconnect();
			}
			break;
		case Facebook:
			Session session = Session.getActiveSession();
			if (session!=null) {
				if (!session.isClosed()) {
					session.closeAndClearTokenInformation();
				}
			} else {
				session = new Session(mCurrContext);
				Session.setActiveSession(session);
				session.closeAndClearTokenInformation();
			}
			break;
		default:
			break;
		}
		removePendingAuth();
	}
	public void doDeposit(String serverId,String gameRoleId,String productId,String extraData,BillType billType){
		switch(billType) {
		case BillCenter:
			break;
		case GoogleIAB:
				break;
		default:
			break;
		}
	}
	/**
	 * Resends the stored sign-in with its callback flag updated; nothing happens when none is
	 * stored.
	 */
	void doPendingAuth(boolean isCallback){
		if(mPendingAuth!=null) doAuth(mPendingAuth.setCallback(isCallback));
	}
	/**
	 * Replays through doBilling, so the auth check and the throttle apply again.
	 */
	void doPendingBilling(){
		if(mPendingBill!=null) doBilling(mPendingBill.getServerId(), mPendingBill.getGameRoleId(), mPendingBill.getProductId(), mPendingBill.getExtraData(), mPendingBill.getBillType());
	}
	/**
	 * Resets pendingBundle and pendingAction before dispatching, so a session opened on the way
	 * resumes this request; a share only runs when Facebook sharing is enabled in config.
	 */
	public void  doRequest(RequestType requestType,Bundle requestParams){
		pendingBundle.clear();
		pendingAction = requestType;
		if(requestParams!=null) pendingBundle.putAll(requestParams);
		PassportLog.debug(TAG,"doRequest>requestType:"+requestType+",requestParams:"+requestParams);
		switch(requestType) {
		case FACEBOOK_SHARE_TO_TIMELINE:
			if(mConfig.isFacebookShareEnabled()) {
				String shareWay = pendingBundle.getString("share_way","dialog");
				if(shareWay.equalsIgnoreCase("api")) {
					ShareToFacebookTimeline();
				} else if(shareWay.equalsIgnoreCase("dialog")) {
					FacebookShareDialog();
				}
			}
			break;
		case FACEBOOK_QUERY_APP_FRIENDS:
			QueryFacebookAppFriends();
			break;
		case FACEBOOK_SEND_GAME_REQUESTS:
			SendFacebookGameRequests();
			break;
		case FACEBOOK_QUERY_GAME_REQUESTS:
			QueryFacebookGameRequests();
			break;
		case FACEBOOK_DELETE_GAME_REQUESTS:
			DeleteFacebookGameRequests();
			break;
		default:
			break;
		}
	}
	public void  doRevoke(AuthType authType){
		if(checkAllowRequest()) {
			switch (authType) {
			case ContentProvider:
				break;
			case Facebook:
				break;
			case Google:
				break;
			case Guest:
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Share-only form of doRequest that skips the request type; an unknown share_way does nothing.
	 */
	public void doShare(Bundle requestParams) {
		if(mConfig.isFacebookShareEnabled()) {
			pendingAction = RequestType.FACEBOOK_SHARE_TO_TIMELINE;
			pendingBundle.clear();
			if(requestParams!=null) pendingBundle.putAll(requestParams);
			PassportLog.debug(TAG,"doRequest>requestType:"+RequestType.FACEBOOK_SHARE_TO_TIMELINE+",requestParams:"+requestParams);
			String shareWay = pendingBundle.getString("share_way","dialog");
			if(shareWay.equalsIgnoreCase("api")) {
				ShareToFacebookTimeline();
			} else if(shareWay.equalsIgnoreCase("dialog")) {
				FacebookShareDialog();
			}
		}
	}
	/**
	 * Shows achievements when signed in; otherwise it remembers the request and shows the Games
	 * sign-in prompt, and GamesConnCallback opens the screen after connecting.
	 */
	public void  doShowAchievements(){
		if (isSignedIn()) {
            mCurrActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient_Games),RC_UNUSED_GAMES);
        } else {
        	pendingDisplay = PendingDisplay.GOOGLE_ACHIEVEMENTS;
    		initGoogleApiClient_Games(false);
        }
	}
	/**
	 * Same deferred flow for leaderboards.
	 */
	public void  doShowLeaderboards(){
		if (isSignedIn()) {
            mCurrActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient_Games), RC_UNUSED_GAMES);
        } else {
        	pendingDisplay = PendingDisplay.GOOGLE_LEADERBOARDS;
    		initGoogleApiClient_Games(false);
        }
	}
	/**
	 * Also closes the progress dialog; the share button is only enabled when the Facebook app is
	 * installed.
	 */
	void enableAuthButton() {
		AndroidHelper.dismissProgressDialog();
		if(mSignInGoogle!=null)mSignInGoogle.setEnabled(true);
		if(mSignInGuest!=null)mSignInGuest.setEnabled(true);
		if(mSignInFacebook!=null)mSignInFacebook.setEnabled(true);
		if(mShareToFacebook!=null)mShareToFacebook.setEnabled(ShareUtils.hasFacebook(mCurrActivity));
	}
	/**
	 * Looks up which login types are bound to the ppid; the result builds or refreshes the account
	 * dialog.
	 */
	void findBindingAccount(String pID) {
		PassportLog.debug(TAG,"findBindingAccount ppid:"+pID);
		try {
			JSONObject json = new JSONObject();
			json.putOpt("ppid", pID);
			String authBaseUri = mConfig.optString(Config.AUTH_BASE_URI);
			String requestJSON = JsonUtils.getRequestJSON("findBindingAccount", json).toString();
			new AsyncTaskAccountBindingFind(FireflyService.this).executeOnExecutor(Executors.newCachedThreadPool(), authBaseUri, requestJSON);		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public AnalyticsManager getAnalyticsManager(Activity activity) {
		mAnalyticsManager = AnalyticsManager.getInstance(activity);
		return mAnalyticsManager;
	}
	/**
	 * A non-empty explicit currency wins. Otherwise the configured Google currency is used,
	 * defaulting to "USD", and for Google IAB the second element of APP_CURRENCIES overrides it;
	 * e.g. ["TWD","USD"] gives "USD". A missing array leaves the earlier value.
	 */
	String getCurrency(BillType billType,String hintUSD){
		String currency = hintUSD;
		if(StringUtils.isEmpty(currency)) {
			currency = mConfig.optString(Config.GOOGLE_CURRENCY,"USD");
			switch(billType) {
			case GoogleIAB:
				try {
					currency = mConfig.optJSONArray(Config.APP_CURRENCIES).getString(1);
				} catch (Exception ignored) {}
				break;
			case BillCenter:
			default:
				break;
			}
		}
		return currency;
	}
	public MonetizationManager getMonetizationManager(Activity activity) {
		mMonetizationManager = MonetizationManager.getInstance(activity);
		return mMonetizationManager;
	}
	/**
	 * A SimOperator value from the debug JSON file on external storage overrides the SIM's
	 * operator; with neither present it returns "-1".
	 */
	String getMyOperator() {
		String defaultOPT = AndroidHelper.getSimOperator(mCurrContext);
		String operator = null;
		try {
			String debugFile = AndroidHelper.getExtraSDRoot()+"/"+"galvabex"+"/";
			operator = new JSONObject(Http.readFile(new File(debugFile,"debug"))).optString("SimOperator");
		} catch (Exception e) {e.printStackTrace();}
		
		if(StringUtils.isEmpty(operator)) {
			if(!StringUtils.isEmpty(defaultOPT)) {
				operator = defaultOPT;
			} else {
				operator = "-1";
			}
		}
		return operator;
	}
	/**
	 * Title of the permission-denied dialog for each Facebook operation, "Warning" otherwise.
	 */
	String getPGRDialogTitle(RequestType type) {
		String title;
		switch(type) {
		case FACEBOOK_AUTH:title="Auth Facebook";break;
		case FACEBOOK_SHARE_TO_TIMELINE:title="Share To Facebook Timeline";break;
		case FACEBOOK_QUERY_APP_FRIENDS:title="Query Facebook App Friends";break;
		case FACEBOOK_SEND_GAME_REQUESTS:title="Send Facebook Game Requests";break;
		case FACEBOOK_QUERY_GAME_REQUESTS:title="Query Facebook Game Requests";break;
		case FACEBOOK_DELETE_GAME_REQUESTS:title="Delete Facebook Game Requests";break;
		default:
			title = "Warning";
		}
		return title;
	}
	/**
	 * Reads and resets pendingAction before dispatching, so a later state change with no new
	 * request does nothing. A closed session turns the pending operation into a failure result;
	 * otherwise the operation runs. The Message obtained up front is only sent by the branch that
	 * fills it in.
	 */
	void handlePendingAction() {
		PassportLog.debug(TAG,"handlePendingAction>pendingAction:"+pendingAction);
		RequestType previousAction = pendingAction;
		ResetPendingAction();
		Session session = Session.getActiveSession();
		Message message = uiHandler.obtainMessage(195);
		switch(previousAction) {
			case FACEBOOK_AUTH:
				if (isSessionStateClosed(session)) {
					uiHandler.sendMessage(uiHandler.obtainMessage(182, new Result(2, "" + session,null)));
				} else {
					NewMeRequest();
				}
			break;
			case FACEBOOK_SHARE_TO_TIMELINE:
					if (isSessionStateClosed(session)) {
						message.obj = new Result(2, "" + session,new Object[]{RequestType.FACEBOOK_SHARE_TO_TIMELINE,null});
						uiHandler.sendMessage(message);
					} else {
						NewPublishFeedRequest();
					}
			break;
			case FACEBOOK_QUERY_APP_FRIENDS:
					if (isSessionStateClosed(session)) {
						message.obj = new Result(2, "" + session,new Object[]{RequestType.FACEBOOK_QUERY_APP_FRIENDS,null});
						uiHandler.sendMessage(message);
					} else {
						NewMyFriendsRequest();
					}
			break;
			case FACEBOOK_SEND_GAME_REQUESTS:
					if (isSessionStateClosed(session)) {
						message.obj = new Result(2, "" + session,new Object[]{RequestType.FACEBOOK_SEND_GAME_REQUESTS,null});
						uiHandler.sendMessage(message);
					} else {
						SendFacebookGameRequests();
					}
			break;
			case FACEBOOK_QUERY_GAME_REQUESTS:
					if (isSessionStateClosed(session)) {
						message.obj = new Result(2, "" + session,new Object[]{RequestType.FACEBOOK_QUERY_GAME_REQUESTS,null});
						uiHandler.sendMessage(message);
					} else {
						QueryFacebookGameRequests();
					}
			break;
			case FACEBOOK_DELETE_GAME_REQUESTS:
					if (isSessionStateClosed(session)) {
						message.obj = new Result(2, "" + session,new Object[]{RequestType.FACEBOOK_DELETE_GAME_REQUESTS,null});
						uiHandler.sendMessage(message);
					} else {
						DeleteFacebookGameRequests();
					}
				break;
			default:break;
		}
	}
	/**
	 * Shows a non-cancelable dialog titled for the pending operation; its only button re-enables
	 * sign-in and drops the pending action.
	 */
	void handlePermissionNotGranted() {
		final RequestType type = pendingAction;
		new AlertDialog.Builder(mCurrContext)
		.setTitle(getPGRDialogTitle(type))
		.setMessage("Permission not granted!")
		.setCancelable(false)
		.setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				enableAuthButton();
				ResetPendingAction();
			}
		})
		.show();
	}
	/**
	 * Facebook first, then the Google+ client, a Games connect if it was enabled before, and IAB
	 * setup with no follow-up action.
	 */
	void init() throws Exception {
		PassportLog.debug(TAG,"init()");
		initFacebook();
		initGoogleApiClient_Plus();
		initGoogleApiClient_Games(true);
		initGoogleIAB(false);
	}
	/**
	 * Installs a fresh, unopened session for the configured app id and a new UiLifecycleHelper
	 * restored from the saved state; reInit repeats this with updated config.
	 */
	void initFacebook() throws Exception {
		String facebookAppId = mConfig.getFacebookAppId();
		PassportLog.debug(TAG,"init facebook:"+facebookAppId+"|"+AndroidHelper.getKeyHash(mCurrContext));
		Session.setActiveSession(new Session.Builder(mCurrContext)
		      			.setApplicationId(facebookAppId)
		      			.build());
		uiHelper = new UiLifecycleHelper(mCurrActivity,facebookCallback);
		uiHelper.onCreate(mSavedInstanceState);
	}
	/**
	 * On init it connects only if an earlier connect marked Games as enabled; on demand it shows
	 * the sign-in prompt instead.
	 */
	void initGoogleApiClient_Games(boolean isOnInit) {
		if(isOnInit) {
			if(mConfig.isGooglePlayGameEnabled())
				ConnGames();
		} else {
			PopupGamesSignInDialog();
		}
	}
	/**
	 * The Plus client is built once and only when Google login is enabled; it is not connected
	 * until GoogleAuth.
	 */
	void initGoogleApiClient_Plus() {
		if(mConfig.isGoogleLoginEnabled() && mGoogleApiClient_Plus==null) {
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mCurrContext);
	        builder.addConnectionCallbacks(this);
	        builder.addOnConnectionFailedListener(this);
	        builder.addApi(Plus.API).addScope(new Scope("profile"));
	        mGoogleApiClient_Plus = builder.build();
		}
	}
	/**
	 * The key is shortened to its first and last 10 characters for the log; a shorter or missing
	 * key makes substring throw, and that is caught before logging.
	 */
	void initGoogleIAB(boolean isReInit) {
		String googlePlayIABPublicKey = mConfig.getGooglePlayIABRSAKey();
		try {googlePlayIABPublicKey=googlePlayIABPublicKey.substring(0, 10)+"..."+googlePlayIABPublicKey.substring(googlePlayIABPublicKey.length()-10);}
		catch (Exception ignored) {}
		PassportLog.debug(TAG,"init google iab:"+googlePlayIABPublicKey);
		setupGoogleIAB(-1,isReInit);
	}
	public boolean isSignedIn() {
        return (mGoogleApiClient_Games != null && mGoogleApiClient_Games.isConnected());
    }
	/**
	 * Hands the purchase to the consume task, where isExisting marks an item that was already
	 * owned; a failure to start it becomes a status-2 billing message.
	 */
	void launchConsumeFlow(Purchase purchase,boolean isExisting){
		try {
			String baseUri = mConfig.optString(Config.BILL_BASE_URI);
			new AsyncTaskIABConsume(FireflyService.this).executeOnExecutor(Executors.newCachedThreadPool(), baseUri, purchase,isExisting);
		} catch (Exception e) {
			uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(2, e.getMessage(),null)));
		}
	}
	void launchConsumeMultiFlow(List<Purchase> allPurchase) {
		try {
			String baseUri = mConfig.optString(Config.BILL_BASE_URI);
			new AsyncTaskIABMultiConsume(FireflyService.this).executeOnExecutor(Executors.newCachedThreadPool(), baseUri, allPurchase);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Request code 188 matches the onActivityResult case that passes the result to mHelper. The
	 * payload joins the six Purchase fields with a separator, in the order CommitGoogleIAB splits
	 * them. A user cancel is status 1 and other failures are status 2; success sends the new
	 * purchase to the consume flow.
	 */
	void launchPurchaseFlow(Purchase purchase){
		try {
			mHelper.flagEndAsync();
			mHelper.launchPurchaseFlow(mCurrActivity,purchase.getSku(),"inapp",188,new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase ownedPurchase) {
				PassportLog.debug(TAG,"onIabPurchaseFinished()"+",result:"+result+",ownedPurchase:"+ownedPurchase);
				try {
					if (result.isFailure()) {
						if (result.getResponse()==IabHelper.IABHELPER_USER_CANCELLED) {//user canceled
							uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(1, result.getMessage(),null)));
						} else {
							uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(2, result.getMessage(),null)));
						}
					} else {
						//已成功获取谷歌订单凭证，可以发往自己服务器了
						launchConsumeFlow(ownedPurchase, false);
					}
				} catch(Exception ignored){}
			}}, purchase.getServerId()+"\u2507"+purchase.getSource()
			+"\u2507"+ purchase.getUID()+"\u2507"+purchase.getSku()
			+"\u2507"+purchase.getCurrency()+"\u2507"+purchase.getCparam());
		} catch(Exception ignored){}
	}
	/**
	 * Returns null when nothing is saved or the saved text cannot be parsed.
	 */
	User loadAccount() {
		User user = null;
		try {
		String value = mConfig.optString(Config.DEFAULT_ACCOUNT);
		user = User.parseUser(value);
		} catch (Exception ignore) {}
		return user;
	}
	/**
	 * A missing or unreadable local config file is logged, and the existing preferences stay in
	 * use.
	 */
	void loadLocalConfig() {
		PassportLog.debug(TAG,"local config loading...");
		try {updateLocalConfig(Config.read_config(mCurrContext));} catch (Exception e) {PassportLog.debug(TAG,"Error when read local config file: "+e.getMessage());}
	}
	/**
	 * Does nothing while the session is opening. An open session posts the status and reports
	 * share success or failure; any other state reports failure at once. The button is re-enabled
	 * in every path that reports.
	 */
	void newStatusUpdateRequest(Session session,String status,final View postButton) {
		if(session == null || !session.getState().equals(SessionState.OPENING)) {
			if(session != null && session.isOpened()) {
				PassportLog.debug(TAG,"newStatusUpdateRequest session:"+session);
				Request.newStatusUpdateRequest(session,status,new Request.Callback() {
					public void onCompleted(Response response) {
						PassportLog.debug(TAG,"Request .newStatusUpdateRequest onCompleted response:"+response);
						if (response.getError() == null) {
							FireflyService.this.dismissAccountDialog();
							uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(0, "Success!",null)));
						} else {
							PassportLog.debug(TAG,""+response.getError());
							uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(2, "response.getError():"+response.getError(),null)));
						}
						postButton.setEnabled(true);
					}
				}).executeAsync();
			} else {postButton.setEnabled(true);
			uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(2, "newStatusUpdateRequest() session = "+session,null)));}
		}
	}//end newStatusUpdateRequest()
	/**
	 * Every result goes first to the Facebook session and the UiLifecycleHelper, so Facebook
	 * logins and native share dialogs finish, and then to the switch.
	 */
	public void onActivityResult(Activity activity,int requestCode,int resultCode,Intent data) {
		PassportLog.debug(TAG,"onActivityResult:"+requestCode+","+resultCode+","+data);
		Session session = Session.getActiveSession();
		if(session != null) {
			session.onActivityResult(activity,requestCode, resultCode, data);
		}
		uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
		// Request code 191 with RESULT_OK is reported as a share success and closes the account
		// dialog either way.
		switch (requestCode) {
		//facebook
		case 191:if(resultCode == Activity.RESULT_OK) {uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(0, "Success!",null)));} dismissAccountDialog();break;
		//google+
		case RC_SIGN_IN_PLUS:
			// After a resolved Google+ sign-in the client connects again; a canceled one is
			// reported as status 1 through the sign-in handler.
			if (resultCode == Activity.RESULT_OK) {
				PassportLog.debug(TAG,"mConnectionResult4:"+mConnectionResult);
				if(resultCode != Activity.RESULT_OK) {
					mShouldResolve = false;
				}
				mIsResolving = false;
				mGoogleApiClient_Plus.connect();
			} else {
				PassportLog.debug(TAG,"mConnectionResult5:"+mConnectionResult);
				uiHandler.sendMessage(uiHandler.obtainMessage(182, new Result(1, "Google+ Auth Canceled!",null)));
			}
			break;
		//google play game service
		case RC_SIGN_IN_GAMES:
			// A failed or canceled Games sign-in disables Games in config, so the next init does
			// not connect automatically.
			if (resultCode == Activity.RESULT_OK) {
				mGoogleApiClient_Games.connect();
            } else {
            	mConfig.setGooglePlayGameEnabled(false);
            }
			break;
		//iab
		case 188:
            // IAB purchase results are handed to mHelper, which completes the purchase flow's
            // listener.
            if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
        		PassportLog.debug(TAG,"onActivityResult mHelper not handled.");
            } else {
                PassportLog.debug(TAG,"onActivityResult handled by IABUtil.");
            }
			break;
			//google play game service
		case RC_UNUSED_GAMES:
			// A result code of 10001 from a Games screen drops the client and disables Games; the
			// next ConnGames builds a new client.
			if (resultCode == 10001) {
            	mGoogleApiClient_Games = null;
            	mConfig.setGooglePlayGameEnabled(false);
            }
			break;
		default:break;
		}
	}//end onActivityResult(...)
	/**
	 * Hides the login overlay without removing it from the window.
	 */
	public void onBackPressed() {
		setAuthUIVisibility(View.INVISIBLE);
	}
	public void onConfigurationChanged(Configuration newConfig) {
		PassportLog.debug(TAG,"newConfig="+newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(mAccountDialog!=null) {
				if(mAccountDialog.isShowing()) {}
			}
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if(mAccountDialog!=null) {
				if(mAccountDialog.isShowing()) {}
			}
		}
	}
	@Override
	public void onConnected(Bundle bundle) {
		PassportLog.debug(TAG,"mConnectionResultX:onConnected:"+bundle);
		AndroidHelper.dismissProgressDialog();
		if (bundle == null) enableAuthButton();
		mShouldResolve = false;
		updateButtons(true);
	}
	@Override
	public void onConnectionFailed(ConnectionResult connectResult) {
		PassportLog.debug(TAG,"mConnectionResult7:onConnectionFailed:"+connectResult);
		Log.d(TAG,"onConnectionFailed:"+connectResult);
		if(AndroidHelper.isProgressDialogShowing() && connectResult.hasResolution()) {
			try {
				connectResult.startResolutionForResult(mCurrActivity,RC_SIGN_IN_PLUS);
				mIsResolving = true;
			} catch (IntentSender.SendIntentException e) {
				Log.e(TAG,"Could not resolve ConnectionResult.",e);
				mIsResolving = false;
				mGoogleApiClient_Plus.connect();
			}
		}
	}
	@Override
	public void onConnectionSuspended(int cause) {
	}
	/**
	 * Tears down the overlay, the Facebook helper, the account dialog, pending state, the current
	 * user, the Games connection and the IAB helper, then closes the log writer.
	 */
	public void onDestroy() {
		PassportLog.debug(TAG,"Destroying helper.");
		RemoveWindowView();
		uiHelper.onDestroy();
		dismissAccountDialog();
		removePendingAuth();
		removePendingBill();
		resetCurrentUser();
		onSignOutButtonClicked();
		try {mHelper.dispose();} catch(Exception ignored) {}
		//log
		try {PassportLog.logWriter.close();} catch(Exception ignored){}
	}
	public void onPause() {
		uiHelper.onPause();
	}
	public void onResume() {
		uiHelper.onResume();
	}
	public void onSaveInstanceState(Bundle outState) {
		uiHelper.onSaveInstanceState(outState);
	}
	/**
	 * Opening states are ignored. A cancellation or authorization error while an action is pending
	 * shows the permission-denied dialog; every other settled state runs handlePendingAction.
	 */
	void onSessionStateChange(Session session,SessionState state,Exception exception) {
		if(state != SessionState.OPENING) {
			PassportLog.debug(TAG,"onSessionStateChange : "+session);
			if (pendingAction != RequestType.NONE &&	(exception instanceof FacebookOperationCanceledException || 
					exception instanceof FacebookAuthorizationException)) {
				handlePermissionNotGranted();
			} else {
				handlePendingAction();
			}
		}
	}//end onSessionStateChange(...)
	/**
	 * Unlike doShowAchievements, this only tells the user to sign in instead of starting sign-in.
	 */
	public void onShowAchievementsRequested() {
		if (isSignedIn()) {
            mCurrActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient_Games), RC_UNUSED_GAMES);
        } else {
            BaseGameUtils.makeSimpleDialog(mCurrActivity, "Please sign in to view achievements.").show();
        }
	}
	public void onShowLeaderboardsRequested() {
		if (isSignedIn()) {
            mCurrActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient_Games), RC_UNUSED_GAMES);
        } else {
            BaseGameUtils.makeSimpleDialog(mCurrActivity, "Please sign in to view leaderboards.").show();
        }
	}
	/**
	 * Starts the Games connect; connection results arrive in GamesConnCallback and
	 * GamesOnConnFailedListener.
	 */
	void onSignInButtonClicked() {
        // start the asynchronous sign in flow
        mGoogleApiClient_Games.connect();
    }
    void onSignOutButtonClicked() {
    	// Each step has its own try, so a null or disconnected client does not stop the other.
    	try {Games.signOut(mGoogleApiClient_Games);}catch(Exception ignored){}
    	try {if(mGoogleApiClient_Games.isConnected()) mGoogleApiClient_Games.disconnect();}catch(Exception ignored){}
    }
	/**
	 * Only Facebook and IAB are rebuilt with the new config; the IAB helper is recreated, so a
	 * changed key takes effect. The Google clients keep their old setup.
	 */
	void reInit() throws Exception {
		PassportLog.debug(TAG,"reinit()");
		initFacebook();
		initGoogleIAB(true);
	}
	void removePendingAuth(){
		mPendingAuth = null;
	}
	void removePendingBill(){
		mPendingBill = null;
	}
	/**
	 * Clearing a time stamp lets the next call pass its throttle; the login buttons do this so a
	 * tap is never refused.
	 */
	void resetAllowBilling(){
		mLastRequestBill =0;
	}
	void resetAllowRequest(){
		mLastRequest =0;
	}
	/**
	 * Replaces the shared current user with an empty one.
	 */
	void resetCurrentUser(){
		User.current = new User();
	}
	/**
	 * Merges the new account JSON into the saved one, with new keys overwriting old ones: saved
	 * {"ppid":"a","loginType":"2"} plus new {"loginType":"3"} gives {"ppid":"a","loginType":"3"}.
	 * It then refreshes the current user from the merged copy.
	 */
	void saveAccount(String json) {
		try {
			JSONObject toSave = new JSONObject(json);
			JSONObject obj = new JSONObject();
			String value = mConfig.optString(Config.DEFAULT_ACCOUNT);
			if(!StringUtils.isEmpty(value)) {
				obj = new JSONObject(value);
			}
			Iterator<String> it = toSave.keys();
			while(it.hasNext()) {
				String key = it.next();
				obj.put(key, toSave.get(key));
			}
			mConfig.put(Config.DEFAULT_ACCOUNT, obj.toString());
			mConfig.commit();
			updateCurrentUser(loadAccount());
		} catch (Exception ex) {ex.printStackTrace();}
	}
	public void set(Bundle policy){}
	public void set(JSONObject policy){}
	/**
	 * Null-checked because the overlay views exist only after the login panel has been shown.
	 */
	public void setAuthUIVisibility(int visibility){
		if(fireflyLogo!=null)fireflyLogo.setVisibility(visibility);
		if(loginEntryView!=null)loginEntryView.setVisibility(visibility);
	}
	/**
	 * Besides the callback, it rebinds the activity and contexts used by later dialogs and
	 * windows; uiHandler and the Facebook helper stay bound to what the constructor and init used.
	 */
	public void setCallback(Activity activity,Callback callback) {
		this.callback = callback;
		mCurrActivity = activity;
		mCurrContext = mCurrActivity;
		mAppContext = mCurrActivity.getApplicationContext();
	}
	public void setTypeface(Typeface tf) {//通用Dialog字体
		mTypeFace = tf;
	}
	/**
	 * A null view or font leaves the view as it is; Button and EditText are TextView subclasses,
	 * so the font is set through the TextView check as well.
	 */
	void setTypeface(View v, Typeface tf) {
		if(v==null) return;
		if(tf==null) return;
		if (v instanceof Button)
			((Button) v).setTypeface(tf);
		if (v instanceof TextView)
			((TextView) v).setTypeface(tf);
		if (v instanceof EditText)
			((EditText) v).setTypeface(tf);
	}
	/**
	 * Stores a non-empty id under CP_ID and commits; an empty id is only logged.
	 */
	public void setUserId(String userId) {
		if(!StringUtils.isEmpty(userId)) {
			try {
				mConfig.put(Config.CP_ID, userId);
				mConfig.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			PassportLog.debug(TAG,"Failure set User ID!");
		}
	}
	/**
	 * Creates the IAB helper on first use or re-init and starts its asynchronous setup. On success
	 * it sets the enabled flag and replays the deferred action: 1882 consumes all owned items,
	 * 1881 consumes the given purchase, 188 resumes billing with the five given values, and 1884
	 * queries the inventory; -1 or any other code does nothing. On failure the message is kept in
	 * IABSetupResult and the deferred action is dropped without a result.
	 */
	void setupGoogleIAB(final int actionType,boolean isReInit,final Object... actionParams) {
		if(isReInit || mHelper == null) mHelper = new IabHelper(mCurrContext, mConfig.getGooglePlayIABRSAKey());
        if(mHelper != null) {
        	//initialize the billing
        	try {
        		mHelper.enableDebugLogging(false);
	        	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	                public void onIabSetupFinished(IabResult result) {
	                	try {
			                PassportLog.debug(TAG,"Setup finished.");
			                if (!result.isSuccess()) {
			                    PassportLog.debug(TAG,"Problem setting up in-app billing: " + result);
			                    IABSetupResult = result.getMessage();
			                } else {
			                    PassportLog.debug(TAG,result.toString());
			                    mIabHelperIsEnabled = true;
			                    switch(actionType){
				                    case 1882:
				                    	ConsumeGoogleIABOwnedPurchases();
				                    	break;
				                    case 1881:
				                    	ConsumeGoogleIABOwnedPurchase((Purchase)actionParams[0]);
				                    	break;
				                    case 188:
				                    	billGoogleIAB(""+actionParams[0], ""+actionParams[1], ""+actionParams[2], ""+actionParams[3], ""+actionParams[4]);
				                    	break;
				                    case 1884:
				                    	QueryGoogleIABOwnedPurchases();
				                    	break;
				                    default:
				                    	break;
			                    }
			                }
	                	} catch (Exception ignored) {}
	                }
	            });
        	} catch(Exception ignored){}
        } else {
        	uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(2, "IAB Initialization Error!",null)));
        }
	}
	@SuppressWarnings("deprecation")
	protected void showDialog(int id) {
		if(id == 1) {
			int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCurrContext);
			if (errorCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
					GooglePlayServicesUtil.getErrorDialog(errorCode,mCurrActivity,193).show();
				} else {
					new AlertDialog.Builder(mCurrContext)
					.setMessage(R.string.com_galvabex_plus_generic_error)
					.setCancelable(true).create()
					.show();
				}
			}
		}
	}//end showDialog(int id)
	/**
	 * Uses the configured notice URI or a built-in default; the result arrives as a notice message
	 * that may open PopupNoticeDialog.
	 */
	void syncNoticeConfig() {
		PassportLog.debug(TAG,"syncing notice config()");
		try {
			String NOTICE_URI = mConfig.optString(Config.NOTICE_URI);
			String configUri = StringUtils.isEmpty(NOTICE_URI)?"https://203.0.113.10/order/exportfile/announcement.txt":NOTICE_URI;
			new AsyncTaskNoticeConfig(FireflyService.this).executeOnExecutor(Executors.newCachedThreadPool(), configUri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Asks the server for this app's config by its id; the result arrives as the init message,
	 * which updates local config and re-initialises.
	 */
	void syncRemoteConfig(String appid) {
		PassportLog.debug(TAG,"syncing remot config(appId:"+appid+")");
		try {
			JSONObject json = new JSONObject();
			json.putOpt("gName", appid);
			String baseUri = mConfig.optString(Config.BASE_URI);
			String requestJSON = JsonUtils.getRequestJSON("GetGameConfigBySName", json).toString();
			new AsyncTaskConfig(FireflyService.this).executeOnExecutor(Executors.newCachedThreadPool(), baseUri, requestJSON);		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Uses the configured versions URI or a built-in default; the result can open
	 * PopupVersionDialog.
	 */
	void syncVersionConfig() {
		PassportLog.debug(TAG,"syncing version config()");
		try {
			String VERSION_URI = mConfig.optString(Config.VERSION_URI);
			String configUri = StringUtils.isEmpty(VERSION_URI)?"https://203.0.113.10/order/exportfile/versions.txt":VERSION_URI;
			new AsyncTaskVersionConfig(FireflyService.this).executeOnExecutor(Executors.newCachedThreadPool(), configUri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * On connect it caches the Google+ person and continues the pending auth: a sign-in goes
	 * through doAuth as Google, and a link binds the person id as type "4". With no pending auth
	 * only the person is cached. On false it toasts a status and reports a sign-in failure.
	 */
	void updateButtons(boolean isConn) {
		if (isConn) {
			mGooglePerson_Plus = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient_Plus);
			PassportLog.debug(TAG,"UpdateButtons onCompleted person:"+mGooglePerson_Plus);
			if(mPendingAuth!=null) {
				if(!mPendingAuth.isLinkAction()) {
					doAuth(mPendingAuth.setAuthType(AuthType.Google));
				} else {
					bindingAccount(User.current.getPpid(),"4",mGooglePerson_Plus.getId());
				}
			}
		} else {
			if(mConnectionResult == null) {
				AndroidHelper.Toast(mCurrContext, R.string.com_galvabex_loading_status);
			} else {
				AndroidHelper.Toast(mCurrContext, R.string.com_galvabex_signed_out_status);
			}
			enableAuthButton();
			uiHandler.sendMessage(uiHandler.obtainMessage(182, new Result(2, "Error!",AuthType.Google)));
		}
	}
	/**
	 * Copies the five fields into the shared User.current instead of replacing it, so code holding
	 * that instance sees the update.
	 */
	void updateCurrentUser(User user) {
		if(user!=null) {
			User.current.setCreateTime(user.getCreateTime());
			User.current.setId(user.getId());
			User.current.setPpid(user.getPpid());
			User.current.setLoginType(user.getLoginType());
			User.current.setThirdId(user.getThirdId());
		}
	}
	/**
	 * In the binding list, 3 greys out the Facebook link button and 4 the Google one; the buttons
	 * are never re-enabled here, but a newly built dialog starts with fresh buttons. The status
	 * text follows the current login type and appends the cached provider name when there is one.
	 */
	void updateLinkState(List<Integer> list) {
		if(list.contains(3)) {mLinkToFacebook.setText(mCurrContext.getString(R.string.com_galvabex_linked));
		mLinkToFacebook.setEnabled(false);}
		if(list.contains(4)) {mLinkToGoogle.setText(mCurrContext.getString(R.string.com_galvabex_linked));
		mLinkToGoogle.setEnabled(false);}
		if(User.current.getLoginType().equals("2")) {
			mAccountStatus.setText(mCurrContext.getString(R.string.com_galvabex_currently_logged_in_as_guest));
		} else if(User.current.getLoginType().equals("3")) {
			mAccountStatus.setText(mCurrContext.getString(R.string.com_galvabex_currently_logged_in_with_facebook)+(mFacebookGraphUser==null?"":" "+mFacebookGraphUser.getName()));
		} else if(User.current.getLoginType().equals("4")) {
			mAccountStatus.setText(mCurrContext.getString(R.string.com_galvabex_currently_logged_in_with_google)+(mGooglePerson_Plus==null?"":" "+mGooglePerson_Plus.getDisplayName()));
		}
	}
	/**
	 * Copies each Config constant from the JSON, keyed by the constant's name; null or empty
	 * values are skipped, so existing settings stay. APP_RELEASE_CHANNEL is stored as text,
	 * VERSION is always stored as "1.0.0" whatever was sent, and other values that parse as a JSON
	 * array are stored as arrays, e.g. the text ["TWD","USD"] becomes the array getCurrency reads.
	 * Device ids are then refreshed, with IMEI and IMSI falling back to the UDID, and everything
	 * is committed.
	 */
	void updateLocalConfig(JSONObject json) throws Exception{
		PassportLog.debug(TAG,"local config updating...");
		for(Config param : Config.values()) {
			Object constValue = json.opt(param.name());
			if(constValue!=null&&!StringUtils.isEmpty(""+constValue)) {
				switch(param) {
				case APP_RELEASE_CHANNEL:
					mConfig.put(param,constValue+"");
					break;
				case VERSION:
					mConfig.put(param,"1.0.0");
					break;
				default:
					JSONArray jsonArray = null;
					try {jsonArray = new JSONArray(""+constValue);} catch (Exception ignored) {}
					if(jsonArray==null) {
						mConfig.put(param, constValue);
					} else {
						mConfig.put(param, jsonArray);
					}
					break;
				}
			}
		}
		String udid = validateUDID(mCurrContext);
		mConfig.put(Config.UDID, udid);
		String imei = AndroidHelper.getImei(mCurrContext);
		if(StringUtils.isEmpty(imei))imei = udid;
		mConfig.put(Config.IMEI,imei);
		String imsi = AndroidHelper.getIMSI(mCurrContext);
		if(StringUtils.isEmpty(imsi))imsi = udid;
		mConfig.put(Config.IMSI,imsi);
		
		mConfig.commit();
		
		Log.d("TIAOSHI", "Config updated from " + mConfig.optString(Config.CONFIG_SOURCE) + 
				", debug mode is " + mConfig.optBoolean(Config.MODE_DEBUG));
	}
	/**
	 * Prefers the IMEI and otherwise the Android UUID, with dashes removed, e.g. "ab-cd" becomes
	 * "abcd"; if both are empty the result stays empty.
	 */
	String validateUDID(Context context) {
		String udid = AndroidHelper.getImei(context);
		if(StringUtils.isEmpty(udid))udid = AndroidHelper.getAndroidUUID(context);
		if(!StringUtils.isEmpty(udid))udid=udid.replace("-", "");
		PassportLog.debug(TAG,"UDID:"+udid);
		return udid;
	}
	/**
	 * Non-static inner class, so an instance needs an enclosing service (service.new Callback()
	 * {...}); every method is an empty default, so hosts override only the results they need.
	 */
	public abstract class Callback {
        public void onAnythingFinished(Result result, String anything) {}
        public void onAuthFinished(Result result,User user) {}
        public void onBalanceFinished(Result result,Balance balance) {}
        public void onBillingFinished(Result result,Billing billing) {}
		public void onDeauthFinished(Result result,Object deauthJSON){}
		public void onDebugFinished(Result result,Object debugJSON){}
        public void onDepositFinished(Result result,Deposit deposit) {}
		public void onInitFinished(Result result,Object initJSON){}
        public void onQueryingFinished(Result result,List<Billing> bills) {}
		public void onRequestFinished(Result result, RequestType requestType,String json) {}
		public void onRevokeFinished(Result result,Object revokeJSON){}
        public void onShareFinished(Result result,String json) {}
    }
}
