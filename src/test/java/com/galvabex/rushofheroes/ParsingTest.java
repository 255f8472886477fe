/*
 * Checks, under Robolectric, how IniReader reads sections and keys from a stream and from a
 * packaged asset, and how User and Billing parse server JSON. Inputs include empty, null, missing
 * and wrongly shaped values. The all helper joins several results into one text, so each
 * assertEquals compares a whole row at once.
 */
package com.galvabex.rushofheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvabex.android.sdk.model.Billing;
import com.galvabex.android.sdk.model.User;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IniReader, and the server's users and orders as the SDK reads them. */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {
	/**
	 * List.toString puts ", " between values and writes null as "null", so all(null, 1) gives
	 * "[null, 1]".
	 */
	static String all(Object... values) {
		return Arrays.asList(values).toString();
	}

	@Test
	public void iniSectionsAndKeys() throws Exception {
		// The input has a key before any section, comment lines starting with ; and #, and padded
		// names and values; " VERSION = 1.2 " reads back as 1.2 and "[ OTHER ]" as section OTHER,
		// so the padding is trimmed.
		IniReader ini = new IniReader(new ByteArrayInputStream("top=0\n; c=1\n[PLATFORM]\n VERSION = 1.2 \n#x=1\n[ OTHER ]\nVERSION=9\n".getBytes("UTF-8")));
		assertEquals("[1.2, 9]", all(ini.getValue("PLATFORM", "VERSION"), ini.getValue("OTHER", "VERSION")));
		// Each lookup gives null rather than throwing: x sits on a # line, top lies outside
		// PLATFORM, NONE is an absent key and then an absent section.
		assertEquals("[null, null, null, null]", all(ini.getValue("PLATFORM", "x"), ini.getValue("PLATFORM", "top"), ini.getValue("PLATFORM", "NONE"), ini.getValue("NONE", "VERSION")));
		// Reads the asset through the Robolectric application's AssetManager, so changing PLATFORM
		// VERSION in that file breaks this line.
		assertEquals("1.0", new IniReader(RuntimeEnvironment.getApplication().getAssets().open("MT2Serverconfig.txt")).getValue("PLATFORM", "VERSION"));
	}

	@Test
	public void usersAndOrders() throws Exception {
		// Empty and null text give no user rather than an exception.
		assertNull(User.parseUser(""));
		assertNull(User.parseUser(null));
		User u = User.parseUser("{\"id\":\"8\",\"u_ppid\":\"7\",\"login_type\":\"3\",\"third_id\":\"fb1\",\"is_new\":1}");
		assertEquals("[8, 7, 3, fb1, true]", all(u.getId(), u.getPpid(), u.getLoginType(), u.getThirdId(), u.isNewUser()));
		// is_new may be the number 1 or the string "true"; 0 counts as not new.
		assertTrue(User.parseUser("{\"u_ppid\":\"7\",\"is_new\":\"true\"}").isNewUser());
		assertFalse(User.parseUser("{\"u_ppid\":\"7\",\"is_new\":0}").isNewUser());
		// This input has id but no u_ppid, and parseUser throws; the input without id above
		// parses, so only u_ppid is required.
		try {
			User.parseUser("{\"id\":\"8\"}");
			fail("no u_ppid, no account");
		} catch (JSONException expected) {
		}
		// "-505": the Play order was committed before; the existing order comes along
		Billing b = Billing.parseBilling2(new JSONObject("{\"returnCode\":\"-505\",\"returnMsg\":\"order exists\",\"returnObjs\":{\"orderId\":\"GS1\",\"pay_status\":5,\"payMoney\":\"0.99\"}}"));
		assertEquals("[-505, GS1, 5, 0.99]", all(b.getErrorCode(), b.getOrderId(), b.getStatus(), b.getPayMoney()));
		// A failure code without returnObjs still gives a Billing, with an empty order id and
		// errorInfo built as "returnCode <code>: <returnMsg>".
		b = Billing.parseBilling2(new JSONObject("{\"returnCode\":\"-3\",\"returnMsg\":\"refused\"}"));
		assertEquals("[-3, , returnCode -3: refused]", all(b.getErrorCode(), b.getOrderId(), b.getErrorInfo()));
		// An entry without pay_status gets status 0.
		List<Billing> l = Billing.parseOrders("{\"returnObjs\":[{\"orderId\":\"GS1\",\"pay_status\":5},{\"orderId\":\"GS2\"}]}");
		assertEquals("[GS1, 5, GS2, 0]", all(l.get(0).getOrderId(), l.get(0).getStatus(), l.get(1).getOrderId(), l.get(1).getStatus()));
		try {
			Billing.parseOrders("{\"returnObjs\":{}}");
			fail("not a list");
		} catch (JSONException expected) {
		}
	}
}
