/*
 * Fetches one page of podcasts, either for a single show or without a show filter, and returns
 * them ready for display. For each entry of the items array, parseNetworkResponse builds a Podcast
 * with Gson, sets readableDate from the raw date through DateHelper and loads saved progress from
 * a SpinDatabase opened in the constructor. All of this happens during parsing, before delivery,
 * so the listener receives complete objects. Cancelled requests skip the listener, and errors
 * reach Volley's error path before being logged.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import android.content.Context;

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

import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Podcast;

import java.util.ArrayList;
import java.util.List;

public class RequestGetPodcasts extends SpinRequest<List<Podcast>>
{
    //=========================================================================
    public static final String TAG = "http://webservice.example:5001/podcasts";

    //=========================================================================
    private Response.Listener<List<Podcast>> listener;

    //=========================================================================
    private SpinDatabase database;

    //=========================================================================
    public RequestGetPodcasts(Context context, int page, String showID, Response.ErrorListener errorListener, Response.Listener<List<Podcast>> listener)
    {
        // Page 1 for show abc requests podcasts?page=1&showID=abc.
        super(Method.GET, "http://webservice.example:5001/podcasts?page=" + page + "&showID=" + showID, errorListener);
        this.listener = listener;
        this.database = new SpinDatabase(context);
        setTag(TAG);
    }

    //=========================================================================
    public RequestGetPodcasts(Context context, int page, Response.ErrorListener errorListener, Response.Listener<List<Podcast>> listener)
    {
        // This form leaves the showID parameter out of the query entirely.
        super(Method.GET, "http://webservice.example:5001/podcasts?page=" + page, errorListener);
        this.listener = listener;
        this.database = new SpinDatabase(context);
        setTag(TAG);
    }

    //=========================================================================
    @Override
    public Response<List<Podcast>> parseNetworkResponse(NetworkResponse volleyResponse)
    {
        JsonParser parser = new JsonParser();
        JsonObject jsonResponse = parser.parse(getBodyString(volleyResponse)).getAsJsonObject();
        JsonArray itemArray = jsonResponse.get("items").getAsJsonArray();
        // Capacity matches the item count, one podcast per item.
        List<Podcast> podcasts = new ArrayList<>(itemArray.size());

        for(JsonElement jsonElement: itemArray)
        {
            Podcast podcast = new Gson().fromJson(jsonElement, Podcast.class);
            // readableDate is filled from the raw date, which itself is kept as it arrived.
            podcast.readableDate = DateHelper.formattedMediumDate(podcast.date);
            podcasts.add(podcast);

            // Progress is loaded after the podcast is in the list; both refer to the same object,
            // so the list sees the change.
            database.loadStoredProgress(podcast);
        }

        return(Response.success(podcasts, HttpHeaderParser.parseCacheHeaders(volleyResponse)));
    }

    //=========================================================================
    @Override
    protected void deliverResponse(List<Podcast> response)
    {
        // A request cancelled after parsing reaches this method too; the check keeps its list from
        // the listener.
        if(!isCanceled())
            listener.onResponse(response);
    }

    //=========================================================================
    @Override
    public void deliverError(VolleyError error)
    {
        // Volley's error listener runs first, then the stack trace and the log entry.
        super.deliverError(error);
        error.printStackTrace();
        RWLog.e("API error: " + error.toString());
    }
}
//=================================================================================================
