/*
 * Reads and writes app settings in one private SharedPreferences file named config, through a
 * lazily created singleton bound to the application context. storeConfig writes a whole map of
 * string values at once. The getters read values back by fixed keys and fall back to built-in
 * defaults when a key is absent.
 */
package ie.dalmetix.ie.spin1038.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class Config {
    private static final String NAME = "config";
    private static final String SCHEDULE_AD_POSITION = "scheduleAdPosition";
    private static final String BLOG_AD_POSITION = "blogAdPosition";
    private static final String INTERSTITIAL_AD_TIME = "interstitialadTime";
    private static final String PRIMARY_STREAM_URL = "primary_stream_url";
    private static final String SECONDARY_STREAM_URL = "secondary_stream_url";

    private SharedPreferences sharedPreferences;

    private static Config config;

    public static Config get(Context context) {
        if (config == null)
            config = new Config(context);
        return config;
    }

    private Config(Context context) {
        sharedPreferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor editor() {
        return sharedPreferences.edit();
    }

    public SharedPreferences getPrefs() {
        return sharedPreferences;
    }


    /**
     * Keys are stored exactly as given, so a map key must equal one of the private key constants
     * for a getter to see it; apply() updates memory at once and writes to disk in the background.
     */
    public void storeConfig(Map<String, String> stringMap) {
        SharedPreferences.Editor editor = editor();
        for (String key : stringMap.keySet()) {
            String value = stringMap.get(key);
            editor.putString(key, value);
        }
        editor.apply();
    }

    public String getScheduleAdPosition() {
        // Returns "bottom" until a stored map supplies scheduleAdPosition.
        return getPrefs().getString(SCHEDULE_AD_POSITION, "bottom");
    }

    public String getBlogAdPosition() {
        return getPrefs().getString(BLOG_AD_POSITION, "bottom");
    }
    /**
     * The stored value is in minutes: the default "10" gives 10*60*1000 = 600000 ms. A value that
     * is not an integer makes parseInt throw NumberFormatException.
     */
    public long getInterstitialAdTime(){
        return Integer.parseInt( sharedPreferences.getString(INTERSTITIAL_AD_TIME, "10"))*60*1000;
    }

    public void setPrimaryStreamURL(String url) {
        editor().putString(PRIMARY_STREAM_URL, url).apply();
    }



    public void setSecondaryStreamURL(String url) {
        editor().putString(SECONDARY_STREAM_URL, url).apply();
    }



    public String getPrimaryStreamURL() {
        return getPrefs().getString(PRIMARY_STREAM_URL, "http://pri.gocaster.net/sw");
    }

    public String getSecondaryStreamURL() {
        return getPrefs().getString(SECONDARY_STREAM_URL, "http://pri.gocaster.net/sw2");
    }
}
