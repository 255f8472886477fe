// Stand-in for the Chartboost SDK's CBError: the error kinds its delegate callbacks receive.
package com.chartboost.sdk.Model;

public class CBError {
	public enum CBImpressionError {
		INTERNAL, NO_AD_FOUND
	}

	public enum CBClickError {
		URI_INVALID, INTERNAL
	}
}
