/*
 * Wraps android.util.Log for the SDK. Every level is printed only while FireflyService's config
 * has MODE_DEBUG set to true. Debug messages are also written, with a timestamp, to
 * PassportLog.log on external storage. The static initializer opens that file once per class load
 * and starts over with an empty file if the existing one is more than 48 hours old.
 */
package com.galvabex.android.sdk;

import android.os.Environment;
import android.util.Log;

import com.galvabex.android.sdk.android.AndroidHelper;
import com.galvabex.android.sdk.internal.Config;

import java.io.File;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PassportLog {


	static File logFile;
	static PrintWriter logWriter;

	static final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ", Locale.getDefault());

	static {
		if (AndroidHelper.isMounted()) {
			try {
				// Opening a PrintWriter on this file truncates it, so even a recent log starts out
				// empty on each class load.
				logFile = new File(Environment.getExternalStorageDirectory(), "PassportLog.log");
				if (logFile.exists()) {
					long lastModified = logFile.lastModified();
					// start a fresh log file once the old one is older than 48 hours
					if (System.currentTimeMillis() - lastModified > 48 * 3600 * 1000) {
						if (logFile.delete())
							logFile = new File(Environment.getExternalStorageDirectory(), "PassportLog.log");
					}
				}
				logWriter = new PrintWriter(logFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static String TIAOSHI = "TIAOSHI>> ";
	private static boolean VERBOSE = true;
	private static boolean DEBUG = true;
	private static boolean INFO = true;
	private static boolean WARN = true;
	private static boolean ERROR = true;
	private static boolean FATAL = true;

	public static void debug(final String tag, final String msg) {
		if (DEBUG && isDebug()) {
			Log.d(tag, TIAOSHI + msg);
			// Debug is the only level that also goes to the log file.
			writeLog(sdf.format(new Date()) + TIAOSHI + msg);
		}
	}

	public static void error(final String tag, final String msg) {
		if (ERROR && isDebug())
			Log.e(tag, TIAOSHI + msg);
	}

	public static void fatal(final String tag, final String msg) {
		if (FATAL && isDebug())
			Log.wtf(tag, TIAOSHI + msg);
	}

	public static void info(final String tag, final String msg) {
		if (INFO && isDebug())
			Log.i(tag, TIAOSHI + msg);
	}

	static boolean isDebug() {
		// Until FireflyService.mConfig is set, this returns false and every log method stays
		// silent.
		return FireflyService.mConfig != null &&
				FireflyService.mConfig.optBoolean(Config.MODE_DEBUG, false);
	}

	public static void verbose(final String tag, final String msg) {
		if (VERBOSE && isDebug())
			Log.v(tag, TIAOSHI + msg);
	}

	public static void warn(final String tag, final String msg) {
		if (WARN && isDebug())
			Log.w(tag, TIAOSHI + msg);
	}

	public static void writeLog(String msg) {
		if (AndroidHelper.isMounted()) {
			try {
				if (logWriter == null) {
					// Opens the writer here if the static block could not, for example because
					// storage was not mounted at class load.
					logWriter = new PrintWriter(new File(Environment.getExternalStorageDirectory(), "PassportLog.log"));
				}
				logWriter.println(msg);
				// Flushing after every line keeps the file complete even if the process dies.
				logWriter.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
