// Stand-in for AdColony's AdColonyAd: how a show attempt of an ad ended.
package com.jirbo.adcolony;

public class AdColonyAd {
	boolean shown, noFill;

	public boolean shown() {
		return shown;
	}

	public boolean notShown() {
		return !shown;
	}

	public boolean skipped() {
		return false;
	}

	public boolean canceled() {
		return false;
	}

	public boolean noFill() {
		return noFill;
	}
}
