package ie.dalmetix.ie.spin1038.android.webservice;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crossbow.volley.toolbox.Crossbow;

import ie.dalmetix.ie.spin1038.android.models.NowPlaying;
import ie.dalmetix.ie.spin1038.android.models.Song;

import java.util.List;

/**
 * Fetches the recently played songs and the song now playing together, and answers once both are
 * in. Volley delivers both on the main thread.
 */
public class SyncSongRequests {

    private Context context;
    private Listener listener;
    private Response.ErrorListener errorListener;
    private List<Song> songs;
    private NowPlaying nowPlaying;
    private boolean gotSongs;
    private boolean gotNowPlaying;
    private boolean failed;

    public SyncSongRequests(Context context, Listener listener, Response.ErrorListener errorListener) {
        this.context = context;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public void start() {
        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the first failure is reported.
                if (!failed) {
                    failed = true;
                    errorListener.onErrorResponse(error);
                }
            }
        };
        Crossbow.get(context).addToQueue(new RequestGetSongs(onError, new Response.Listener<List<Song>>() {
            @Override
            public void onResponse(List<Song> response) {
                songs = response;
                gotSongs = true;
                deliver();
            }
        }));
        Crossbow.get(context).addToQueue(new RequestCurrentSong(onError, new Response.Listener<NowPlaying>() {
            @Override
            public void onResponse(NowPlaying response) {
                nowPlaying = response;
                gotNowPlaying = true;
                deliver();
            }
        }));
    }

    /**
     * The song now playing (unbounded, endTime -1) is added when the log does not end with it.
     * With no song playing the next poll is due at once.
     */
    private void deliver() {
        if (!gotSongs || !gotNowPlaying || failed) {
            return;
        }
        long nextPoll = 0;
        if (nowPlaying != null) {
            nextPoll = nowPlaying.pollAgain;
            if (songs.isEmpty() || !nowPlaying.equals(songs.get(songs.size() - 1))) {
                songs.add(nowPlaying);
            }
        }
        listener.onResponse(nextPoll, songs);
    }

    public interface Listener {
        void onResponse(long nextPoll, List<Song> newSongs);
    }
}
