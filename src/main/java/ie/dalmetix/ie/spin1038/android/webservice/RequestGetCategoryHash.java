/*
 * Fetches the categoriesHash value from the first element of "items" and returns an empty string
 * when the array is empty. It runs at HIGH priority, so the Volley queue dispatches it ahead of
 * normal-priority requests. Errors are always logged, but they are forwarded only when an error
 * listener was supplied.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendenia.internal.tools.RWLog;

public class RequestGetCategoryHash extends SpinRequest<String> {

    public static final String TAG = "http://radio-api.example:5001/categoriesHash";

    private Response.Listener<String> listener;
    /**
     * Kept so that deliverError can tell whether the caller supplied an error listener.
     */
    private Response.ErrorListener errorListener;

    public RequestGetCategoryHash(Response.ErrorListener errorListener, Response.Listener<String> listener) {
        super(Method.GET, "http://radio-api.example:5001/categoriesHash", errorListener);
        this.listener = listener;
        this.errorListener = errorListener;
        setTag(TAG);
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        JsonParser parser = new JsonParser();
        JsonElement json = parser.parse(getBodyString(response));
        JsonObject rootObj = json.getAsJsonObject();

        JsonArray items = rootObj.get("items").getAsJsonArray();
        String hash = "";
        if(items.size()>0){
            // Only the first element is read; a missing "categoriesHash" key there makes get
            // return null and getAsString throw.
            hash = items.get(0).getAsJsonObject().get("categoriesHash").getAsString();
        }
        return Response.success(hash, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String hash) {
        if (!isCanceled()) {
            listener.onResponse(hash);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        error.printStackTrace();
        RWLog.e("API error: " + error.toString());
        // The superclass's delivery runs only when an error listener was given. With a null
        // listener the failure stops after logging.
        if(errorListener != null) {
            super.deliverError(error);
        }
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }
}
