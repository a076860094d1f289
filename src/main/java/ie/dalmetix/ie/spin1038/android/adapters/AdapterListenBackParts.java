/*
 * Lists the parts of one listen-back stream in a RecyclerView. swapData copies the stream's parts
 * and keeps the stream itself, whose show title, start date and currentPartID every row reads. The
 * first row uses the full layout and later rows use a smaller one. The part whose ID matches
 * currentPartID is drawn pink with white text and a different status icon.
 */
package ie.dalmetix.ie.spin1038.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.models.Stream;
import ie.dalmetix.ie.spin1038.android.models.StreamPart;

import java.util.ArrayList;
import java.util.List;

public class AdapterListenBackParts extends RecyclerView.Adapter<ViewHolderListenBackPart> {

  private LayoutInflater inflater;
  private List<StreamPart> data = new ArrayList<>();
  private Stream listenBack;
  private Resources resources;

  public AdapterListenBackParts(Context context) {
    resources = context.getResources();
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public ViewHolderListenBackPart onCreateViewHolder(ViewGroup viewGroup, int type) {
    View view;
    // Type 2 comes from getItemViewType for every row after the first and selects the small
    // layout.
    if (type == 2) {
      view = inflater.inflate(R.layout.list_item_listen_back_part_small, viewGroup, false);
    } else {
      view = inflater.inflate(R.layout.list_item_listen_back_part, viewGroup, false);
    }
    return new ViewHolderListenBackPart(view);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onBindViewHolder(ViewHolderListenBackPart viewHolder, int position) {
    // common
    final StreamPart part = data.get(position);
    viewHolder.partName.setText(part.title);
    viewHolder.showName.setText(listenBack.showTitle);
    viewHolder.date.setText(DateHelper.formattedMediumDate(listenBack.startDate));
    // All colours and the icon are set in both branches so a recycled holder drops the previous
    // row's highlight.
    if (part.partID.equals(listenBack.currentPartID)) {
      viewHolder.background.setBackgroundColor(resources.getColor(R.color.pink));
      viewHolder.date.setTextColor(resources.getColor(R.color.white));
      viewHolder.partName.setTextColor(resources.getColor(R.color.white));
      viewHolder.showName.setTextColor(resources.getColor(R.color.white));
      viewHolder.playingStatus.setImageResource(R.drawable.ic_show_part_launcher);
    } else {
      viewHolder.background.setBackgroundColor(resources.getColor(R.color.white));
      viewHolder.date.setTextColor(resources.getColor(R.color.dark_gray));
      viewHolder.partName.setTextColor(resources.getColor(R.color.dark_gray));
      viewHolder.showName.setTextColor(resources.getColor(R.color.dark_gray));
      viewHolder.playingStatus.setImageResource(R.drawable.ic_player_play_normal);
    }
  }

  @Override
  public long getItemId(int id) {
    return id;
  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  @Override
  public int getItemViewType(int position) {
    // Position 0 gets type 1 (full layout), and every other position gets type 2 (small layout).
    return position == 0 ? 1 : 2;
  }

  public void swapData(Stream listenBack) {
    // With null, the rows are emptied and the earlier listenBack is kept, but no row binds while
    // the data is empty.
    if (listenBack == null) {
      data.clear();
      notifyDataSetChanged();
    } else {
      this.listenBack = listenBack;
      this.data.clear();
      data.addAll(listenBack.parts);
      notifyDataSetChanged();
    }
  }

  public void clear() {
    // The count is read before the list is cleared, so the notified range covers every old row.
    notifyItemRangeRemoved(0,getItemCount());
    data.clear();
  }
}
