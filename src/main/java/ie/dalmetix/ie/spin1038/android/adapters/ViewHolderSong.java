/*
 * Looks up a song row's song and artist text, artwork and info container once, when the holder is
 * created, so a RecyclerView adapter can rebind the row without calling findViewById again.
 */
package ie.dalmetix.ie.spin1038.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ie.dalmetix.ie.spin1038.android.R;

/**
 * Holds the views of one recently played song row.
 */
public class ViewHolderSong extends RecyclerView.ViewHolder {
    public TextView songName;
    public TextView artistName;
    public ImageView artwork;
    public View infoContainer;

    public ViewHolderSong(View itemView) {
        super(itemView);
        songName = (TextView) itemView.findViewById(R.id.song);
        artistName = (TextView) itemView.findViewById(R.id.artist);
        artwork = (ImageView) itemView.findViewById(R.id.artwork);
        infoContainer = itemView.findViewById(R.id.info_container);
    }
}
