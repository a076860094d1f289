/*
 * Downloads the configuration and flattens the first element of "items" into a string map, one
 * entry per JSON property. Each value is read with getAsString, so numbers and booleans arrive in
 * their text form, for example 5 becomes "5". The map goes to configListener without a
 * cancellation check.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class RequestGetConfig extends SpinRequest<Map<String, String>> {
    private final Response.Listener<Map<String, String>> configListener;

    public RequestGetConfig(Response.Listener<Map<String, String>> configListener,
                            Response.ErrorListener errorListener) {
        super(Request.Method.GET, "http://radio-api.example:5001/config", errorListener);
        this.configListener = configListener;
    }

    @Override
    public Response<Map<String, String>> parseNetworkResponse(NetworkResponse response) {
        Map<String, String> configMap = new HashMap<String, String>();
        JsonParser parser = new JsonParser();
        JsonElement json = parser.parse(getBodyString(response));
        JsonObject rootObj = json.getAsJsonObject();

        // Only the first element is read, later items are ignored, and an empty array makes get(0)
        // throw.
        JsonArray itemsArray = rootObj.getAsJsonArray("items");
        JsonObject obj = itemsArray.get(0).getAsJsonObject();

        for (Map.Entry<String, JsonElement> currentItem : obj.entrySet()) {
            // A nested object value makes getAsString throw, which fails the whole parse, not just
            // that key.
            configMap.put(currentItem.getKey(), currentItem.getValue().getAsString());
        }

        return Response.success(configMap, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Map<String, String> response) {
        configListener.onResponse(response);
    }
}
