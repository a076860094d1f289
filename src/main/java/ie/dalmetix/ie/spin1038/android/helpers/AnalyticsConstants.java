/*
 * Holds the fixed strings used as analytics event names and labels, grouped by screen or player
 * area. AdEventListener uses ADVERTS, TAPPED, AD, CLOSE_BUTTON, USER_ACTION and AD_INTERACTION.
 * Changing a value changes the text passed to tagEvent by every caller of that constant. Renaming
 * a field changes only the code.
 */
package ie.dalmetix.ie.spin1038.android.helpers;

/**
 * The headings below group values by screen only as a reading aid; nothing in Java ties a value to
 * its group, so any constant can be passed alongside any other.
 */
public class AnalyticsConstants {
    public static final String TABS = "Tabs";
    public static final String ADVERTS = "Adverts";
    /**
     * Holds the same text as the literal that AdEventListener.onAdLoaded passes, so the two must
     * be edited together to stay equal.
     */
    public static final String AD_LOADED = "Ad loaded";
    /**
     * In the shown ad code, TAPPED is followed by a label naming what was tapped: AD when an ad
     * opens, CLOSE_BUTTON when it closes.
     */
    public static final String TAPPED = "Tapped";
    public static final String CLOSE_BUTTON = "Close button";
    public static final String AD_INTERACTION = "Ad interaction";
    public static final String AD = "Advertisement";
    public static final String TAB_SELECTED = "Tab selected";

    public static final String CONNECTED = "Connected";
    public static final String DISCONNECTED = "Disconnected";

    /**
     * AdEventListener logs USER_ACTION with AD_INTERACTION on both ad open and ad close, so those
     * two events cannot be told apart by this pair alone.
     */
    public static final String USER_ACTION = "User action";

    public static final String HOME_SCREEN = "Home screen";
    public static final String HOME_TAB = "Home tab";
    public static final String LIVE_STREAM = "Live stream";
    public static final String BACK_STREAM = "Back stream";

    public static final String SERVICES = "Services";
    public static final String SCHEDULE_TAB = "Schedule tab";
    public static final String BLOG_TAB = "Blog tab";
    public static final String FEEDBACK_BUTTON = "Feedback button";

    //HOME SCREEN
    public static final String LISTEN_LIVE_BUTTON = "Listen live button";
    public static final String REMINDER_BUTTON = "Reminder button";
    public static final String NEXT_SHOW_TILE = "Next show tile";
    public static final String SHOW_DETAILS_TILE = "Show details tile";
    public static final String PLAY_BUTTON = "Play button";
    public static final String LISTEN_BACK_TILE = "Listen back tile";
    public static final String LISTEN_BACK_BUTTON = "Listen back button";
    public static final String BLOG_BUTTON = "Blog button";
    public static final String BLOG_TILE = "Blog tile";
    public static final String TWITTER_TILE = "Twitter tile";
    public static final String FACEBOOK_TILE = "Facebook tile";
    public static final String TWITTER_MENU_BUTTON = "Twitter menu button";
    public static final String EMAIL_MENU_BUTTON = "Email menu button";
    public static final String PHONE_MENU_BUTTON = "Phone menu button";
    public static final String TEXT_MENU_BUTTON = "Text menu button";

    //HOME SCREEN INTERACTION
    public static final String HOME_SCREEN_INTERACTION = "Home screen cell tapped";

    //SCHEDULE SCREEN
    public static final String SCHEDULE_SCREEN = "Schedule screen";
    public static final String DAY = "Day";

