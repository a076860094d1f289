/*
 * Fetches podcast series, either one page of a show's series or a single series by ID, and returns
 * them as a list. Both constructors target the same endpoint with different query strings and set
 * the same tag for cancellation. parseNetworkResponse maps every entry of the items array to a
 * PodcastSeries with Gson and sorts the list into the reverse of the series' natural order before
 * returning it with cache headers. deliverResponse skips the listener once the request is
 * cancelled; deliverError passes the error on and then logs it.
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

import ie.dalmetix.ie.spin1038.android.models.PodcastSeries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RequestGetPodcastSeries extends SpinRequest<List<PodcastSeries>>
{
    //=========================================================================
    public static final String TAG = "http://webservice.example:5001/series";
    
    //=========================================================================
    private Response.Listener<List<PodcastSeries>> listener;

    //=========================================================================
    public RequestGetPodcastSeries(int page, String showID, Response.ErrorListener errorListener, Response.Listener<List<PodcastSeries>> listener)
    {
        // Page and show ID go into the query as given; page 2 of show abc asks for
        // series?showID=abc&page=2.
        super(Method.GET, "http://webservice.example:5001/series?showID=" + showID + "&page=" + page, errorListener);
        this.listener = listener;
        setTag(TAG);
    }

    //=========================================================================
    public RequestGetPodcastSeries(String seriesID, Response.ErrorListener errorListener, Response.Listener<List<PodcastSeries>> listener)
    {
        // Looks up one series by ID; the result is still a list, parsed the same way as a page.
        super(Method.GET, "http://webservice.example:5001/series?seriesID=" + seriesID, errorListener);
        this.listener = listener;
        setTag(TAG);
    }

    //=========================================================================
    @Override
    public Response<List<PodcastSeries>> parseNetworkResponse(NetworkResponse volleyResponse)
    {
        JsonParser parser = new JsonParser();
        JsonObject jsonResponse = parser.parse(getBodyString(volleyResponse)).getAsJsonObject();
        JsonArray itemArray = jsonResponse.get("items").getAsJsonArray();
        // Sized to the item count, since exactly one series is added per item.
        List<PodcastSeries> series = new ArrayList<>(itemArray.size());

        for(JsonElement jsonElement: itemArray)
        {
            PodcastSeries podcastSeries = new Gson().fromJson(jsonElement, PodcastSeries.class);
            series.add(podcastSeries);
        }

        // reverseOrder relies on PodcastSeries' own compareTo, so the class must be Comparable;
        // the list ends up largest first by that ordering.
        Collections.sort(series, Collections.reverseOrder());

        return(Response.success(series, HttpHeaderParser.parseCacheHeaders(volleyResponse)));
    }

    //=========================================================================
    @Override
    protected void deliverResponse(List<PodcastSeries> response)
    {
        if(!isCanceled())
            listener.onResponse(response);
    }

    //=========================================================================
    @Override
    public void deliverError(VolleyError error)
    {
        // The error listener is called before logging, so the log entry comes after the caller has
        // already been told.
        super.deliverError(error);
        error.printStackTrace();
        RWLog.e("API error: " + error.toString());
    }
}
//=================================================================================================
