package com.galvabex.rushofheroes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import com.galvabex.android.sdk.model.User;
import com.jirbo.adcolony.AdColony;

import gameserver.GameServer;

/**
 * The hosts' part, shared by the start (Launcher) and the tests: Android launching MainActivity and
 * running the services it starts, the Play Store's billing service, the game's server, and Unity
 * calling MainActivity by name. It reports what appears; it does not judge.
 */
public class Host {
	public static final int PORT = Integer.getInteger("gameserver.port", 18080);

	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/** The SDK's AsyncTasks run here, so settle() can tell when they are done. */
	final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private final Map<Object, String> shown = new IdentityHashMap<>();
	private final Map<Notification, Boolean> notified = new IdentityHashMap<>();
	private int toastsSeen;
	private final List<String> out = new ArrayList<>();

	public Host launch() {
		freshProcess();
		GameServer.start(PORT);
		// AdColony's dashboard gives the shipped config's V4VC zone its reward.
		AdColony.zoneRewards.put("vz0a1b2c3d4e5f60718293", "10|Stone");
		ShadowPausedAsyncTask.overrideExecutor(executor);
		BillingHost.register(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		activity = controller.get();
		settle();
		return this;
	}

	/** Each launch is a new process: the SDK's singletons and the in-process stand-ins' listeners start empty. */
	private static void freshProcess() {
		try {
			for (String[] field : new String[][] {{"com.galvabex.android.sdk.FireflyPreferences", "pthis"},
					{"com.galvabex.android.sdk.AnalyticsManager", "mAnalyticsManager"},
					{"com.galvabex.android.sdk.MonetizationManager", "mMonetizationManager"},
					{"com.jirbo.adcolony.AdColony", "zones"}, {"com.jirbo.adcolony.AdColony", "v4vcListeners"},
					{"com.jirbo.adcolony.AdColony", "availabilityListeners"}}) {
				Field f = Class.forName(field[0]).getDeclaredField(field[1]);
				f.setAccessible(true);
				if (f.get(null) instanceof List) {
					((List<?>) f.get(null)).clear();
				} else {
					f.set(null, null);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		User.current = new User();
	}

	/**
	 * Runs the main looper, the started services and the background tasks until nothing moves;
	 * the main looper's clock moves on to delayed work due within 30 seconds.
	 */
	public void settle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		Duration ahead = Duration.ZERO;
		int quiet = 0;
		while (quiet < 5 && System.currentTimeMillis() < end) {
			boolean moved = runServices();
			looper.idle();
			BillingHost.answer(activity);
			boolean busy = moved || executor.getActiveCount() > 0 || !executor.getQueue().isEmpty() || !looper.isIdle();
			quiet = busy ? 0 : quiet + 1;
			Duration next = looper.getNextScheduledTaskTime().minusMillis(SystemClock.uptimeMillis());
			if (quiet == 5 && !looper.getNextScheduledTaskTime().isZero() && ahead.plus(next).getSeconds() < 30) {
				ahead = ahead.plus(next);
				looper.idleFor(next);
				quiet = 0;
			}
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Android's part for started and stopped services: create, start and destroy them. */
	private boolean runServices() {
		Application app = RuntimeEnvironment.getApplication();
		boolean moved = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			moved = true;
			// A bound service (the Play Store's billing) is not started here.
			if (intent.getComponent() != null) {
				startService(intent);
			}
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			moved = true;
			stopService(intent.getComponent().getClassName());
		}
		return moved;
	}

	@SuppressWarnings("unchecked")
	public void startService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
				return;
			}
			ServiceController<? extends Service> service = services.get(cls);
			if (service == null) {
				service = Robolectric.buildService(cls, intent).create();
				services.put(cls, service);
			}
			service.withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	void stopService(String className) {
		for (Class<?> cls : new ArrayList<>(services.keySet())) {
			if (!cls.getName().equals(className)) {
				continue;
			}
			ServiceController<? extends Service> service = services.remove(cls);
			if (service.get() instanceof PushHelpService) {
				// PushHelpService runs in a process of its own, which its onDestroy ends with
				// System.exit: here the host ends that process's work instead.
				PushHelpService push = (PushHelpService) service.get();
				try {
					Field f = PushHelpService.class.getDeclaredField("notifycationThread");
					f.setAccessible(true);
					Thread thread = (Thread) f.get(push);
					if (thread != null) {
						thread.getClass().getField("isRunning").setBoolean(thread, false);
						thread.interrupt();
						push.cleanAllNotification();
						say("PROCESS PushHelpService ends");
						continue;
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
			service.destroy();
		}
	}

	/** Calls a Unity-facing method of MainActivity as Unity's Java bridge does: by name and argument count (strings, ints, booleans). */
	public Object call(String name, String rest) throws Exception {
		for (Method m : MainActivity.class.getMethods()) {
			int n = m.getParameterTypes().length;
			String[] args = n == 0 ? new String[0] : rest.trim().split("\\s+", n);
			if (!m.getName().equals(name) || (n == 0 ? !rest.trim().isEmpty() : args.length != n || rest.trim().isEmpty())) {
				continue;
			}
			Object[] values = new Object[n];
			for (int i = 0; i < n; i++) {
				Class<?> type = m.getParameterTypes()[i];
				values[i] = type == int.class ? Integer.valueOf(args[i].trim()) : type == boolean.class ? Boolean.valueOf(args[i].trim()) : args[i];
			}
			return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : activity, values);
		}
		throw new NoSuchMethodException(name + " with the arguments \"" + rest.trim() + "\"");
	}

	/** Taps the first shown view whose id has this name, in the activity, a dialog or a window. */
	public void tap(String idName) {
		View v = find(idName);
		if (v == null) {
			throw new IllegalArgumentException("no shown view " + idName);
		}
		v.performClick();
	}

	public View find(String idName) {
		for (View root : roots()) {
			View v = find(root, idName);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private static View find(View v, String idName) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.getId() > 0 && v.getId() >>> 24 == 0x7f && idName.equals(v.getResources().getResourceEntryName(v.getId()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), idName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Shown dialogs first (the newest on top), then windows, then the activity. */
	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				roots.add(dialogs.get(i).getWindow().getDecorView());
			}
		}
		roots.addAll(windows());
		roots.add(activity.getWindow().getDecorView());
		return roots;
	}

	private List<View> windows() {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			views.remove(d.getWindow().getDecorView());
		}
		views.remove(activity.getWindow().getDecorView());
		return views;
	}

	/** The back key goes to the top shown dialog, or else to the activity. */
	public void back() {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				dialogs.get(i).dispatchKeyEvent(down);
				dialogs.get(i).dispatchKeyEvent(up);
				return;
			}
		}
		activity.dispatchKeyEvent(down);
		activity.dispatchKeyEvent(up);
	}

	public void touch(float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
		activity.dispatchTouchEvent(event);
	}

	/** What appeared or changed since the last report: dialogs, windows, toasts, notifications, started activities. */
	public List<String> report() {
		Map<Object, String> now = new LinkedHashMap<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				now.put(d, "DIALOG " + texts(d.getWindow().getDecorView()));
			}
		}
		for (View w : windows()) {
			if (w.getVisibility() == View.VISIBLE) {
				now.put(w, "WINDOW " + w.getClass().getSimpleName() + " " + texts(w));
			}
		}
		for (Map.Entry<Object, String> e : now.entrySet()) {
			if (!e.getValue().equals(shown.get(e.getKey()))) {
				say(e.getValue());
			}
		}
		shown.clear();
		shown.putAll(now);
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			say("TOAST " + shadowOf(toasts.get(toastsSeen)).getTextOfLatestToast());
		}
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (notified.put(n, true) == null) {
				say("NOTIFICATION " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			say("ACTIVITY " + started);
		}
		List<String> lines = new ArrayList<>(out);
		out.clear();
		return lines;
	}

	private void say(String line) {
		out.add(line);
	}

	/** The shown texts of a view tree, in order, and the page a web view loads. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		texts(v, sb);
		return sb.toString().trim();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append('[').append(((TextView) v).getText().toString().trim()).append("] ");
		}
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
			sb.append("<").append(shadowOf((WebView) v).getLastLoadedUrl()).append("> ");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), sb);
			}
		}
	}
}
