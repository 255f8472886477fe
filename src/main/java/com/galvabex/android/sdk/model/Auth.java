package com.galvabex.android.sdk.model;

import com.galvabex.android.sdk.internal.AuthType;

/**
 * A login request kept by FireflyService while it runs. isCallback: report the outcome to the
 * game (and offer a retry on failure); isLinkAction: the login links a third-party account to the
 * current user instead of switching users. The login type, password and third-party login type
 * given to the constructor are not read back by any caller.
 */
public class Auth {
	private boolean isCallback;
	private boolean isLinkAction;
	private String username;
	private String thirdUserId;
	private String thirdAccessToken;
	private AuthType authType;

	public Auth(boolean isCallback, boolean isLinkAction, String loginType, String username,
			String password, String thirdLoginType, AuthType authType) {
		this.isCallback = isCallback;
		this.isLinkAction = isLinkAction;
		this.username = username;
		this.authType = authType;
	}

	public boolean isCallback() {
		return isCallback;
	}

	public boolean isLinkAction() {
		return isLinkAction;
	}

	public AuthType getAuthType() {
		return authType;
	}

	public String getUsername() {
		return username;
	}

	/** Not set by any caller yet: the third-party id and token are then taken from the session. */
	public String getThirdUserId() {
		return thirdUserId;
	}

	public String getThirdAccessToken() {
		return thirdAccessToken;
	}

	public Auth setAuthType(AuthType authType) {
		this.authType = authType;
		return this;
	}

	public Auth setCallback(boolean isCallback) {
		this.isCallback = isCallback;
		return this;
	}
}
