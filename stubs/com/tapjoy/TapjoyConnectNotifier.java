// Stand-in for the Tapjoy SDK's TapjoyConnectNotifier: told how the connect request ended.
package com.tapjoy;

public interface TapjoyConnectNotifier {
	void connectSuccess();

	void connectFail();
}
