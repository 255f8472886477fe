// Stand-in for the Adjust SDK's AdjustAttribution: the tracker an install is attributed to.
package com.adjust.sdk;

public class AdjustAttribution {
	public String trackerToken;
	public String trackerName;
	public String network;
}
