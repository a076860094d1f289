/*
 * Podcast series summary; Gson fills episodesCount from "count", and compareTo orders by date
 * ascending, so a sort puts a series dated 100 before one dated 200.
 */
package ie.dalmetix.ie.spin1038.android.models;

import com.google.gson.annotations.SerializedName;
import com.zendenia.internal.models.DataObject;

public class PodcastSeries extends DataObject implements Comparable<PodcastSeries> {
	public String seriesTitle;
	public String showName;
	public int seriesID;
	public int showID;
    @SerializedName("count")
	public int episodesCount;
	public long date;
	public String readableDate;
	public String showDetailSmall;
	public String mostRecentPodcastImage;

	@Override
	public int compareTo(PodcastSeries another) {
		return Long.valueOf(this.date).compareTo(another.date);
	}
}
