// Stand-in for the Adjust SDK's AdjustReferrerReceiver: hands the install referrer to Adjust.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Adjust.referrer(intent.getStringExtra("referrer"));
	}
}
