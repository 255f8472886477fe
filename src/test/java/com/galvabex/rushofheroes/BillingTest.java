/*
 * Tests MainActivity's doBilling flow against the billing service that BillingHost registers and
 * against the game server started by Host. Each test clears the Unity records and launches a new
 * Host. Host.settle answers any buy screen through BillingHost.answer, so a purchase runs all the
 * way through. Results are read back through the shared helpers: sent lists the Unity callbacks,
 * and calls lists the game server's request params.
 */
package com.galvabex.rushofheroes;

import static com.galvabex.rushofheroes.MainActivityTest.calls;
import static com.galvabex.rushofheroes.MainActivityTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	Host host;

	@Before
	public void setUp() throws Exception {
		// Clearing runs before launch: clearing afterwards would also drop messages sent while
		// launching.
		MainActivityTest.reset();
		host = new Host().launch();
	}

	/**
	 * Settling after the call lets the server requests and the buy screen's answer finish before
	 * anything is asserted.
	 */
	void run(String name, String args) throws Exception {
		host.call(name, args);
		host.settle();
	}

	/**
	 * Each tap needs the view that the previous settle brought up; tap throws if that view is not
	 * shown.
	 */
	void guestLogin() throws Exception {
		run("doAuth", "");
		host.tap("com_galvabex_signin_with_guest");
		host.settle();
		host.tap("com_galvabex_ok");
		host.settle();
	}

	@Test
	public void doBillingWaitsForLoginThenUnpaidIsCancelled() throws Exception {
		// The words map to the commit's serverCode "1", uID "role7", productId "gem_100" and
		// cparam "note", as the paid test below asserts.
		run("doBilling", "1 role7 gem_100 note");
		// Before login no buy intent starts and nothing is answered: the request waits for the
		// login.
		assertNull(shadowOf(host.activity).getLastIntentSenderRequest());
		assertTrue(sent("PlatformBuyProductCallBack").isEmpty());
		guestLogin();
		// The buy starts once the login is done; without setPaid the buy screen answers mResponse
		// 1, and nothing is committed.
		assertNotNull(shadowOf(host.activity).getLastIntentSenderRequest());
		assertEquals("[{\"mResponse\":1}]", sent("PlatformBuyProductCallBack").toString());
		assertTrue(calls("inGooglePurchaseJson").isEmpty());
	}

	@Test
	public void paidPurchaseIsCommittedConsumedAndPolled() throws Exception {
		guestLogin();
		// setPaid comes before the buy, so the buy screen's answer is a paid one.
		BillingHost.billing.setPaid("gem_100");
		run("doBilling", "1 role7 gem_100 note");
		JSONObject commit = calls("inGooglePurchaseJson").get(0);
		assertEquals("gem_100", commit.get("productId"));
		assertEquals("role7", commit.get("uID"));
		assertEquals("1", commit.get("serverCode"));
		assertEquals("note", commit.get("cparam"));
		assertEquals("USD", commit.get("currency"));
		// signedData is itself a JSON string that carries the productId.
		assertEquals("gem_100", new JSONObject((String) commit.get("signedData")).get("productId"));
		assertFalse(BillingHost.billing.isOwned("gem_100"));
		assertFalse(calls("GetPayMain").isEmpty());
		assertEquals("[{\"mResponse\":0}]", sent("PlatformBuyProductCallBack").toString());
	}

	@Test
	public void ownedPurchaseIsCommittedAndConsumedAfterLogin() throws Exception {
		// The owned purchase's payload is joined with U+2507: server code, source, uID, product,
		// currency and cparam, as the assertions below read them back.
		BillingHost.billing.addOwned("gem_550", String.join("\u2507", "2", "100001", "role9", "gem_550", "USD", "extra9"));
		// Settling before login shows that an owned purchase is not committed until someone logs
		// in.
		host.settle();
		assertTrue(calls("inGooglePurchaseJson").isEmpty());
		guestLogin();
		JSONObject commit = calls("inGooglePurchaseJson").get(0);
		assertEquals("gem_550", commit.get("productId"));
		assertEquals("role9", commit.get("uID"));
		assertEquals("2", commit.get("serverCode"));
		assertEquals("100001", commit.get("source"));
		assertEquals("extra9", commit.get("cparam"));
		assertFalse(BillingHost.billing.isOwned("gem_550"));
		assertEquals("[{\"mResponse\":0}]", sent("PlatformBuyProductCallBack").toString());
	}

	/** Buying a sku still owned: the owned purchase is committed and consumed first, then the new buy starts. */
	@Test
	public void buyingAnOwnedSkuCommitsItBeforeBuying() throws Exception {
		guestLogin();
		BillingHost.billing.addOwned("gem_100", String.join("\u2507", "3", "100001", "role3", "gem_100", "USD", "old"));
		run("doBilling", "1 role7 gem_100 note");
		assertEquals("old", calls("inGooglePurchaseJson").get(0).get("cparam"));
		// Only one commit appears, the old purchase: the new buy is unpaid and is answered with
		// mResponse 1.
		assertEquals(1, calls("inGooglePurchaseJson").size());
		assertFalse(BillingHost.billing.isOwned("gem_100"));
		assertNotNull(shadowOf(host.activity).getLastIntentSenderRequest());
		assertTrue(sent("PlatformBuyProductCallBack").contains("{\"mResponse\":1}"));
	}

	/** The pay server unreachable at commit: failure answer, and the purchase stays owned for the next login. */
	@Test
	public void paidPurchaseWithPayServerDownFailsAndIsKept() throws Exception {
		guestLogin();
		BillingHost.billing.setPaid("gem_100");
		// The server is stopped after the paid setup, so only the commit step can fail.
		GameServer.running().stop();
		run("doBilling", "1 role7 gem_100 note");
		assertEquals("[{\"mResponse\":2}]", sent("PlatformBuyProductCallBack").toString());
		assertTrue(String.join("\n", host.report()).contains("TOAST Failure Process Billing!"));
		assertTrue(BillingHost.billing.isOwned("gem_100"));
		// The server restarts on the same port, and the next doAuth commits the kept purchase with
		// the failed buy's uID.
		GameServer.start(Host.PORT);
		run("doAuth", "");
		assertEquals("role7", calls("inGooglePurchaseJson").get(0).get("uID"));
		assertFalse(BillingHost.billing.isOwned("gem_100"));
	}
}
