// Plain stand-in for the Apptentive SDK entry point, written for this project: does nothing.
package com.apptentive.android.sdk;

import android.content.Context;

public class Apptentive {

    public static void addParsePushIntegration(Context context, String deviceToken) {
    }
}
