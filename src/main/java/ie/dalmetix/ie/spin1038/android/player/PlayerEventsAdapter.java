/*
 * Implements every PlayerEvents callback as an empty method. A listener can extend it and override
 * only the events it needs, and any callback it leaves alone does nothing when Player calls it.
 */
package ie.dalmetix.ie.spin1038.android.player;

public class PlayerEventsAdapter implements PlayerEvents {

    @Override
    public void onBufferUpdate(long milliSecondsBuffered) {

    }

    @Override
    public void onPlayUpdate(long milliSecondsElapsed, long milliSecondsTotal) {

    }

    @Override
    public void onPlayerLoadStart() {

    }

    @Override
    public void onPlayerLoadEnd() {

    }

    @Override
    public void onBufferingStart() {

    }

    @Override
    public void onBufferingEnd() {

    }

    @Override
    public void onPlayerPause() {

    }

    @Override
    public void onPlayerStopped() {

    }

    @Override
    public void onPlayerError() {

    }

}
