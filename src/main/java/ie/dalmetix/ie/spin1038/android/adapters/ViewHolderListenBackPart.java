/*
 * Caches the views of a listen-back part row: part name, show name, date, playing-status icon and
 * background. Binding code then sets them without repeated lookups.
 */
package ie.dalmetix.ie.spin1038.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ie.dalmetix.ie.spin1038.android.R;

public class ViewHolderListenBackPart extends RecyclerView.ViewHolder {
    public TextView partName;
    public TextView showName;
    public TextView date;
    public ImageView playingStatus;
    public View background;

    /**
     * Each lookup returns null if the inflated layout lacks that id, which only shows up when the
     * field is first used.
     */
    public ViewHolderListenBackPart(View itemView) {
        super(itemView);
        partName = (TextView) itemView.findViewById(R.id.part_name);
        showName = (TextView) itemView.findViewById(R.id.show_name);
        date = (TextView) itemView.findViewById(R.id.date);
        playingStatus = (ImageView) itemView.findViewById(R.id.playing_status);
        background = itemView.findViewById(R.id.background);
    }
}
