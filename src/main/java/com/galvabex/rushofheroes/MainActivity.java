/*
 * Hosts a Unity player inside a native activity and connects it to the Firefly SDK for login,
 * Google billing, analytics, AdColony reward videos and Facebook requests, and also handles GCM
 * push registration. The request methods do no SDK work themselves. Each one posts a Message to
 * the static _handler, packing any arguments into a Bundle, and the switch in Init then calls the
 * matching underscore method on the thread that ran Init. SDK results come back through the
 * callback installed in setCallback and through the two AdColony listener methods, which forward
 * strings to the Unity object named by UnityObj. onCreate must run first, because it builds
 * firefly, the managers, _handler and mInstance, which the other methods read.
 */
package com.galvabex.rushofheroes;

import android.app.Activity;
import android.app.NativeActivity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.galvabex.android.sdk.AnalyticsManager;
import com.galvabex.android.sdk.FireflyPreferences;
import com.galvabex.android.sdk.FireflyService;
import com.galvabex.android.sdk.MonetizationManager;
import com.galvabex.android.sdk.PassportLog;
import com.galvabex.android.sdk.Result;
import com.galvabex.android.sdk.internal.AnalysisType;
import com.galvabex.android.sdk.internal.AuthType;
import com.galvabex.android.sdk.internal.BillType;
import com.galvabex.android.sdk.internal.MonetType;
import com.galvabex.android.sdk.internal.RequestType;
import com.galvabex.android.sdk.model.Billing;
import com.galvabex.android.sdk.model.User;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lenovo.banner_2;

/**
 * Implements both AdColony listener interfaces so that initMonetizationManager can register the
 * activity itself for availability and reward events.
 */
public class MainActivity extends NativeActivity implements AdColonyAdAvailabilityListener, AdColonyV4VCListener {
	private static final String TAG = "Unity";

	/**
	 * Name of the Unity game object that receives every UnitySendMessage from this class; the
	 * Firefly callbacks in setCallback repeat the same name as a literal.
	 */
	public static final String UnityObj = "UI Root";

	/**
	 * Message codes read by the switch in Init; each request method sets one as msg.what, and a
	 * code with no case in that switch is ignored by the handler.
	 */
	static final int MSG_doAuth = 1;
	static final int MSG_doBilling = 2;
	static final int MSG_doAnything = 3;
	static final int MSG_auth_deauth = 4;
	static final int MSG_play_video = 5;
	static final int MSG_v4VCAmount = 6;
	static final int MSG_create_character = 7;
	static final int MSG_tutorial_start = 8;
	static final int MSG_tutorial_complete = 9;
	static final int MSG_achievementId = 10;
	static final int MSG_COPYID = 11;
	static final int MSG_SHOW_ACHIEVEMENTS = 12;
	static final int MSG_SHOW_LOGIN_UI = 13;
	static final int MSG_HIDE_LOGIN_UI = 14;
	static final int MSG_FRIENDS = 10000;
	static final int MSG_QUERY_APP_FRIENDS = 10002;
	static final int MSG_SEND_GAME_REQUESTS = 10003;
	static final int MSG_QUERY_GAME_REQUESTS = 10004;
	static final int MSG_DELETE_GAME_REQUESTS = 10005;

	protected UnityPlayer mUnityPlayer;

	static AnalyticsManager analyticsManager;
	static MonetizationManager monetizationManager;
	/**
	 * Login type compared with user.getLoginType() in onAuthFinished to set m_IsFacebookPlatform.
	 */
	private static final String FaceBookPlatform = "3"; 
	public static FireflyPreferences mConfig;
	public static FireflyService firefly;
	Handler uiHandler;
	/**
	 * Zone index passed to AdColony in _adcolony_v4vc and compared with ad_index in
	 * onAdColonyAdAvailabilityChange; the two must agree for the enable and disable runnables to
	 * be posted.
	 */
	static int AdColonyZoneIndex = 0;
	Runnable adcolony_v4vc_enable;
	Runnable adcolony_v4vc_disable;

	private long pauseTime = System.currentTimeMillis() / 10000;
	/**
	 * Set only in onAuthFinished after a successful login, and read by queryFacebookAppFriends;
	 * being static, it stays false until the first successful login.
	 */
	private static boolean m_IsFacebookPlatform = false;

