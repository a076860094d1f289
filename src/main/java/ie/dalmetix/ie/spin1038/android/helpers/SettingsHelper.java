/*
 * Stores small app settings and timestamps in one private SharedPreferences file behind a shared
 * instance. It holds one-time flags, the last playing podcast as JSON with the time it was saved,
 * the time an interstitial ad was last shown, and a category hash. Each setter opens a fresh
 * editor and applies it, so the change is visible in memory at once and written to disk in the
 * background.
 */
package ie.dalmetix.ie.spin1038.android.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.models.Stream;

public class SettingsHelper {

    private static final String SHARED_PREFS = "ie.dalmetix.ie.spinsw.androidsettings";
    private static final String INTERSTITIAL_AD_SHOWN = "inter_ad_time";
    private static final String PODCAST = "podcast";
    private static final String FIRST_TIME_USER_KEY = "first_time_user";
    private static final String PODCAST_TIME = "podcast_time";
    private static final String AUTOPLAY_KEY = "autoplay";
    private static final String CATEGORY_HASH = "category_hash";


    private static SettingsHelper settingsHelper;
    public static SettingsHelper getInstance(Context context){
        if(settingsHelper == null)
            settingsHelper = new SettingsHelper(context);

        return settingsHelper;
    }

    private SettingsHelper (Context context){
        sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    @SuppressLint("CommitPrefEdits")
    private SharedPreferences.Editor getEditor(){
        return sharedPrefs.edit();
    }

    private SharedPreferences sharedPrefs;

    private SharedPreferences getSharedPrefs() {
        return sharedPrefs;
    }

    /**
     * Returns true only on the first call for this settings file, and stores false at once so
     * every later call returns false.
     */
    public boolean isFirstTimeUser(){
        boolean firstTime = getSharedPrefs().getBoolean(FIRST_TIME_USER_KEY, true);

        if(firstTime)
            getEditor().putBoolean(FIRST_TIME_USER_KEY, false).apply();

        return firstTime;
    }

    /**
     * Works the same way as the first-time check, for any key the caller gives. The key shares the
     * file with this class's own keys, so it must not equal one of them.
     */
    public boolean isFirstTimeEvent(String eventKey){
        boolean firstTime = getSharedPrefs().getBoolean(eventKey , true);

        if (firstTime)
            getEditor().putBoolean(eventKey, false).apply();

        return firstTime;
    }

    /**
     * Only podcasts are saved; other stream types leave the previously stored podcast in place.
     */
    public void setPlayingPodcast(Stream stream){
        if (stream instanceof Podcast) {
            Podcast podcast = (Podcast) stream;
            getEditor().putString(PODCAST, podcast.toJsonString()).apply();
        }
    }

    public void setPodcastTime() {
        getEditor().putLong(PODCAST_TIME, System.currentTimeMillis()).apply();
    }

    public Podcast getPodcast(){
        String podcastString = getSharedPrefs().getString(PODCAST, null);
        Podcast podcast = null;

        // When no podcast is stored, any leftover podcast time is removed too, so the two keys
        // stay paired, and null is returned.
        if (podcastString == null)
            getEditor().remove(PODCAST).remove(PODCAST_TIME).apply();
        else
            podcast = new Gson().fromJson(podcastString, Podcast.class);

        return podcast;
    }

    /**
     * Returns 0 when no time has been stored.
     */
    public long getPodcastTime() {
        return getSharedPrefs().getLong(PODCAST_TIME, 0);
    }

    public void setInterstitialAdShown(){
        getEditor().putLong(INTERSTITIAL_AD_SHOWN, System.currentTimeMillis()).apply();
    }

    public long getInterstitialAdShown(){
        return getSharedPrefs().getLong(INTERSTITIAL_AD_SHOWN, 0);
    }

    public String getCategoryHash(){
        return getSharedPrefs().getString(CATEGORY_HASH, "");
    }

    public void setCategoryHash(String categoryHash){
        getEditor().putString(CATEGORY_HASH, categoryHash).apply();
    }
}
