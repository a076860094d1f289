package ie.dalmetix.ie.spin1038.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Response;
import com.crossbow.volley.toolbox.Crossbow;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendenia.internal.tools.RWLog;
import com.zendenia.internal.tools.Utils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.BroadcastHelper;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.models.PushSongChange;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetPodcast;

/**
 * Service class to handle incoming push notifications from Parse.
 *
 */
public class IntentServicePush extends IntentService {

    public static final String TYPE_ARTICLE = "article";
    public static final String TYPE_PODCAST = "podcast";
    public static final String TYPE_PODCAST_PUBLISH = "seriesPublish";
    public static final String TYPE_SHOW_ARTICLES = "showArticles";
    public static final String TYPE_SHOW = "show";
    public static final String TYPE_EXTERNAL_URL = "external";
    public static final String TYPE_TAB = "tab";
    public static final String TYPE_PODCAST_SERIES = "podcastSeries";
    public static final String TYPE_APPTENTIVE = "apptentive";
    public static final String TYPE_PLAY_LIVE = "live";
    /**
     * Push to update the home fragment grid.
     */
    public static final String TYPE_HOMESCREEN_UPDATE = "updateHome";
    /**
     * Song start/stop push type.
     *
     */
    public static final String TYPE_SONG_CHANGE = "songChange";
    public static final String TYPE_SONG_STOP = "songStop";
    public static final String TYPE_SCHEDULE_UPDATE = "scheduleUpdate";


    public IntentServicePush() {
        super("IntentServicePush");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The payload must parse to a JSON object. Gson's getAsJsonObject throws for any other
        // JSON, which ends handling of this intent.
        String unformattedPushData = intent.getStringExtra("com.parse.Data");
        JsonParser jsonParser = new JsonParser();
        JsonObject json = jsonParser.parse(unformattedPushData).getAsJsonObject();
        RWLog.d("Handle push: " + json.toString());

        // A payload with "alert" is always treated as a standard popup push, even if it also
        // carries an "item".
        if (json.has("alert")) {
            handleStandardPush(json, unformattedPushData);
        } else {
            // Internal push
            // Type indicates the purpose of the push.
            JsonObject itemObject = json.getAsJsonObject("item");
            // A push with no "item" object, or no "type" inside it, is dropped without any
            // broadcast.
            if (itemObject != null) {
                if (itemObject.has("type")) {
                    String type = itemObject.get("type").getAsString();
                    RWLog.v("Push type: " + type);

                    // Types are matched case-insensitively. Unknown types, including every TYPE_
                    // constant not listed here, are ignored.
                    if (type.equalsIgnoreCase(TYPE_SONG_STOP) || type.equalsIgnoreCase(TYPE_SONG_CHANGE)) {
                        handleSongPush(itemObject);

                    } else if (type.equalsIgnoreCase(TYPE_HOMESCREEN_UPDATE)) {
                        handleHomeScreenPush(itemObject);

                    } else if (type.equalsIgnoreCase(TYPE_SCHEDULE_UPDATE)) {
                        handleScheduleUpdatePush();

                    } else if (type.equalsIgnoreCase(TYPE_PODCAST_PUBLISH)) {
                        handlePodcastPush(itemObject);
                    }
                }
            }
        }
    }

    /**
     * Handle a standard push notification.
     * These pushes always show a pop up box and may contain urls that launch the Android
     * app or an external browser.
     *
     * @param SWPushjson    the push data
     */
    private void handleStandardPush(JsonObject SWPushjson, String unformattedPushData) {
        // Regular/standard popup push.
        Intent intent = new Intent(getString(R.string.action_broadcast_push_standard));
        // "alert" must be a JSON primitive. A nested object or array makes getAsString throw.
        intent.putExtra("message", SWPushjson.get("alert").getAsString());
        // The raw payload is forwarded so receivers can read fields that are not copied into
        // separate extras.
        intent.putExtra("com.parse.Data", unformattedPushData);
        if(SWPushjson.has("apptentive")) {
            intent.putExtra("fromapptentive", true);
        }

        if(!SWPushjson.has("url")) {
            // No additional url - nothing more to do here.
            BroadcastHelper.orderedBroadcastAction(this, intent);

        } else {
            Uri uri = Uri.parse(SWPushjson.get("url").getAsString());
            //need to check the scheme is not null and must be used for internal pushes only
            // external pushes are for open urls
            //internal pushes (which are pushes which open an app inside native screen link
            //since they have a different behaviour, internal pushes must have a scheme:
            //spinswapp://...
            if(!TextUtils.isEmpty(uri.getScheme()) && uri.getScheme().equalsIgnoreCase("spinswapp")){
                Bundle bundle = createInternalBundle(uri);
                intent.putExtra("internalBundle", bundle);
                BroadcastHelper.orderedBroadcastAction(this, intent);

            } else {
                // External url.
                handleExternalUrlPush(uri.toString(), intent);
            }
        }
    }

