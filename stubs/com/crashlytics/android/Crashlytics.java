// Stand-in for the crash-report service: nothing is sent anywhere; Logcat logs the exception
// itself.
package com.crashlytics.android;

public class Crashlytics {

    public static void logException(Throwable throwable) {
    }
}
