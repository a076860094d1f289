/*
 * Volley GET request for the currently playing track. parseNetworkResponse reads the "items" array
 * of the JSON body and builds a NowPlaying for each entry that has all five required keys. It
 * returns the first of these, or null when none qualify. deliverResponse passes the result to the
 * listener unless the request was cancelled, and errors go through the superclass and are also
 * logged.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendenia.internal.tools.RWLog;

import ie.dalmetix.ie.spin1038.android.models.NowPlaying;

import java.util.ArrayList;
import java.util.List;

public class RequestCurrentSong extends SpinRequest<NowPlaying> {

    /**
     * Tag equal to the request URL string, set on each instance so pending requests of this kind
     * can be cancelled together through the queue's cancelAll(tag).
     */
    public static final String TAG = "http://radio-api.example:5001/nowPlaying";

    private Response.Listener<NowPlaying> listener;

    public RequestCurrentSong(Response.ErrorListener errorListener,
                              Response.Listener<NowPlaying> listener) {
        super(Request.Method.GET, "http://radio-api.example:5001/nowPlaying", errorListener);
        this.listener = listener;
        setTag(TAG);
    }

    @Override
    public Response<NowPlaying> parseNetworkResponse(NetworkResponse response) {
        JsonParser parser = new JsonParser();
        JsonElement json = parser.parse(getBodyString(response));
        JsonObject rootObj = json.getAsJsonObject();
        JsonElement element = rootObj.get("items");
        JsonArray itemsArray = element.getAsJsonArray();
        List<NowPlaying> results = new ArrayList<NowPlaying>(itemsArray.size());

        for (JsonElement item : itemsArray) {
            JsonObject obj = item.getAsJsonObject();
            NowPlaying nowPlaying = new NowPlaying();
            // An entry missing any of the five keys is skipped rather than failing the parse. No
            // end time is read, so endTime is fixed at -1.
            if (obj.has("title") && obj.has("artist") && obj.has("albumArtwork") && obj.has("time") && obj.has("pollAgain")) {
                nowPlaying.startTime = obj.get("time").getAsLong();
                nowPlaying.endTime = -1;
                nowPlaying.title = obj.get("title").getAsString();
                nowPlaying.artist = obj.get("artist").getAsString();
                nowPlaying.albumArtwork = obj.get("albumArtwork").getAsString();
                nowPlaying.pollAgain = obj.get("pollAgain").getAsLong();

                results.add(nowPlaying);
            }
        }
        // Only the first valid entry is delivered. For example, with three items where the first
        // lacks "pollAgain", the second item is returned.
        if (results.size() > 0) {
            return Response.success(results.get(0), HttpHeaderParser.parseCacheHeaders(response));
        } else {
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    @Override
    protected void deliverResponse(NowPlaying response) {
        if (!isCanceled()) {
            listener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        error.printStackTrace();
        RWLog.e("API error: " + error.toString());
    }
}
