// Stand-in for Google Analytics' Tracker (see GoogleAnalytics.java here): it sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
}