    /**
     * Create a bundle representing a link within the app e.g. stream or podcast.
     *
     * @param customURL the url
     * @return  bundle
     */
    public static Bundle createInternalBundle(Uri customURL) {
        // The host selects which id key is set. For example, host "podcast" with query id=12 gives
        // podcastID "12" and type "podcast".
        Bundle bundle = new Bundle();
        //Get host
        String urlType = customURL.getHost();
        //get id - expects only one - ?id=value
        String id = customURL.getQueryParameter("id");
        //type should always be passed

        if (urlType.equalsIgnoreCase(TYPE_ARTICLE)) {
            bundle.putString("blogID", id);

        } else if (urlType.equalsIgnoreCase(TYPE_PODCAST)) {
            bundle.putString("podcastID", id);

        } else if (urlType.equalsIgnoreCase(TYPE_SHOW) || urlType.equalsIgnoreCase(TYPE_SHOW_ARTICLES)) {
            //value for show and article "slides panel" opening show articles and "show details" opening show info
            bundle.putString("showID", id);

        } else if (urlType.equalsIgnoreCase(TYPE_TAB)) {
            bundle.putString("tab", id);

        } else if (urlType.equalsIgnoreCase(TYPE_PODCAST_SERIES)) {
            bundle.putString("seriesID", id);
        }

        // "type" is always set so receivers can dispatch on it. It keeps the host exactly as
        // getHost returned it.
        bundle.putString("type", urlType);
        return bundle;
    }

    /**
     * Handle external url push
     *
     * @param url       the url to handle
     * @param intent    the intent
     */
    private void handleExternalUrlPush(String url, Intent intent) {
        // Add a scheme when the url has none.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        // Invalid urls are passed on as an empty string.
        if (!Utils.isValidUrl(url)) {
            // Receivers of externalBundle must handle an empty url, which marks a url that failed
            // validation.
            url = "";
        }
        RWLog.v("Handle external url: " + url);

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("type", TYPE_EXTERNAL_URL);
        intent.putExtra("externalBundle", bundle);
        BroadcastHelper.orderedBroadcastAction(this, intent);
    }

    /**
     * Handle an incoming song now playing update
     * Will start or stop the metadata updates depending on the type of the push.
     *
     * @param jsonObject    the push item data
     */
    private void handleSongPush(JsonObject jsonObject) {
        // The item's "type" decides whether PushSongChange reports a start or a stop through
        // isStart.
        String type = jsonObject.get("type").getAsString();
        PushSongChange pushSongChange = new PushSongChange(type);

        JsonObject songObject = jsonObject.getAsJsonObject("song");
        // "song" and its "time" are required for both start and stop pushes. A stop push needs
        // nothing else.
        pushSongChange.time = songObject.get("time").getAsLong();

        if (pushSongChange.isStart()) {
            // Title, artist and albumArtwork are read only for a start push, so they are required
            // there and left unset on a stop.
            pushSongChange.title = songObject.get("title").getAsString();
            pushSongChange.artist = songObject.get("artist").getAsString();
            pushSongChange.albumArtwork = songObject.get("albumArtwork").getAsString();
        }

        RWLog.i("Push song name = " + pushSongChange.title + ", time = " + pushSongChange.time + "\nData = " + jsonObject);

        Intent newSongIntent = new Intent(getString(R.string.action_broadcast_push_song));
        newSongIntent.putExtra("songChange", pushSongChange);
        /**
         * Local broadcast preferred. Stops others listening and stops others intercepting the broadcast
         */
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(newSongIntent);
    }

    /**
     * Handle home screen update push. THis push is essentially just an id that
     * links with an entry in the home screen module table.
     *
     * @param jsonObject    the push data
     */
    private void handleHomeScreenPush(JsonObject jsonObject) {
        // "updateID" is required. It is forwarded as a string even when the JSON holds it as a
        // number.
        String updateID = jsonObject.get("updateID").getAsString();
        Intent homescreenIntent = new Intent(getString(R.string.action_broadcast_update_homescreen_module));
        homescreenIntent.putExtra("updateID", updateID);
        BroadcastHelper.localBroadcastAction(this, homescreenIntent);

    }

    /**
     * Handle new podcast push.
     * This type of push passes the PODCAST ID  in its data. This id is used to query the server
     * for the actual podcast.
     * Once podcast is loaded it is displayed as a push notification.
     *
     * @param pushJson  the push data
     */
    private void handlePodcastPush(JsonObject pushJson) {
        RWLog.v("Handle podcast push: " + pushJson.toString());
        //get the ID from the push.
        String id = pushJson.get("podcastID").getAsString();

        // The response arrives asynchronously, after onHandleIntent has already returned. A null
        // podcast produces no broadcast.
        Response.Listener<Podcast> listener = new Response.Listener<Podcast>() {
            @Override
            public void onResponse(Podcast podcast) {
                if (podcast != null) {
                    String message = "New podcast available";
                    // The subtitle comes from the podcast's getPart() title.
                    String subtitle = podcast.getPart().title;
                    Bundle bundle = new Bundle();
                    bundle.putString("type", TYPE_PODCAST_PUBLISH);
                    bundle.putParcelable("podcast", podcast);
                    bundle.putInt("position", 0);        //this is the position to start in the data set

                    Intent intent = new Intent(getString(R.string.action_broadcast_push_standard));
                    intent.putExtra("internalBundle", bundle);
                    intent.putExtra("message", message);  // Internal push text
                    intent.putExtra("subtitle", subtitle);
                    intent.putExtra("imageURL", podcast.showDetailSmall);
                    BroadcastHelper.orderedBroadcastAction(IntentServicePush.this, intent);
                }
            }
        };

        RequestGetPodcast request = new RequestGetPodcast(this, id, null, listener);
        Crossbow.get(this).addToQueue(request);
    }

    private void handleScheduleUpdatePush() {
        // The schedule refresh is delegated and nothing is broadcast from here.
        IntentServiceInitialise.updateSchedule(this);
    }
}
