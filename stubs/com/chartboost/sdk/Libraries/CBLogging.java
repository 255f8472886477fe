// Stand-in for the Chartboost SDK's CBLogging: only the log levels are used.
package com.chartboost.sdk.Libraries;

public class CBLogging {
	public enum Level {
		NONE, ALL
	}
}
