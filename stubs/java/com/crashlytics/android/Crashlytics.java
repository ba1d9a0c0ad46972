/*
 * Stand-in for the Crashlytics crash-reporting kit, which no registry here serves. Crash reporting is
 * a service and is not rebuilt: this kit reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
