// Plain stand-in for the Apptentive SDK internals, written for this project: holds the one field the app sets.
package com.apptentive.android.sdk;

public class ApptentiveInternal {

    public static String pushCallbackActivityName;
}
