/*
 * Snapshot of what the player shows: title, artist, artwork URL, bitmap and player state.
 * MetaDataPlayer builds one on each pass and compares it with the previous one to decide whether
 * to publish. It is then sent in a local broadcast as a Parcelable. The copy constructor
 * duplicates a live bitmap, so the copy keeps working after the source bitmap is recycled.
 */
package ie.dalmetix.ie.spin1038.android.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zendenia.internal.tools.Utils;

public class MetaData implements Parcelable {
    public String songArtist, title, artworkUrl;
    public int playerState;
    public Bitmap bitmap;

    public MetaData() {
        songArtist = "";
        title = "";
        artworkUrl = "";
        // Starts as LOADING, the state in which MetaDataPlayer builds no metadata.
        playerState = PlayerStates.LOADING;
    }

    /**
     * A null or recycled source bitmap leaves the copy's bitmap null; RGB_565 drops alpha and uses
     * two bytes per pixel.
     */
    public MetaData(MetaData copy) {
        songArtist = copy.songArtist;
        title = copy.title;
        artworkUrl = copy.artworkUrl;
        playerState = copy.playerState;
        if (copy.hasBitmap() && !copy.bitmap.isRecycled()) {
            bitmap = copy.bitmap.copy(Bitmap.Config.RGB_565, false);
        }
    }

    public boolean isPlaying() {
        return playerState == PlayerStates.PLAYING;
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Bitmap notifBitmap(Context context) {
        // Scales to a square of 100 dp per side, ignoring the aspect ratio; bitmap must be
        // non-null.
        int dimension = Utils.convertDp2Pixels(context, 100);
        return Bitmap.createScaledBitmap(bitmap, dimension, dimension, true);
    }

    /**
     * Equality goes by the title, artwork URL, artist and player state; the bitmap plays no part
     * in it.
     */
    @Override
    public boolean equals(Object o) {
        boolean same = false;
        if (o != null && o instanceof MetaData) {
            MetaData otherMetaData = (MetaData) o;
            same = TextUtils.equals(title, otherMetaData.title) && TextUtils.equals(artworkUrl, otherMetaData.artworkUrl)
                    && TextUtils.equals(songArtist, otherMetaData.songArtist) && playerState == otherMetaData.playerState;
        }
        return same;
    }

    @Override
    public int hashCode() {
        // Built from the same fields equals uses, so equal objects hash alike; a null string
        // becomes "null" in the concatenation.
        return (title + artworkUrl + songArtist + playerState).hashCode();
    }

    public static final Creator<MetaData> CREATOR = new Creator<MetaData>() {

        @Override
        public final MetaData createFromParcel(Parcel source) {
            return new MetaData(source);
        }

        @Override
        public final MetaData[] newArray(int size) {
            return new MetaData[size];
        }
    };

    /**
     * Reads the title, artwork URL, artist, state and bitmap in the order writeToParcel writes
     * them.
     */
    public MetaData(Parcel parcel) {
        title = parcel.readString();
        artworkUrl = parcel.readString();
        songArtist = parcel.readString();
        playerState = parcel.readInt();
        bitmap = parcel.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artworkUrl);
        dest.writeString(songArtist);
        dest.writeInt(playerState);
        // A null bitmap is written as null and read back as null.
        dest.writeParcelable(bitmap, flags);
    }
}
