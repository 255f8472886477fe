// Stand-in for AdColony's AdColonyV4VCListener: told the reward of a watched V4VC ad.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
	void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
