/*
 * Callbacks a Player sends its listener; times are in milliseconds, and most are posted to the
 * main thread.
 */
package ie.dalmetix.ie.spin1038.android.player;

public interface PlayerEvents {

    public void onBufferUpdate(long milliSecondsBuffered);

    public void onPlayUpdate(long milliSecondsElapsed, long milliSecondsTotal);

    public void onPlayerLoadStart();

    public void onPlayerLoadEnd();

    public void onBufferingStart();

    public void onBufferingEnd();

    public void onPlayerPause();

    public void onPlayerStopped();

    void onPlayerError();

}
