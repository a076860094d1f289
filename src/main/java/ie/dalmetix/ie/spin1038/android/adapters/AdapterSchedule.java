/*
 * Lists shows, or listen-back streams, with a reminder button on each upcoming show and a
 * staggered entry animation. Whichever of swapShows or swapListenBacks ran last sets isListenBack,
 * which picks the list that is read. For shows, getView builds each show's start and end from its
 * day's midnight plus offsets from DateHelper and compares them with the time captured at
 * construction. A show on air gets a pink highlight, an upcoming show gets a reminder button whose
 * icon comes from showIDs, and any other show gets neither. Pressing the button runs onClick,
 * which sets or clears the reminder through ReminderManager, updates showIDs and redraws;
 * swapReminders reloads showIDs wholesale.
 */
package ie.dalmetix.ie.spin1038.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crossbow.volley.toolbox.CrossbowImage;
import com.zendenia.internal.models.DataObject;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.helpers.ReminderManager;
import ie.dalmetix.ie.spin1038.android.models.Reminder;
import ie.dalmetix.ie.spin1038.android.models.Show;
import ie.dalmetix.ie.spin1038.android.models.Stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter that displays show schedule
 */
public class AdapterSchedule extends BaseAdapter implements View.OnClickListener {

    private List<Show> shows = new ArrayList<Show>();
    private List<Stream> listenBacks = new ArrayList<Stream>();
    /**
     * Selects which of the two lists getCount, getItem and getShowID read.
     */
    private boolean isListenBack;
    /**
     * When set, no row shows the on-air highlight or the reminder button.
     */
    private boolean inPast;

    /**
     * IDs of shows that have a reminder. They decide the button icon and the tag value that
     * onClick reads.
     */
    private Set<String> showIDs = new HashSet<String>();
    private final LayoutInflater layoutInflater;
    private final Context context;
    /**
     * Positions that have already played the entry animation, so scrolling back does not replay
     * it. Cleared on each swap.
     */
    private Set<Integer> animatedItems = new HashSet<Integer>();
    /**
     * Used only to check whether the list is scrolled to the top. It is passed straight to
     * ViewCompat.canScrollVertically, so set it before the first getView.
     */
    private AdapterView adapterView;
    private Animation animation;
    private int pinkColor;
    private int grayColor;
    /**
     * Taken once in the constructor, so "on air" and "upcoming" are judged against construction
     * time for as long as this adapter exists.
     */
    private long currentTime;

    public AdapterSchedule(Context context) {
        this.context = context.getApplicationContext();
        layoutInflater = LayoutInflater.from(this.context);

        currentTime = System.currentTimeMillis();

        Resources resources = context.getResources();
        pinkColor = resources.getColor(R.color.pink);
        grayColor = resources.getColor(R.color.gray);
    }

    public void setAdapterView(AdapterView adapterView) {
        this.adapterView = adapterView;
    }

    @Override
    public int getCount() {
        return isListenBack ? listenBacks.size() : shows.size();
    }

