// Stand-in for the Tapjoy SDK's TapjoyConnectFlag: names of the connect flags.
package com.tapjoy;

public class TapjoyConnectFlag {
	public static final String ENABLE_LOGGING = "enable_logging";
}
