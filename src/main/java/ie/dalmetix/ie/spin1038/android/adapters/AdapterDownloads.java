/*
 * Backs a ListView of downloaded streams, where each row shows the show title, the part title and
 * a small image loaded through CrossbowImage. The stream list and a separate selection set are
 * each replaced as a whole through swapData and setSelectedItems. Rows whose stream is in the
 * selection are tinted pink and all others are transparent. Selection is looked up in a HashSet,
 * so matching relies on Stream's equals and hashCode.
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
import ie.dalmetix.ie.spin1038.android.models.Stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AdapterDownloads extends BaseAdapter {

  private ArrayList<Stream> data = new ArrayList<>(0);
  private Set<Stream> selectedItems = new HashSet<>();
  private LayoutInflater inflater;
  private Context context;

  public AdapterDownloads(Context context) {
    // Only the application context is kept, and it is used for colour lookups when rows are bound.
    this.context = context.getApplicationContext();
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {return data.size();}

  @Override
  public Stream getItem(int position) {return data.get(position);}

  /**
   * The item ID is simply the row position.
   */
  @Override
  public long getItemId(int id) {return id;}

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    ViewHolder holder;
    // A row view is inflated only when none is offered for reuse, and its holder is stored in the
    // view's tag so later binds skip the findViewById calls.
    if (view == null) {
      view = inflater.inflate(R.layout.list_item_download, viewGroup, false);

      holder = new ViewHolder();

      holder.image = (ImageView) view.findViewById(R.id.image);
      holder.time = (TextView) view.findViewById(R.id.time);
      holder.title = (TextView) view.findViewById(R.id.title);

      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }
    final Stream podcast = data.get(position);
    holder.setData(podcast);

    // The background is set in both branches so a recycled row never keeps an earlier highlight.
    if (selectedItems.contains(podcast)) {
      //noinspection ConstantConditions
      view.setBackgroundColor(context.getResources().getColor(R.color.pink_85));
    } else {
      //noinspection ConstantConditions
      view.setBackgroundColor(context.getResources().getColor(R.color.transparent));
    }
    return view;
  }

  public void setSelectedItems(Collection<Stream> selectedItems) {
    this.selectedItems.clear();
    this.selectedItems.addAll(selectedItems);
    notifyDataSetChanged();
  }

  public void swapData(Collection<Stream> data) {
    this.data.clear();
    this.data.addAll(data);
    notifyDataSetChanged();
  }

  /**
   * Returns the live backing list, not a copy, so callers that edit it bypass
   * notifyDataSetChanged.
   */
  public ArrayList<Stream> getData() {return data;}

  /**
   * Only the streams are cleared, while selectedItems keeps its contents.
   */
  public void clear() {
    data.clear();
    notifyDataSetChanged();
  }

  private static class ViewHolder {

    public ImageView image;
    public TextView time, title;

    public void setData(Stream stream) {
      title.setText(stream.showTitle);
      time.setText(stream.getPartTitle());
      // A new loader is built on each bind, with the stream's small image URL and a fade value of
      // 200.
      CrossbowImage crossbowImage = CrossbowImage.from(image.getContext());
      crossbowImage.url = stream.showSmall;
      crossbowImage.fade = 200;
      crossbowImage.into(image);
    }
  }
}
