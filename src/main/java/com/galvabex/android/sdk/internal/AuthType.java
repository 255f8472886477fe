package com.galvabex.android.sdk.internal;

/**
 * How a login is made. AuthCenter shows the login entry or reuses the saved account.
 */
public enum AuthType {
	AuthCenter,
	ContentProvider,
	Facebook,
	Google,
	Guest
}
