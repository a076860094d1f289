/*
 * Show data with start and end times, formatted times and artwork in several sizes; the times are
 * set through setters, and equality rests on showID.
 */
package ie.dalmetix.ie.spin1038.android.models;

import com.zendenia.internal.models.DataObject;
import com.zendenia.internal.tools.Utils;

import java.util.Locale;

public class Show extends DataObject {
    public String id;
    public String showID;
    public String title;
    public int day;
    public String url;
    private long startTime;
    public String imageSmall;
    public String imageMedium;
    public String imageLarge;
    public String imageDetailedSmall;
    public String imageDetailedMedium;
    public String imageDetailedLarge;
    public String dj;
    public String telephone;
    public String email;
    public String textNumber;
    public String twitterHandle;
    public String description;
    public String readableSchedule;
    public String startTimeFormated;

    /**
     * End minus start, cast to int, in whatever unit the times use; a gap beyond the int range
     * wraps.
     */
    public int getDuration() {
        return (int)(endTime - startTime);
    }
    /**
     * Offset of fromPosition from the show's start, negative when fromPosition comes before the
     * start.
     */
    public long getPositionInShow(long fromPosition) {
        return fromPosition - startTime;
    }
    public void setStartTime(long val) {
        startTime = val;
    }
    public void setEndTime(long val) {
        endTime = val;
    }
    public int compare(Show show) {
        return Utils.compareLong(startTime, show.startTime);
    }
    public long endTime;
    private String endTimeFormatted;

    public void setEndTimeFormatted(String value) {
        this.endTimeFormatted = value;
    }

    /**
     * Splits the stored "HH:MM" value, takes 24 off hours of 24 or more and pads hours to two
     * digits, so "25:30" gives "01:30" and "09:15" stays "09:15". endTimeFormatted must be set and
     * contain a colon first.
     */
    public String getEndTimeFormatted() {
        String[] array = endTimeFormatted.split(":");
        int hours = Integer.parseInt(array[0]);
        if (hours >= 24)
            hours -= 24;

        return String.format(Locale.ENGLISH, "%02d", hours) + ":" + array[1];
    }

    /**
     * Returns the stored value as it is, so "25:30" stays "25:30" here.
     */
    public String getEndTime() {
        return endTimeFormatted;
    }

    @Override
    public boolean equals(Object o) {

        // Matches any Show with an equal showID; the showID on this object must be non-null.
        return !(o == null || !(o instanceof Show)) && ((Show) o).showID.equals(this.showID);

    }
}
