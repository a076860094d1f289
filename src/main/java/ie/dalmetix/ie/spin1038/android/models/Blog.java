/*
 * Blog post data filled from JSON, with helpers that check the post has an id and build a byline
 * that falls back to the app name.
 */
package ie.dalmetix.ie.spin1038.android.models;

import android.content.Context;
import android.text.TextUtils;

import com.zendenia.internal.models.DataObject;

import ie.dalmetix.ie.spin1038.android.R;

import java.util.ArrayList;
import java.util.List;

public class Blog extends DataObject {
    public String id;
    public String title;
    public String description;
    public String imageLarge;
    public String imageSmall;
    private String author;
    public String readableDate;
    public long date;
    public String link;
    public String showID;
    /**
     * Starts as an empty list rather than null, so callers can iterate it when no related shows
     * were set.
     */
    public List<RelatedShow> relatedShows = new ArrayList<>();

    /**
     * A post counts as valid only when its id is neither null nor empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(id);
    }

    public String getByAuthorString(Context context) {
        return "by " + getAuthor(context);
    }

    /**
     * Uses the app_name string resource when author is null or empty, so a post with no author
     * gives "by " followed by the app name.
     */
    public String getAuthor(Context context) {
        return TextUtils.isEmpty(author) ? context.getString(R.string.app_name) : author;
    }

}
