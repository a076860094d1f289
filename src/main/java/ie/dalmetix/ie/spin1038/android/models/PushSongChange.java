/*
 * Song change push message whose fixed type, matched ignoring case, says whether a song started
 * ("songChange") or stopped ("songStop"); any other type is neither.
 */
package ie.dalmetix.ie.spin1038.android.models;

import com.zendenia.internal.models.DataObject;

public class PushSongChange extends DataObject {
    public String title;
    public String artist;
    public final String type;
    public String albumArtwork;
    public long time;

    public PushSongChange(String type) {
        this.type = type;
    }

    public boolean isStart() {
        return type.equalsIgnoreCase("songChange");
    }

    public boolean isEnd() {
        return type.equalsIgnoreCase("songStop");
    }

}
