/*
 * Binds to MediaPlayerService for the activity's lifetime and loads the downloaded podcasts
 * through LoaderDownloads into AdapterDownloads. The selection is a set of streams shared by the
 * long-press handler and the Delete button, and each change is pushed to the adapter so the rows
 * can show it. A tap plays its row only once the connection has delivered the service.
 */
package ie.dalmetix.ie.spin1038.android.activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterDownloads;
import ie.dalmetix.ie.spin1038.android.helpers.PodcastDownloader;
import ie.dalmetix.ie.spin1038.android.loaders.LoaderDownloads;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.models.Stream;
import ie.dalmetix.ie.spin1038.android.services.MediaPlayerService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The downloaded podcasts. A tap plays one from its files, a long press selects it, and Delete
 * removes the selected ones.
 */
public class ActivityDownloads extends FragmentActivity implements LoaderManager.LoaderCallbacks<List<Podcast>>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener
{
    //=========================================================================
    private AdapterDownloads adapter;
    /**
     * Toggled per stream by long presses. The adapter is handed this same set, and Delete empties
     * it after queueing the removal.
     */
    private Set<Stream> selected = new HashSet<>();
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected; onItemClick
     * checks it before use.
     */
    private MediaPlayerService service;

    private ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            service = ((MediaPlayerService.MediaPlayerBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            service = null;
        }
    };

    //=========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        adapter = new AdapterDownloads(this);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);

        // Connected here and disconnected in onDestroy, using the same connection object.
        MediaPlayerService.connect(this, connection);
        // Loader id 0 is the only loader this activity uses; its results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy()
    {
        MediaPlayerService.disconnect(this, connection);
        super.onDestroy();
    }

    //=========================================================================
    @Override
    public Loader<List<Podcast>> onCreateLoader(int id, Bundle args)
    {
        return new LoaderDownloads(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Podcast>> loader, List<Podcast> data)
    {
        // The podcasts are copied into a new list typed as their Stream supertype, because the
        // adapter takes streams.
        adapter.swapData(new ArrayList<Stream>(data));
    }

    @Override
    public void onLoaderReset(Loader<List<Podcast>> loader)
    {
        // Empties the rows once the loader's data is no longer valid.
        adapter.clear();
    }

    //=========================================================================
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A tap made before the service has connected does nothing.
        if (service != null)
        {
            service.playStream(adapter.getItem(position));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        Stream stream = adapter.getItem(position);
        // remove returns false when the stream was not already selected, so one long press selects
        // a row and the next one deselects it.
        if (!selected.remove(stream))
        {
            selected.add(stream);
        }
        adapter.setSelectedItems(selected);
        return true;
    }

    @Override
    public void onClick(View v)
    {
        // The loader reloads when the rows are deleted.
        new PodcastDownloader.DeletePodcastsTask(this, null).execute(selected.toArray(new Podcast[selected.size()]));
        // Cleared only after the array has been built, so the task holds its own copy of the
        // selection.
        selected.clear();
        adapter.setSelectedItems(selected);
    }
}
