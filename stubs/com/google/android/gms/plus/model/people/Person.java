// Stand-in for Google+'s Person: the signed-in Google account's id and name.
package com.google.android.gms.plus.model.people;

public class Person {
	private final String id, displayName;

	public Person(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String toString() {
		return "Person{id=" + id + ", displayName=" + displayName + "}";
	}
}