    @Override
    public DataObject getItem(int position) {
        // Shows and streams are both returned as DataObject, and callers cast by mode; onClick
        // casts to Show.
        return isListenBack ? listenBacks.get(position) : shows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getShowID(int position) {
        return isListenBack ? listenBacks.get(position).showID : shows.get(position).showID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.list_item_schedule, parent, false);
            viewHolder.dj = (TextView) convertView.findViewById(R.id.dj);
            viewHolder.startTime = (TextView) convertView.findViewById(R.id.start_time);
            viewHolder.showName = (TextView) convertView.findViewById(R.id.show_name);
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            viewHolder.status = (ImageView) convertView.findViewById(R.id.download_button);
            viewHolder.background = convertView.findViewById(R.id.background);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Colours are reset on every bind because a recycled row may still carry the white text of
        // the on-air row.
        viewHolder.showName.setTextColor(grayColor);
        viewHolder.startTime.setTextColor(pinkColor);
        viewHolder.dj.setTextColor(grayColor);

        if (!isListenBack) {
            Show show = shows.get(position);

            long dayMidnight = DateHelper.getMidnightDay(show.day);
            // A day later, so this is the following midnight.
            long nextDayMidnight = dayMidnight + DateUtils.DAY_IN_MILLIS;
            long showStart = dayMidnight + DateHelper.getShowTimeAsMilliseconds(show.startTimeFormated);
            long showEnd = dayMidnight + DateHelper.getShowEndTimeAsMilliseconds(show.getEndTime());
            if (!inPast) {
                // isToday reads the clock fresh, with inclusive bounds. The start and end test
                // uses currentTime from construction.
                if (isToday(dayMidnight, nextDayMidnight) && (showStart < currentTime) && (showEnd > currentTime)) {
                    viewHolder.status.setVisibility(View.GONE);
                    viewHolder.background.setBackgroundResource(R.color.pink);
                    viewHolder.startTime.setTextColor(Color.WHITE);
                    viewHolder.showName.setTextColor(Color.WHITE);
                    viewHolder.dj.setTextColor(Color.WHITE);
                } else if ((currentTime < showStart) && showIDs.contains(show.showID)) {
                    viewHolder.status.setVisibility(View.VISIBLE);
                    viewHolder.status.setImageResource(R.drawable.ic_remind_selected);
                    viewHolder.status.setTag(R.id.tag_key_position, position);
                    viewHolder.status.setTag(R.id.tag_key_remind, true);
                    viewHolder.status.setOnClickListener(this);
                    viewHolder.background.setBackgroundResource(R.color.transparent);
                } else if ((currentTime < showStart) && !showIDs.contains(show.showID)) {
                    viewHolder.status.setVisibility(View.VISIBLE);
                    viewHolder.status.setImageResource(R.drawable.ic_remind_normal);
                    viewHolder.status.setOnClickListener(this);
                    viewHolder.status.setTag(R.id.tag_key_position, position);
                    viewHolder.status.setTag(R.id.tag_key_remind, false);
                    viewHolder.background.setBackgroundResource(R.color.transparent);
                } else {
                    viewHolder.status.setVisibility(View.GONE);
                    viewHolder.background.setBackgroundResource(R.color.transparent);
                }
            } else {
                viewHolder.status.setVisibility(View.GONE);
                viewHolder.background.setBackgroundResource(R.color.transparent);
            }

            viewHolder.startTime.setText(show.startTimeFormated + "-" + show.getEndTimeFormatted());
            viewHolder.showName.setText(show.title);
            CrossbowImage crossbowImage = CrossbowImage.from(context);
            crossbowImage.url = show.imageDetailedSmall;
            crossbowImage.fade = 200;
            crossbowImage.into(viewHolder.thumbnail);

            // The dj line is shown only for names of two or more characters, prefixed with "with
            // ".
            if (!TextUtils.isEmpty(show.dj) && (show.dj.length() > 1)) {
                viewHolder.dj.setVisibility(View.VISIBLE);
                viewHolder.dj.setText("with " + show.dj);
            } else {
                viewHolder.dj.setVisibility(View.GONE);
            }

        }

        // Each position animates once, and only while the list cannot scroll further up, that is,
        // while it sits at its top. Example: position 4 starts 4 * 50 = 200 ms after it is bound,
        // so the rows on the first screen cascade in.
        if (!animatedItems.contains(position) && !ViewCompat.canScrollVertically(adapterView, -1)) {
            animation = AnimationUtils.loadAnimation(context, R.anim.translate_list_item);
            animation.setStartOffset(position * 50);

            convertView.startAnimation(animation);
            animatedItems.add(position);
        }

        return convertView;
    }

    @Override
    public void onClick(View view) {
        // Both tags are set together on the reminder button in getView, and only there; unboxing
        // them relies on that pairing.
        int position = (int) view.getTag(R.id.tag_key_position);
        boolean hasReminder = (boolean) view.getTag(R.id.tag_key_remind);

        // The cast holds because the button is given this listener only in show mode.
        Show show = (Show) getItem(position);
        long dayMidnight = DateHelper.getMidnightDay(show.day);
        // The reminder is keyed on the show ID and on the start time, computed the same way as in
        // getView.
        long showStart = dayMidnight + DateHelper.getShowTimeAsMilliseconds(show.startTimeFormated);

        if (hasReminder) {
            ReminderManager.from(context).unSetReminder(show.showID, showStart);
            showIDs.remove(show.showID);
        } else {
            ReminderManager.from(context).setReminder(show.showID, showStart);
            showIDs.add(show.showID);
        }

        // Redraws so the button icon and its tag follow the new reminder state.
        notifyDataSetChanged();
    }

    public void swapShows(Collection<Show> shows) {
        this.shows.clear();
        listenBacks.clear();
        isListenBack = false;
        // A null collection leaves the adapter empty in show mode.
        if (shows != null) {
            this.shows.addAll(shows);
        }
        // Clearing lets the new rows animate in again.
        animatedItems.clear();
        notifyDataSetChanged();
    }

    public void swapListenBacks(Collection<Stream> listenBacks) {
        this.shows.clear();
        this.listenBacks.clear();
        isListenBack = true;
        if (listenBacks != null) {
            this.listenBacks.addAll(listenBacks);
        }
        animatedItems.clear();
        notifyDataSetChanged();
    }

    public void swapReminders(Collection<Reminder> reminders) {
        showIDs.clear();
        for (Reminder reminder : reminders) {
            showIDs.add(reminder.showID);
        }
        notifyDataSetChanged();
    }

    /**
     * Inclusive at both ends, so the moment of the following midnight also counts as within the
     * day.
     */
    private static boolean isToday(long start, long end) {
        long currentTime = System.currentTimeMillis();
        return (currentTime >= start) && (currentTime <= end);
    }

    public void setInPast(boolean inPast) {
        this.inPast = inPast;
    }

    private static class ViewHolder {
        public ImageView status;
        public TextView startTime;
        public TextView showName;
        public ImageView thumbnail;
        public TextView dj;
        public View background;
    }

}
