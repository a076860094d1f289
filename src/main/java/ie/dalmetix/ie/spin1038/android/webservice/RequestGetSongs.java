/*
 * Fetches songs, either those for one listen-back ID or the recently played list, and returns them
 * sorted. Both constructors set the same tag and share the response handling. parseNetworkResponse
 * maps every entry of the items array to a Song with one Gson instance and orders the list with
 * Song.SONG_TIME_COMPARE. Cancelled requests skip the listener, and errors reach the error
 * listener before being logged. getRequestUrl builds a time-window query from the current clock.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendenia.internal.tools.RWLog;

import ie.dalmetix.ie.spin1038.android.models.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RequestGetSongs extends SpinRequest<List<Song>>
{
    //=========================================================================
    public static final String TAG = "http://webservice.example:5001/songs";

    //=========================================================================
    private Response.Listener<List<Song>> listener;

    //=========================================================================
    public RequestGetSongs(String listenBackID, Response.ErrorListener errorListener, Response.Listener<List<Song>> listener)
    {
        super(Method.GET, "http://webservice.example:5001/songs?listenBackID=" + listenBackID, errorListener);
        this.listener = listener;
        setTag(TAG);
    }

    //=========================================================================
    public RequestGetSongs(Response.ErrorListener errorListener, Response.Listener<List<Song>> listener)
    {
        // This form takes no ID; it asks the recentlyPlayed endpoint and parses the reply the same
        // way.
        super(Method.GET, "http://webservice.example:5001/recentlyPlayed", errorListener);
        this.listener = listener;
        setTag(TAG);
    }

    //=========================================================================
    @Override
    public Response<List<Song>> parseNetworkResponse(NetworkResponse networkResponse)
    {
        JsonParser parser = new JsonParser();
        JsonObject jsonResponse = parser.parse(getBodyString(networkResponse)).getAsJsonObject();
        JsonArray jsonArray = jsonResponse.get("items").getAsJsonArray();
        List<Song> songs = new ArrayList<>(jsonArray.size());
        // One Gson is reused for all items of this reply.
        Gson gson = new Gson();

        for(JsonElement jsonElement: jsonArray)
            songs.add(gson.fromJson(jsonElement, Song.class));

        // The final order comes entirely from the comparator defined on Song.
        Collections.sort(songs, Song.SONG_TIME_COMPARE);

        return(Response.success(songs, HttpHeaderParser.parseCacheHeaders(networkResponse)));
    }

    //=========================================================================
    @Override
    protected void deliverResponse(List<Song> response)
    {
        if(!isCanceled())
            listener.onResponse(response);
    }

    //=========================================================================
    @Override
    public void deliverError(VolleyError error)
    {
        super.deliverError(error);
        error.printStackTrace();
        RWLog.e("API error: " + error.toString());
    }

    //=========================================================================
    // Songs played within the last 59 minutes
    private static String getRequestUrl()
    {
        // 59 * 60 * 1000 is 3,540,000 ms; with a clock of 10,000,000 ms the window starts at
        // 6,460,000. The L suffix makes the multiplication run in long arithmetic.
        long startTime = System.currentTimeMillis() - 59 * 60 * 1000L;
        // currentTimeMillis is read a second time, so endDate can be a few milliseconds later than
        // the instant startTime was based on.
        return("http://webservice.example:5001/songs?startDate=" + startTime + "&endDate=" + System.currentTimeMillis());
    }
}
//=================================================================================================
