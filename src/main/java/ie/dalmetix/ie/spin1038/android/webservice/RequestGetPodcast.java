/*
 * Fetches one podcast by ID and enriches it before delivery. parseNetworkResponse maps the first
 * item to a Podcast with Gson, fills readableDate from the raw date through DateHelper and lets
 * SpinDatabase load any stored progress into it. The database is opened with the context passed to
 * the constructor, and the tag lets the request be cancelled by tag. Delivery skips the listener
 * once the request is cancelled, and errors are logged before taking Volley's error path.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendenia.internal.tools.RWLog;

import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Podcast;

public class RequestGetPodcast extends SpinRequest<Podcast>
{
    //=========================================================================
    public static final String TAG = "http://webservice.example:5001/podcasts";

    //=========================================================================
    private Response.Listener<Podcast> listener;
    private Response.ErrorListener errorListener;

    //=========================================================================
    private SpinDatabase database;

    //=========================================================================
    public RequestGetPodcast(Context context, String podcastID, Response.ErrorListener errorListener, Response.Listener<Podcast> listener)
    {
        super(Method.GET, "http://webservice.example:5001/podcasts?id=" + podcastID, errorListener);
        this.listener = listener;
        this.errorListener = errorListener;
        // A new SpinDatabase is created for each request and used later, during parsing.
        this.database = new SpinDatabase(context);
        setTag(TAG);
    }

    //=========================================================================
    @Override
    public Response<Podcast> parseNetworkResponse(NetworkResponse volleyResponse)
    {
        JsonParser parser = new JsonParser();
        JsonObject jsonResponse = parser.parse(getBodyString(volleyResponse)).getAsJsonObject();
        JsonArray itemArray = jsonResponse.get("items").getAsJsonArray();
        Podcast podcast = null;

        // With an empty items array the podcast stays null and a success response still goes out,
        // so the listener receives null.
        if(itemArray.size() > 0)
        {
            podcast = new Gson().fromJson(itemArray.get(0), Podcast.class);
            podcast.readableDate = DateHelper.formattedMediumDate(podcast.date);
            // Stored progress is read into the same object, so the listener gets server fields
            // together with what loadStoredProgress sets.
            database.loadStoredProgress(podcast);
        }

        return(Response.success(podcast, HttpHeaderParser.parseCacheHeaders(volleyResponse)));
    }

    //=========================================================================
    @Override
    protected void deliverResponse(Podcast response)
    {
        // A request cancelled after parsing still reaches this method; the check keeps its result
        // from the listener.
        if(!isCanceled())
        {
            listener.onResponse(response);
        }
    }

    //=========================================================================
    @Override
    public void deliverError(VolleyError error)
    {
        error.printStackTrace();
        RWLog.e("API error: " + error.toString());

        // The error is logged in every case, but Volley's error handling runs only when an error
        // listener was given to the constructor.
        if(errorListener != null)
            super.deliverError(error);
    }
}
//=================================================================================================
