/*
 * A singleton that initializes up to six third-party analytics and ad libraries (Adjust, Facebook
 * app events, Chartboost, InMobi, Tapjoy and Flurry) from a shared config, then forwards lifecycle
 * callbacks and game events to them. Each library is started only when its config flag is on.
 * Chartboost is called directly. The others are loaded by class name and called through
 * reflection, so a library absent from the build leaves its Class field null, and the matching
 * isXInBuildPath check then skips it later. track fans each AnalysisType out to Adjust through an
 * event-token index and to Flurry and Facebook by enum name. Adjust attribution and Tapjoy connect
 * callbacks reach one dynamic proxy, which only logs them.
 */
package com.galvabex.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.galvabex.android.sdk.android.StringUtils;
import com.galvabex.android.sdk.internal.AnalysisType;
import com.galvabex.android.sdk.internal.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsManager {
	private static final String TAG = "AnalyticsManager";
	/**
	 * Created lazily by getInstance and then reused, so it stays bound to the Activity passed on
	 * the first call even when later calls pass a different one.
	 */
	static AnalyticsManager mAnalyticsManager;
	/**
	 * Loaded in the constructor and read by almost every method, so those methods assume an
	 * instance has already been constructed.
	 */
	static FireflyPreferences mConfig;
	// interfaces Proxy
	Object mInterfacesProxy;

	/**
	 * Built by the static newLogger call in the constructor and used as the receiver for instance
	 * calls to logEvent and logPurchase. It stays null when Facebook is disabled or its init
	 * throws.
	 */
	Object mFacebookAppEventsLogger;
	// /facebook method
	Class<?> AppEventsLoggerC;
	// /adjust
	Class<?> AdjustC;
	/**
	 * Like AdjustC, these handles are loaded by position from mAdjustImports.
	 */
	Class<?> AdjustConfigC;
	Class<?> OnAttributionChangedListenerC;
	Class<?> AdjustEventC;

	/**
	 * InMobi's log-level enum, passed to Enum.valueOf with "VERBOSE" when debug is on.
	 */
	Class<? extends Enum> LOG_LEVELC;
	/**
	 * Adjust's log-level enum. It is loaded only in debug mode, so it stays null otherwise.
	 */
	Class<? extends Enum> LogLevelC;

	// tapjoy
	Class<?> TapjoyConnectC;
	/**
	 * Also loaded in the Tapjoy block. The notifier interface is added to the proxy so the proxy
	 * can be passed as the connect callback.
	 */
	Class<?> TapjoyConnectFlagC;
	Class<?> TapjoyConnectNotifierC;

	// /inmobi
	Class<?> InMobiC;

	// /flurry
	Class<?> FlurryAgentC;

	/**
	 * Logs every Chartboost callback. Each should* method returns true, so Chartboost is allowed
	 * to request and show every interstitial, rewarded video and more-apps screen. Load failures
	 * and failed click records also show a short Toast on mActivity.
	 */
	private ChartboostDelegate delegate = new ChartboostDelegate() {

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {

            Log.i(TAG, String.format("SHOULD DISPLAY REWARDED VIDEO: '%s'", (location == null) ? "null" : location));
            // Returning false here would stop Chartboost from showing the rewarded video.
            return (true);
        }

        @Override
        public void didCacheRewardedVideo(String location) {

            Log.i(TAG, String.format("DID CACHE REWARDED VIDEO: '%s'", (location == null) ? "null" : location));
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {

            Log.i(TAG, String.format("DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s", (location != null ? location : "null"), error.name()));
            // mActivity is the Activity captured by the constructor, so the Toast appears on that
            // Activity's context.
            Toast.makeText(mActivity, String.format("DID FAIL TO LOAD REWARDED VIDEO '%s' because %s", location, error.name()), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void didDismissRewardedVideo(String location) {

            Log.i(TAG, String.format("DID DISMISS REWARDED VIDEO '%s'", (location == null) ? "null" : location));
        }

        @Override
        public void didCloseRewardedVideo(String location) {

            Log.i(TAG, String.format("DID CLOSE REWARDED VIDEO '%s'", (location == null) ? "null" : location));
        }

        @Override
        public void didClickRewardedVideo(String location) {

            Log.i(TAG, String.format("DID CLICK REWARDED VIDEO '%s'", (location == null) ? "null" : location));
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {

            Log.i(TAG, String.format("DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d", (location == null) ? "null" : location, reward));
        }

        @Override
        public void didDisplayRewardedVideo(String location) {

            Log.i(TAG, String.format("DID DISPLAY REWARDED VIDEO '%s' FOR REWARD", location));
        }

        @Override
        public void willDisplayVideo(String location) {

            Log.i(TAG, String.format("WILL DISPLAY VIDEO '%s", location));
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {

            Log.i(TAG, "SHOULD REQUEST INTERSTITIAL '" + (location == null ? "null" : location));
            // Returning true allows Chartboost to fetch the interstitial for this location.
            return true;
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {

            Log.i(TAG, "SHOULD DISPLAY INTERSTITIAL '" + (location == null ? "null" : location));
            return true;
        }

        @Override
        public void didCacheInterstitial(String location) {

            Log.i(TAG, "DID CACHE INTERSTITIAL '" + (location == null ? "null" : location));
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {

            Log.i(TAG, "DID FAIL TO LOAD INTERSTITIAL '" + (location != null ? location : "null") + " Error: " + error.name());
            // Shows the failure reason to the user as well as logging it.
            Toast.makeText(mActivity, "INTERSTITIAL '" + location + "' REQUEST FAILED - " + error.name(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void didDismissInterstitial(String location) {

            Log.i(TAG, "DID DISMISS INTERSTITIAL: " + (location == null ? "null" : location));
        }

        @Override
        public void didCloseInterstitial(String location) {

            Log.i(TAG, "DID CLOSE INTERSTITIAL: " + (location == null ? "null" : location));
        }

        @Override
        public void didClickInterstitial(String location) {

            Log.i(TAG, "DID CLICK INTERSTITIAL: " + (location == null ? "null" : location));
        }

        @Override
        public void didDisplayInterstitial(String location) {

            Log.i(TAG, "DID DISPLAY INTERSTITIAL: " + (location == null ? "null" : location));
        }

        // More Apps

        @Override
        public boolean shouldRequestMoreApps(String location) {

            Log.i(TAG, "SHOULD REQUEST MORE APPS: " + (location == null ? "null" : location));
            // Returning true allows the more-apps page to be requested.
            return true;
        }

        @Override
        public boolean shouldDisplayMoreApps(String location) {

            Log.i(TAG, "SHOULD DISPLAY MORE APPS: " + (location == null ? "null" : location));
            return true;
        }

        @Override
        public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {

            Log.i(TAG, "DID FAIL TO LOAD MOREAPPS " + (location == null ? "null" : location) + " Error: " + error.name());
            // The Toast shows only the error name, not the location.
            Toast.makeText(mActivity, "MORE APPS REQUEST FAILED - " + error.name(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void didCacheMoreApps(String location) {

            Log.i(TAG, "DID CACHE MORE APPS: " + (location == null ? "null" : location));
        }

        @Override
        public void didDismissMoreApps(String location) {

            Log.i(TAG, "DID DISMISS MORE APPS " + (location == null ? "null" : location));
        }

        @Override
        public void didCloseMoreApps(String location) {

            Log.i(TAG, "DID CLOSE MORE APPS: " + (location == null ? "null" : location));
        }

        @Override
        public void didClickMoreApps(String location) {

            Log.i(TAG, "DID CLICK MORE APPS: " + (location == null ? "null" : location));
        }

        @Override
        public void didDisplayMoreApps(String location) {

            Log.i(TAG, "DID DISPLAY MORE APPS: " + (location == null ? "null" : location));
        }

        @Override
        public void didFailToRecordClick(String location, CBError.CBClickError error) {

            Log.i(TAG, "DID FAILED TO RECORD CLICK " + (location != null ? location : "null") + ", error: " + error.name());
            // This failure is reported both in the log and as a Toast.
            Toast.makeText(mActivity, "FAILED TO RECORD CLICK " + (location == null ? "null" : location) + ", error: " + error.name(), Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * The Activity given to the constructor. It is the Context for every library init call and for
     * the delegate's Toasts.
     */
    Activity mActivity;
    /**
     * Read from config when Adjust is enabled. Element 0 is a flag string and elements 1 to 8 are
     * per-event tokens. The empty default makes every length check in the track methods fail, so
     * the token stays null and the Adjust branch is skipped.
     */
    String[] mAdjustEventTokens = new String[]{};
    /**
     * The constructor reads these by index: 0 Adjust, 1 AdjustConfig, 2 LogLevel, 3 listener, 4
     * AdjustEvent. Reordering the entries would load the wrong class into each field.
     */
    String[] mAdjustImports = new String[]{
        "com.adjust.sdk.Adjust",
        "com.adjust.sdk.AdjustConfig",
        "com.adjust.sdk.LogLevel",
        "com.adjust.sdk.OnAttributionChangedListener",// 3
        "com.adjust.sdk.AdjustEvent"
    };
    /**
     * Loaded in order into TapjoyConnectC, TapjoyConnectFlagC and TapjoyConnectNotifierC.
     */
    String[] mTapjoyImports = new String[]{
        "com.tapjoy.TapjoyConnect",
        "com.tapjoy.TapjoyConnectFlag",
        "com.tapjoy.TapjoyConnectNotifier"
    };
    /**
     * Index 0 fills InMobiC and index 1 fills LOG_LEVELC.
     */
    String[] mInMobiImports = new String[]{
        "com.inmobi.commons.InMobi",
        "com.inmobi.commons.InMobi.LOG_LEVEL" // 1
    };
    /**
     * Its only entry fills FlurryAgentC.
     */
    String[] mFlurryImports = new String[]{
        "com.flurry.android.FlurryAgent"
    };
    /**
     * Its only entry fills AppEventsLoggerC.
     */
    String[] mFacebookImports = new String[]{
        "com.facebook.AppEventsLogger"
    };
    // /invodication
    InvocationHandler invocationHandler = new InvocationHandler() {

        // Receives every method call on mInterfacesProxy and picks a branch by method name,
        // ignoring case. Names that match no branch are only logged by the first statement. It
        // returns null, which fits the void callback methods handled here.
        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            PassportLog.debug(TAG,
                    "InvocationHandler.invoke(proxy, " + method + ", "
                    + Arrays.toString(args) + ")");

            // Adjust's tracking-finished callback. args[0] is read as a ResponseData, and its two
            // activity-kind getters are called reflectively just for logging.
            if (method.getName().equalsIgnoreCase("onFinishedTracking")) {
                Class responseDataClass = Class
                        .forName("com.adjust.sdk.ResponseData");
                Object atyKind = responseDataClass.getDeclaredMethod(
                        "getActivityKind").invoke(args[0]);
                String atyKindString = responseDataClass.getDeclaredMethod(
                        "getActivityKindString").invoke(args[0])
                        + "";
                PassportLog.debug(TAG, "AtyKind:" + atyKind
                        + ", AtyKindString:" + atyKindString);
            } else if (method.getName().equalsIgnoreCase("onAttributionChanged")) {
                // Dumps each declared field of the attribution object. setAccessible lets private
                // fields be read.
                Class attributionC = Class
                        .forName("com.adjust.sdk.AdjustAttribution");
                // getDeclaredFields covers only fields declared on this class itself, not
                // inherited ones.
                for (Field f : attributionC.getDeclaredFields()) {
                    f.setAccessible(true);
                    PassportLog.debug(TAG, "attribution." + f.getName() + "= "
                            + f.get(args[0]));
                }
            } else if (method.getName().equalsIgnoreCase("connectSuccess")) {
                // Tapjoy connect results are logged only. Nothing else waits on them.
                PassportLog.debug(TAG, "Tapjoy connect call successed.");
            } else if (method.getName().equalsIgnoreCase("connectFail")) {
                PassportLog.debug(TAG, "Tapjoy connect call failed.");
            }

            return null;
        }
    };
    /**
     * A set, so registering the same interface twice adds it once. Proxy.newProxyInstance rejects
     * a repeated interface.
     */
    Set<Class<?>> mInterfaceClasses = new HashSet<Class<?>>();

    /**
     * Package-private; callers go through getInstance. Each library block has its own try, so a
     * library that is missing or has a changed signature only logs a warning and the rest still
     * start. Fields assigned before a failure keep their values. For example, if AdjustC loads and
     * the AdjustConfig constructor then throws, isAdjustInBuildPath still returns true.
     */
    AnalyticsManager(Activity activity) {
        mActivity = activity;
        try {
            // If this throws, only a warning is logged and mConfig keeps whatever it held before.
            mConfig = FireflyPreferences.single(activity);
        } catch (Exception e) {
            PassportLog.debug(TAG, "Warning: Error get config, please check config file!");
        }
        if (mConfig.isAdjustEnabled()) {
            try {
                String adjustAppToken = mConfig.getAdjustAppToken();
                String adjustEnvironment = mConfig.getAdjustEnvironment();
                // The tokens are stored before any Adjust class is loaded, so they are set even
                // when the library is absent. The track methods still require isAdjustInBuildPath,
                // however.
                mAdjustEventTokens = mConfig.getAdjustEventTokens();
                AdjustC = Class.forName(mAdjustImports[0]);
                AdjustConfigC = Class.forName(mAdjustImports[1]);
                AdjustEventC = Class.forName(mAdjustImports[4]);
                // getDeclaredConstructor plus setAccessible also reaches a non-public constructor
                // taking (Context, String, String).
                Constructor c = AdjustConfigC.getDeclaredConstructor(Context.class,
                        String.class, String.class);
                c.setAccessible(true);
                Object config = c.newInstance(mActivity, adjustAppToken,
                        adjustEnvironment);
                // Enum.valueOf throws if the enum has no VERBOSE constant. The catch below then
                // skips the rest of the Adjust setup.
                if (mConfig.isDebug()) {
                    LogLevelC = (Class<Enum>) Class.forName(mAdjustImports[2]);
                    AdjustConfigC.getDeclaredMethod("setLogLevel", LogLevelC).invoke(
                            config, Enum.valueOf(LogLevelC, "VERBOSE"));
                }
                // getDeclaredMethod matches parameter types exactly, so this finds only a setter
                // declared with the boxed Boolean type.
                AdjustConfigC.getDeclaredMethod("setEventBufferingEnabled",
                        Boolean.class).invoke(config, true);
                // The listener interface is registered before the proxy is passed.
                // registerInterfaceClass rebuilds mInterfacesProxy to implement it, and the
                // reflective call checks the argument against OnAttributionChangedListenerC.
                OnAttributionChangedListenerC = Class.forName(mAdjustImports[3]);
                registerInterfaceClass(OnAttributionChangedListenerC);
                AdjustConfigC.getDeclaredMethod("setOnAttributionChangedListener",
                        OnAttributionChangedListenerC).invoke(config, mInterfacesProxy);
                // The static onCreate runs last, after log level, buffering and listener are
                // already set on the config object.
                AdjustC.getDeclaredMethod("onCreate", AdjustConfigC).invoke(null,
                        config);
            } catch (Exception e) {
                PassportLog.debug(TAG,
                        "Warning: Error init Adjust SDK, please check config file or build path!");
            }
        } else {
            PassportLog.debug(TAG, "Adjust SDK is disabled!");
        }
        if (mConfig.isFacebookAppEventEnabled()) {
            try {
                AppEventsLoggerC = Class.forName(mFacebookImports[0]);
                // newLogger is static and returns the logger instance, which becomes the receiver
                // for later logEvent and logPurchase calls.
                mFacebookAppEventsLogger = AppEventsLoggerC
                        .getDeclaredMethod("newLogger", Context.class, String.class)
                        .invoke(null, mActivity, mConfig.getFacebookAppId());
            } catch (Exception e) {
                PassportLog.debug(TAG,
                        "Warning: Error init Facebook SDK, please check config file or build path!");
            }
        } else {
            PassportLog.debug(TAG, "Facebook SDK is disabled!");
        }
        // Chartboost is linked directly rather than through reflection. The order is start with
        // credentials, set log level, install the delegate, then onCreate.
        if (mConfig.isChartboostEnabled()) {
            try {
                String appId = mConfig.getChartboostAppId();
                String appSignature = mConfig.getChartboostAppSignature();
                PassportLog.debug(TAG, "Chartboost App Id:" + appId);
                Chartboost.startWithAppId(mActivity, appId, appSignature);
                // Debug builds get full Chartboost logging and others get none.
                Chartboost.setLoggingLevel(mConfig.isDebug() ? CBLogging.Level.ALL : CBLogging.Level.NONE);
                Chartboost.setDelegate(delegate);
                Chartboost.onCreate(mActivity);
                PassportLog.debug(TAG, "Success init Chartboost SDK!");
            } catch (Exception e) {
                PassportLog.debug(TAG,
                        "Warning: Error init Chartboost SDK, please check config file or build path!");
            }
        } else {
            PassportLog.debug(TAG, "Chartboost SDK is disabled!");
        }
        if (mConfig.isInMobiEnabled()) {
            try {
                String propertId = mConfig.getInMobiPropertyId();
                InMobiC = Class.forName(mInMobiImports[0]);
                // The enum class is loaded before initialize runs, so a failure here skips InMobi
                // initialization entirely.
                LOG_LEVELC = (Class<Enum>) Class.forName(mInMobiImports[1]);
                InMobiC.getDeclaredMethod("initialize", Activity.class, String.class)
                        .invoke(null, mActivity, propertId);
                if (mConfig.isDebug()) {
                    InMobiC.getDeclaredMethod("setLogLevel", LOG_LEVELC).invoke(null,
                            Enum.valueOf(LOG_LEVELC, "VERBOSE"));
                }
                PassportLog.debug(TAG, "Success init InMobi SDK!");
            } catch (Exception e) {
                PassportLog.debug(TAG,
                        "Warning: Error init InMobi SDK, please check config file or build path!");
            }
        } else {
            PassportLog.debug(TAG, "InMobi SDK is disabled!");
        }
        if (mConfig.isTapjoyEnabled()) {
            try {
                // Tapjoy reads its flags as strings, so the debug setting is stored as the text
                // "true" or "false".
                Hashtable<String, Object> connectFlags = new Hashtable();
                connectFlags.put("enable_logging", mConfig.isDebug() ? "true"
                        : "false");
                String tapjoyAppId = mConfig.getTapjoyAppId();
                String tapjoyAppSecretKey = mConfig.getTapjoyAppSecretKey();
                TapjoyConnectC = Class.forName(mTapjoyImports[0]);
                TapjoyConnectFlagC = Class.forName(mTapjoyImports[1]);
                TapjoyConnectNotifierC = Class.forName(mTapjoyImports[2]);
                // This must run before the connect call so the proxy passed as the notifier
                // implements TapjoyConnectNotifierC.
                registerInterfaceClass(TapjoyConnectNotifierC);
                // A static call with Context, app id, secret key, flags and notifier. Its outcome
                // arrives later through connectSuccess or connectFail on the proxy.
                TapjoyConnectC.getDeclaredMethod(
                        "requestTapjoyConnect",
                        Context.class,
                        String.class,
                        String.class,
                        Hashtable.class,
                        TapjoyConnectNotifierC).invoke(null, mActivity, tapjoyAppId,
                                tapjoyAppSecretKey, connectFlags, mInterfacesProxy);
            } catch (Exception e) {
                PassportLog.debug(TAG,
                        "Warning: Error init Tapjoy SDK, please check config file or build path!");
            }
        } else {
            PassportLog.debug(TAG, "Tapjoy SDK is disabled!");
        }
        if (mConfig.isFlurryEnabled()) {
            try {
                FlurryAgentC = Class.forName(mFlurryImports[0]);
                // Logging is set before init so Flurry's own startup output follows the debug
                // flag.
                FlurryAgentC.getDeclaredMethod("setLogEnabled", boolean.class).invoke(
                        null, mConfig.isDebug());
                FlurryAgentC.getDeclaredMethod("init", Context.class, String.class)
                        .invoke(null, mActivity, mConfig.getFlurryApiKey());
            } catch (Exception e) {
                PassportLog.debug(TAG,
                        "Warning: Error init Flurry SDK, please check config file or build path!");
            }
        } else {
            PassportLog.debug(TAG, "Flurry SDK is disabled!");
        }
        // Rebuilds the proxy from whatever interfaces were registered. With none registered, it
        // implements no interfaces.
        setInterfaceProxyInstance();
    }

    // ---------------------------analytics
    // functions--------------------------------------
    private void FacebookAddedToCart(double costPerUnit, String currency,
            String productType, String productId) {

        Bundle parameters = new Bundle();
    }

    private void FacebookLogLogin(String method) {
    }

    private void FacebookLogPurchase(double costPerUnit, String currency) {

    }

    private void FacebookLogPurchase(double costPerUnit, String currency,
            Bundle parameters) {

    }

    /**
     * Creates the instance on the first call only. The activity argument is used just then and is
     * otherwise only logged.
     */
    public static AnalyticsManager getInstance(Activity activity) {
        PassportLog.debug(TAG, "AnalyticsManager.getInstance(activity:" + activity
                + ")!");
        if (mAnalyticsManager == null) {
            mAnalyticsManager = new AnalyticsManager(activity);
        }
        return mAnalyticsManager;
    }

    /**
     * Same as ppa, under a second name.
     */
    public void doPPA(AnalysisType type, Object... parameters) {
        ppa(type, parameters);
    }

    /**
     * Same as track(AnalysisType, Object...), under a second name.
     */
    public void doTrack(AnalysisType type, Object... parameters) {
        track(type, parameters);
    }

    /**
     * Element 0 of the PPE array is a flag string, so action index i reads element i+1. For
     * example, getTapjoyPPEID(0) returns element 1. Any exception, such as a null array or an
     * index past the end, returns null instead.
     */
    String getTapjoyPPEID(int index) {
        String PPEID = null;
        try {
            PPEID = mConfig.getTapjoyPPEIDs()[index + 1];
        } catch (Exception e) {
        }
        return PPEID;
    }

    // the first token is a string of '1'/'0' flags, one per event
    boolean isAdjustEventEnabled(int index) {
        // Defaults to enabled. If the flag string is missing or too short, the event still counts
        // as on. With flags "101", index 1 reads '0' and gives false, while index 5 throws
        // StringIndexOutOfBoundsException and stays true.
        boolean enabled = true;
        try {
            String adjustEventsSupport = mAdjustEventTokens[0];
            enabled = adjustEventsSupport.charAt(index) == '1';
        } catch (Exception e) {
        }
        return enabled;
    }

    /**
     * Non-null only once Class.forName has succeeded in the constructor. This and the other
     * InBuildPath checks guard every reflective call made after init.
     */
    boolean isAdjustInBuildPath() {
        return AdjustC != null;
    }

    boolean isFacebookInBuildPath() {
        return AppEventsLoggerC != null;
    }

    boolean isFlurryInBuildPath() {
        return FlurryAgentC != null;
    }

    boolean isInMobiInBuildPath() {
        return InMobiC != null;
    }

    // the first PPE entry is a string of '1'/'0' flags, one per action
    boolean isPPAEnabled(int index) {
        // Same fallback as isAdjustEventEnabled, applied to the Tapjoy PPE flag string. A missing
        // or short flag string leaves the action enabled.
        boolean enabled = true;
        try {
            String PPEID = mConfig.getTapjoyPPEIDs()[0];
            enabled = PPEID.charAt(index) == '1';
        } catch (Exception e) {
        }
        return enabled;
    }

    boolean isTapjoyInBuildPath() {
        return TapjoyConnectC != null;
    }

    /**
     * Chartboost is the only library here that needs a destroy callback.
     */
    public void onDestroy(Activity activity) {
        if (mConfig.isChartboostEnabled()) {
            Chartboost.onDestroy(activity);
        }
    }

    /**
     * Adjust and Facebook are paused through reflection, and Chartboost directly. Adjust errors
     * print a stack trace, while Facebook errors are silently ignored.
     */
    public void onPause(Activity activity) {
        if (isAdjustInBuildPath() && mConfig.isAdjustEnabled()) {
            try {
                AdjustC.getDeclaredMethod("onPause").invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isFacebookInBuildPath() && mConfig.isFacebookAppEventEnabled()) {
            try {
                AppEventsLoggerC.getDeclaredMethod("deactivateApp", Context.class)
                        .invoke(null, activity);
            } catch (Exception e) {
            }
        }
        if (mConfig.isChartboostEnabled()) {
            Chartboost.onPause(activity);
        }
    }

    /**
     * Mirrors onPause with the resume and activate calls.
     */
    public void onResume(Activity activity) {
        if (isAdjustInBuildPath() && mConfig.isAdjustEnabled()) {
            try {
                AdjustC.getDeclaredMethod("onResume").invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isFacebookInBuildPath() && mConfig.isFacebookAppEventEnabled()) {
            try {
                AppEventsLoggerC.getDeclaredMethod("activateApp", Context.class)
                        .invoke(null, activity);
            } catch (Exception e) {
            }
        }
        if (mConfig.isChartboostEnabled()) {
            Chartboost.onResume(activity);
        }
    }

    /**
     * Only Chartboost receives start and stop events.
     */
    public void onStart(Activity activity) {
        if (mConfig.isChartboostEnabled()) {
            Chartboost.onStart(activity);
        }
    }

    public void onStop(Activity activity) {
        if (mConfig.isChartboostEnabled()) {
            Chartboost.onStop(activity);
        }
    }

    /**
     * Only TutorialComplete is handled. It reports a Tapjoy action using PPE id element 1, gated
     * by flag character 0. The parameters are not used.
     */
    public void ppa(AnalysisType type, Object... parameters) {
        switch (type) {
            case GALVABEX_TutorialComplete:
                if (mConfig.isTapjoyPPEEnabled() && mConfig.isTapjoyPPEEnabled()) {
                    String PPEID = getTapjoyPPEID(0);
                    if (isPPAEnabled(0) && !StringUtils.isEmpty(PPEID)) {
                        PassportLog.debug(TAG, "TapjoyConnect.actionComplete:" + PPEID);
                        try {
                            // A static lookup of the connect instance, then an instance call to
                            // actionComplete. If Tapjoy never loaded, TapjoyConnectC is null and
                            // the resulting exception is caught and printed.
                            Object tapjoyConnectInstance = TapjoyConnectC
                                    .getDeclaredMethod("getTapjoyConnectInstance")
                                    .invoke(null);
                            TapjoyConnectC.getDeclaredMethod("actionComplete",
                                    String.class).invoke(tapjoyConnectInstance, PPEID);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds the interface and immediately rebuilds the proxy. Anything that already holds the old
     * proxy keeps the old interface set.
     */
    void registerInterfaceClass(Class<?> interfaceClass) {
        mInterfaceClasses.add(interfaceClass);
        setInterfaceProxyInstance();
    }

    void setInterfaceProxyInstance() {
        // The proxy is created with this class's loader, so each registered interface must be
        // visible from that loader.
        mInterfacesProxy = Proxy.newProxyInstance(getClass().getClassLoader(),
                mInterfaceClasses.toArray(new Class[mInterfaceClasses.size()]),
                invocationHandler);
    }

    /**
     * Each known type goes to a dedicated method, and unknown types do nothing. Only Purchase
     * reads parameters.
     */
    public void track(AnalysisType type, Object... parameters) {
        switch (type) {
            case GALVABEX_AccountCreation:
                trackAccountCreation();
                break;
            case GALVABEX_CreateCharacter:
                trackCreateCharacter();
                break;
            case GALVABEX_PlaceOrder:
                trackPlaceOrder();
                break;
            case GALVABEX_Purchase: {
                // Purchase expects parameters[0] to be a Double. A missing or wrongly typed
                // argument throws here, outside any catch.
                Double amountInCents = (Double) parameters[0];
                trackPurchase(amountInCents);
            }
            break;
            case GALVABEX_TutorialStart:
                trackTutorialStart();
                break;
            case GALVABEX_TutorialComplete:
                trackTutorialComplete();
                break;
            case GALVABEX_CDNStart:
                trackCDNStart();
                break;
            case GALVABEX_CDNComplete:
                trackCDNComplete();
                break;
            default:
                break;
        }
    }

    /**
     * Sends a free-form event name to Flurry and Facebook only. Adjust is not involved because it
     * needs a configured token.
     */
    public void track(String name) {
        if (isFlurryInBuildPath() && mConfig.isFlurryEnabled()) {
            try {
                FlurryAgentC.getDeclaredMethod("logEvent", String.class).invoke(null,
                        name);
            } catch (Exception e) {
            }
        }
        if (isFacebookInBuildPath() && mConfig.isFacebookAppEventEnabled()) {
            try {
                AppEventsLoggerC.getDeclaredMethod("logEvent", String.class).invoke(
                        mFacebookAppEventsLogger, name);
            } catch (Exception e) {
            }
        }
    }

    public void track(JSONObject parameters) {
    }

    /**
     * The Adjust token index is one more than the flag index: token 1 with flag 0. Flurry and
     * Facebook get the enum name no matter what the Adjust flags say.
     */
    void trackAccountCreation() {
        String adjustEventToken = null;
        // The length check leaves the token null when the config supplies fewer tokens, which
        // skips the Adjust branch.
        if (mAdjustEventTokens.length > 1) {
            adjustEventToken = mAdjustEventTokens[1];
        }
        PassportLog.debug(TAG, "trackAccountCreation(" + adjustEventToken + ")");
        // Adjust fires only when the class loaded, Adjust and Adjust events are both enabled in
        // config, flag character 0 is '1' or missing, and a token exists.
        if (isAdjustInBuildPath() && mConfig.isAdjustEnabled()
                && mConfig.isAdjustEventsEnabled() && isAdjustEventEnabled(0)
                && adjustEventToken != null) {
            try {
                // An AdjustEvent is built from the token and passed to the static trackEvent. Any
                // failure is swallowed.
                Object event = AdjustEventC.getDeclaredConstructor(String.class)
                        .newInstance(adjustEventToken);
                AdjustC.getDeclaredMethod("trackEvent", AdjustEventC).invoke(null,
                        event);
            } catch (Exception e) {
            }
        }

        // Flurry and Facebook receive the enum name, e.g. "GALVABEX_AccountCreation",
        // regardless of the Adjust flags and tokens.
        if (isFlurryInBuildPath() && mConfig.isFlurryEnabled()) {
            try {
                FlurryAgentC.getDeclaredMethod("logEvent", String.class).invoke(null,
                        AnalysisType.GALVABEX_AccountCreation.name());
            } catch (Exception e) {
            }
        }

        if (isFacebookInBuildPath() && mConfig.isFacebookAppEventEnabled()) {
            try {
                AppEventsLoggerC.getDeclaredMethod("logEvent", String.class).invoke(
                        mFacebookAppEventsLogger,
                        AnalysisType.GALVABEX_AccountCreation.name());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses token 8 and flag 7. The Adjust branch here is not gated by isAdjustEventsEnabled, and
     * it looks up a trackEvent overload that takes the token string directly.
     */
    public void trackCDNComplete() {
        String adjustEventToken = null;
        if (mAdjustEventTokens.length > 8) {
            adjustEventToken = mAdjustEventTokens[8];
        }
        PassportLog.debug(TAG, "trackCDNComplete(" + adjustEventToken + ")");
        // If the String overload does not exist, getDeclaredMethod throws and the catch drops the
        // Adjust event silently.
        if (isAdjustInBuildPath() && mConfig.isAdjustEnabled()
                && isAdjustEventEnabled(7) && adjustEventToken != null) {
            try {
                AdjustC.getDeclaredMethod("trackEvent", String.class).invoke(null,
                        adjustEventToken);
            } catch (Exception e) {
            }
        }

        if (isFlurryInBuildPath() && mConfig.isFlurryEnabled()) {
            try {
                FlurryAgentC.getDeclaredMethod("logEvent", String.class).invoke(null,
                        AnalysisType.GALVABEX_CDNComplete.name());
            } catch (Exception e) {
            }
        }

        if (isFacebookInBuildPath() && mConfig.isFacebookAppEventEnabled()) {
            try {
                AppEventsLoggerC.getDeclaredMethod("logEvent", String.class).invoke(
                        mFacebookAppEventsLogger,
                        AnalysisType.GALVABEX_CDNComplete.name());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses token 7 and flag 6. Like trackCDNComplete, it skips the isAdjustEventsEnabled check and
     * calls trackEvent with the token string.
     */
    public void trackCDNStart() {
        String adjustEventToken = null;
        if (mAdjustEventTokens.length > 7) {
            adjustEventToken = mAdjustEventTokens[7];
        }
        PassportLog.debug(TAG, "trackCDNStart(" + adjustEventToken + ")");
        if (isAdjustInBuildPath() && mConfig.isAdjustEnabled()
                && isAdjustEventEnabled(6) && adjustEventToken != null) {
            try {
                AdjustC.getDeclaredMethod("trackEvent", String.class).invoke(null,
                        adjustEventToken);
            } catch (Exception e) {
            }
        }

        if (isFlurryInBuildPath() && mConfig.isFlurryEnabled()) {
            try {
                FlurryAgentC.getDeclaredMethod("logEvent", String.class).invoke(null,
                        AnalysisType.GALVABEX_CDNStart.name());
            } catch (Exception e) {
            }
        }

        if (isFacebookInBuildPath() && mConfig.isFacebookAppEventEnabled()) {
            try {
                AppEventsLoggerC.getDeclaredMethod("logEvent", String.class).invoke(
                        mFacebookAppEventsLogger, AnalysisType.GALVABEX_CDNStart.name());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses token 2 and flag 1. Otherwise it follows the same three-library pattern as
     * trackAccountCreation.
     */
    public void trackCreateCharacter() {
        String adjustEventToken = null;
        if (mAdjustEventTokens.length > 2) {
            adjustEventToken = mAdjustEventTokens[2];
        }
        PassportLog.debug(TAG, "trackCreateCharacter(" + adjustEventToken + ")");
        if (isAdjustInBuildPath() && mConfig.isAdjustEnabled()
                && mConfig.isAdjustEventsEnabled() && isAdjustEventEnabled(1)
                && adjustEventToken != null) {
            try {
                Object event = AdjustEventC.getDeclaredConstructor(String.class)
                        .newInstance(adjustEventToken);
                AdjustC.getDeclaredMethod("trackEvent", AdjustEventC).invoke(null,
                        event);
            } catch (Exception e) {
            }
        }

        if (isFlurryInBuildPath() && mConfig.isFlurryEnabled()) {
            try {
                FlurryAgentC.getDeclaredMethod("logEvent", String.class).invoke(null,
                        AnalysisType.GALVABEX_CreateCharacter.name());
            } catch (Exception e) {
            }
        }

        if (isFacebookInBuildPath() && mConfig.isFacebookAppEventEnabled()) {
            try {
                AppEventsLoggerC.getDeclaredMethod("logEvent", String.class).invoke(
                        mFacebookAppEventsLogger,
                        AnalysisType.GALVABEX_CreateCharacter.name());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses token 3 and flag 2.
     */
    void trackPlaceOrder() {
        String adjustEventToken = null;
        if (mAdjustEventTokens.length > 3) {
            adjustEventToken = mAdjustEventTokens[3];
        }
        PassportLog.debug(TAG, "trackPlaceOrder(" + adjustEventToken + ")");
        if (isAdjustInBuildPath() && mConfig.isAdjustEnabled()
                && mConfig.isAdjustEventsEnabled() && isAdjustEventEnabled(2)
                && adjustEventToken != null) {
            try {
                Object event = AdjustEventC.getDeclaredConstructor(String.class)
                        .newInstance(adjustEventToken);
                AdjustC.getDeclaredMethod("trackEvent", AdjustEventC).invoke(null,
                        event);
            } catch (Exception e) {
            }
        }

        if (isFlurryInBuildPath() && mConfig.isFlurryEnabled()) {
            try {
                FlurryAgentC.getDeclaredMethod("logEvent", String.class).invoke(null,
                        AnalysisType.GALVABEX_PlaceOrder.name());
            } catch (Exception e) {
            }
        }

        if (isFacebookInBuildPath() && mConfig.isFacebookAppEventEnabled()) {
            try {
                AppEventsLoggerC.getDeclaredMethod("logEvent", String.class).invoke(
                        mFacebookAppEventsLogger, AnalysisType.GALVABEX_PlaceOrder.name());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses token 4 and flag 3. Each library branch works out the currency on its own: the
     * DEFAULT_CURRENCY config value (or "USD" when absent) is replaced by the first APP_CURRENCIES
     * entry when that entry can be read.
     */
    void trackPurchase(double amountInCents) {

        String adjustEventToken = null;
        if (mAdjustEventTokens.length > 4) {
            adjustEventToken = mAdjustEventTokens[4];
        }
        PassportLog.debug(TAG, "trackPurchase(" + amountInCents + ","
                + adjustEventToken + ")");
        if (isAdjustInBuildPath() && mConfig.isAdjustEnabled()
                && mConfig.isAdjustEventsEnabled() && isAdjustEventEnabled(3)
                && adjustEventToken != null) {
            try {
                // This default is what remains if the lookup below throws, for example because
                // APP_CURRENCIES is missing (null) or empty.
                String currency = mConfig.optString(Config.DEFAULT_CURRENCY, "USD");
                try {
                    JSONArray appCurrencies = (JSONArray) mConfig
                            .opt(Config.APP_CURRENCIES);
                    currency = appCurrencies.getString(0);
                } catch (Exception e) {
                }
                Object event = AdjustEventC.getDeclaredConstructor(String.class)
                        .newInstance(adjustEventToken);
                // The amount is divided by 100 as a double. For example, 499.0 becomes revenue
                // 4.99 in the resolved currency.
                AdjustEventC.getDeclaredMethod("setRevenue", double.class, String.class)
                        .invoke(event, amountInCents / 100, currency);
                AdjustC.getDeclaredMethod("trackEvent", AdjustEventC).invoke(null,
                        event);
            } catch (Exception e) {
            }
        }

        if (isFlurryInBuildPath() && mConfig.isFlurryEnabled()) {
            try {
                // Flurry gets the raw undivided value as text. For example, 499.0 is sent as
                // "499.0" under AmountInCents.
                String amount = String.valueOf(amountInCents);
                Map<String, String> params = new HashMap<String, String>();
                params.put("AmountInCents", amount);

                String currency = mConfig.optString(Config.DEFAULT_CURRENCY, "USD");
                try {
                    JSONArray appCurrencies = (JSONArray) mConfig
                            .opt(Config.APP_CURRENCIES);
                    currency = appCurrencies.getString(0);
                } catch (Exception e) {
                }
                params.put("Currency", currency);

                // Uses the logEvent overload that takes a parameter map, with the enum name as the
                // event name.
                FlurryAgentC.getDeclaredMethod("logEvent", String.class, Map.class)
                        .invoke(null, AnalysisType.GALVABEX_Purchase.name(), params);
            } catch (Exception e) {
            }
        }

        if (isFacebookInBuildPath() && mConfig.isFacebookAppEventEnabled()) {
            try {
                String currency = mConfig.optString(Config.DEFAULT_CURRENCY, "USD");
                try {
                    JSONArray appCurrencies = (JSONArray) mConfig
                            .opt(Config.APP_CURRENCIES);
                    currency = appCurrencies.getString(0);
                } catch (Exception e) {
                }
                // Facebook logPurchase gets the same divided amount as Adjust, such as 4.99 for
                // 499.0.
                AppEventsLoggerC.getDeclaredMethod("logPurchase", double.class,
                        String.class).invoke(mFacebookAppEventsLogger,
                                amountInCents / 100, currency);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Uses token 5 and flag 4. This covers only the analytics side; the Tapjoy action for the same
     * type goes through ppa.
     */
    public void trackTutorialComplete() {
        String adjustEventToken = null;
        if (mAdjustEventTokens.length > 5) {
            adjustEventToken = mAdjustEventTokens[5];
        }
        PassportLog.debug(TAG, "trackTutorialComplete(" + adjustEventToken + ")");
        if (isAdjustInBuildPath() && mConfig.isAdjustEnabled()
                && mConfig.isAdjustEventsEnabled() && isAdjustEventEnabled(4)
                && adjustEventToken != null) {
            try {
                Object event = AdjustEventC.getDeclaredConstructor(String.class)
                        .newInstance(adjustEventToken);
                AdjustC.getDeclaredMethod("trackEvent", AdjustEventC).invoke(null,
                        event);
            } catch (Exception e) {
            }
        }

        if (isFlurryInBuildPath() && mConfig.isFlurryEnabled()) {
            try {
                FlurryAgentC.getDeclaredMethod("logEvent", String.class).invoke(null,
                        AnalysisType.GALVABEX_TutorialComplete.name());
            } catch (Exception e) {
            }
        }

        if (isFacebookInBuildPath() && mConfig.isFacebookAppEventEnabled()) {
            try {
                AppEventsLoggerC.getDeclaredMethod("logEvent", String.class).invoke(
                        mFacebookAppEventsLogger,
                        AnalysisType.GALVABEX_TutorialComplete.name());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses token 6 and flag 5.
     */
    public void trackTutorialStart() {
        String adjustEventToken = null;
        if (mAdjustEventTokens.length > 6) {
            adjustEventToken = mAdjustEventTokens[6];
        }
        PassportLog.debug(TAG, "trackTutorialStart(" + adjustEventToken + ")");
        if (isAdjustInBuildPath() && mConfig.isAdjustEnabled()
                && mConfig.isAdjustEventsEnabled() && isAdjustEventEnabled(5)
                && adjustEventToken != null) {
            try {
                Object event = AdjustEventC.getDeclaredConstructor(String.class)
                        .newInstance(adjustEventToken);
                AdjustC.getDeclaredMethod("trackEvent", AdjustEventC).invoke(null,
                        event);
            } catch (Exception e) {
            }
        }

        if (isFlurryInBuildPath() && mConfig.isFlurryEnabled()) {
            try {
                FlurryAgentC.getDeclaredMethod("logEvent", String.class).invoke(null,
                        AnalysisType.GALVABEX_TutorialStart.name());
            } catch (Exception e) {
            }
        }

        if (isFacebookInBuildPath() && mConfig.isFacebookAppEventEnabled()) {
            try {
                AppEventsLoggerC.getDeclaredMethod("logEvent", String.class).invoke(
                        mFacebookAppEventsLogger,
                        AnalysisType.GALVABEX_TutorialStart.name());
            } catch (Exception e) {
            }
        }
    }
}
