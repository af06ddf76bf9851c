package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting service's client kit. The service can't be had here, so this
 * kit reports nothing; it only lets LoginActivity hand it to Fabric.with.
 */
public class Crashlytics {
}
