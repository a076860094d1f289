/*
 * Shows the episodes of the podcast passed as the "podcast" extra, requesting pages by its showID
 * through the Volley queue into AdapterPodcastList. The adapter calls loadMore as the list nears
 * its end. Page 0 replaces the data, later pages are appended, and an empty page stops the paging.
 * The result goes back in two parts: the list in the PodcastDataResult singleton and the tapped
 * position in the result intent.
 */
package ie.dalmetix.ie.spin1038.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crossbow.volley.toolbox.Crossbow;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterPodcastList;
import ie.dalmetix.ie.spin1038.android.customUI.InfiniteListView;
import ie.dalmetix.ie.spin1038.android.helpers.PodcastDataResult;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetPodcasts;

import java.util.List;

/**
 * Lists the episodes of a podcast's show page by page. A tap hands the list back through
 * PodcastDataResult and finishes with the tapped "position".
 */
public class ActivityPodcastEpisodes extends Activity implements AdapterPodcastList.InfiniteListener, AdapterView.OnItemClickListener
{
    //=========================================================================
    private AdapterPodcastList adapter;
    private InfiniteListView listView;
    private Podcast podcast;

    //=========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podcast_episodes);
        // The "podcast" extra must be present. Its seriesTitle becomes the title, and its showID
        // selects the episodes.
        podcast = getIntent().getParcelableExtra("podcast");
        setTitle(podcast.seriesTitle);

        adapter = new AdapterPodcastList(this, this);
        listView = (InfiniteListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The first page is requested directly; the adapter requests later pages through loadMore.
        loadMore(0, 0);
    }

    //=========================================================================
    @Override
    public void loadMore(final int page, int skip)
    {
        Crossbow.get(this).addToQueue(new RequestGetPodcasts(this, page, podcast.showID, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On failure only the list view is notified; the adapter's data stays as it was.
                listView.onError();
            }
        }, new Response.Listener<List<Podcast>>()
        {
            @Override
            public void onResponse(List<Podcast> response)
            {
                // An empty page marks the end: the adapter stops asking for more, and the list is
                // told that loading has finished.
                if (response.isEmpty())
                {
                    adapter.setMaxResults(true);
                    listView.finishLoading();
                }
                else if (page == 0)
                {
                    adapter.swapData(response);
                }
                else
                {
                    adapter.addData(response);
                }
            }
        }));
    }

    //=========================================================================
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The list travels through the PodcastDataResult singleton, not the intent, so the caller
        // must read it from there when it gets RESULT_OK.
        PodcastDataResult.getInstance().setData(adapter.getData());
        setResult(RESULT_OK, new Intent().putExtra("position", position));
        finish();
    }
}
