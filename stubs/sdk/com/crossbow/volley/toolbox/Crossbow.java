// Small working replacement for the Crossbow Volley helper, written for this project from its callers.
package com.crossbow.volley.toolbox;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's single Volley request queue.
 */
public class Crossbow {

    private static Crossbow instance;

    public final RequestQueue requestQueue;

    private Crossbow(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized Crossbow get(Context context) {
        if (instance == null) {
            instance = new Crossbow(context);
        }
        return instance;
    }

    public void addToQueue(Request<?> request) {
        requestQueue.add(request);
    }

    public void cancelAll(String tag) {
        requestQueue.cancelAll(tag);
    }
}
