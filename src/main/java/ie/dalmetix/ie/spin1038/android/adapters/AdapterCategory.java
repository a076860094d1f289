/*
 * Renders category chips in a RecyclerView, showing each category's parentCategory text on a
 * single title view. The list and the selected category ID are replaced together through swapData,
 * or the selection alone through setSelected, and both rebind every row. Rows whose categoryID
 * matches the selected ID get a pink background, full scale and 14sp text. All other rows get a
 * grey background, are shrunk to 0.88 and use 12sp text.
 */
package ie.dalmetix.ie.spin1038.android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendenia.internal.tools.ViewUtils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.models.Category;

import java.util.ArrayList;
import java.util.List;

public class AdapterCategory extends RecyclerView.Adapter<ViewHolderCategory> {

  /**
   * Scale factor for unselected titles, whose width and height are drawn at 88% of a selected
   * title's.
   */
  private static final float SCALE = 0.88f;
  private LayoutInflater inflater;
  private List<Category> data = new ArrayList<>();
  private String selectedCategoryID;
  private Typeface fontRegular;

  public AdapterCategory(Context context) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    fontRegular = Typeface.createFromAsset(context.getAssets(),context.getString(R.string.font_normal));
  }

  @Override
  public ViewHolderCategory onCreateViewHolder(ViewGroup viewGroup, int type) {
    final View view = inflater.inflate(R.layout.list_item_category, viewGroup, false);
    return new ViewHolderCategory(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolderCategory viewHolder, final int position) {
    final Category category = data.get(position);
    viewHolder.title.setText(category.parentCategory);

    // set correct background color and scale
    if (isCategorySelected(category.categoryID)) {
      // Every property is set in both branches because a recycled holder keeps the styling of the
      // row it last showed.
      ViewUtils.setBackgroundDrawable(viewHolder.title, R.drawable.button_category_pink);
      viewHolder.title.setScaleX(1f);
      viewHolder.title.setScaleY(1f);
      viewHolder.title.setTypeface(fontRegular);
      viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    } else {
      ViewUtils.setBackgroundDrawable(viewHolder.title,R.drawable.button_category_grey);
      viewHolder.title.setScaleX(SCALE);
      viewHolder.title.setScaleY(SCALE);
      viewHolder.title.setTypeface(fontRegular);
      viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    }
  }

  public boolean isCategorySelected(String categoryID) {
    // A null or empty ID never counts as selected, so no row is highlighted while
    // selectedCategoryID is unset or empty.
    return !TextUtils.isEmpty(categoryID) && categoryID.equals(selectedCategoryID);
  }

  @Override
  public long getItemId(int position) {
    // Item IDs are the string hash of categoryID, so two categories with equal IDs also get equal
    // item IDs.
    return data.get(position).categoryID.hashCode();
  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  public void swapData(List<Category> categories, String selectedCategoryID) {
    this.selectedCategoryID = selectedCategoryID;
    // The list is cleared and refilled rather than replaced, so the adapter holds its own copy of
    // the elements and later edits to the caller's list don't reach it.
    this.data.clear();
    this.data.addAll(categories);
    notifyDataSetChanged();
  }

  public void setSelected(String categoryID) {
    this.selectedCategoryID = categoryID;
    notifyDataSetChanged();
  }
}
