/*
 * Shows recently played songs in a RecyclerView in reverse of the order received. The first row
 * uses a larger square layout and always shows its info. swapData copies the songs, drops the last
 * one when it is unbounded, and reverses the rest into displayData; every bind and every count
 * reads displayData. Tapping any other row fades its info container in or out. The tapped
 * positions are kept in infoVisiblePositions, so onBindViewHolder can restore the right state when
 * holders are recycled.
 */
package ie.dalmetix.ie.spin1038.android.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crossbow.volley.toolbox.CrossbowImage;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.models.Song;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdapterRecentlyPlayed extends RecyclerView.Adapter<ViewHolderSong> implements View.OnClickListener {
    private Context context;
    /**
     * Songs in the order the caller passed them.
     */
    private List<Song> data = new ArrayList<Song>();
    /**
     * What the list actually shows: data reversed, without a trailing unbounded song.
     */
    private List<Song> displayData = new ArrayList<Song>();
    /**
     * Adapter positions whose info is showing; position 0 shows its info whether or not it is
     * listed here.
     */
    private Set<Integer> infoVisiblePositions = new HashSet<Integer>();
    private LayoutInflater inflater;

    public AdapterRecentlyPlayed(Context context) {
        this.context = context;
        this.inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public ViewHolderSong onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // getItemViewType returns 1 only for position 0, so only the top row gets the square
        // layout.
        if (viewType == 1) {
            view = inflater.inflate(R.layout.list_item_recently_played_square, parent, false);
        } else {
            view = inflater.inflate(R.layout.list_item_recently_played_small, parent, false);
        }

        return new ViewHolderSong(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderSong holder, int position) {
        Song song = displayData.get(position);
        holder.songName.setText(song.title);
        holder.artistName.setText(song.artist);

        String imageURL = song.albumArtwork;
        // An empty or null URL shows the placeholder straight away; errorRes covers URLs that fail
        // to load.
        if (TextUtils.isEmpty(imageURL)) {
            holder.artwork.setImageResource(R.drawable.art_placeholder);
        } else {
            CrossbowImage crossbowImage = CrossbowImage.from(context);
            crossbowImage.url = imageURL;
            crossbowImage.fade = 150;
            crossbowImage.errorRes = R.drawable.art_placeholder;
            crossbowImage.into(holder.artwork);
        }

        // Row 0 has its own view type, so its holder is not reused for other rows, and it needs no
        // listener because its info is always on.
        if (position != 0) {
            holder.itemView.setTag(holder);
            holder.itemView.setOnClickListener(this);
        }

        // Visibility is taken from infoVisiblePositions so a recycled holder shows the state of
        // its new position, not its old one; alpha too, as hiding faded it to 0.
        if (infoVisiblePositions.contains(position) || position == 0) {
            holder.infoContainer.setAlpha(1f);
            holder.infoContainer.setVisibility(View.VISIBLE);
        } else {
            holder.infoContainer.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public int getItemCount() {
        return displayData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 1 : 2;
    }

    public void swapData(Collection<Song> songs) {
        data.clear();
        data.addAll(songs);

        if (data.size() > 1) {
            displayData.clear();

            // Example: songs [A, B, C] with C unbounded give displayData [B, A]; if C is not
            // unbounded they give [C, B, A].
            if (data.get(data.size() - 1).isUnbounded()) {
                displayData.addAll(data.subList(0, data.size() - 1));
            } else {
                displayData.addAll(data);
            }

            Collections.reverse(displayData);
        }

        notifyDataSetChanged();
    }

    public void clear() {
        // The count is read before the lists are emptied, because getItemCount reads displayData.
        notifyItemRangeRemoved(0, getItemCount());
        data.clear();
        displayData.clear();
    }

    @Override
    public void onClick(View view) {
        // The tag is set in onBindViewHolder; a view without a holder tag is ignored.
        if ((view.getTag() == null) || !(view.getTag() instanceof ViewHolderSong)) {
            return;
        }

        final ViewHolderSong viewHolder = (ViewHolderSong) view.getTag();

        // One animator serves both directions: start() runs alpha from 0 to 1, and reverse() runs
        // it from 1 to 0.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(viewHolder.infoContainer, View.ALPHA, 0f, 1f);
        alphaAnimator.setDuration(250);
        // isShown is true only when the container and all its ancestors are visible.
        if (viewHolder.infoContainer.isShown()) {
            infoVisiblePositions.remove(viewHolder.getPosition());
            alphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The container is hidden only once the fade ends, so the fade-out can be seen
                    // while it runs.
                    viewHolder.infoContainer.setVisibility(View.INVISIBLE);
                }
            });
            alphaAnimator.reverse();
        } else {
            infoVisiblePositions.add(viewHolder.getPosition());
            viewHolder.infoContainer.setVisibility(View.VISIBLE);
            alphaAnimator.start();

        }

    }

}
