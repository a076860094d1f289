/*
 * Feeds a list view with podcast rows and pulls in more results as the user scrolls near the
 * bottom. getView binds the title of the podcast's part, its date and its small image with a 200
 * ms fade. When the row being bound is within eight of the end, getView asks the InfiniteListener
 * for the next page. The caller replies with addData, which releases the pending-request flag, or
 * with swapData, which starts paging again from page zero. setMaxResults(true) stops further
 * requests.
 */
package ie.dalmetix.ie.spin1038.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crossbow.volley.toolbox.CrossbowImage;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.customUI.DateTextView;
import ie.dalmetix.ie.spin1038.android.models.Podcast;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Adapter that displays a paged listing of podcasts
 */
@SuppressWarnings("StringBufferReplaceableByString")
public class AdapterPodcastList extends BaseAdapter {

    /**
     * Rows in display order. getData returns this same list, so changes made through it reach the
     * view only after notifyDataSetChanged runs.
     */
    private ArrayList<Podcast> data = new ArrayList<Podcast>(20);
    private LayoutInflater inflater;

    /**
     * Last page index requested. swapData installs page 0, so the first loadMore call asks for
     * page 1.
     */
    private int page = 0;
    /**
     * Stays true from a loadMore call until addData or swapData arrives, so binding the last
     * several rows sends one request rather than one per row.
     */
    private boolean gettingPage;
    private boolean maxResults;
    private Context context;
    private InfiniteListener infiniteListener;

    public AdapterPodcastList(Context context, InfiniteListener infiniteListener) {
        // Image loads use the application context; the inflater below is built from the context
        // passed in.
        this.context = context.getApplicationContext();
        this.infiniteListener = infiniteListener;
        inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Podcast getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int id) {
        // The position itself is the id, so ids move when swapData replaces the rows.
        return id;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // The ViewHolder is stored in the row's tag, so a recycled row reuses its child views
        // without another findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_podcast, viewGroup, false);
            holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.image);
            holder.time = (DateTextView) view.findViewById(R.id.time);
            holder.title = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Podcast podcast = data.get(position);
        holder.title.setText(podcast.getPart().title);
        holder.time.setDate(podcast.date);

        CrossbowImage crossbowImage = CrossbowImage.from(context);
        crossbowImage.url = podcast.podcastImageSmall;
        crossbowImage.fade = 200;
        crossbowImage.into(holder.image);

        // Let's load the next page
        if (((position + 8) >= getCount()) && !gettingPage && !maxResults) {
            gettingPage = true;
            page++;
            infiniteListener.loadMore(page, getCount());
        }
        return view;
    }

    public void swapData(Collection<Podcast> data) {
        maxResults = false;
        gettingPage = false;
        page = 0;
        // Clearing and refilling the same list keeps any reference returned by getData pointing at
        // the live rows.
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }


    public void addData(Collection<Podcast> data) {
        gettingPage = false;
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public ArrayList<Podcast> getData() {
        return data;
    }

    public void setMaxResults(boolean maxResults) {
        this.maxResults = maxResults;
    }

    public interface InfiniteListener {
        void loadMore(int page, int skip);
    }

    private static class ViewHolder {
        ImageView image;
        TextView title;
        DateTextView time;
    }

}
