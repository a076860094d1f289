/*
 * One schedule slot; Gson maps the snake_case JSON keys days_display, start_time and end_time onto
 * the camel-case fields.
 */
package ie.dalmetix.ie.spin1038.android.models;

import com.google.gson.annotations.SerializedName;
import com.zendenia.internal.models.DataObject;

public class Schedule extends DataObject {

    public int day;
    @SerializedName("days_display")
    public String daysDisplay;
    @SerializedName("start_time")
    public String startTime;
    @SerializedName("end_time")
    public String endTime;
}