	/**
	 * Asks for the AdColony reward amount; the answer reaches the caller later, as a Unity message
	 * sent by _AdcolonyV4VCAmount, not as a return value.
	 */
	public static void AdcolonyV4VCAmount(){
		Message msg = new Message();
		msg.what = MSG_v4VCAmount;
		_handler.sendMessage(msg);
	}
	//处理消息
	static Handler _handler;
	/**
	 * Builds _handler with the no-argument Handler constructor, which binds it to the calling
	 * thread's Looper; onCreate calls this on the main thread, so every queued request runs there.
	 * Until this runs, _handler is null and any request method that reaches sendMessage throws
	 * NullPointerException.
	 */
	private static void Init(){
		_handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_doAuth:
						_doAuth();
						break;
					case MSG_doBilling:
						// The Bundle keys read here must match those written by doBilling; a
						// missing key yields null, which _doBilling then dereferences.
						Bundle billBundle = (Bundle)msg.obj;
						_doBilling(billBundle.getString("serverId"),billBundle.getString("gameRoleId"),billBundle.getString("productId"),billBundle.getString("extraData"));
						break;
					case MSG_doAnything:
						Bundle anyBundle = (Bundle)msg.obj;
						_doAnything(anyBundle.getString("anything"));
						break;
					case MSG_auth_deauth:
						_auth_deauth();
						break;
					case MSG_play_video:
						Bundle videoBundle = (Bundle)msg.obj;
						_adcolony_v4vc(videoBundle.getString("serverId"),videoBundle.getString("gameRoleId"),videoBundle.getString("extraData"));
						break;
					case MSG_v4VCAmount:
						_AdcolonyV4VCAmount();
						break;
					case MSG_create_character:
						_track_create_character();
						break;
					case MSG_tutorial_start:
						_track_tutorial_start();
						break;
					case MSG_tutorial_complete:
						_track_tutorial_complete();
						break;
					case MSG_achievementId:
						Bundle achievementIdBundle = (Bundle)msg.obj;
						_achievement_unlock(achievementIdBundle.getString("achievementId"));
						break;
					case MSG_SHOW_ACHIEVEMENTS:
						firefly.doShowAchievements();
						break;
					case MSG_SHOW_LOGIN_UI:
						firefly.setAuthUIVisibility(View.VISIBLE);
						break;
					case MSG_HIDE_LOGIN_UI:
						firefly.setAuthUIVisibility(View.INVISIBLE);
						break;
					case MSG_QUERY_APP_FRIENDS:
						query_facebook_app_friends();
						break;
					case MSG_SEND_GAME_REQUESTS:
						send_facebook_game_requests((Bundle) msg.obj);
						break;
					case MSG_QUERY_GAME_REQUESTS:
						query_facebook_game_requests();
						break;
					case MSG_DELETE_GAME_REQUESTS:
						Bundle deleteIdsBundle = (Bundle)msg.obj;
						delete_facebook_game_requests(deleteIdsBundle.getString("ids"));
						break;
					case MSG_COPYID:
						Bundle copyIdBundle = (Bundle)msg.obj;
						String id = copyIdBundle.getString("id");
						// Uses the static mInstance because the handler has no activity reference;
						// mInstance is assigned right after Init in the same onCreate call, so it
						// is set before the main thread handles any message.
						ClipboardManager clipboard = (ClipboardManager) mInstance.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("simple text", id);
						clipboard.setPrimaryClip(clip);
						break;
				}
			}
		};
	}

	/**
	 * Returns null until onCreate has assigned mInstance.
	 */
	public static Activity getContext() {
		return mInstance;
	}

	//帐户相关
	public static void doAuth(){
		// 请求等待的Handle消息
		Message msg = new Message();
		msg.what = MSG_doAuth;
		_handler.sendMessage(msg);
	}
	/**
	 * Called from the handler and also directly by onDeauthFinished, so a successful logout
	 * immediately starts the login flow again.
	 */
	private static void _doAuth(){
		// 进行内部处理
		firefly.doAuth(null, null, null, null, AuthType.AuthCenter);
	}

	//支付相关
	public static void doBilling(String serverId,String gameRoleId,String productId,String extraData){
		// 请求等待的Handle消息
		Message msg = new Message();
		msg.what = MSG_doBilling;
		Bundle bundle = new Bundle();
		bundle.putString("serverId",serverId);
		bundle.putString("gameRoleId",gameRoleId);
		bundle.putString("productId",productId);
		bundle.putString("extraData",extraData);
		msg.obj = bundle;
		_handler.sendMessage(msg);
	}
	/**
	 * All four arguments must be non-null, because toString is called on each before the Google
	 * IAB purchase starts; the outcome arrives later in onBillingFinished.
	 */
	private static void _doBilling(String serverId,String gameRoleId,String productId,String extraData){
		// 进行内部处理
		System.out.println("receiveserverId\t" + serverId.toString());
		System.out.println("receivegameRoleId\t" + gameRoleId.toString());
		System.out.println("receiveproductId\t" + productId.toString());
		System.out.println("receiveextraData\t" + extraData.toString());
		firefly.doBilling(serverId,gameRoleId,productId,extraData,BillType.GoogleIAB);
	}

	//其他
	public static void doAnything(String doSomething){
		// 请求等待的Handle消息
		Message msg = new Message();
		msg.what = MSG_doAnything;
		Bundle bundle = new Bundle();
		bundle.putString("anything",doSomething);
		msg.obj = bundle;
		_handler.sendMessage(msg);
	}
	private static void _doAnything(String doSomething){
		// 进行内部处理
		System.out.println("receiveanything\t" + doSomething.toString());
		firefly.doAnything(doSomething);
	}

	public static void auth_deauth(){
		// 请求等待的Handle消息
		Message msg = new Message();
		msg.what = MSG_auth_deauth;
		_handler.sendMessage(msg);
	}
	private static void _auth_deauth(){
		// 进行内部处理
		firefly.doAccount();
	}

	public static void adcolony_v4vc(String serverId,String gameRoleId,String extraData){
		// 请求等待的Handle消息
		Message msg = new Message();
		msg.what = MSG_play_video;
		Bundle bundle = new Bundle();
		bundle.putString("serverId",serverId);
		bundle.putString("gameRoleId",gameRoleId);
		bundle.putString("extraData",extraData);
		msg.obj = bundle;
		_handler.sendMessage(msg);
	}
	/**
	 * Shows the rewarded video for AdColonyZoneIndex with both AdColony dialogs turned off; the
	 * reward itself is reported later through onAdColonyV4VCReward.
	 */
	public static void _adcolony_v4vc(String serverId,String gameRoleId,String extraData){
		// 进行内部处理
		System.out.println("serverId :" + serverId + "gameRoleId:" + gameRoleId + "extraData:" + extraData);
		Bundle showBundle = new Bundle();
		showBundle.putInt("whichAdIndex", AdColonyZoneIndex);
		showBundle.putBoolean("withConfirmationDialog", false);
		showBundle.putBoolean("withResultsDialog", false);
		monetizationManager.doShow(serverId, gameRoleId, extraData, MonetType.AdColony_V4VCAd, showBundle);
	}

	/**
	 * Reads the amount from the monetization manager and sends it to Unity as text through
	 * String.valueOf.
	 */
	public static void _AdcolonyV4VCAmount(){
		String rewardAmount = String.valueOf(monetizationManager.getAdcolonyRewardAmount());
		System.out.println("v4v rewardAmount :" + rewardAmount);
		UnityPlayer.UnitySendMessage(UnityObj, "PlatformRecieveAdcolonyV4VCAmount", rewardAmount);
	}

	@Override
	public void onAdColonyAdAvailabilityChange(boolean available,String ad_index) {
		Log.d("AdColony", "onAdColonyAdAvailabilityChange available="+available+",ad_index="+ad_index);
		UnityPlayer.UnitySendMessage(UnityObj, "PlatformRecievePlayVideo", available+"");
		if(AdColonyZoneIndex == Integer.parseInt(ad_index)){
			if(available){
				uiHandler.post(adcolony_v4vc_enable);
			}else{
				uiHandler.post(adcolony_v4vc_disable);
			}
		}
	}

	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
		Log.d("onAdColonyV4VCReward", "reward.success:" + reward.success()
				+ " amount:" + reward.amount()
				+ " name:" + reward.name()
		);
		UnityPlayer.UnitySendMessage(UnityObj, "PlatformRefreshStone", reward.name());
	}

	//初始化SDK
	private void initMonetizationManager() {
		monetizationManager = firefly.getMonetizationManager(MainActivity.this);
		monetizationManager.setAdColonyAdAvailabilityListener(this);
		monetizationManager.setAdColonyV4VCListener(this);

		// uiHandler and both runnables must exist before the first availability callback, because
		// onAdColonyAdAvailabilityChange posts them.
		uiHandler = new Handler();
		adcolony_v4vc_enable = new Runnable(){
			@Override
			public void run() {
			}
		};
		adcolony_v4vc_disable = new Runnable(){
			@Override
			public void run() {
			}
		};
	}

	//初始化SDK
	private void initAnalyticsManager() {
		// Reads firefly, so it runs after the service is built; onStart, onResume, onPause and
		// onStop depend on the manager set here.
		analyticsManager = firefly.getAnalyticsManager(MainActivity.this);
	}

	/**
	 * The three _track methods run from the handler and need initAnalyticsManager to have run
	 * first.
	 */
	private static void _track_create_character(){
		Log.d("track", "create_character");
		analyticsManager.track(AnalysisType.GALVABEX_CreateCharacter);
	}
	private static void _track_tutorial_start(){
		Log.d("track", "tutorial_start");
		analyticsManager.track(AnalysisType.GALVABEX_TutorialStart);
	}
	private static void _track_tutorial_complete(){
		Log.d("track", "tutorial_complete");
		analyticsManager.track(AnalysisType.GALVABEX_TutorialComplete);
	}
	/**
	 * Posts an empty message; the event is recorded only when the handler reaches it.
	 */
	public static void track_create_character(){
		Message msg = new Message();
		msg.what = MSG_create_character;
		_handler.sendMessage(msg);
	}
	public static void track_tutorial_start(){
		Message msg = new Message();
		msg.what = MSG_tutorial_start;
		_handler.sendMessage(msg);
	}
	public static void track_tutorial_complete(){
		Message msg = new Message();
		msg.what = MSG_tutorial_complete;
		_handler.sendMessage(msg);
	}
	/**
	 * Logs the id, then unlocks the achievement through firefly; no result is sent to Unity from
	 * here.
	 */
	private static void _achievement_unlock(String achievementId){
		Log.d("firefly-sdk", "achievementId\t" + achievementId);
		firefly.achievementUnlock(achievementId,null);
	}
	public static void achievement_unlock(String achievementId){
		// 请求等待的Handle消息
		Message msg = new Message();
		msg.what = MSG_achievementId;
		Bundle bundle = new Bundle();
		bundle.putString("achievementId",achievementId);
		msg.obj = bundle;
		_handler.sendMessage(msg);
	}
	
	/**
	 * Although this is an instance method, it posts through the static _handler, so the change to
	 * the login UI visibility happens on the handler's thread; ShowLoginUI below works the same
	 * way.
	 */
	public void HideLoginUI(){
		Message msg = new Message();
		msg.what = MSG_HIDE_LOGIN_UI;
		_handler.sendMessage(msg);
	}
	
	public void ShowLoginUI(){
		Message msg = new Message();
		msg.what = MSG_SHOW_LOGIN_UI;
		_handler.sendMessage(msg);
	}
	
	/**
	 * The argument is only logged; the handler opens the achievements screen without it.
	 */
	public void ShowAchievements(String anything){
		Log.d("Unity", anything);
		Message msg = new Message();
		msg.what = MSG_SHOW_ACHIEVEMENTS;
		_handler.sendMessage(msg);
	}
	
	/**
	 * Posts the id so that the handler copies it to the clipboard as plain text labelled "simple
	 * text".
	 */
	public void CopyID(String id){
		Log.d("unity", "copyid:" + id);
		Message msg = new Message();
		msg.what = MSG_COPYID;
		Bundle bundle = new Bundle();
		bundle.putString("id",id);
		msg.obj = bundle;
		_handler.sendMessage(msg);
	}

	/**
	 * Requests full immersive mode: the layout flags keep content under the hidden bars, and
	 * sticky immersion lets bars that the user swipes in hide again on API 19 and above, while
	 * older releases fall back to low-profile dimming. Called from onCreate and on every focus
	 * change, because the system can bring the bars back when focus returns.
	 */
	public void hideNavigationBar() {
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		else
			uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;

		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(uiOptions);
	}
	
	/**
	 * Does nothing unless the last successful login was a Facebook login. The result comes back
	 * through onRequestFinished to OnQueryFacebookAppFriendsSuccess.
	 */
	public void  queryFacebookAppFriends(String anything){
		if(!m_IsFacebookPlatform){
			PassportLog.debug(TAG, "public void queryFacebookAppFriends(String anything) is not facebook platform");
			return ;
		}
		PassportLog.debug(TAG, "public void queryFacebookAppFriends(String anything) " + anything);
		Message msg = new Message();
		msg.what = MSG_QUERY_APP_FRIENDS;
		Bundle bundle = new Bundle();
		bundle.putString("anything",anything);
		msg.obj = bundle;
		_handler.sendMessage(msg);
	}

	private static void query_facebook_app_friends(){
		PassportLog.debug(TAG, "private void query_facebook_app_friends()");
		firefly.doRequest(RequestType.FACEBOOK_QUERY_APP_FRIENDS, null);
	}

	/**
	 * Unlike queryFacebookAppFriends, this has no Facebook-platform check; the result returns
	 * through onRequestFinished to OnQueryFacebookGameRequestsSuccess.
	 */
	public void queryFacebookGameRequests(){
		Message msg = new Message();
		msg.what = MSG_QUERY_GAME_REQUESTS;
		_handler.sendMessage(msg);	
	}

	private static void query_facebook_game_requests(){
		firefly.doRequest(RequestType.FACEBOOK_QUERY_GAME_REQUESTS, null);
	}

	/**
	 * The bundle with keys to, message and data is passed unchanged by the handler to
	 * send_facebook_game_requests and on to firefly.doRequest.
	 */
	public void sendFacebookGameRequests(String to, String message, String data, String anything)
	{
		Log.d(TAG, "sendFacebookGameRequests:" + to);
		Message msg = new Message();
		msg.what = MSG_SEND_GAME_REQUESTS;
		Bundle bundle = new Bundle();
		bundle.putString("to",to);
		bundle.putString("message",message);
		bundle.putString("data",data);
		msg.obj = bundle;
		_handler.sendMessage(msg);	
	}

	private static void send_facebook_game_requests(Bundle bundle){
		firefly.doRequest(RequestType.FACEBOOK_SEND_GAME_REQUESTS, bundle);
	}

	public void deleteFacebookGameRequests(String ids)
	{
		Message msg = new Message();
		msg.what = MSG_DELETE_GAME_REQUESTS;
		Bundle bundle = new Bundle();
		bundle.putString("ids",ids);
		msg.obj = bundle;
		_handler.sendMessage(msg);	
	}

	/**
	 * Builds a new bundle holding only the ids string and does not reuse msg.obj.
	 */
	private static void delete_facebook_game_requests(String ids){
		Bundle bundle = new Bundle();
		bundle.putString("ids", ids);
		firefly.doRequest(RequestType.FACEBOOK_DELETE_GAME_REQUESTS, bundle);
	}

	private static final String deleteFacebookGameRequestsCallback = "OnDeleteFacebookGameRequestsCallback";
	/**
	 * Reports only the success flag, as "true" or "false"; the response body is not forwarded.
	 */
	private void OnDeleteFacebookGameRequestsSuccess(boolean result, String response)
	{
		UnityPlayer.UnitySendMessage( UnityObj, deleteFacebookGameRequestsCallback, String.valueOf(result));
	}
	
	private static final String getFacebookFriendsCallback = "OnGetFacebookAppFriends";
	/**
	 * On success, takes the data array out of the response object and sends it as JSON text, so
	 * {"data":[{"id":"7"}]} becomes [{"id":"7"}]; on failure Unity receives an empty string. If
	 * the response is not JSON or has no data array, the exception is caught and Unity gets no
	 * callback at all.
	 */
	private void OnQueryFacebookAppFriendsSuccess(boolean result,String response) {
		try{
			PassportLog.debug(TAG, "OnQueryFacebookAppFriendsSuccess result: " + result + "  response: "+response);

			String temp = "";
			if(result){
				JSONObject json = new JSONObject(response);
				JSONArray ids = json.getJSONArray("data");
				temp = ids.toString();
			}						
			UnityPlayer.UnitySendMessage( UnityObj, queryFacebookAppFriendsCallback, temp);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private static final String queryFacebookAppFriendsCallback = "OnQueryFacebookAppFriendsCallback";
	private static final String queryFacebookGameRequestsCallback = "OnQueryFacebookGameRequestsCallback";
	private static final String sendFacebookGameRequestsCallback = "OnSendFacebookGameRequestsCallback";
	
	/**
	 * Same unwrapping as OnQueryFacebookAppFriendsSuccess, sent under the game-requests callback
	 * name.
	 */
	private void OnQueryFacebookGameRequestsSuccess(boolean result, String data)
	{		
		try{
			PassportLog.debug(TAG, "OnQueryFacebookAppFriendsSuccess result: " + result + "  response: "+data);
			String temp = "";
			if(result){
				JSONObject json = new JSONObject(data);
				JSONArray ids = json.getJSONArray("data");
				temp = ids.toString();
			}
			UnityPlayer.UnitySendMessage( UnityObj, queryFacebookGameRequestsCallback, temp);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Sends only the success flag to Unity; the response is logged and not forwarded.
	 */
	private void OnSendFacebookGameRequestsSuccess(boolean result, String response) 
	{
		PassportLog.debug(TAG, "OnSendFacebookGameRequestsSuccess: " + response);
		try{
			UnityPlayer.UnitySendMessage( UnityObj, sendFacebookGameRequestsCallback, String.valueOf(result));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	//账户管理相关
	private void setCallback(){
		firefly.setCallback(this, firefly.new Callback() {
			/**
			 * 账户启事件回调（登录）
			 * @param result 返回结果。
			 * @param user 帐户信息，当且仅当返回结果为成功结果时有效。
			 */
			@Override
			public void onAuthFinished(final com.galvabex.android.sdk.Result result, final User user) {
				Log.d("firefly-sdk", "XXXXXXXXXXXXXXXXX");

				// A cancelled login produces no Unity message and no toast.
				if (result.isCancell()) {// 取消
				} else if (result.isFailure()) {// 失败
					Toast.makeText(getApplicationContext(), "Failure Auth!",
							Toast.LENGTH_SHORT).show();
				} else {// 成功
					
					// The flag must be set before queryFacebookAppFriends below, which returns
					// early while it is false.
					m_IsFacebookPlatform = FaceBookPlatform.equals(user.getLoginType());

					if(m_IsFacebookPlatform){
						UnityPlayer.UnitySendMessage("UI Root", "SetPlatformType","facebook");
					}
					PassportLog.debug(TAG, "m_IsFacebookPlatform:"+ String.valueOf(m_IsFacebookPlatform) + " platform:"+user.getLoginType());
					queryFacebookAppFriends("auto load app friends");
					// Sends the keys id, u_ppid, paltform_id and login_type to
					// PlatformLoginAutoCallBack; if building this object throws, the user's
					// original JSON is sent instead.
					JSONObject loginJson = new JSONObject();
					try {
						loginJson.put("id", user.getId());
						loginJson.put("u_ppid", user.getPpid());
						loginJson.put("paltform_id", user.getThirdId());
						loginJson.put("login_type", user.getLoginType());
					} catch (JSONException pe) {
						System.out.println(pe.getMessage());
						Log.d("firefly-sdk", "WWWWW"+user.getOriginalJson());
						UnityPlayer.UnitySendMessage("UI Root", "PlatformLoginAutoCallBack",user.getOriginalJson());
						return;
					}
					UnityPlayer.UnitySendMessage("UI Root", "PlatformLoginAutoCallBack",loginJson.toString());
				}
			}
			/**
			 * 计费事件回调（购买物品）
			 * @param result 返回结果。
			 * @param billing 计费信息，当且仅当返回结果为成功结果时有效。
			 */
			@Override
			public void onBillingFinished(final com.galvabex.android.sdk.Result result,final Billing billing) {
				Log.d("firefly-sdk", "onBillingFinished");
				// Cancel and failure both send {"mResponse": ...} to PlatformBuyProductCallBack;
				// failure also shows a long toast.
				if (result.isCancell()) {// 取消
					JSONObject jsObject = new JSONObject();
					try {
						jsObject.put("mResponse",result.getResponse());
					} catch (JSONException pe) {
						System.out.println(pe.getMessage());
					}
					UnityPlayer.UnitySendMessage("UI Root", "PlatformBuyProductCallBack",jsObject.toString());
				} else if (result.isFailure()) {// 失败
					Toast.makeText(getApplicationContext(), "Failure Process Billing!",
							Toast.LENGTH_LONG).show();
					JSONObject jsObject = new JSONObject();
					try {
						jsObject.put("mResponse",result.getResponse());
					} catch (JSONException pe) {
						System.out.println(pe.getMessage());
					}
					UnityPlayer.UnitySendMessage("UI Root", "PlatformBuyProductCallBack",jsObject.toString());
				} else {// 成功
					Log.d("firefly-sdk", "billing.getStatus()" + billing.getStatus());
					// A successful result is forwarded only when the billing status equals 5; with
					// any other status the status is logged and Unity receives nothing.
					if(billing.getStatus() == 5){
						Log.d("firefly-sdk", "处理成功" + billing.getStatus());
						
						JSONObject jsObject = new JSONObject();
						try {
							jsObject.put("mResponse",result.getResponse());
						} catch (JSONException pe) {
							System.out.println(pe.getMessage());
						}
						UnityPlayer.UnitySendMessage("UI Root", "PlatformBuyProductCallBack",jsObject.toString());
						
					}
				}
			}

			/**
			 * 账户注销事件回调
			 * @param result 返回结果。
			 * @param extra 扩充参数。
			 */
			@Override
			public void onDeauthFinished(final com.galvabex.android.sdk.Result result,Object extra) {
				Log.d("firefly-sdk", "onDeauthFinished");
				// Only a successful logout is acted on: Unity receives result.toString(), and
				// login starts again at once through a direct call to _doAuth.
				if (result.isSuccess()) {// 成功
					Log.d("firefly-sdk", "result.isSuccess()"+result.toString());
					UnityPlayer.UnitySendMessage("UI Root", "PlatformLoginOutCallback",result.toString());
					_doAuth();
				}
			}
			/**
			 * 扩充操作返回事件
			 * @param result 返回结果
			 * @param type 请求类型
			 * @param response 返回内容
			 */
			@Override
			public void onRequestFinished(final Result result, RequestType type, String response) {
				// Routes each Facebook request type to its handler, passing just the success flag
				// and the raw response; other request types are ignored.
				switch (type) {
				case FACEBOOK_QUERY_APP_FRIENDS:
					OnQueryFacebookAppFriendsSuccess(result.isSuccess(),response);
					break;
				case FACEBOOK_SEND_GAME_REQUESTS:
					OnSendFacebookGameRequestsSuccess(result.isSuccess(),response);
					break;
				case FACEBOOK_QUERY_GAME_REQUESTS:
					OnQueryFacebookGameRequestsSuccess(result.isSuccess(),response);
					break;
				case FACEBOOK_DELETE_GAME_REQUESTS:
					OnDeleteFacebookGameRequestsSuccess(result.isSuccess(),response);
				default:
					break;
				}
			}
		});
	}

	// ACTION_MULTIPLE key events are handed to Unity directly
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// All other key actions go through the normal dispatch, which reaches onKeyDown and
		// onKeyUp below.
		return (event.getAction() == KeyEvent.ACTION_MULTIPLE) ? mUnityPlayer.injectEvent(event) : super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every activity result to Firefly, including results for the Play Services
		// dialog's request code.
		firefly.onActivityResult(this, requestCode, resultCode, data);
		System.out.println("222222222222222");
	}

	/**
	 * Generic motion, touch, key-down and key-up events all go straight to Unity, and Unity's
	 * return value decides whether they count as handled.
	 */
	@Override public boolean onGenericMotionEvent(MotionEvent ev) {
		return mUnityPlayer.injectEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// analyticsManager is set in onCreate, which always runs before onStart.
		analyticsManager.onStart(MainActivity.this);
		System.out.println("33333333333333");
	}

	@Override
	protected void onStop() {
		super.onStop();
		analyticsManager.onStop(MainActivity.this);
		Log.d(TAG, "onStop");

	}

	@Override
	protected void onDestroy() {
		// Unity is shut down before the activity's own teardown; Firefly and analytics are
		// released after it.
		mUnityPlayer.quit();
		super.onDestroy();
		firefly.onDestroy();

		analyticsManager.onDestroy(MainActivity.this);

		System.out.println("444444444444444");
	}

	// Pause Unity
	@Override protected void onPause() {
		// unregister the broadcast receivers
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		// The unregister above pairs with the registration in onResume, so the receiver is active
		// only while the activity is in the foreground.
		super.onPause();

		mUnityPlayer.pause();
		firefly.onPause();

		analyticsManager.onPause(MainActivity.this);
		monetizationManager.onPause();
		//推送处理
		startPushHelpState(m_notiString, PUSH_STATE_ONPAUSE_NOTIFICATION);

		// The startPushHelpState call above starts PushHelpService with the current m_notiString,
		// and onResume stops it again, so the service is started on each pause and stopped on each
		// resume; pauseTime is stored here in seconds.
		pauseTime = System.currentTimeMillis() / 1000;

		System.out.println("55555555555555");
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Unity is told of the focus change first, and the bars are then hidden again because
		// gaining focus can bring them back.
		mUnityPlayer.windowFocusChanged(hasFocus);
		hideNavigationBar();

	}

	// This ensures the layout will be correct.
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
		firefly.onConfigurationChanged(newConfig);
		System.out.println("777777777777777");
	}

	// Resume Unity
	@Override protected void onResume() {
		// Stops any PushHelpService that the previous onPause started, before resuming.
		stopService(new Intent(this, PushHelpService.class));
		super.onResume();
		// register for push helper
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,new IntentFilter("registrationComplete"));

		// Unity, Firefly, analytics and monetization resume in the same order in which onPause
		// paused them.
		mUnityPlayer.resume();
		firefly.onResume();

		analyticsManager.onResume(MainActivity.this);
		monetizationManager.onResume(MainActivity.this);
		System.out.println("6666666666666666");
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		banner_2.lenovo(this);
		Log.d(TAG, "onCreate");
		// requestWindowFeature must come before super.onCreate and setContentView, because window
		// features cannot be requested once content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Passing null to takeSurface stops NativeActivity from owning the window surface, which
		// leaves rendering to the UnityPlayer view set as content below.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);

		mUnityPlayer = new UnityPlayer(this);
		// The Unity setting defaults to true when absent, so the status bar is hidden unless the
		// setting is explicitly false.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		// The receiver only logs the sentTokenToServer preference; onResume registers it for the
		// registrationComplete action and onPause unregisters it.
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean sentToken = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false);
				if (sentToken) {
					Log.d(TAG, "sentToken: true");
				} else {
					Log.d(TAG, "sentToken: false");
				}
			}
		};

		// GCM registration starts only when Play Services is usable; otherwise checkPlayServices
		// has already shown a dialog or finished the activity.
		if (checkPlayServices()) {
			// Start IntentService to register this application with GCM.
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}

		hideNavigationBar();

		// Order matters here: setCallback and both init methods read firefly, and Init and the
		// mInstance assignment come last, so _handler and mInstance stay null until onCreate
		// nearly ends.
		mConfig = new FireflyPreferences(this);
		firefly = new FireflyService(this, savedInstanceState);
		setCallback();
		initAnalyticsManager();
		initMonetizationManager();
		stopService(new Intent(this, PushHelpService.class));

		Init();
		mInstance = this;

		Log.d(TAG, "onCreate end");
	}


	//推送相关
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	/**
	 * Request code passed to the Play Services error dialog; onActivityResult forwards it to
	 * Firefly like any other code.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static final int PUSH_STATE_ONCREAT_NOTIFICATION = 0;
	public static final int PUSH_STATE_ONPAUSE_NOTIFICATION = 1;
	public static final int PUSH_STATE_ONRESUME_NOTIFICATION = 2;
	public static final int PUSH_STATE_ONDESTORY_NOTIFICATION = 3;

	/**
	 * Set at the end of onCreate and read by the static paths that need a Context, such as the
	 * clipboard case in the handler and cleanAllNotification.
	 */
	public static MainActivity mInstance = null;

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.d(TAG, "This device is not supported.");
				finish();
			}
			// Returns false both when a dialog is shown and when the activity is finishing, so
			// onCreate skips GCM registration in either case.
			return false;
		}
		return true;
	}

	/**
	 * Only stores the text; the next onPause passes it to PushHelpService.
	 */
	public  void pushAllServiceNotifytion(String val)
	{
		Log.d("ddd","lns pushAllServiceNotifytion-------------" + val);
		m_notiString = val;
	}

	public String m_notiString = "";
	/**
	 * Starts PushHelpService with an intent whose pushBundle extra holds the stored m_notiString
	 * under the key notyfiinfo.
	 */
	public void startPushHelpState(String info,int state)
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("notyfiinfo",m_notiString);
		intent.putExtra("pushBundle",bundle);
		intent.setClass(this,PushHelpService.class);
		startService(intent);
	}

	public void cleanAllNotification()
	{
		// Needs mInstance, so onCreate must have run; cancelAll removes every notification this
		// app has posted.
		NotificationManager mNotificationManager = (NotificationManager)mInstance.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		Log.d("ddd","lcs -----clear all notifycations");
	}
}
