/*
 * Pages through blog posts: all posts, those of one show, or those under one parent category,
 * depending on the constructor. Each variant builds a GET URL with the page number and tags the
 * request with TAG so the group can be cancelled. All three share one parser, which maps every
 * element of "items" to a Blog with Gson and fills readableDate through DateHelper. Results reach
 * the listener only if the request was not cancelled.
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

import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.models.Blog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestGetBlogs extends SpinRequest<List<Blog>> {

    public static final String TAG = "http://radio-api.example:5001/blogs";

    private Response.Listener<List<Blog>> listener;

    public RequestGetBlogs(int page, String showID, Response.ErrorListener errorListener,
                           Response.Listener<List<Blog>> listener) {
        // showID is appended as given, without URL encoding.
        super(Method.GET, "http://radio-api.example:5001/blogs?page=" + page + "&showID=" + showID, errorListener);
        this.listener = listener;
        setTag(TAG);
    }

    /**
     * The withFilter flag is never read. It only gives this overload a signature distinct from the
     * show constructor, which also starts with (int, String).
     */
    public RequestGetBlogs(int page, String parentCategory, boolean withFilter, Response.ErrorListener errorListener,
                           Response.Listener<List<Blog>> listener) {
        super(Method.GET, urlFromFilter(page, parentCategory), errorListener);
        this.listener = listener;
        setTag(TAG);
    }

    public RequestGetBlogs(int page, Response.ErrorListener errorListener,
                           Response.Listener<List<Blog>> listener) {
        super(Method.GET, "http://radio-api.example:5001/blogs?page=" + page, errorListener);
        this.listener = listener;
        setTag(TAG);
    }

    @Override
    public Response<List<Blog>> parseNetworkResponse(NetworkResponse response) {
        JsonParser parser = new JsonParser();
        JsonElement json = parser.parse(getBodyString(response));
        JsonObject rootObj = json.getAsJsonObject();

        JsonArray itemsArray = rootObj.get("items").getAsJsonArray();
        // Blogs keep the order of the "items" array.
        List<Blog> blogs = new ArrayList<Blog>(itemsArray.size());

        for (JsonElement item : itemsArray) {
            Gson gson = new Gson();
            Blog blog = gson.fromJson(item, Blog.class);
            blog.readableDate = DateHelper.formattedMediumDate(blog.date);
            blogs.add(blog);
        }
        return Response.success(blogs, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(List<Blog> blogs) {
        if (!isCanceled()) {
            listener.onResponse(blogs);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        error.printStackTrace();
        RWLog.e("API error: " + error.toString());
    }

    /**
     * URL-encodes the category so that spaces and ampersands travel as one query value, for
     * example "News & Sport" becomes News+%26+Sport. If the encoding throws, the URL without the
     * category filter is returned.
     */
    private static String urlFromFilter(int page, String category) {
        String url = "http://radio-api.example:5001/blogs?page=" + page;

        try {
            url =  "http://radio-api.example:5001/blogs?page=" + page + "&parentCategory=" + URLEncoder.encode(category, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return url;
    }
}
