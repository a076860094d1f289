/*
 * Podcast episode built on Stream that adds length text, series data and three image sizes mapped
 * from the "podcastDetail" JSON keys. The Parcel constructor reads Stream's fields first through
 * super, then its own in exactly the order writeToParcel writes them. Any new field must be added
 * to both at the same position.
 */
package ie.dalmetix.ie.spin1038.android.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class Podcast extends Stream {
	public String readableLength;
    public int seriesID;
    public String description;
	public String seriesTitle;
	@SerializedName("podcastDetailLarge")
	public String podcastImageLarge;
	@SerializedName("podcastDetailMedium")
	public String podcastImageMedium;
	@SerializedName("podcastDetailSmall")
	public String podcastImageSmall;

	public Podcast() {
		super();
	}

	/**
	 * Returns the first of the inherited parts, so the podcast must hold at least one part.
	 */
	public StreamPart getPart() {
		return parts.get(0);
	}

	public Podcast(Parcel in) {
		super(in);
		this.readableLength = in.readString();
        this.seriesID = in.readInt();
        this.description = in.readString();
        this.seriesTitle = in.readString();
		this.podcastImageLarge = in.readString();
		this.podcastImageMedium = in.readString();
		this.podcastImageSmall = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(readableLength);
		dest.writeInt(seriesID);
		dest.writeString(description);
		dest.writeString(seriesTitle);
		dest.writeString(podcastImageLarge);
		dest.writeString(podcastImageMedium);
		dest.writeString(podcastImageSmall);
	}

    /**
     * True only with a non-empty series title and a positive series ID, so a title with ID 0 gives
     * false.
     */
    public boolean hasSeries() {
        return !TextUtils.isEmpty(seriesTitle) && seriesID > 0;
    }

	public static final Parcelable.Creator<Podcast> CREATOR = new Parcelable.Creator<Podcast>() {
		@Override
		public final Podcast createFromParcel(Parcel in) {
			return new Podcast(in);
		}

		@Override
		public final Podcast[] newArray(int size) {
			return new Podcast[size];
		}
	};
}
