package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the crash-reporting service's start-up call. The service can't be had here, so
 * starting it does nothing.
 */
public class Fabric {

	/** Starts crash reporting for the app; here it does nothing. */
	public static void with(Context context, Crashlytics crashlytics) {
	}
}
