/*
 * Drives PushHelpService directly. It builds the service with Robolectric, feeds a bundle of JSON
 * entries to initAllNotifycation, then calls updateAllNotifycation by hand and counts what the
 * shadow NotificationManager holds. The test reads the service's notifyList and
 * curNotifycationList fields, so they must stay visible to this package.
 */
package com.galvabex.rushofheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The local notifications' JSON, due times and posting. The service is never destroyed (System.exit). */
@RunWith(RobolectricTestRunner.class)
public class PushHelpServiceTest {
	/**
	 * The entry is JSON text nested as a string value inside the outer JSON, so its quotes are
	 * escaped twice; the later title checks show that action becomes the notification title.
	 */
	static String entry(String action, int seconds) {
		return "\"{\\\"notifyid\\\":1,\\\"action\\\":\\\"" + action + "\\\",\\\"body\\\":\\\"b\\\",\\\"secondSinceNow\\\":" + seconds + "}\"";
	}

	/**
	 * The key notyfiinfo and the extra pushBundle must match the service's spelling exactly.
	 */
	static Intent intent(String json) {
		Bundle b = new Bundle();
		b.putString("notyfiinfo", json);
		return new Intent().putExtra("pushBundle", b);
	}

	@Test
	public void entriesDueTimesAndOnePostPerCall() throws Exception {
		PushHelpService s = Robolectric.buildService(PushHelpService.class).create().get();
		// a start without entries allows posting and starts no thread
		s.onStartCommand(new Intent(), 0, 1);
		// entries "0".."N-1" only; when = now + secondSinceNow * 1000
		long before = System.currentTimeMillis();
		// notifyMapSize 3 means entry "3" (D) is ignored. A and B are already due, having negative
		// seconds, and C is due in an hour.
		s.initAllNotifycation(intent("{\"notifyMapSize\":3,\"0\":" + entry("A", -5) + ",\"1\":" + entry("C", 3600)
				+ ",\"2\":" + entry("B", -1) + ",\"3\":" + entry("D", -9) + "}"));
		assertEquals(3, s.notifyList.size());
		// Before any posting, entry "1" (C) is at index 1; its time less 3600 s must fall between
		// the clock readings taken before and after the call.
		long when = s.curNotifycationList.get(1).when - 3600000;
		assertTrue(before <= when && when <= System.currentTimeMillis());
		NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> posted = new ArrayList<>();
		// Each call posts at most one due entry, so the counts go 1 and 2, then stay at 2 because
		// only C is left and it is not due.
		for (int i = 0; i < 3; i++) {
			s.updateAllNotifycation();
			posted.add("" + shadowOf(nm).size());
			Thread.sleep(5);
		}
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			posted.add("" + n.extras.getCharSequence(Notification.EXTRA_TITLE));
		}
		// Only the titles after the three counts are sorted, since the order in which A and B are
		// posted is not asserted.
		Collections.sort(posted.subList(3, posted.size()));
		// one due entry per call; the one due in an hour waits
		assertEquals("[1, 2, 2, A, B]", posted.toString());
		// Posted entries leave curNotifycationList, which puts C first.
		assertEquals("C", s.curNotifycationList.get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
		// no intent, or malformed JSON: nothing scheduled
		s.initAllNotifycation(null);
		assertTrue(s.notifyList.isEmpty() && s.curNotifycationList.isEmpty());
		// A bad entry leaves both lists empty, and initAllNotifycation does not throw.
		s.initAllNotifycation(intent("{\"notifyMapSize\":1,\"0\":\"oops\"}"));
		assertTrue(s.notifyList.isEmpty() && s.curNotifycationList.isEmpty());
	}
}
