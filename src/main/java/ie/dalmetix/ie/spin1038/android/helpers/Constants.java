package ie.dalmetix.ie.spin1038.android.helpers;

public class Constants {
    /**
     * Placeholder; the real Flurry key is not part of the sources.
     */
    public static final String FLURRY_KEY = "FLURRY_API_KEY";
}
