/*
 * Backs a ListView of listen-back streams with paging, a highlight for the current stream and a
 * download control in each row. Download state comes from two ID sets replaced through
 * swapDownloaded and swapDownloading, and it shows as a done checkmark, a progress spinner, or an
 * enabled button that hands the stream to PodcastDownloader. Binding a row within eight of the end
 * asks InfiniteListener for the next page. The gettingPage flag then blocks further requests until
 * addData or swapData arrives, and setMaxResults(true) stops paging entirely. swapData restarts
 * paging from page 0.
 */
package ie.dalmetix.ie.spin1038.android.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.customUI.ViewPlayStreamButton;
import ie.dalmetix.ie.spin1038.android.helpers.PodcastDownloader;
import ie.dalmetix.ie.spin1038.android.models.Stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdapterListenBack extends BaseAdapter {

  private List<Stream> data = new ArrayList<>(20);
  private LayoutInflater inflater;
  private InfiniteListener infiniteListener;
  /**
   * True from a loadMore request until the next addData or swapData, which keeps scrolling near
   * the end from firing duplicate requests.
   */
  private boolean gettingPage;
  /**
   * Set by the caller once no more pages exist, and it suppresses loadMore.
   */
  private boolean maxResults;
  /**
   * The last page requested, which is incremented before each loadMore call, so the first request
   * is for page 1.
   */
  private int page = 0;
  private String currentListenBackID;
  private Context context;
  /**
   * Stream IDs already downloaded, and this set is checked before downloadingArchives, so an ID in
   * both shows as done.
   */
  private Set<String> downloadedArchives = new HashSet<>(20);
  private Set<String> downloadingArchives = new HashSet<>(20);
  private PodcastDownloader podcastDownloader;
  /**
   * filterColor tints the idle download button, doneColor tints the checkmark, and progressColor
   * is set equal to doneColor.
   */
  private int filterColor, doneColor, progressColor;
  private View.OnClickListener buttonListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v.getId() == R.id.download_button) {
        // The tag holds the row position and is reset on every bind, so a recycled button resolves
        // the stream it currently shows.
        final int position = (int) v.getTag();
        Stream stream = getItem(position);
        podcastDownloader.download(stream);
      }
    }
  };

  public AdapterListenBack(Context context) {
    this.context = context;
    // Each adapter creates and owns its own PodcastDownloader.
    this.podcastDownloader = new PodcastDownloader(context);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    filterColor = context.getResources().getColor(R.color.dark_gray);
    doneColor = context.getResources().getColor(R.color.pink);
    progressColor = doneColor;
  }

  public void setInfiniteListener(InfiniteListener infiniteListener) {
    this.infiniteListener = infiniteListener;
  }

  @Override
  public int getCount() {
    return data.size();
  }

  @Override
  public Stream getItem(int position) {
    return data.get(position);
  }

  @Override
  public long getItemId(int id) {
    return id;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    ViewHolder holder;
    if (view == null) {
      view = inflater.inflate(R.layout.list_item_listen_back, viewGroup, false);

      holder = new ViewHolder();

      holder.date = (TextView) view.findViewById(R.id.date);
      holder.viewListenBack = (ViewPlayStreamButton) view.findViewById(R.id.view_listen_back);
      holder.downloadButton = (ImageView) view.findViewById(R.id.download_button);
      // One shared listener serves every row and finds its stream through the button's tag.
      holder.downloadButton.setOnClickListener(buttonListener);
      holder.background = view.findViewById(R.id.background);
      holder.downloadProgress = (ProgressBar) view.findViewById(R.id.download_progress);
      // The spinner tint is applied once, when the row view is first inflated.
      setProgressBarTint(holder.downloadProgress);

      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }
    final Stream listenBack = data.get(position);
    holder.date.setText(listenBack.readableDate);
    holder.viewListenBack.setRimColorRes(R.color.pink);
    holder.viewListenBack.setStream(listenBack);
    holder.downloadButton.setVisibility(View.GONE);

    // A null currentListenBackID matches no row, so nothing is highlighted.
    if (listenBack.streamID.equals(currentListenBackID)) {
      holder.background.setBackgroundResource(R.color.pink);
      holder.date.setTextColor(context.getResources().getColor(R.color.white));
    } else {
      holder.background.setBackgroundResource(R.color.transparent);
      holder.date.setTextColor(context.getResources().getColor(R.color.dark_gray));
    }

    // download buttons
    holder.downloadButton.setTag(position);
    // The three branches each set the button's enabled state, tint and visibility, plus the
    // spinner's visibility, because recycled rows carry the previous row's state.
    if (downloadedArchives.contains(listenBack.streamID)) {
      // if downloaded
      holder.downloadButton.setEnabled(false);
      holder.downloadButton.setImageResource(R.drawable.ic_action_done);
      holder.downloadButton.setColorFilter(doneColor);
      holder.downloadButton.setVisibility(View.VISIBLE);
      holder.downloadProgress.setVisibility(View.GONE);
    } else if (downloadingArchives.contains(listenBack.streamID)) {
      // if downloading
      holder.downloadButton.setEnabled(false);
      holder.downloadButton.setColorFilter(filterColor);
      holder.downloadButton.setVisibility(View.GONE);
      holder.downloadProgress.setVisibility(View.VISIBLE);
    } else {
      // show undone download button
      holder.downloadButton.setEnabled(true);
      holder.downloadButton.setImageResource(R.drawable.ic_download_normal);
      holder.downloadButton.setColorFilter(filterColor);
      holder.downloadButton.setVisibility(View.VISIBLE);
      holder.downloadProgress.setVisibility(View.GONE);
    }

    // load more results
    if ((position + 8 >= getCount()) && !gettingPage && !maxResults) {
      // For example, with 20 items, binding position 12 triggers here (12 + 8 >= 20), so page
      // becomes 1 and loadMore(1, 20) is called.
      gettingPage = true;
      page++;
      infiniteListener.loadMore(page, getCount());
    }
    return view;
  }

  public void swapData(List<Stream> listenBacks) {
    // A full replacement clears the end-of-results flag and the request flag and restarts the page
    // count.
    maxResults = false;
    gettingPage = false;
    page = 0;
    this.data.clear();
    this.data.addAll(listenBacks);
    notifyDataSetChanged();
  }

  public void addData(Collection<Stream> listenBacks) {
    // Only the request flag is cleared and the page count continues. An empty batch adds no rows,
    // so the next bind near the end asks for page + 1 unless setMaxResults(true) was called.
    gettingPage = false;
    this.data.addAll(listenBacks);
    notifyDataSetChanged();
  }

  public void swapDownloaded(Collection<String> downloadedArchives) {
    this.downloadedArchives.clear();
    this.downloadedArchives.addAll(downloadedArchives);
    notifyDataSetChanged();
  }

  public void swapDownloading(Collection<String> downloadingArchives) {
    this.downloadingArchives.clear();
    this.downloadingArchives.addAll(downloadingArchives);
    notifyDataSetChanged();
  }

  /**
   * Does not notify the list, so the change takes effect on the next bind.
   */
  public void setMaxResults(boolean maxResults) {
    this.maxResults = maxResults;
  }

  public void setCurrentListenBackID(String currentListenBackID) {
    this.currentListenBackID = currentListenBackID;
    notifyDataSetChanged();
  }

  @SuppressWarnings("deprecation")
  public void setProgressBarTint(ProgressBar progressBar) {
    // From Lollipop a tint list is used. A ColorStateList with one empty state set matches every
    // state. Older versions mutate the drawable so the colour filter does not reach other users of
    // the same drawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      ColorStateList colorStateList = new ColorStateList(
              new int[][]{new int[0]},
              new int[]{progressColor});
      progressBar.setIndeterminateTintList(colorStateList);
    } else {
      progressBar.getIndeterminateDrawable().mutate().setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);
    }
  }

  public interface InfiniteListener {
    /**
     * page is the request counter starting at 1, and totalItemsCount is the item count at the time
     * of the request.
     */
    void loadMore(int page, int totalItemsCount);
  }

  private static class ViewHolder {

    public TextView date;
    public ViewPlayStreamButton viewListenBack;
    public View background;
    public ImageView downloadButton;
    public ProgressBar downloadProgress;
  }
}
