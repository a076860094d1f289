/*
 * Holds the loaded blogs in one list and binds each blog to a grid cell, loading its small image
 * through CrossbowImage with a 200 ms fade. Binding a cell near the end asks the InfiniteListener
 * for the next page. gettingPage allows only one request at a time until addData or swapData
 * arrives, and maxResults stops requests once the caller reports there are no more.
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
import ie.dalmetix.ie.spin1038.android.models.Blog;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Adapter that displays a paged grid of blogs, one blog per cell.
 */
public class AdapterBlog extends BaseAdapter {
    /**
     * 20 is only the starting capacity; the list grows as pages are appended.
     */
    private ArrayList<Blog> data = new ArrayList<Blog>(20);
    private LayoutInflater inflater;

    /**
     * The last page requested. It starts at 0, the page the caller loads first, and is raised
     * before each loadMore.
     */
    private int page = 0;
    private boolean gettingPage;
    private boolean maxResults;
    private Context context;
    private InfiniteListener infiniteListener;

    public AdapterBlog(Context context, InfiniteListener infiniteListener) {
        // Keeps the application context, so the adapter does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.infiniteListener = infiniteListener;
        inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Blog getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int id) {
        // The position doubles as the id, so ids shift whenever the list is replaced.
        return id;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.grid_item_blog, viewGroup, false);
            holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.image);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.author = (TextView) view.findViewById(R.id.author);
            holder.date = (TextView) view.findViewById(R.id.date);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Blog blog = data.get(position);
        holder.title.setText(blog.title);
        holder.author.setText(blog.getByAuthorString(context));
        holder.date.setText(blog.readableDate);

        CrossbowImage crossbowImage = CrossbowImage.from(context);
        crossbowImage.url = blog.imageSmall;
        crossbowImage.fade = 200;
        crossbowImage.into(holder.image);

        // Let's load the next page
        if (((position + 8) >= getCount()) && !gettingPage && !maxResults) {
            // Example: with 20 blogs, binding position 12 or later (12 + 8 >= 20) requests page 1
            // with a count of 20. gettingPage then blocks further requests until data comes back.
            gettingPage = true;
            page++;
            infiniteListener.loadMore(page, getCount());
        }
        return view;
    }

    /**
     * Replaces the list (null empties it) and resets paging.
     */
    public void swapData(Collection<Blog> data) {
        // Resets all paging state, so paging starts again from page 1 after the new first page.
        maxResults = false;
        gettingPage = false;
        page = 0;
        this.data.clear();
        if (data != null) {
            this.data.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addData(Collection<Blog> data) {
        // Clears the in-flight flag so the next bind near the end can request another page; page
        // keeps its value.
        gettingPage = false;
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public ArrayList<Blog> getData() {
        // Returns the adapter's own list, not a copy.
        return data;
    }

    /**
     * The caller sets this to true on an empty page; only swapData sets it back to false.
     */
    public void setMaxResults(boolean maxResults) {
        this.maxResults = maxResults;
    }

    /**
     * page is the page number just requested, and totalItemsCount is the number of blogs held when
     * the request was made.
     */
    public interface InfiniteListener {
        void loadMore(int page, int totalItemsCount);
    }

    private static class ViewHolder {
        ImageView image;
        TextView title;
        TextView author;
        TextView date;
    }

}
