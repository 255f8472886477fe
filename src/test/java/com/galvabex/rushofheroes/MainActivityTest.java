/*
 * Tests MainActivity's Unity-facing methods on a newly launched Host per test: the launch, the
 * three login choices, account linking, rewarded video, the login UI, the clipboard and input
 * routing. Results come from the Unity messages, the game server's recorded requests, the lines of
 * Host.report and views found by their id name. BillingTest reuses reset, sent and calls through
 * static imports.
 */
package com.galvabex.rushofheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.galvabex.android.sdk.internal.Http;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.google.android.gms.plus.Plus;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The asserted page and CDN URLs begin with this address, which shares Host.PORT with the
	 * started server.
	 */
	static final String GS = "http://127.0.0.1:" + Host.PORT;
	Host host;

	@Before
	public void setUp() throws Exception {
		reset();
		host = new Host().launch();
	}

	/** The stand-ins' records outlive a test in the sandbox: start each test clean. */
	static void reset() {
		UnityPlayer.messages.clear();
		UnityPlayer.events.clear();
		AppEventsLogger.EVENTS.clear();
	}

	/** The texts Unity received for this method, in order. */
	static List<String> sent(String method) {
		List<String> texts = new ArrayList<>();
		for (String[] m : UnityPlayer.messages) {
			// Only messages addressed to "UI Root" count; each entry is an object, method, text
			// triple.
			if (m[0].equals("UI Root") && m[1].equals(method)) {
				texts.add(m[2]);
			}
		}
		return texts;
	}

	/** The params of each request of this method the game server received. */
	static List<JSONObject> calls(String method) {
		List<JSONObject> params = new ArrayList<>();
		for (GameServer.Call c : new ArrayList<>(GameServer.running().calls)) {
			if (c.method.equals(method)) {
				// Each recorded call keeps its params as a JSON text.
				params.add(new JSONObject(c.params));
			}
		}
		return params;
	}

	/**
	 * report returns only what appeared since the last report, so each run or tap sees just the
	 * changes it caused.
	 */
	String run(String name, String args) throws Exception {
		host.call(name, args);
		host.settle();
		return String.join("\n", host.report());
	}

	String tap(String id) {
		host.tap(id);
		host.settle();
		return String.join("\n", host.report());
	}

	JSONObject loginAs(String button) throws Exception {
		run("doAuth", "");
		tap(button);
		// Only the guest button asks for a confirming OK (the "Continue as Guest" dialog).
		if (button.endsWith("guest")) {
			tap("com_galvabex_ok");
		}
		List<String> logins = sent("PlatformLoginAutoCallBack");
		// The newest callback is returned, so a second login yields its own user and not the first
		// one.
		return new JSONObject(logins.get(logins.size() - 1));
	}

	@Test
	public void launchSetsUnityViewSyncsConfigAndShowsNoticeAndVersion() throws Exception {
		// The Unity view is the first child of the content view.
		assertTrue(((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
		assertEquals("rushofheroes", calls("GetGameConfigBySName").get(0).get("gName"));
		// The synced config is saved under the files directory at galvabex/config.
		JSONObject saved = new JSONObject(Http.readFile(new File(host.activity.getFilesDir(), "galvabex/config")));
		assertEquals("Server", saved.get("CONFIG_SOURCE"));
		assertEquals(GS + "/cdn/", saved.get("APP_CDN_PATH"));
		String shown = String.join("\n", host.report());
		// A dialog's line lists its texts in brackets and a web view's loaded URL in angle
		// brackets.
		assertTrue(shown, shown.contains("DIALOG [Rush of Heroes] <" + GS + "/page/notice> [Server Time:"));
		assertTrue(shown, shown.contains("DIALOG [New version available] <" + GS + "/page/version> [OK]"));
		assertTrue(sent("SetGcmToken").get(0).startsWith("iid-token-"));
		assertTrue(AppEventsLogger.EVENTS.contains("activateApp"));
		host.controller.pause();
		assertTrue(AppEventsLogger.EVENTS.contains("deactivateApp"));
		// Resuming and settling leave the activity running again after the pause check.
		host.controller.resume();
		host.settle();
	}

	@Test
	public void doAuthShowsLoginEntryThenGuestLogsIn() throws Exception {
		String shown = run("doAuth", "");
		// The login entry shows up as a window holding an ImageView.
		assertTrue(shown, shown.contains("WINDOW ImageView"));
		assertTrue(shown, shown.contains("[Sign in with Google] [Log in with Facebook] [Play as Guest]"));
		assertTrue(tap("com_galvabex_signin_with_guest").contains("[Continue as Guest]"));
		tap("com_galvabex_ok");
		JSONObject request = calls("startGameJson").get(0);
		// Guest logins carry login_type "2", Facebook "3" and Google "4", as the other tests
		// assert.
		assertEquals("2", request.get("login_type"));
		JSONObject user = new JSONObject(sent("PlatformLoginAutoCallBack").get(0));
		assertEquals("100002", user.get("id"));
		assertEquals("100001", user.get("u_ppid"));
		assertEquals(request.get("login_name"), user.get("paltform_id"));
		assertEquals("2", user.get("login_type"));
		// The login entry is gone once the login is done.
		assertNull(host.find("com_galvabex_signin_with_guest"));
	}

	@Test
	public void doAuthWithFacebookThenSavedAccountLogsInStraight() throws Exception {
		JSONObject user = loginAs("com_galvabex_signin_with_facebook");
		assertEquals("3", user.get("login_type"));
		assertEquals(Session.USER_ID, user.get("paltform_id"));
		assertEquals("3", calls("startGameJson").get(0).get("userloginType"));
		assertEquals("[facebook]", sent("SetPlatformType").toString());
		assertEquals(1, sent("OnQueryFacebookAppFriendsCallback").size());
		// With a saved Facebook account the second doAuth shows no window and returns the same
		// user text.
		String shown = run("doAuth", "");
		assertFalse(shown, shown.contains("WINDOW"));
		assertEquals(2, sent("PlatformLoginAutoCallBack").size());
		assertEquals(user.toString(), sent("PlatformLoginAutoCallBack").get(1));
	}

	/** The Facebook session closes before the profile request answers: the game hears of the failure. */
	@Test
	public void doAuthWithFacebookFailureReachesTheGame() throws Exception {
		run("doAuth", "");
		host.tap("com_galvabex_signin_with_facebook");
		// The looper runs one task at a time until the session opens, so it can be closed before
		// the profile request answers; a settle here would run the whole login.
		while (!Session.getActiveSession().isOpened()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		Session.getActiveSession().closeAndClearTokenInformation();
		host.settle();
		String shown = String.join("\n", host.report());
		assertTrue(shown, shown.contains("TOAST Failure Auth!"));
		assertTrue(sent("PlatformLoginAutoCallBack").isEmpty());
	}

	@Test
	public void doAuthWithGoogle() throws Exception {
		JSONObject user = loginAs("com_galvabex_signin_with_google");
		assertEquals("4", user.get("login_type"));
		assertEquals(Plus.PeopleApi.person.getId(), user.get("paltform_id"));
		assertTrue(sent("SetPlatformType").isEmpty());
	}

	@Test
	public void doAuthWithServerDownOffersTryAgainThatRetries() throws Exception {
		GameServer.running().stop();
		run("doAuth", "");
		tap("com_galvabex_signin_with_guest");
		String shown = tap("com_galvabex_ok");
		// The retry dialog's text comes from the app's resources, not from a fixed string.
		assertTrue(shown, shown.contains("[Lumora Play] [" + host.activity.getString(R.string.com_galvabex_authretry_content) + "]"));
		assertTrue(shown, shown.contains("[TRY AGAIN]"));
		assertTrue(shown, shown.contains("TOAST Failure Auth!"));
		assertTrue(sent("PlatformLoginAutoCallBack").isEmpty());
		GameServer.start(Host.PORT);
		// The same OK button retries the login once the server is back.
		tap("com_galvabex_ok");
		assertEquals("2", new JSONObject(sent("PlatformLoginAutoCallBack").get(0)).get("login_type"));
	}

	@Test
	public void accountDialogLinksGoogleAndLogsOut() throws Exception {
		JSONObject user = loginAs("com_galvabex_signin_with_guest");
		String shown = run("auth_deauth", "");
		// The account lookup is keyed by the logged-in user's u_ppid.
		assertEquals(user.get("u_ppid"), calls("findBindingAccount").get(0).get("ppid"));
		assertTrue(shown, shown.contains("DIALOG [Currently logged in as Guest] [Facebook] [Link] [Google] [Link] [Log out]"));
		shown = tap("com_galvabex_link_google");
		JSONObject link = calls("bindingAccount").get(0);
		assertEquals("4", link.get("type"));
		assertEquals(Plus.PeopleApi.person.getId(), link.get("login_name"));
		assertTrue(shown, shown.contains("[Google] [Linked]"));
		assertTrue(shown, shown.contains("[Facebook] [Link]"));
		tap("com_galvabex_deauth");
		assertEquals(1, sent("PlatformLoginOutCallback").size());
		assertNotNull(host.find("com_galvabex_signin_with_guest"));
	}

	/** A Google login that belongs to another account cannot be linked: the server refuses, the dialog keeps "Link". */
	@Test
	public void linkingAnotherAccountsGoogleLoginFails() throws Exception {
		loginAs("com_galvabex_signin_with_google");
		run("auth_deauth", "");
		// Logging out of the Google account leaves that Google login bound to it on the server.
		tap("com_galvabex_deauth");
		JSONObject guest = loginAs("com_galvabex_signin_with_guest");
		assertEquals("2", guest.get("login_type"));
		run("auth_deauth", "");
		String shown = tap("com_galvabex_link_google");
		assertEquals(guest.get("u_ppid"), calls("bindingAccount").get(0).get("ppid"));
		assertTrue(shown, shown.contains("TOAST Account linking failed."));
		// The row's texts still read Link after the refusal.
		assertEquals("[Google] [Link]", Host.texts(host.find("com_galvabex_account_google")));
	}

	@Test
	public void rewardedVideoAfterLogin() throws Exception {
		assertTrue(sent("PlatformRecievePlayVideo").isEmpty());
		loginAs("com_galvabex_signin_with_guest");
		assertEquals("[true]", sent("PlatformRecievePlayVideo").toString());
		// The words arrive in the order as uID "role7" and cparam "extra".
		run("adcolony_v4vc", "1 role7 extra");
		JSONObject order = calls("ADorderService").get(0);
		assertEquals("role7", order.get("uID"));
		assertEquals("extra", order.get("cparam"));
		// Stone is the reward name that Host.launch set for the config's V4VC zone.
		assertEquals("[Stone]", sent("PlatformRefreshStone").toString());
	}

	/** After the activity is recreated (a rotation), the ad order runs on the new activity. */
	@Test
	public void rewardedVideoAfterRecreate() throws Exception {
		host.controller.recreate();
		// recreate builds a new activity, so host.activity is updated, or else find, tap and
		// report would keep reading the old window.
		host.activity = host.controller.get();
		host.settle();
		loginAs("com_galvabex_signin_with_guest");
		run("adcolony_v4vc", "1 role7 extra");
		// The order's dialog must be built on the new activity.
		assertSame(host.activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		assertEquals("[Stone]", sent("PlatformRefreshStone").toString());
	}

	@Test
	public void adcolonyV4VCAmount() throws Exception {
		run("AdcolonyV4VCAmount", "");
		// The amount 10 comes from the zone reward that Host.launch set.
		assertEquals("[10]", sent("PlatformRecieveAdcolonyV4VCAmount").toString());
	}

	@Test
	public void hideAndShowLoginUI() throws Exception {
		run("doAuth", "");
		run("HideLoginUI", "");
		assertNull(host.find("com_galvabex_signin_with_guest"));
		// The hidden login UI also leaves no visible window in the report.
		assertFalse(String.join("", host.report()).contains("WINDOW"));
		String shown = run("ShowLoginUI", "");
		assertNotNull(host.find("com_galvabex_signin_with_guest"));
		assertTrue(shown, shown.contains("WINDOW ImageView"));
	}

	@Test
	public void copyIdSetsClipboard() throws Exception {
		run("CopyID", "abc123");
		ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("abc123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void keysAndTouchesGoToUnityView() throws Exception {
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// A KeyEvent built with characters has action 2 (ACTION_MULTIPLE) and key code 0.
		host.activity.dispatchKeyEvent(new KeyEvent(0, "xy", 0, 0));
		host.touch(12, 34);
		// Key code 29 is KEYCODE_A; the events are recorded in the order they were dispatched.
		assertEquals("[key 29 action 0, key 29 action 1, key 0 action 2, motion ACTION_DOWN at 12.0,34.0]",
				UnityPlayer.events.toString());
	}
}
