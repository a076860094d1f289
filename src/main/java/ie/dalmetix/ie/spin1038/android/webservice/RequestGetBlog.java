/*
 * Fetches one blog post by id and prepares its HTML for display. parseNetworkResponse maps the
 * first element of "items" to a Blog with Gson. It fills readableDate from the raw date through
 * DateHelper. It then rewrites the description so that embedded YouTube iframes become a linked
 * thumbnail. Cancelled requests are not delivered, and errors are passed to the superclass and
 * logged.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import android.text.TextUtils;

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
import com.zendenia.internal.tools.Utils;

import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.models.Blog;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class RequestGetBlog extends SpinRequest<Blog> {

    public static final String TAG = "http://radio-api.example:5001/blog";

    private Response.Listener<Blog> listener;

    public RequestGetBlog(String blogID, Response.ErrorListener errorListener, Response.Listener<Blog> listener) {
        super(Method.GET, "http://radio-api.example:5001/blog?id=" + blogID, errorListener);
        this.listener = listener;
        setTag(TAG);
    }

    @Override
    public Response<Blog> parseNetworkResponse(NetworkResponse response) {
        JsonParser parser = new JsonParser();
        JsonElement json = parser.parse(getBodyString(response));
        JsonObject rootObj = json.getAsJsonObject();

        Gson gson = new Gson();
        JsonArray items = rootObj.get("items").getAsJsonArray();
        // Only the first item is used, and an empty "items" array makes items.get(0) throw.
        Blog blog = gson.fromJson(items.get(0), Blog.class);
        blog.readableDate = DateHelper.formattedMediumDate(blog.date);
        blog.description = cleanContent(blog.description);
        return Response.success(blog, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Blog blogItems) {
        if (!isCanceled()) {
            listener.onResponse(blogItems);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        error.printStackTrace();
        RWLog.e("API error: " + error.toString());
    }

    // Replaces embedded YouTube iframes with a linked thumbnail
    private String cleanContent(String content) {
        // Parsed with an empty base URI, so relative src values are kept exactly as written.
        Document document = Jsoup.parse(content, "");
        Elements embeds = document.select("iframe");
        for (Element embed : embeds) {
            String src = embed.attr("src");
            if (!TextUtils.isEmpty(src)) {
                // The substring check matches both the long and the short YouTube host forms.
                // Iframes with any other source, or with no src, are left untouched.
                if (src.contains("youtube") || src.contains("youtu.be")) {
                    Element newEmbed = new Element(Tag.valueOf("p"), "");
                    String finalHTML = replacementForYouTube(src);
                    // The new paragraph holds only the replacement markup, and replaceWith puts it
                    // where the iframe was.
                    newEmbed.empty();
                    newEmbed.append(finalHTML);
                    embed.replaceWith(newEmbed);
                }
            }
        }
        // Serialises the whole parsed document, so the returned string includes the html, head and
        // body wrappers that jsoup adds around a fragment.
        return document.toString();
    }

    /**
     * Builds an anchor to the video's watch page that wraps the hqdefault thumbnail, with a play
     * icon placed over it. The icon is positioned at 50% top and left, sized 27% by 30%, and
     * pulled back by negative margins of 15%. Both image URLs and the link use the id returned by
     * Utils.parseYouTubeID.
     */
    private static String replacementForYouTube(String src) {
        String youTubeID = Utils.parseYouTubeID(src);
        String youTubeIcon = "http://radio-api.example:5001/img/youtube.png";
        String youTubeImageSrc = "http://img.youtube.com/vi/" + youTubeID + "/hqdefault.jpg";

        return "<a href='http://www.youtube.com/watch?v=" + youTubeID
                + "'><div class='yt-playerimage' style='margin:0 1em; position:relative;'><img src='"+ youTubeImageSrc + "' width='100%'/>"
                + "<img src='" + youTubeIcon + "' style='position: absolute;\n" +
                "display: block;\n" +
                "width:27%;\n" +
                "height:30%;\n" +
                "top: 50%;\n" +
                "left: 50%;\n" +
                "margin-top: -15%;\n" +
                "margin-left: -15%;'/></div><div style='clear:both'></div></a>";
    }
}
