// Stand-in for the Facebook SDK 3 interface com.facebook.model.GraphUser: the signed-in user as /me returns it.
package com.facebook.model;

public interface GraphUser {
	String getId();
	String getName();
}