    //SCHEDULE INTERACTION
    public static final String SCHEDULE_INTERACTION = "Schedule interaction";
    public static final String REMINDER_SET = "Reminder set";
    public static final String REMINDER_UNSET = "Reminder unset";
    public static final String BLOG_POST_READ = "Blog post read";
    public static final String SHOW_DETAIL_SCREEN = "Show detail screen";
    public static final String RELATED_SHOW_BUTTON = "Related show button";
    public static final String ITEM_SHARED = "Item shared";
    public static final String SCHEDULE_LIST = "Schedule list";
    public static final String SCHEDULE_LIST_ITEM = "Schedule list item";
    public static final String BLOG_DETAIL_SCREEN = "Blog detail screen";
    public static final String BLOG_LIST_ITEM = "Blog list item";
    public static final String BLOG_LIST_SCREEN = "Blog list screen";

    //MAIN PLAYER
    public static final String MAIN_PLAYER = "Main player";
    public static final String PLAYBACK = "Playback";
    public static final String PAUSE = "Pause";
    public static final String PLAY = "Play";
    public static final String AUTOMATIC = "Automatic";
    public static final String PREVIOUS_BUTTON = "Previous button";
    public static final String NEXT_BUTTON = "Next button";
    public static final String SEEK_BACK_BUTTON = "Seek back button";
    public static final String SEEK_FORWARD_BUTTON = "Seek forward button";
    /**
     * The 15-second step is part of the text itself, so a different step needs a new string rather
     * than an edit that leaves older events with mismatched wording.
     */
    public static final String SEEK_BACK_15_SECONDS = "Seek back 15 seconds";
    public static final String SEEK_FORWARD_15_SECONDS = "Seek forward 15 seconds";
    public static final String SHARE_BUTTON = "Share button";
    public static final String CONTACT_BUTTON = "Contact button";
    public static final String PAUSE_BUTTON = "Pause button";
    public static final String SHOW_CONTACTED = "Show contacted";
    public static final String SCRUBBER_USED = "Scrubber used";
    public static final String RECENTLY_PLAYED_LIST = "Recently played list";
    /**
     * This value alone ends with a full stop and carries a bracketed reason, and both become part
     * of the text sent.
     */
    public static final String SHOW_CONTACT_FAILED = "Show contact failed (No available share apps).";

    //MAIN PLAYER INTERACTION
    public static final String MAIN_PLAYER_INTERACTION = "Main player interaction";
    public static final String SWIPED = "Swiped";
    public static final String BACK_BUTTON = "Back button";

    public static final String OPEN_PLAYER = "Open player";
    public static final String PLAYER_ERROR = "Player error";
    public static final String APP_LAUNCHED_BY_REMINDER = "App launched by reminder";
    public static final String REMINDER_AUTO_SET = "Reminder auto set";

    //MINI PLAYER
    public static final String MINI_PLAYER = "Mini player";
    public static final String OPENED_MAIN_PLAYER = "Opened main player";

    //MINI PLAYER INTERACTION
    public static final String MINI_PLAYER_INTERACTION = "Mini player interaction";

    //PLAYER OPENED
    public static final String PLAYER_OPENED = "Player opened";

    /**
     * Sits beside APP_LAUNCHED_BY_REMINDER above; the two strings are distinct values, so each
     * launch source is logged under its own text.
     */
    public static final String APP_LAUNCHED = "App launched";
    public static final String APP_LAUNCHED_BY_USER = "App launched by user";

    public static final String ACTION_BAR = "Action bar";

    /**
     * The live and back stream sets use the same four verbs: stopped, started, paused and resumed.
     * A new state should be added to both sets to keep them parallel.
     */
    public static final String LIVE_STREAM_STOPPED = "Live stream stopped";
    public static final String LIVE_STREAM_STARTED = "Live stream started";
    public static final String LIVE_STREAM_PAUSED = "Live stream paused";
    public static final String LIVE_STREAM_RESUMED = "Live stream resumed";

    public static final String BACK_STREAM_STOPPED = "Back stream stopped";
    public static final String BACK_STREAM_STARTED = "Back stream started";
    public static final String BACK_STREAM_PAUSED = "Back stream paused";
    public static final String BACK_STREAM_RESUMED = "Back stream resumed";
    public static final String APP_CLOSED = "App closed";


}
