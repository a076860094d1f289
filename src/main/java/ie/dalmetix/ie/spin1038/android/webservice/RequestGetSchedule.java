/*
 * Fetches the broadcast schedule and returns its shows as a list. parseNetworkResponse reads the
 * items array, lets Gson map it in one step to WSShow objects, and then decodes the HTML entities
 * in each DJ name before returning the list with cache headers. deliverResponse passes the list to
 * the listener with no cancel check.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import android.text.Html;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import ie.dalmetix.ie.spin1038.android.models.WSShow;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RequestGetSchedule extends SpinRequest<List<WSShow>>
{
    //=========================================================================
    private Response.Listener<List<WSShow>> listener;

    //=========================================================================
    public RequestGetSchedule(Response.ErrorListener errorListener, Response.Listener<List<WSShow>> listener)
    {
        super(Method.GET, "http://webservice.example:5001/schedule", errorListener);
        this.listener = listener;
    }

    //=========================================================================
    @Override
    public Response<List<WSShow>> parseNetworkResponse(NetworkResponse networkResponse)
    {
        String jsonString = getBodyString(networkResponse);
        JsonParser parser = new JsonParser();
        JsonObject jsonResponse = parser.parse(jsonString).getAsJsonObject();
        JsonArray jsonShowArray = jsonResponse.getAsJsonArray("items");
        // The anonymous TypeToken subclass keeps the ArrayList<WSShow> element type that erasure
        // would otherwise lose, so Gson builds WSShow objects rather than generic maps.
        Type type = new TypeToken<ArrayList<WSShow>>(){}.getType();
        // After this, each dj value is decoded; for example, "Rock &amp; Roll" becomes "Rock &
        // Roll".
        List<WSShow> shows = new Gson().fromJson(jsonShowArray, type);

        // DJ names arrive HTML-encoded
        for(WSShow show: shows)
            show.dj = Html.fromHtml(show.dj).toString();

        // Cache headers from the reply go into the cache entry returned with the list.
        return(Response.success(shows, HttpHeaderParser.parseCacheHeaders(networkResponse)));
    }

    //=========================================================================
    @Override
    protected void deliverResponse(List<WSShow> response)
    {
        listener.onResponse(response);
    }
}
//=================================================================================================
