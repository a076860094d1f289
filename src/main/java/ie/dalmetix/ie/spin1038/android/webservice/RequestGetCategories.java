/*
 * Loads the category list used for filtering and always puts a synthetic "All" entry before the
 * categories the server returns in "items". The parser converts each item with Gson in server
 * order. The list is delivered unless the request was cancelled, and errors go to the error
 * listener and the log.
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

import ie.dalmetix.ie.spin1038.android.models.Category;

import java.util.ArrayList;
import java.util.List;

public class RequestGetCategories extends SpinRequest<List<Category>> {

    public static final String TAG = "http://radio-api.example:5001/categories";

    private Response.Listener<List<Category>> listener;

    public RequestGetCategories(Response.ErrorListener errorListener, Response.Listener<List<Category>> listener) {
        super(Method.GET, "http://radio-api.example:5001/categories", errorListener);
        this.listener = listener;
        setTag(TAG);
    }

    @Override
    public Response<List<Category>> parseNetworkResponse(NetworkResponse response) {
        JsonParser parser = new JsonParser();
        JsonElement json = parser.parse(getBodyString(response));
        JsonObject rootObj = json.getAsJsonObject();

        JsonArray items = rootObj.get("items").getAsJsonArray();
        List<Category> categories = new ArrayList<Category>();

        // Add an "All" item
        Category allCategory = new Category();
        // The synthetic entry sits at index 0 with order -1 and categoryID featured_category, so
        // even an empty "items" array yields a one-element list.
        allCategory.parentCategory = "All";
        allCategory.type = "parentCategory";
        allCategory.categoryID = "featured_category";
        allCategory.order = -1;
        categories.add(allCategory);

        // Items are appended in response order after the All entry; nothing here sorts them by
        // their order field.
        for (JsonElement item : items) {
            Gson gson = new Gson();
            categories.add(gson.fromJson(item, Category.class));
        }

        return Response.success(categories, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(List<Category> categories) {
        if (!isCanceled()) {
            listener.onResponse(categories);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        error.printStackTrace();
        RWLog.e("API error: " + error.toString());
    }
}
