// Stand-in for the Facebook SDK 3 enum com.facebook.SessionState: the states of a Session.
package com.facebook;

public enum SessionState {
	CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
