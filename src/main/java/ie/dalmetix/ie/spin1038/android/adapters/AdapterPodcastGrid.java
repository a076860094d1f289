/*
 * Lays podcasts out two per row in a ListView, where row i shows data[2i] on the left and data[2i
 * + 1] on the right. Each half shows a title, show name, date, image and play button. Clicking a
 * half's background reports that podcast's index in the data list, not the row index, to the given
 * OnItemClickListener. Paging works through InfiniteListener: binding within four rows of the end
 * requests the next page, and no further request is made until addData or swapData arrives, nor at
 * all once setMaxResults(true) is set.
 */
package ie.dalmetix.ie.spin1038.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crossbow.volley.toolbox.CrossbowImage;
import com.zendenia.internal.tools.ViewUtils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.customUI.DateTextView;
import ie.dalmetix.ie.spin1038.android.customUI.ViewPlayStreamButton;
import ie.dalmetix.ie.spin1038.android.models.Podcast;

import java.util.ArrayList;
import java.util.Collection;

public class AdapterPodcastGrid extends BaseAdapter {

  private final AdapterView.OnItemClickListener onItemClickListener;
  private ArrayList<Podcast> data = new ArrayList<>(20);
  private LayoutInflater inflater;
  private InfiniteListener infiniteListener;
  private boolean gettingPage;
  private boolean maxResults;
  private int page = 0;

