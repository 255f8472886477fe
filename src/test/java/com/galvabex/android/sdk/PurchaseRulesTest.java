/*
 * Replays a Play purchase that the pay server already took and checks that the game gets one
 * success callback and nothing else. A guest login and a normal doBilling run first, so the server
 * records the inGooglePurchaseJson call whose signed data and signature are then sent again.
 */
package com.galvabex.android.sdk;

import static org.junit.Assert.assertEquals;

import com.adjust.sdk.Adjust;
import com.galvabex.android.sdk.iabutil.Purchase;
import com.galvabex.rushofheroes.BillingHost;
import com.galvabex.rushofheroes.Host;
import com.galvabex.rushofheroes.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;

/** A Play order the pay server took before ("-505"): done, with no second order poll or purchase tracking. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {
	/**
	 * Entries whose text starts with prefix; a String[] entry is read as its second and third
	 * elements joined by a space, anything else by toString.
	 */
	static List<String> named(List<?> list, String prefix) {
		List<String> l = new ArrayList<>();
		for (Object o : list) {
			String s = o instanceof String[] ? ((String[]) o)[1] + " " + ((String[]) o)[2] : o.toString();
			if (s.startsWith(prefix)) {
				l.add(s);
			}
		}
		return l;
	}

	@Test
	public void orderCommittedBefore() throws Exception {
		Host h = new Host().launch();
		h.call("doAuth", "");
		h.settle();
		h.tap("com_galvabex_signin_with_guest");
		h.settle();
		h.tap("com_galvabex_ok");
		h.settle();
		BillingHost.billing.setPaid("gem_100");
		h.call("doBilling", "1 role7 gem_100 note");
		h.settle();
		GameServer s = GameServer.running();
		Map<String, Object> p = null;
		for (GameServer.Call c : s.calls) {
			if (c.method.equals("inGooglePurchaseJson")) {
				p = c.params;
			}
		}
		// Same signed data and signature as the first commit, so the server sees the order a
		// second time.
		Purchase again = new Purchase("inapp", (String) p.get("signedData"), (String) p.get("signature"));
		// GetPayMain calls so far; the replay must add none.
		int polls = named(s.calls, "GetPayMain").size();
		UnityPlayer.messages.clear();
		Adjust.trackedEvents.clear();
		assertEquals("true", MainActivity.firefly.CommitGoogleIAB("http://127.0.0.1:" + Host.PORT + "/paycenter", again));
		h.settle();
		assertEquals("[PlatformBuyProductCallBack {\"mResponse\":0}]", named(UnityPlayer.messages, "PlatformBuyProductCallBack").toString());
		assertEquals(polls, named(s.calls, "GetPayMain").size());
		// No Adjust event, so purchase tracking was not repeated.
		assertEquals("[]", Adjust.trackedEvents.toString());
	}
}
