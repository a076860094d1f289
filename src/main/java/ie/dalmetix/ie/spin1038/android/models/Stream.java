/*
 * Holds one recorded stream made up of parts. Gson fills it from JSON and Android passes it
 * between components as a Parcelable. Playback position lives in progressMS, currentPartID and
 * currentPartDurationMS; they are volatile, so a value written on one thread is seen on another.
 * The part lookups and the progress percentage both read these three fields. Streams are equal by
 * streamID and sort by startDate in reverse. The parcel constructor must read fields in exactly
 * the order writeToParcel writes them.
 */
package ie.dalmetix.ie.spin1038.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zendenia.internal.models.DataObject;
import com.zendenia.internal.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class Stream extends DataObject implements Comparable<Stream> {
    @SerializedName("id") public String streamID;

    public String showDetailLarge, showDetailMedium, showDetailSmall;
    public String readableDate;
    public String showID;
    public long startDate;
    public long endDate;
    public long date;
    public String type;
    public String showTitle;
    public String presenter;
    public List<StreamPart> parts = new ArrayList<>();
    public String showSmall;
    public String showMedium;
    public String showLarge;

    /**
     * Milliseconds played into the current part, or FULLY_LISTENED_FLAG once the stream is
     * finished; zero means not started, which calculateOverallProgress reports as 0%.
     */
    public volatile long progressMS;
    public volatile String currentPartID;
    public volatile long currentPartDurationMS;

    /**
     * Sentinel stored in progressMS; calculateOverallProgress reports it as 100% before looking at
     * any part.
     */
    public static final long FULLY_LISTENED_FLAG = -1;

    /**
     * Rebuilds a Stream through the parcel constructor below.
     */
    public static final Parcelable.Creator<Stream> CREATOR = new Parcelable.Creator<Stream>() {
        public final Stream createFromParcel(Parcel source) {
            return new Stream(source);
        }

        public final Podcast[] newArray(int size) {
            return new Podcast[size];
        }
    };

    public Stream() {
    }

    /**
     * Reads the strings, the three dates, progress, part duration, part ID and finally the parts
     * list, mirroring writeToParcel; changing the order on one side only shifts every later field.
     */
    public Stream(Parcel in) {
        streamID = in.readString();
        showDetailLarge = in.readString();
        showDetailMedium = in.readString();
        showDetailSmall = in.readString();
        readableDate = in.readString();
        showID = in.readString();
        startDate = in.readLong();
        endDate = in.readLong();
        date = in.readLong();
        type = in.readString();

        showTitle = in.readString();
        presenter = in.readString();
        showSmall = in.readString();
        showMedium = in.readString();
        showLarge = in.readString();

        progressMS = in.readLong();
        currentPartDurationMS = in.readLong();
        currentPartID = in.readString();
        parts = in.readArrayList(StreamPart.class.getClassLoader());
    }

    /**
     * Matches on each part's playable URL, which is the local copy if one is set and the remote
     * URL otherwise; every part needs a URL, as equals is called on it.
     */
    public boolean isLoaded(String currentDataSource) {
        for (StreamPart part : parts) {
            if (part.getStreamUrl().equals(currentDataSource)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A stream with no parts has nothing to play, and getCurrentPart would throw on it.
     */
    public boolean isValid() {
        return !parts.isEmpty();
    }

    /**
     * Falls back to 0 when currentPartID is null or names no part, so the first part is used; each
     * part needs a non-null partID.
     */
    public int getCurrentPartIndex() {
        for (StreamPart part : parts) {
            if (part.partID.equals(currentPartID)) {
                return parts.indexOf(part);
            }
        }
        return 0;
    }

    /**
     * Throws on an empty parts list; getPartTitle and getPartUrl check the size before calling it.
     */
    public StreamPart getCurrentPart() {
        return parts.get(getCurrentPartIndex());
    }

    public String getPartTitle() {
        // Gives an empty string rather than null when there are no parts.
        return parts.size() > 0 ? getCurrentPart().title : "";
    }

    public String getPartUrl() {
        return parts.size() > 0 ? getCurrentPart().getStreamUrl() : "";
    }

    @Override
    public boolean equals(Object object) {
        // Only streamID counts, so two copies with different progress are equal; streamID must be
        // non-null here and in hashCode.
        return object != null && object instanceof Stream && ((Stream) object).streamID.equals(streamID);
    }

    @Override
    public int compareTo(Stream another) {
        // Negating reverses the order Utils.compareLong gives for startDate.
        return Utils.compareLong(startDate, another.startDate) * -1;
    }

    @Override
    public int hashCode() {
        return streamID.hashCode();
    }

    /**
     * Each part weighs an equal share of 100%. Example: 4 parts, index 2 current, 90 s into a 180
     * s part gives share 0.25 and part progress 50, so (int)(2*25) + (int)(50*0.25) = 50 + 12 =
     * 62.
     */
    public int calculateOverallProgress(String currentDataSource) {
        int percent;

        if (progressMS == FULLY_LISTENED_FLAG) {
            percent = 100;
        } else if (progressMS != 0 && currentPartDurationMS != 0) {
            // Truncating to whole seconds before the integer division makes thisPartProgress a
            // whole percentage; a part under one second counts as one.
            int progressSecs = (int) (progressMS / 1000);
            int durationSecs = (int) Math.max(1, currentPartDurationMS / 1000);

            float partContribution = 1f / parts.size();
            float thisPartProgress = (progressSecs * 100) / durationSecs;
            int index = 0;
            // Later matches overwrite earlier ones, so the last part matching either the data
            // source URL or currentPartID sets the index; with no match it stays 0.
            for (StreamPart part : parts) {
                if (part.getStreamUrl().equals(currentDataSource) || part.partID.equals(currentPartID)) {
                    index = parts.indexOf(part);
                }
            }
            percent = (int) (index * (partContribution * 100)) + (int) (thisPartProgress * partContribution);
            if (percent <= 0) {
                percent = 1; //Report at least 1% once playback has started
            }
        } else {
            percent = 0;
        }
        return percent;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order is the contract the parcel constructor reads back.
        parcel.writeString(streamID);
        parcel.writeString(showDetailLarge);
        parcel.writeString(showDetailMedium);
        parcel.writeString(showDetailSmall);
        parcel.writeString(readableDate);
        parcel.writeString(showID);
        parcel.writeLong(startDate);
        parcel.writeLong(endDate);
        parcel.writeLong(date);
        parcel.writeString(type);
        parcel.writeString(showTitle);
        parcel.writeString(presenter);
        parcel.writeString(showSmall);
        parcel.writeString(showMedium);
        parcel.writeString(showLarge);
        parcel.writeLong(progressMS);
        parcel.writeLong(currentPartDurationMS);
        parcel.writeString(currentPartID);
        parcel.writeList(parts);
    }
}