  public AdapterPodcastGrid(Context context, AdapterPodcastGrid.InfiniteListener infiniteListener, AdapterView.OnItemClickListener onItemClickListener) {
    this.onItemClickListener = onItemClickListener;
    this.infiniteListener = infiniteListener;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * For example, 5 podcasts give 3 rows, and the third row has only a left item.
   */
  @Override
  public int getCount() {
    // data has right and left items - so halve the size, rounding up for a last podcast alone
    return (data.size() + 1) / 2;
  }

  @Override
  public Podcast getItem(int position) {
    // Takes a data index, so for a row number it returns data[row] and not that row's left
    // podcast.
    return data.get(position);
  }

  @Override
  public long getItemId(int id) {
    // The item ID is the row position.
    return id;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    ViewHolder holder;
    if (view == null) {
      view = inflater.inflate(R.layout.grid_item_podcast, viewGroup, false);

      holder = new ViewHolder();
      holder.setView(view);

      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    // For example, row 2 maps to data indexes 4 and 5. With 5 podcasts, index 5 equals the size,
    // so the right podcast is null.
    final int positionLeft = position * 2;
    final int positionRight = positionLeft + 1;
    holder.positionLeft = positionLeft;
    holder.positionRight = positionRight;
    // Positions and the listener are written on every bind because the holder's click handler
    // reads them and the view may be recycled from another row.
    holder.onItemClickListener = onItemClickListener;

    final Podcast podcastLeft = data.get(positionLeft);
    final Podcast podcastRight = positionRight < data.size() ? data.get(positionRight) : null;
    holder.setData(podcastLeft, podcastRight);

    // load more results
    if ((position + 4 >= getCount()) && !gettingPage && !maxResults) {
      gettingPage = true;
      page++;
      infiniteListener.loadMore(page, getCount());
    }
    return view;
  }

  public void swapData(Collection<Podcast> podcasts) {
    // A full replacement clears both paging flags and restarts the page count from 0.
    maxResults = false;
    gettingPage = false;
    page = 0;
    this.data.clear();
    this.data.addAll(podcasts);
    notifyDataSetChanged();
  }

  public void addData(Collection<Podcast> podcasts) {
    // Only the request flag is cleared, so the page count continues from the last request.
    gettingPage = false;
    this.data.addAll(podcasts);
    notifyDataSetChanged();
  }

  /**
   * Returns the live backing list, not a copy.
   */
  public ArrayList<Podcast> getData() {
    return data;
  }

  public void setMaxResults(boolean maxResults) {
    // Does not notify the list, so the change takes effect on the next bind.
    this.maxResults = maxResults;
  }

  public interface InfiniteListener {
    void loadMore(int page, int totalItemsCount);
  }

  private static class ViewHolder implements View.OnClickListener {

    public TextView titleLeft, showLeft, titleRight, showRight;
    public DateTextView timeLeft, timeRight;
    public ImageView imageLeft, imageRight;
    public View backgroundLeft, backgroundRight;
    public ViewPlayStreamButton streamButtonLeft, streamButtonRight;
    /**
     * The data indexes of this row's two halves, rewritten on every bind.
     */
    int positionLeft, positionRight;
    public AdapterView.OnItemClickListener onItemClickListener;

    public void setView(View view) {
      imageLeft = (ImageView) view.findViewById(R.id.image_left);
      timeLeft = (DateTextView) view.findViewById(R.id.time_left);
      showLeft = (TextView) view.findViewById(R.id.show_left);
      titleLeft = (TextView) view.findViewById(R.id.title_left);
      backgroundLeft = view.findViewById(R.id.background_left);
      streamButtonLeft = (ViewPlayStreamButton) view.findViewById(R.id.stream_button_left);
      streamButtonLeft.setRimColorRes(R.color.white);

      imageRight = (ImageView) view.findViewById(R.id.image_right);
      timeRight = (DateTextView) view.findViewById(R.id.time_right);
      showRight = (TextView) view.findViewById(R.id.show_right);
      titleRight = (TextView) view.findViewById(R.id.title_right);
      backgroundRight = view.findViewById(R.id.background_right);
      streamButtonRight = (ViewPlayStreamButton) view.findViewById(R.id.stream_button_right);
      streamButtonRight.setRimColorRes(R.color.white);

      // Clicks on both background halves are routed to this holder's onClick.
      ViewUtils.attachOnClickListeners(this, backgroundLeft, backgroundRight);
    }

    public void setData(Podcast podcastLeft, Podcast podcastRight) {
      titleLeft.setText(podcastLeft.getPart().title);
      showLeft.setText(podcastLeft.showTitle);
      timeLeft.setDate(podcastLeft.date);
      // The bitmap is cleared before loading so a recycled view does not show the previous
      // podcast's image while the new one loads.
      imageLeft.setImageBitmap(null);
      CrossbowImage imageLoaderLeft = CrossbowImage.from(imageLeft.getContext());
      imageLoaderLeft.url = podcastLeft.podcastImageSmall;
      imageLoaderLeft.fade = 200;
      imageLoaderLeft.into(imageLeft);
      streamButtonLeft.setStream(podcastLeft);

      // An odd count leaves the last row's right half empty.
      backgroundRight.setVisibility(podcastRight == null ? View.INVISIBLE : View.VISIBLE);
      // With no right podcast, the right-side views keep whatever they last showed but stay
      // hidden.
      if (podcastRight == null) {
        return;
      }
      titleRight.setText(podcastRight.getPart().title);
      showRight.setText(podcastRight.showTitle);
      timeRight.setDate(podcastRight.date);
      imageRight.setImageBitmap(null);
      CrossbowImage imageLoaderRight = CrossbowImage.from(imageRight.getContext());
      imageLoaderRight.url = podcastRight.podcastImageSmall;
      imageLoaderRight.fade = 200;
      imageLoaderRight.into(imageRight);
      streamButtonRight.setStream(podcastRight);
    }

    @Override
    public void onClick(View view) {
      // Clicks from views other than the two backgrounds are ignored.
      switch (view.getId()) {
        case R.id.background_left:
          // Passes null as the parent and uses the data index for both the position and the ID.
          onItemClickListener.onItemClick(null, view, positionLeft, positionLeft);
          break;
        case R.id.background_right:
          onItemClickListener.onItemClick(null, view, positionRight, positionRight);
          break;
      }
    }
  }
}
