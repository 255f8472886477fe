// Stand-in for AdColony's AdColonyV4VCAd: a rewarded video of one zone. show() plays it through at
// once (posted on the main looper): started, the zone's reward to the V4VC listeners, finished.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public class AdColonyV4VCAd extends AdColonyAd {
	private final String zoneId;
	private AdColonyAdListener listener;

	public AdColonyV4VCAd(String zoneId) {
		this.zoneId = zoneId;
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
		this.listener = listener;
		return this;
	}

	public AdColonyV4VCAd withConfirmationDialog() {
		return this;
	}

	public AdColonyV4VCAd withResultsDialog() {
		return this;
	}

	public boolean isReady() {
		return zoneId != null && AdColony.zones.contains(zoneId);
	}

	public int getAvailableViews() {
		return isReady() ? 1 : 0;
	}

	public String iapProductID() {
		return "";
	}

	/** -1 when the dashboard (AdColony.zoneRewards) has no reward for the zone. */
	public int getRewardAmount() {
		String r = AdColony.zoneRewards.get(zoneId);
		return r == null ? -1 : Integer.parseInt(r.split("\\|")[0]);
	}

	public String getRewardName() {
		String r = AdColony.zoneRewards.get(zoneId);
		return r == null || !r.contains("|") ? "" : r.split("\\|", 2)[1];
	}

	public void show() {
		final boolean ready = isReady();
		System.out.println("AdColony: show V4VC ad of zone " + zoneId + (ready ? "" : " (not ready, no fill)"));
		Log.i(AdColony.TAG, "show V4VC ad of zone " + zoneId + ", ready " + ready);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (ready) {
					if (listener != null) listener.onAdColonyAdStarted(AdColonyV4VCAd.this);
					shown = true;
					AdColonyV4VCReward reward = new AdColonyV4VCReward(true, getRewardAmount(), getRewardName());
					System.out.println("AdColony: V4VC reward " + reward.amount() + " " + reward.name() + " for zone " + zoneId);
					for (AdColonyV4VCListener l : new ArrayList<AdColonyV4VCListener>(AdColony.v4vcListeners))
						l.onAdColonyV4VCReward(reward);
				} else {
					noFill = true;
				}
				if (listener != null) listener.onAdColonyAdAttemptFinished(AdColonyV4VCAd.this);
			}
		});
	}
}
