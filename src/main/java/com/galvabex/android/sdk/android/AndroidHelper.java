/*
 * Gathers device identifiers, package facts and screen state for the rest of the SDK, and manages
 * one shared progress dialog. The id getters return "" instead of null for a missing value, and
 * the telephony, key-hash and version getters also turn a thrown exception into "", so callers get
 * a string even without a permission or the hardware. Two pieces of static state are shared: the
 * dialog slot used by the three dialog methods, and the advertising id that init_gpsad_id fills on
 * its own thread. getGoogleAdvertisingID therefore returns "" until init_gpsad_id has been called
 * and its lookup has finished.
 */
package com.galvabex.android.sdk.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Device and UI helpers. Device ids the app may not read come back as "".
 */
public class AndroidHelper {
	private static final String TAG = "AndroidHelper";
	/**
	 * Only one dialog is tracked; showProgressDialog overwrites this slot, and
	 * dismissProgressDialog and isProgressDialogShowing read it.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Volatile because the lookup thread in init_gpsad_id writes it while other threads read it;
	 * it keeps "" until that thread stores a non-null id.
	 */
	private static volatile String gpsadId = "";

	/** One shared, cancelable progress dialog; a new call replaces the one showing. */
	public static void showProgressDialog(Context context, String message) {
		// Dismissing first keeps the previous dialog from staying on screen once the slot no
		// longer points at it.
		dismissProgressDialog();
		try {
			// The dialog is indeterminate and cancelable; if the context cannot host a window,
			// such as a non-activity context, the exception is logged and the slot stays null.
			progressDialog = ProgressDialog.show(context, null, message, true, true);
		} catch (Exception e) {
			Log.d(TAG, "showProgressDialog: " + e);
		}
	}

	public static void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception ignored) {
		}
		// Cleared even when dismiss throws, so isProgressDialogShowing reports false afterwards.
		progressDialog = null;
	}

	public static boolean isProgressDialogShowing() {
		return progressDialog != null && progressDialog.isShowing();
	}

	public static void Toast(Context context, int resId) {
		android.widget.Toast.makeText(context, resId, android.widget.Toast.LENGTH_SHORT).show();
	}

	public static String getAndroidID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Settings can return null here; "" lets getAndroidUUID fall through to its stored random
		// id.
		return id == null ? "" : id;
	}

	/**
	 * A UUID made from the Android id; without one, a random UUID kept in the app's preferences,
	 * so the device keeps one id across launches.
	 */
	public static String getAndroidUUID(Context context) {
		String androidId = getAndroidID(context);
		// nameUUIDFromBytes builds a name-based (MD5) UUID, so the same Android id yields the same
		// UUID on every call.
		if (!StringUtils.isEmpty(androidId))
			return UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
		SharedPreferences sp = context.getSharedPreferences("galvabex_device", Context.MODE_PRIVATE);
		String uuid = sp.getString("uuid", null);
		// Only the first call on a device without an Android id creates a UUID; apply() saves it
		// in the background while this call already returns it, and later calls read the saved
		// value.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			sp.edit().putString("uuid", uuid).apply();
		}
		return uuid;
	}

	/**
	 * Reads the Play services advertising id in the background. The client library is looked up by
	 * name; without it (or without Play services) the id stays "".
	 */
	public static void init_gpsad_id(Context context) {
		// The application context keeps the background thread from holding on to the caller's
		// activity.
		final Context app = context.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				try {
					// Looking the class up by name means the app builds without the Play services
					// ads library; a missing class throws here and is caught below.
					Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
					// getAdvertisingIdInfo blocks and must not run on the main thread, which is
					// why this work sits on its own thread.
					Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, app);
					Object id = info.getClass().getMethod("getId").invoke(info);
					if (id != null)
						gpsadId = id.toString();
				} catch (Throwable e) {
					// Catching Throwable also covers linkage errors and the
					// InvocationTargetException that reflection wraps around Play services
					// failures; gpsadId then keeps "".
					Log.d(TAG, "advertising id unavailable: " + e);
				}
			}
		}).start();
	}

	public static String getGoogleAdvertisingID(Context context) {
		// The context is unused; the value is whatever the lookup thread has stored so far.
		return gpsadId;
	}

	public static String getImei(Context context) {
		try {
			// Without the phone-state permission this throws a SecurityException, which the catch
			// below turns into "".
			String id = telephony(context).getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getIMSI(Context context) {
		try {
			String id = telephony(context).getSubscriberId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getSimOperator(Context context) {
		try {
			String op = telephony(context).getSimOperator();
			return op == null ? "" : op;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * On a device without telephony the manager can be null; the resulting NullPointerException
	 * falls inside each caller's try and becomes "".
	 */
	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** Base64 of the SHA-1 of the app's signing certificate, as Facebook asks for; "" if unknown. */
	@SuppressWarnings("deprecation")
	public static String getKeyHash(Context context) {
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
			// "SHA" is the standard algorithm alias for SHA-1; only the first signing certificate
			// is hashed, and an empty signature array throws into the catch, giving "".
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(signatures[0].toByteArray());
			// NO_WRAP keeps the hash on one line with no trailing newline.
			return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getExtraSDRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean isMounted() {
		// Callers check this before using the path from getExtraSDRoot, which is returned whether
		// or not storage is mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isLandscape(Context context) {
		// Only the landscape value counts; portrait, square and undefined orientations all give
		// false.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isFullScreen(Activity activity) {
		// Tests the single FLAG_FULLSCREEN bit of the window flags; fullscreen reached through
		// system UI visibility flags is not detected.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}
}
