/*
 * Holds the title text view of a category bar row, looked up once when the holder is created.
 */
package ie.dalmetix.ie.spin1038.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ie.dalmetix.ie.spin1038.android.R;

public class ViewHolderCategory extends RecyclerView.ViewHolder {
    public TextView title;

    public ViewHolderCategory(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.category_bar_title);
    }
}
