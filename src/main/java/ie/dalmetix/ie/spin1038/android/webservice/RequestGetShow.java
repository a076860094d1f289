/*
 * Fetches the details of one show by ID. parseNetworkResponse maps the first entry of the items
 * array to a WSShow with Gson and returns it with the reply's cache headers. The tag lets pending
 * show requests be cancelled together. deliverResponse ignores cancelled requests, and
 * deliverError calls the error listener and then logs.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendenia.internal.tools.RWLog;

import ie.dalmetix.ie.spin1038.android.models.WSShow;

public class RequestGetShow extends SpinRequest<WSShow>
{
    //=========================================================================
    public static final String TAG = "http://webservice.example:5001/showDetail";

    //=========================================================================
    private Response.Listener<WSShow> listener;

    //=========================================================================
    public RequestGetShow(String showID, Response.ErrorListener errorListener, Response.Listener<WSShow> listener)
    {
        // The show ID is appended as given; ID 7 gives showDetail?showID=7.
        super(Method.GET, "http://webservice.example:5001/showDetail?showID=" + showID, errorListener);
        this.listener = listener;
        setTag(TAG);
    }

    //=========================================================================
    @Override
    public Response<WSShow> parseNetworkResponse(NetworkResponse networkResponse)
    {
        JsonParser parser = new JsonParser();
        JsonObject jsonResponse = parser.parse(getBodyString(networkResponse)).getAsJsonObject();
        JsonArray items = jsonResponse.get("items").getAsJsonArray();

        // Only the first item is used, and an empty items array makes get(0) throw, so no success
        // response is built.
        return(Response.success(new Gson().fromJson(items.get(0), WSShow.class), HttpHeaderParser.parseCacheHeaders(networkResponse)));
    }

    //=========================================================================
    @Override
    protected void deliverResponse(WSShow response)
    {
        // If the request was cancelled after parsing, its result is dropped here instead of
        // reaching the listener.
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
}
//=================================================================================================
