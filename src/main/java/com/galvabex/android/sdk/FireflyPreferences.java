/*
 * Holds SDK configuration as one JSON object and answers feature switches and third-party keys
 * from it. Most services are stored as a JSON array whose element 0 is a string of '0'/'1' flag
 * characters and whose later elements hold ids, keys or ';'-separated lists; getters read these by
 * position and fall back to a flat key, a manifest meta-data value or a fixed default when the
 * array, element or character is missing. Changes made through put or setGooglePlayGameEnabled
 * last only once commit rewrites the config file under the app's files directory.
 */
package com.galvabex.android.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.galvabex.android.sdk.android.StringUtils;
import com.galvabex.android.sdk.internal.Config;
import com.galvabex.android.sdk.internal.Http;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FireflyPreferences {
	
	/**
	 * Public and mutable; it starts empty, so the getters fall back to their defaults until a
	 * caller fills it.
	 */
	public JSONObject config = new JSONObject();
	
	private static FireflyPreferences pthis = null;
	private Context context;
	
	public FireflyPreferences(Context context) {
		this.context = context;
	}
	/**
	 * Lazily creates one shared instance; the context of the first call is kept and later contexts
	 * are ignored.
	 */
	public static FireflyPreferences single(Context context) throws Exception {
		if (pthis == null) {
			pthis = new FireflyPreferences(context);
		}
		return pthis;
	}
	public void commit() throws Exception{
		// The whole object is serialized on each call, so commit must follow put for a change to
		// survive.
		File f = new File(context.getFilesDir()+"/galvabex/config");
		if(f.exists())
			f.delete();
		
		Http.writeFile(f, config.toString());
	}
	
	
	public String getAdColonyAppId(){
		String tmp = "";
		try {
			// optJSONArray returns null when the key is absent, so the NullPointerException is
			// caught here like a missing element and the flat key is tried next.
			tmp = optJSONArray(Config.ADCOLONY).getString(1);
		} catch (Exception e) {
		}
		if(StringUtils.isEmpty(tmp)){
			tmp = optString(Config.ADCOLONY_APP_ID);
		}
		return tmp;
	}
	
	public String[] getAdColonyV4VCAdZones(){
		String[] arrayOfString = new String[0];
		try {
			// Zones in the array form are ';'-separated with no empty leading entry, unlike the
			// flat-key fallback below.
			arrayOfString = optJSONArray(Config.ADCOLONY).getString(2).split(";");
		} catch (Exception e) {
			try {
				String str = optString(Config.ADCOLONY_ZONE_IDS);
				str = "," + str;
				// The leading comma makes the first element empty: "z1,z2" becomes ["", "z1",
				// "z2"], while an empty value gives an empty array.
				arrayOfString = str.split(",");
			} catch (Exception localException) {
			}
		}
		return arrayOfString;
	}
	
	public String getAdjustAppToken(){
		String token = "";
		try {
			token = optJSONArray(Config.ADJUST).getString(1);
		} catch (Exception e) {
			try {
				// The manifest meta-data is read only when reading the array throws; an array
				// holding an empty token still returns an empty string.
				token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("AdjustAppToken");
			} catch (Exception localException) {
			}
		}
		return token;
	}
	
	public String getAdjustEnvironment(){
		// Kept only when both the array read and the manifest read throw.
		String environment = "sandbox";
		try {
			environment = optJSONArray(Config.ADJUST).getString(2);
		} catch (Exception e) {
			try {
				environment = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("AdjustEnvironment");
			} catch (Exception localException) {
			}
		}
		return environment;
	}
	
	public String[] getAdjustEventTokens(){
		String[] arrayOfString = new String[0];
		try {
			arrayOfString = optJSONArray(Config.ADJUST).getString(3).split(";");
		} catch (Exception e) {
			try {
				String str = optString(Config.ADJUST_EVENTTOKENS);
				str = "," + str;
				arrayOfString = str.split(",");
			} catch (Exception localException) {
			}
		}
		return arrayOfString;
	}
	
	public String getAppCDNPath(){
		String tmp = optString(Config.APP_CDN_PATH);
		if(StringUtils.isEmpty(tmp)){
			tmp = "http://www.gamestudio.example/images/";
		}
		return tmp;
	}
	
	public String getChartboostAppId(){
		String tmp = "";
		try {
			tmp = optJSONArray(Config.CHARTBOOST).getString(1);
		} catch (Exception e) {
		}
		return tmp;
	}
	
	public String getChartboostAppSignature(){
		String tmp = "";
		try {
			tmp = optJSONArray(Config.CHARTBOOST).getString(2);
		} catch (Exception e) {
		}
		return tmp;
	}
	
	public String getFacebookAppId(){
		String tmp = "";
		try {
			tmp = optJSONArray(Config.FACEBOOK).getString(1);
		} catch (Exception e) {
		}
		if(StringUtils.isEmpty(tmp)){
			tmp = optString(Config.FACEBOOK_APP_ID);
		}
		return tmp;
	}
	
	public String getFacebookAppLink(){
		String tmp = "";
		try {
			tmp = optJSONArray(Config.FACEBOOK).getString(2);
		} catch (Exception e) {
		}
		if(StringUtils.isEmpty(tmp)){
			tmp = "http://www.gamestudio.example/";
		}
		return tmp;
	}
	
	public String getFlurryApiKey(){
		String tmp = "";
		try {
			tmp = optJSONArray(Config.FLURRY).getString(1);
		} catch (Exception e) {
		}
		if(StringUtils.isEmpty(tmp)){
			tmp = optString(Config.FLURRY_API_KEY);
		}
		return tmp;
	}
	
	public String getGooglePlayIABRSAKey(){
		String tmp = "";
		try {
			tmp = optJSONArray(Config.GOOGLE).getString(1);
		} catch (Exception e) {
		}
		if(StringUtils.isEmpty(tmp)){
			tmp = optString(Config.GOOGLE_PLAY_IAB_KEY);
		}
		return tmp;
	}
	
	public String getInMobiPropertyId(){
		String tmp = "";
		try {
			tmp = optJSONArray(Config.INMOBI).getString(1);
		} catch (Exception e) {
		}
		return tmp;
	}
	
	public JSONObject getSharedPreferences(){
		return config;
	}
	
	public String getTapjoyAppId(){
		String tmp = "";
		try {
			tmp = optJSONArray(Config.TAPJOY).getString(1);
		} catch (Exception e) {
		}
		return tmp;
	}
	
	
	public String getTapjoyAppSecretKey(){
		String tmp = "";
		try {
			tmp = optJSONArray(Config.TAPJOY).getString(2);
		} catch (Exception e) {
		}
		return tmp;
	}
	
	public String[] getTapjoyPPEIDs(){
		String[] arrayOfString = new String[0];
		try {
			// No fallback: a missing array or element yields an empty array.
			arrayOfString = optJSONArray(Config.TAPJOY).getString(3).split(";");
		} catch (Exception e) {
		}
		return arrayOfString;
	}
	
	
	public boolean isAdcolonyEnabled(){
		boolean res = true;
		try {
			// Flag example: an element 0 of "10" makes isAdcolonyEnabled true and
			// isAdcolonyZoneEnabled false; a missing array, element or character leaves the
			// default true.
			res = optJSONArray(Config.ADCOLONY).getString(0).charAt(0) == '1' ? true : false;
		} catch (Exception e) {
		}
		return res;
	}
	
	public boolean isAdcolonyZoneEnabled(){
		boolean res = true;
		try {
			res = optJSONArray(Config.ADCOLONY).getString(0).charAt(1) == '1' ? true : false;
		} catch (Exception e) {
		}
		return res;
	}
	
	public boolean isAdjustEnabled(){
		boolean res = true;
		try {
			res = optJSONArray(Config.ADJUST).getString(0).charAt(0) == '1' ? true : false;
		} catch (Exception e) {
		}
		return res;
	}
	
	public boolean isAdjustEventsEnabled(){
		boolean res = true;
		try {
			res = optJSONArray(Config.ADJUST).getString(0).charAt(1) == '1' ? true : false;
		} catch (Exception e) {
		}
		return res;
	}
	
	public boolean isChartboostEnabled(){
		boolean res = true;
		try {
			res = optJSONArray(Config.CHARTBOOST).getString(0).charAt(0) == '1' ? true : false;
		} catch (Exception e) {
		}
		return res;
	}
	
	public boolean isDebug(){
		// Debug defaults to on when MODE_DEBUG is absent from config.
		return optBoolean(Config.MODE_DEBUG, true);
	}
	
	public boolean isFacebookAppEventEnabled(){
		boolean res = true;
		try {
			res = optJSONArray(Config.FACEBOOK).getString(0).charAt(1) == '1' ? true : false;
		} catch (Exception e) {
		}
		return res;
	}
	
	public boolean isFacebookLoginEnabled(){
		boolean res = true;
		try {
			res = optJSONArray(Config.FACEBOOK).getString(0).charAt(0) == '1' ? true : false;
		} catch (Exception e) {
		}
		return res;
	}
	
	public boolean isFacebookShareEnabled(){
		boolean res = true;
		try {
			res = optJSONArray(Config.FACEBOOK).getString(0).charAt(2) == '1' ? true : false;
		} catch (Exception e) {
		}
		return res;
	}
	
	public boolean isFlurryEnabled(){
		boolean res = true;
		try {
			res = optJSONArray(Config.FLURRY).getString(0).charAt(0) == '1' ? true : false;
		} catch (Exception e) {
		}
		return res;
	}
	
	public boolean isGoogleLoginEnabled(){
		boolean res = true;
		try {
			res = optJSONArray(Config.GOOGLE).getString(0).charAt(0) == '1' ? true : false;
		} catch (Exception e) {
		}
		return res;
	}
	
	public boolean isGooglePlayGameEnabled(){
		// Unlike the other switches, Play Games defaults to off when the flag character is
		// missing.
		boolean res = false;
		try {
			// Position 2 is the same character setGooglePlayGameEnabled rewrites; for "110", login
			// and IAB are on and Play Games is off.
			res = optJSONArray(Config.GOOGLE).getString(0).charAt(2) == '1' ? true : false;
		} catch (Exception e) {
		}
		return res;
	}
	
	public boolean isGooglePlayIABEnabled(){
		boolean res = true;
		try {
			res = optJSONArray(Config.GOOGLE).getString(0).charAt(1) == '1' ? true : false;
		} catch (Exception e) {
		}
		return res;
	}
	
	public boolean isInMobiEnabled(){
		boolean res = true;
		try {
			res = optJSONArray(Config.INMOBI).getString(0).charAt(0) == '1' ? true : false;
		} catch (Exception e) {
		}
		return res;
	}
	
	public boolean isTapjoyEnabled(){
		boolean res = true;
		try {
			res = optJSONArray(Config.TAPJOY).getString(0).charAt(0) == '1' ? true : false;
		} catch (Exception e) {
		}
		return res;
	}
	
	public boolean isTapjoyPPEEnabled(){
		boolean res = true;
		try {
			res = optJSONArray(Config.TAPJOY).getString(0).charAt(1) == '1' ? true : false;
		} catch (Exception e) {
		}
		return res;
	}

	
	public Object opt(Config name) {
		return config.opt(name.toString());
	}

	public boolean optBoolean(Config name) {
		return config.optBoolean(name.toString());
	}

	public boolean optBoolean(Config name, Boolean bool) {
		// The caller's default applies only when the key is absent; a present value of another
		// type is coerced by JSONObject, so a string "yes" gives false, not the default.
		if (config.opt(name.toString()) != null) {
			return config.optBoolean(name.toString());
		}
		return bool.booleanValue();
	}

	public Double optDouble(Config name) {
		return config.optDouble(name.toString());
	}

	public Double optDouble(Config name, Double num) {
		if (config.opt(name.toString()) != null) {
			return config.optDouble(name.toString());
		}
		return num;
	}

	public int optInt(Config name) {
		return config.optInt(name.toString());
	}

	public int optInt(Config name, int integer) {
		// Same presence rule as optBoolean: a present non-numeric value yields 0 rather than the
		// given default.
		if (config.opt(name.toString()) != null) {
			return config.optInt(name.toString());
		}
		return integer;
	}

	public JSONArray optJSONArray(Config name) {
		return config.optJSONArray(name.toString());
	}

	public JSONArray optJSONArray(Config name, Object obj) {
		return config.optJSONArray(name.toString());
	}

	public JSONObject optJSONObject(Config name) {
		return config.optJSONObject(name.toString());
	}

	public JSONObject optJSONObject(Config name, Object obj) {
		return config.optJSONObject(name.toString());
	}

	public Long optLong(Config name) {
		return config.optLong(name.toString());
	}

	public Long optLong(Config name, long lon) {
		if (config.opt(name.toString()) != null) {
			return config.optLong(name.toString());
		}
		return Long.valueOf(lon);
	}

	public Object optObject(Config name, Object t) {
		Object v = config.opt(name.toString());
		// Returns t only when the key is absent; a present value of any type is returned as is.
		return v != null ? v : t;
	}

	public String optString(Config name) {
		return config.optString(name.toString());
	}

	public String optString(Config name, String str) {
		if (config.opt(name.toString()) != null) {
			return config.optString(name.toString());
		}
		return str;
	}
	
	public void put(Config name, Object obj) {
		try {
			// Errors are only printed; the change stays in memory until commit is called.
			config.put(name.name(), obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setGooglePlayGameEnabled(boolean enabled){
		// The local variable shadows the config field; it is the Google array, edited in place.
		JSONArray config = optJSONArray(Config.GOOGLE);
		try {
			if(config != null){
				// The flag string needs at least three characters; a shorter one throws, the
				// exception is swallowed and nothing is changed or saved.
				char[] bytes = config.getString(0).toCharArray();
				if(enabled){
					bytes[2] = '1';
				} else {
					bytes[2] = '0';
				}
				// Writing element 0 mutates the array already held in config, so the in-memory
				// change stays even if commit fails.
				config.put(0,new String(bytes));
				put(Config.GOOGLE, config);
				commit();
			}
		} catch (Exception e) {
		}
	}
	
}
