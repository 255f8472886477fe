/*
 * Holds one purchase from the game's request through to the pay center's order reply. The public
 * constructor builds it from game input; the static parsers build it from JSON. Both parsers share
 * readOrder, which fills only the order id, pay status and money, so server, role, product and
 * bill type stay null on parsed objects. The copy constructor takes a snapshot of both halves,
 * including the error fields that only parseBilling2 sets.
 */
package com.galvabex.android.sdk.model;

import com.galvabex.android.sdk.internal.BillType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase: what the game asked for (server, role, product, extra data, bill type) and the pay
 * center's order (orderId, pay_status: 5 done, 6 stopped; payMoney).
 */
public class Billing {
	private String serverId;
	private String gameRoleId;
	private String productId;
	private String extraData;
	private BillType billType;
	private String cparam;
	private String iabOrderId;
	/**
	 * Defaults mean an order that was never read still reports an empty id and zero money rather
	 * than null.
	 */
	private String orderId = "";
	private int status;
	private String payMoney = "0";
	private String errorCode;
	private String errorInfo;

	/**
	 * Used only by the parsers, which fill the order half and leave the request fields null.
	 */
	private Billing() {
	}

	public Billing(String serverId, String gameRoleId, String productId, String extraData, BillType billType) {
		this.serverId = serverId;
		this.gameRoleId = gameRoleId;
		this.productId = productId;
		this.extraData = extraData;
		this.billType = billType;
	}

	/**
	 * Request fields go through the main constructor and the rest are copied one by one, so a
	 * field added later must be added here too.
	 */
	public Billing(Billing b) {
		this(b.serverId, b.gameRoleId, b.productId, b.extraData, b.billType);
		cparam = b.cparam;
		iabOrderId = b.iabOrderId;
		orderId = b.orderId;
		status = b.status;
		payMoney = b.payMoney;
		errorCode = b.errorCode;
		errorInfo = b.errorInfo;
	}

	/**
	 * The pay center's answer to inGooglePurchaseJson: returnCode is the error code ("0" placed,
	 * "-505" the Play order was committed before), returnObjs the order, returnMsg (if any) the
	 * error text.
	 */
	public static Billing parseBilling2(JSONObject json) {
		Billing bill = new Billing();
		bill.errorCode = json.optString("returnCode");
		// With no returnMsg the text falls back to returnObjs as a string. For example,
		// {"returnCode":"-505","returnObjs":{"orderId":"a"}} gives returnCode -505:
		// {"orderId":"a"}. With neither key, opt returns null and the text ends in null.
		bill.errorInfo = "returnCode " + bill.errorCode + ": "
				+ json.optString("returnMsg", String.valueOf(json.opt("returnObjs")));
		// A returnObjs that is absent or not an object leaves orderId empty, status 0 and payMoney
		// "0".
		JSONObject order = json.optJSONObject("returnObjs");
		if (order != null)
			bill.readOrder(order);
		return bill;
	}

	/** An order list: returnObjs is an array of orders. */
	public static List<Billing> parseOrders(String data) throws JSONException {
		List<Billing> list = new ArrayList<Billing>();
		// getJSONArray throws when returnObjs is missing or not an array, so an unreadable list
		// fails the whole call instead of giving an empty list.
		JSONArray orders = new JSONObject(data).getJSONArray("returnObjs");
		for (int i = 0; i < orders.length(); i++) {
			Billing bill = new Billing();
			bill.readOrder(orders.getJSONObject(i));
			list.add(bill);
		}
		return list;
	}

	private void readOrder(JSONObject order) {
		orderId = order.optString("orderId");
		// optInt gives 0 for a missing or non-numeric pay_status, which matches neither 5 nor 6.
		status = order.optInt("pay_status");
		// The default "0" applies only when payMoney is absent; a number such as 5 comes back as
		// the text "5".
		payMoney = order.optString("payMoney", "0");
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getGameRoleId() {
		return gameRoleId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public BillType getBillType() {
		return billType;
	}

	public void setCparam(String cparam) {
		this.cparam = cparam;
	}

	public void setIabOrderId(String iabOrderId) {
		this.iabOrderId = iabOrderId;
	}

	public String getOrderId() {
		return orderId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPayMoney() {
		return payMoney;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}
}
