package ie.dalmetix.ie.spin1038.android;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support: Robolectric's MediaExtractor with the sample clock, seek and release its shadow
 * leaves out.
 * The track data given by Station.giveAudio is one byte a millisecond in 36-byte frames.
 */
@Implements(MediaExtractor.class)
public class ShadowExtractorClock extends ShadowMediaExtractor {

    /** Extractors released so far; a device's then frees its source and connection. */
    public static int released;

    @Implementation
    protected void release() {
        released++;
    }

    @Implementation
    protected long getSampleTime() {
        return readPositions()[0] * 1000L;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        readPositions()[0] = (int) (timeUs / 1000 / Station.FRAME * Station.FRAME);
    }

    private int[] readPositions() {
        return ReflectionHelpers.getField(this, "trackSampleReadPositions");
    }
}
