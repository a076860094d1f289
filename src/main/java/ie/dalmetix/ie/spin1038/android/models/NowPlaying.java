/*
 * Song with one added field, pollAgain, carried along with the song data.
 */
package ie.dalmetix.ie.spin1038.android.models;

public class NowPlaying extends Song {

    public long pollAgain;

}
