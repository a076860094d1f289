/*
 * Show record as sent by the web service, mapped through Gson key names onto public fields and
 * turned into ContentValues for a database row. contentValues writes only the text fields.
 * startTime, endTime, seriesCount, the schedule list, the latest blog and the latest podcast are
 * not written. Column keys match the field names, except id, which is stored under "ID".
 */
package ie.dalmetix.ie.spin1038.android.models;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;
import com.zendenia.internal.models.DataObject;

import java.util.ArrayList;
import java.util.List;

public class WSShow extends DataObject {

    /**
     * Filled from the JSON key _id and kept apart from showID; both go into the row.
     */
    @SerializedName("_id") public String id;
    public String title;
    public String showID;
    public String url;

    @SerializedName("showSmall") public String imageSmall;
    @SerializedName("showMedium") public String imageMedium;
    @SerializedName("showLarge") public String imageLarge;
    @SerializedName("showDetailSmall") public String imageDetailedSmall;
    @SerializedName("showDetailMedium") public String imageDetailedMedium;
    @SerializedName("showDetailLarge") public String imageDetailedLarge;

    public String description;
    public String email;
    public String telephone;
    @SerializedName("text") public String textNumber;
    public long startTime;
    public long endTime;
    public int seriesCount;
    @SerializedName("dj_display") public String dj;
    public String readableSchedule;
    /**
     * Starts empty, so a response without a schedule leaves an empty list rather than null.
     */
    @SerializedName("schedule") public List<Schedule> scheduleList = new ArrayList<>();
    @SerializedName("twitterAddress") public String twitterHandle;
    @SerializedName("blog") public Blog latestBlog;
    @SerializedName("podcast") public Podcast latestPodcast;


    /**
     * Keys must match the column names of the table the row goes into; a null field is stored as a
     * null value.
     */
    @Override
    public ContentValues contentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("showID", showID);
        contentValues.put("ID", id);
        contentValues.put("title", title);
        contentValues.put("url", url);

        contentValues.put("description", description);
        contentValues.put("email", email);
        contentValues.put("telephone", telephone);
        contentValues.put("textNumber", textNumber);

        contentValues.put("imageSmall", imageSmall);
        contentValues.put("imageMedium", imageMedium);
        contentValues.put("imageLarge", imageLarge);
        contentValues.put("imageDetailedSmall", imageDetailedSmall);
        contentValues.put("imageDetailedMedium", imageDetailedMedium);
        contentValues.put("imageDetailedLarge", imageDetailedLarge);
        contentValues.put("dj", dj);
        contentValues.put("readableSchedule", readableSchedule);
        contentValues.put("twitterHandle", twitterHandle);
        return contentValues;
    }
}
