// Stand-in for the ru.lenovo banner library MainActivity.onCreate calls first: it only logs the call.
package ru.lenovo;

import android.content.Context;
import android.util.Log;

public class banner_2 {
	public static void lenovo(Context context) {
		Log.d("banner_2", "lenovo(" + context + ")");
	}
}
