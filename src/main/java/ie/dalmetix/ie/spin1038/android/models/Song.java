/*
 * Song with a title, an artist and start and end times; SONG_TIME_COMPARE sorts by start time, and
 * an end time of 0 or less marks the song as unbounded.
 */
package ie.dalmetix.ie.spin1038.android.models;

import android.text.TextUtils;

import com.zendenia.internal.models.DataObject;
import com.zendenia.internal.tools.Utils;

import java.util.Comparator;

public class Song extends DataObject {
	public String	albumArtwork;
	public String	artist;
    public long		startTime;
	public long		endTime;
	public String	title;

	public static transient Comparator<Song> SONG_TIME_COMPARE = new Comparator<Song>() {
		@Override
		public final int compare(Song lhs, Song rhs) {
			return Utils.compareLong(lhs.startTime, rhs.startTime);
		}
	};

	@Override
	public boolean equals(Object o) {

		if (!(o instanceof Song))
			return false;

		Song song = (Song) o;
		// Only title and artist decide equality, so the same song at another time still matches;
		// both fields must be non-null on this object.
		return title.equals(song.title) && (artist.equals(song.artist));

	}

	/**
	 * Valid needs a non-empty title and a start time above 0.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(title) && (startTime > 0);
	}
	public long getEndTime() {
		// With endTime 0 read at time T this returns T + 2000, so the value moves forward on each
		// call.
		return endTime <= 0
				? System.currentTimeMillis() + 2000L // Unbounded songs end shortly after now.
				: endTime;
	}
	public boolean isUnbounded() {
		return this.endTime <= 0;
	}
}
