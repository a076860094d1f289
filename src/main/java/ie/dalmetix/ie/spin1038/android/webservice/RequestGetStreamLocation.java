/*
 * Fetches the stream locations and stores them in Config while parsing. parseNetworkResponse reads
 * the first entry of the items array and saves its favoured URL as the primary stream and its
 * fallback URL as the secondary stream. The favoured URL then goes to the listener. Each key is
 * optional and handled on its own.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendenia.internal.tools.RWLog;

import ie.dalmetix.ie.spin1038.android.helpers.Config;

public class RequestGetStreamLocation extends SpinRequest<String>
{
    //=========================================================================
    public static final String TAG = "http://webservice.example:5001/streamLocations";

    //=========================================================================
    private Response.Listener<String> listener;
    private Context context;

    //=========================================================================
    public RequestGetStreamLocation(Context context, Response.ErrorListener errorListener, Response.Listener<String> listener)
    {
        super(Method.GET, "http://webservice.example:5001/streamLocations", errorListener);
        this.listener = listener;
        // Keeps the application context rather than the caller's, since the request can outlive
        // the screen that made it and only needs it for Config.
        this.context = context.getApplicationContext();
        setTag(TAG);
    }

    //=========================================================================
    @Override
    public Response<String> parseNetworkResponse(NetworkResponse networkResponse)
    {
        JsonParser parser = new JsonParser();
        JsonObject jsonResponse = parser.parse(getBodyString(networkResponse)).getAsJsonObject();
        // An empty items array makes get(0) throw, so Config is left untouched in that case.
        JsonObject jsonObject = jsonResponse.get("items").getAsJsonArray().get(0).getAsJsonObject();
        // Stays empty when the entry has no favoured key, and that empty string is what the
        // listener receives.
        String favouredUrl = "";
        Config config = Config.get(context);

        if(jsonObject.has("favoured"))
        {
            favouredUrl = jsonObject.get("favoured").getAsString();
            // Config is written during parsing, before delivery, so the change stays even if the
            // request is cancelled afterwards.
            config.setPrimaryStreamURL(favouredUrl);
        }

        // A missing fallback key leaves the stored secondary URL as it was.
        if(jsonObject.has("fallback"))
            config.setSecondaryStreamURL(jsonObject.get("fallback").getAsString());

        return(Response.success(favouredUrl, HttpHeaderParser.parseCacheHeaders(networkResponse)));
    }

    //=========================================================================
    @Override
    protected void deliverResponse(String response)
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
}
//=================================================================================================
