// Stand-in for AdColony's AdColonyV4VCReward: the outcome of a watched V4VC (virtual currency) ad.
package com.jirbo.adcolony;

public class AdColonyV4VCReward {
	private final boolean success;
	private final int amount;
	private final String name;

	public AdColonyV4VCReward(boolean success, int amount, String name) {
		this.success = success;
		this.amount = amount;
		this.name = name;
	}

	public boolean success() {
		return success;
	}

	public int amount() {
		return amount;
	}

	public String name() {
		return name;
	}
}
