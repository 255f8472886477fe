/*
 * Bridges the app to the AdColony SDK for video ads where the user earns a reward (V4VC). A lazily
 * created singleton reads the app id and a zone table from FireflyPreferences. The zone table's
 * entry 0 is a string of per-zone enable flags, and entries 1 onward have the form
 * "zoneId|amount|name". A V4VC show first places an order on the billing server through
 * AsyncTaskOrderPlace, keeping the caller's options in mAdOptions so that
 * OnAdColonyV4VCAdOrderSuccess can build and show the ad. SDK callbacks are logged and forwarded
 * to listeners the app can register.
 */
package com.galvabex.android.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.galvabex.android.sdk.android.JsonUtils;
import com.galvabex.android.sdk.android.StringUtils;
import com.galvabex.android.sdk.internal.Config;
import com.galvabex.android.sdk.internal.MonetType;
import com.galvabex.android.sdk.model.User;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MonetizationManager implements AdColonyV4VCListener, AdColonyAdAvailabilityListener, AdColonyAdListener {

	private static final String TAG = "MonetizationManager";

	/**
	 * Shared instance; getInstance creates it on the first call and repoints its Activity on every
	 * later call.
	 */
	static MonetizationManager mMonetizationManager;
	String[] mAdcolonyImports={
		"com.jirbo.adcolony.AdColony",
		"com.jirbo.adcolony.AdColonyAd",
		"com.jirbo.adcolony.AdColonyV4VCAd",
		"com.jirbo.adcolony.AdColonyV4VCReward",
		"com.jirbo.adcolony.AdColonyVideoAd",
		"com.jirbo.adcolony.AdColonyAdAvailabilityListener",
		"com.jirbo.adcolony.AdColonyAdListener",
		"com.jirbo.adcolony.AdColonyV4VCListener"
	};

	String mAdcolonyAppId;
	/**
	 * Holds the raw table from config; zone i lives at index i+1, so there are length-1 zones.
	 */
	String[] mAdcolonyV4VCAdZones = {};//[0]enable index, [i+1]zone id content |amount|name
	/**
	 * Ids of the enabled zones only, built once in the constructor and handed to
	 * AdColony.configure in initAdColony.
	 */
	List<String> mAdcolonyV4VCAdZonesIDs=new ArrayList<String>();

	// [0] confirmation dialog, [1] results dialog, [2] zone index
	Object[] mAdOptions = {};
	boolean isAdcolonyAdAvailable = false;
	AdColonyV4VCListener adColonyV4VCListener;
	AdColonyAdAvailabilityListener adColonyAdAvailabilityListener;
	AdColonyAdListener adColonyAdListener;

	/**
	 * Logs every call routed through a proxy and always returns null. For onFinishedTracking it
	 * reads the activity kind from args[0] through reflection on com.adjust.sdk.ResponseData, so
	 * that class needs to be present at runtime only.
	 */
	InvocationHandler invocationHandler = new InvocationHandler() {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			PassportLog.debug(TAG, "InvocationHandler.invoke(proxy, "+method+", "+Arrays.toString(args)+")");
			if (method.getName().equals("onFinishedTracking")) {
				Class<?> cls = Class.forName("com.adjust.sdk.ResponseData");
				Object atyKind = cls.getDeclaredMethod("getActivityKind").invoke(args[0]);
				String atyKindString = "" + cls.getDeclaredMethod("getActivityKindString").invoke(args[0]);
				PassportLog.debug(TAG, "AtyKind:"+atyKind+", AtyKindString:"+atyKindString);
			}
			return null;
		}
	};

	Activity mActivity;

	AdColonyV4VCAd mV4vc_ad;

	public static MonetizationManager getInstance(Activity activity) {
		PassportLog.debug(TAG, "MonetizationManager.getInstance(activity:"+activity+")!");
		// A singleton that already exists keeps its config but is moved to the latest Activity,
		// which later ad and order calls use.
		if(mMonetizationManager != null) mMonetizationManager.mActivity = activity;
		return mMonetizationManager != null ? mMonetizationManager : (mMonetizationManager = new MonetizationManager(activity));
	}

	static FireflyPreferences mConfig;

	MonetizationManager(Activity activity){
		mActivity = activity;
		try {
			mConfig=FireflyPreferences.single(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mAdcolonyAppId=mConfig.getAdColonyAppId();
		mAdcolonyV4VCAdZones=mConfig.getAdColonyV4VCAdZones();
		

		// Example: zones {"101","a|5|Gold","b|5|Gold","c|1|Gem"} has flags "101", so only "a" and
		// "c" are collected.
		for(int ai=0;ai<mAdcolonyV4VCAdZones.length-1;ai++){
			if(isV4VCAdZoneEnabled(ai))
				mAdcolonyV4VCAdZonesIDs.add(getV4VCAdZoneId(ai));
		}
		
	}

	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
		PassportLog.debug(TAG, "onAdColonyAdAttemptFinished");
		PassportLog.debug(TAG, "ad.shown:"+ad.shown());
		PassportLog.debug(TAG, "ad.notShown:"+ad.notShown());
		PassportLog.debug(TAG, "ad.skipped:"+ad.skipped());
		PassportLog.debug(TAG, "ad.canceled:"+ad.canceled());
		PassportLog.debug(TAG, "ad.noFill:"+ad.noFill());
		if(adColonyAdListener != null){
			adColonyAdListener.onAdColonyAdAttemptFinished(ad);
		}
	}

	@Override
	public void onAdColonyAdAvailabilityChange(boolean available,
			String zone_id) {
		isAdcolonyAdAvailable = available;
		PassportLog.debug(TAG,"onAdColonyAdAvailabilityChange available="+available+",zone_id="+zone_id);
		// Stays -1 when the zone id matches no configured zone; if several zones match, the last
		// one wins.
		int index=-1;
		for(int zi=0;zi<mAdcolonyV4VCAdZones.length-1;zi++){
			if(zone_id.equals(getV4VCAdZoneId(zi))) index=zi;
		}
		String ai=String.valueOf(index);
		if(adColonyAdAvailabilityListener!=null){
			// Listeners get the zone's index as a string, for example "0", instead of the AdColony
			// zone id.
			adColonyAdAvailabilityListener.onAdColonyAdAvailabilityChange(available,ai);
		}
	}

	@Override
	public void onAdColonyAdStarted(AdColonyAd ad) {
		PassportLog.debug(TAG, "onAdColonyAdStarted");
		if(adColonyAdListener != null){
			adColonyAdListener.onAdColonyAdStarted(ad);
		}
	}

	/**
	 * Reads mAdOptions as [0] confirmation dialog, [1] results dialog, [2] zone index. These are
	 * the options stored by showAdColonyV4VCAd, so that call has to come first. A missing or
	 * mistyped option falls back to zone 0 or to no dialog, because each read is wrapped on its
	 * own.
	 */
	void OnAdColonyV4VCAdOrderSuccess(String gName, String gameRoleId, String extra){
	    int index=0;
	    try{
	        index=(Integer)mAdOptions[2];
	    }catch(Exception e){}
		mV4vc_ad = new AdColonyV4VCAd(getV4VCAdZoneId(index)).withListener(this);
		try{
		    if((Boolean)mAdOptions[0])
			mV4vc_ad = mV4vc_ad.withConfirmationDialog();
		}catch(Exception e){}
		try{
		    if((Boolean)mAdOptions[1])
			mV4vc_ad = mV4vc_ad.withResultsDialog();
		}catch(Exception e){}
		PassportLog.debug(TAG, "v4vc_ad.isReady(): "+mV4vc_ad.isReady());
		PassportLog.debug(TAG, "Available views: "+mV4vc_ad.getAvailableViews());
		PassportLog.debug(TAG, "v4vc_ad.iapProductID(): "+mV4vc_ad.iapProductID());
		mV4vc_ad.show();
	}

	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
		PassportLog.debug(TAG,
				"onAdColonyV4VCReward reward.success:"+reward.success()+" amount:"+reward.amount()+" name:"+reward.name());
		// Only logged and forwarded here; the reward result itself is not acted on in this class.
		reward.success();
		if(adColonyV4VCListener!=null){
			adColonyV4VCListener.onAdColonyV4VCReward(reward);
		}
	}

	public void onPause() {
		AdColony.pause();
	}

	public void onResume(Activity mainActivity) {
		AdColony.resume(mainActivity);
	}

	/**
	 * Must run before any ad is shown. It registers this object for V4VC and availability
	 * callbacks, and it sends the current user's ppid as the custom id, so User.current has to be
	 * set already.
	 */
	void initAdColony(){

		if (!mConfig.isAdcolonyEnabled()) {
			PassportLog.debug(TAG, "Warning: Error init AdColony SDK, please check config file or build path!");
		} else {
			String[] zoneIDs=mAdcolonyV4VCAdZonesIDs.toArray(new String[mAdcolonyV4VCAdZonesIDs.size()]);
			AdColony.setCustomID(User.current.getPpid());
			AdColony.configure(mActivity, "version:1.0,store:google",
					mAdcolonyAppId, zoneIDs);
			AdColony.addV4VCListener(this);
			AdColony.addAdAvailabilityListener(this);
			onResume(mActivity);

		}
	}

	void showAdColonyInstantFeedAd(){

	}

	void showAdColonyV4VCAd(String gName, String gameRoleId, String extra,Object... objects){
		PassportLog.debug(TAG,"showAdColonyV4VCAd(serverId="+gName+",gameRoleId="+gameRoleId+",extraData="+extra+",objects...="+objects+")");
		try{

			JSONObject order = new JSONObject();
			order.putOpt("gName", mConfig.optString(Config.APP_ID));
			// The payid is fixed and the money is 0, so the server records an unpaid ad order tied
			// to the role and server.
			order.putOpt("payid", 11);
			order.putOpt("uID", gameRoleId);
			order.putOpt("source", User.current.getPpid());
			order.putOpt("currency", "");
			order.putOpt("money", 0);
			order.putOpt("cparam", extra);
			order.putOpt("serverCode", gName);

			String url = mConfig.optString(Config.BILL_BASE_URI);
			String data = JsonUtils.getRequestJSON("ADorderService",order).toString();
			// Stored before the async task starts, so the success path can still find the dialog
			// and zone options after the request returns.
			mAdOptions=objects;
			// Each call builds a new cached thread pool to run the order request; gName,
			// gameRoleId and extra are passed along after the url and data.
			new AsyncTaskOrderPlace(mActivity,this).executeOnExecutor(
				Executors.newCachedThreadPool(),
					url,
					data,
					gName,
					gameRoleId,
					extra
					);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void showAdColonyVideoAd(){
	}
	
	/**
	 * Does nothing when bundle is null. The three bundle values are passed in the same order that
	 * mAdOptions expects; both dialogs default to true and the zone index defaults to 0.
	 */
	public void doShow(String gName, String gameRoleId, String extra,MonetType type,Bundle bundle) {
		if(bundle!=null){
			boolean option1=bundle.getBoolean("withConfirmationDialog",true);
			boolean option2=bundle.getBoolean("withResultsDialog",true);
			int zoneIndex=bundle.getInt("whichAdIndex",0);
			showMonet(gName, gameRoleId, extra,type,option1,option2,zoneIndex);
		}
	};
	
	public void showMonet(JSONObject jsonObject) {

	}

	public void showMonet(String gName, String gameRoleId, String extra,MonetType type, Object... options) {

			switch (type) {
				case AdColony_VideoAd:
					showAdColonyVideoAd();
					break;
				case AdColony_V4VCAd:
				    try{
				    	// Expects options[2] to be an Integer zone index. A short or mistyped
				    	// options array, or a disabled zone, means nothing is shown and no error
				    	// is reported.
				    	if(isV4VCAdZoneEnabled((Integer)options[2]))
							showAdColonyV4VCAd(gName, gameRoleId, extra,options);
				    }catch(Exception e){}
					break;
				case AdColony_InstantFeedAd:
					showAdColonyInstantFeedAd();
					break;
				default:
					break;
			}

	}

	String getV4VCAdZoneId(int index) {
		String s=null;
		try{
			s=mAdcolonyV4VCAdZones[index+1];
			// "a|5|Gold" gives "a", and a value with no '|' is returned whole; an index out of
			// range gives null.
			if(s.contains("|")){s=s.split("\\|")[0];}
		}catch(Exception e){}
		return s;
	}

	String getV4VCAdZoneRewardName(int index) {
		String s=null;
		try{
			String zone=mAdcolonyV4VCAdZones[index+1];
			if(zone.contains("|")){
				// Only entries containing '|' carry a name: "a|5|Gold" gives "Gold", while "a" or
				// "a|5" give null.
				s=zone.split("\\|")[2];
			}
		}catch(Exception e){}
		return s;
	}

	int getV4VCAdZoneRewardAmount(int index) {
		int a=0;
		try{
			String s=mAdcolonyV4VCAdZones[index+1];
			if(s.contains("|")){
				// "a|5|Gold" gives 5. A missing or non-numeric amount gives 0.
				a=Integer.parseInt(s.split("\\|")[1]);
			}
		}catch(Exception e){}
		return a;
	}

	boolean isV4VCAdZoneEnabled(int index) {
		boolean b=true;
		// Flags "101" give false for index 1. Index 3, an empty flag string or an empty table all
		// land in the catch and count as enabled.
		try{b=mAdcolonyV4VCAdZones[0].charAt(index)=='1';}catch(Exception e){}
		return b;
	}
	
	public boolean isAdcolonyAdAvailable() {
		return isAdcolonyAdAvailable;
	}

	public int getAdcolonyAvailableViews() {
		return getAdcolonyAvailableViews(0);
	}
	public int getAdcolonyAvailableViews(int index) {
		return new AdColonyV4VCAd(getV4VCAdZoneId(index)).getAvailableViews();
	}

	public int getAdcolonyRewardAmount() {
		return getAdcolonyRewardAmount(0);
	}
	public int getAdcolonyRewardAmount(int index) {
		int i=-1;
	    try{
	        // -1 is kept when the SDK call throws; then, and also when the SDK returns -1, the
	        // configured amount from the table is used. Any other SDK value, 0 included, is
	        // returned unchanged.
	        i=new AdColonyV4VCAd(getV4VCAdZoneId(index)).getRewardAmount();
	    }catch(Exception e){}
		if(i==-1) i=getV4VCAdZoneRewardAmount(index);

		return i;
	}

	public String getAdcolonyRewardName() {
		return getAdcolonyRewardName(0);
	}
	public String getAdcolonyRewardName(int index) {
		String s=null;
	    try{
	        s=new AdColonyV4VCAd(getV4VCAdZoneId(index)).getRewardName();
	    }catch(Exception e){}

		// The configured name is used when the SDK throws or returns an empty name, and it is
		// itself null when the zone entry has no '|'.
		if(StringUtils.isEmpty(s)) s=getV4VCAdZoneRewardName(index);
		return s;

	}

	public void setAdColonyV4VCListener(AdColonyV4VCListener adColonyV4VCListener) {
		this.adColonyV4VCListener = adColonyV4VCListener;
	}

	public void setAdColonyAdAvailabilityListener(
			AdColonyAdAvailabilityListener adColonyAdAvailabilityListener) {
		this.adColonyAdAvailabilityListener = adColonyAdAvailabilityListener;
	}

	public void setAdColonyAdListener(AdColonyAdListener adColonyAdListener) {
		this.adColonyAdListener = adColonyAdListener;
	}

	
  User loadAccount(){
    User user=null;
    try{
			// Returns null when the stored default account is missing or cannot be parsed.
			user=User.parseUser(mConfig.optString(Config.DEFAULT_ACCOUNT));
    }catch(Exception e){}
    return user;
  }	
}
