/*
 * A vertical list of categories from which one is chosen at a time, reporting each new choice to a
 * Listener. setData hands the list and the selected ID to the adapter. A touch listener on the
 * RecyclerView maps a tapped position back into that same stored list, marks the category selected
 * in the adapter and then notifies the Listener.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterCategory;
import ie.dalmetix.ie.spin1038.android.adapters.RecyclerItemClickListener;
import ie.dalmetix.ie.spin1038.android.models.Category;

import java.util.List;

public class ViewCategoryFilter extends FrameLayout {

	public ViewCategoryFilter(Context context) {
		super(context);
		init();
	}

	public ViewCategoryFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ViewCategoryFilter(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ViewCategoryFilter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private List<Category> categories;
	private AdapterCategory adapter;
	private ViewCategoryFilter.Listener listener;

	private void init() {
		inflate(getContext(), R.layout.view_category_filter, this);
		// Shared-element transitions pair views by transition name, so a screen animating into
		// this view has to use this same string.
		ViewCompat.setTransitionName(this, "background_sub_category");
		setBackgroundResource(R.color.light_gray_90);

		// The layout editor preview skips the RecyclerView setup, so the adapter stays null there.
		if (!isInEditMode()) {
			RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

			LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
			recyclerView.setLayoutManager(layoutManager);

			adapter = new AdapterCategory(getContext());
			recyclerView.setAdapter(adapter);

			recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					if (listener == null) {
						return;
					}

					// The position indexes the list kept by setData, which is the same list given
					// to the adapter, so positions line up.
					Category category = categories.get(position);
					// Tapping the current category again returns here, so onFilterChange fires
					// only when the selection changes.
					if (adapter.isCategorySelected(category.categoryID)) {
						return;
					}

					adapter.setSelected(category.categoryID);
					listener.onFilterChange(category);
				}
			}));
		}
	}

	public void setListener(ViewCategoryFilter.Listener listener) {
		this.listener = listener;
	}

	public void setData(List<Category> categories, Category selectedCategory) {
		// A null or empty list is ignored, and the previous list and selection stay as they were.
		if (categories == null || categories.size() == 0) {
			return;
		}

		this.categories = categories;

		// With no selection given, the first entry is chosen; for example, [News, Music] with null
		// marks News as selected.
		if (selectedCategory == null) {
			selectedCategory = categories.get(0);
		}

		adapter.swapData(categories, selectedCategory.categoryID);
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
	}


	public interface Listener {
		void onFilterChange(Category category);
	}
}
