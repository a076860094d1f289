/*
 * Holds one player state as an int, starting at STOPPED. Player reads and writes it from both the
 * calling thread and its decode thread.
 */
package ie.dalmetix.ie.spin1038.android.player;

public class PlayerStates {

    /**
     * Player sets READY_TO_PLAY (paused), PLAYING, STOPPED and, while its thread opens the
     * source, LOADING.
     */
    public final static int READY_TO_PLAY   = 2;
    public final static int PLAYING         = 3;
    public final static int STOPPED         = 4;
    public static final int LOADING = 5;

    /**
     * Public, so code can also assign it directly without going through set.
     */
    public int playerState = PlayerStates.STOPPED;

    public int get() {
        return playerState;
    }

    public void set(int mState) {
        playerState = mState;
    }

    public synchronized boolean isReadyToPlay() {
        return (playerState == PlayerStates.READY_TO_PLAY);
    }

    public synchronized boolean isPlaying() {
        return (playerState == PlayerStates.PLAYING);
    }

    public synchronized boolean isStopped() {
        return (playerState == PlayerStates.STOPPED);
    }

}
