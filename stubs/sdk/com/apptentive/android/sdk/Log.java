// Plain stand-in for the Apptentive SDK log, written for this project: writes to android.util.Log.
package com.apptentive.android.sdk;

public class Log {

    public static void d(String format, Object... args) {
        android.util.Log.d("Apptentive", String.format(format, args));
    }
}
