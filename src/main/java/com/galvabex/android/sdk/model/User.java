package com.galvabex.android.sdk.model;

import com.galvabex.android.sdk.android.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A passport account as the auth server returns it (startGameJson's returnObjs, or a
 * findBindingAccount entry): id, u_ppid, login_type (2 guest, 3 Facebook, 4 Google), third_id,
 * create_time and is_new (1 or true for a new account). current is the logged-in user, empty
 * until a login succeeds.
 */
public class User {
	public static User current = new User();

	private String id = "";
	private String ppid = "";
	private String loginType = "";
	private String thirdId = "";
	private String createTime = "";
	private boolean newUser;
	private String originalJson = "{}";

	/**
	 * Null for empty text. Text without a u_ppid is not an account and throws.
	 */
	public static User parseUser(String text) throws JSONException {
		if (StringUtils.isEmpty(text))
			return null;
		JSONObject json = new JSONObject(text);
		User user = new User();
		user.ppid = json.getString("u_ppid");
		user.id = json.optString("id");
		user.loginType = json.optString("login_type");
		user.thirdId = json.optString("third_id");
		user.createTime = json.optString("create_time");
		String isNew = json.optString("is_new");
		user.newUser = "1".equals(isNew) || "true".equalsIgnoreCase(isNew);
		user.originalJson = text;
		return user;
	}

	public static boolean isAuthSuccess() {
		return current != null && !StringUtils.isEmpty(current.ppid);
	}

	public boolean isNewUser() {
		return newUser;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPpid() {
		return ppid;
	}

	public void setPpid(String ppid) {
		this.ppid = ppid;
	}

	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	public String getThirdId() {
		return thirdId;
	}

	public void setThirdId(String thirdId) {
		this.thirdId = thirdId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	@Override
	public String toString() {
		return "User" + originalJson;
	}
}
