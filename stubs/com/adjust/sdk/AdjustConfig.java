// Stand-in for the Adjust SDK's AdjustConfig: the settings Adjust.onCreate starts with.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
	final Context context;
	final String appToken, environment;
	LogLevel logLevel = LogLevel.INFO;
	Boolean eventBufferingEnabled = false;
	OnAttributionChangedListener onAttributionChangedListener;

	/**
	 * Stores its arguments without any check in this stub, unlike Adjust's own AdjustConfig, which
	 * rejects a malformed app token or environment.
	 */
	public AdjustConfig(Context context, String appToken, String environment) {
		this.context = context;
		this.appToken = appToken;
		this.environment = environment;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public void setEventBufferingEnabled(Boolean enabled) {
		eventBufferingEnabled = enabled;
	}

	public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
		onAttributionChangedListener = listener;
	}
}
