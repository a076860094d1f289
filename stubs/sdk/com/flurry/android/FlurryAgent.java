// Plain stand-in for the Flurry analytics agent, written for this project: does nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }
}
