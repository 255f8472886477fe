package com.galvabex.rushofheroes;

import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Android (Robolectric) launches MainActivity with the game's server and the Play
 * Store's billing service in place, then each input line plays Unity or the player:
 * <pre>
 *   doAuth | doBilling 1 role7 gem_100 note | CopyID abc   a Unity call of MainActivity, by name
 *   tap com_galvabex_signin_with_guest                     tap a shown view by its id name
 *   back | pause | resume | touch X Y                      keys, lifecycle, a touch
 *   push MESSAGE | token | referrer TEXT                   a push message, a token refresh, the install referrer
 *   wait SECONDS                                           let time pass (local notifications)
 * </pre>
 * After each line it prints what appeared.
 */
public class Launcher {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Session.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		@Test
		public void run() throws Exception {
			Host host = new Host();
			System.out.println("> start MainActivity");
			host.launch();
			print(host);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				String[] words = line.split("\\s+", 2);
				String rest = words.length > 1 ? words[1] : "";
				try {
					play(host, words[0], rest);
				} catch (Exception e) {
					System.out.println("ERROR " + e);
				}
				host.settle();
				print(host);
			}
			host.controller.pause().stop().destroy();
		}

		private static void play(Host host, String word, String rest) throws Exception {
			switch (word) {
			case "tap":
				host.tap(rest.trim());
				break;
			case "back":
				host.back();
				break;
			case "pause":
				host.controller.pause();
				break;
			case "resume":
				host.controller.resume();
				break;
			case "touch":
				String[] xy = rest.trim().split("\\s+");
				host.touch(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				break;
			case "push":
				Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(host.activity, MyGcmListenerService.class);
				Bundle extras = new Bundle();
				extras.putString("from", "/topics/global");
				extras.putString("message", rest);
				host.startService(push.putExtras(extras));
				break;
			case "token":
				host.startService(new Intent("com.google.android.gms.iid.InstanceID").setClass(host.activity, MyInstanceIDListenerService.class));
				break;
			case "referrer":
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
						.setPackage(host.activity.getPackageName()).putExtra("referrer", rest));
				break;
			case "wait":
				Thread.sleep((long) (Double.parseDouble(rest.trim()) * 1000));
				break;
			default:
				Object value = host.call(word, rest);
				if (value != null) {
					System.out.println("RETURNED " + value);
				}
			}
		}

		private static void print(Host host) {
			for (String line : host.report()) {
				System.out.println(line);
			}
		}
	}
}
