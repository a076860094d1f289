/*
 * Hosts the station's player screen: it binds to MediaPlayerService, pushes the service's playback
 * and metadata callbacks into the MainPlayer view, and sends the user's play, pause, seek and
 * share actions back to the service. The list below the player shows recently played songs while
 * live and the stream's parts while playing on demand, and the adapter is swapped whenever that
 * mode changes. While nothing drives metadata, updateSongsRunnable polls the web service for
 * recent songs and the current song and reloads the current show from the local database,
 * rescheduling itself from each response. Binding happens in onViewCreated and unbinding, listener
 * removal and poll cancellation in onDestroyView. Shared state such as service, bound, liveShow
 * and currentSong is read and written only from main-thread callbacks.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crossbow.volley.toolbox.Crossbow;
import com.zendenia.internal.tools.RWLog;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterListenBackParts;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterRecentlyPlayed;
import ie.dalmetix.ie.spin1038.android.adapters.RecyclerItemClickListener;
import ie.dalmetix.ie.spin1038.android.customUI.FineSeekBar;
import ie.dalmetix.ie.spin1038.android.customUI.MainPlayer;
import ie.dalmetix.ie.spin1038.android.customUI.MiniPlayer;
import ie.dalmetix.ie.spin1038.android.customUI.ViewPodcastDownloadButton;
import ie.dalmetix.ie.spin1038.android.customUI.ViewPodcastSubscribeButton;
import ie.dalmetix.ie.spin1038.android.helpers.BroadcastHelper;
import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.helpers.SettingsHelper;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.NowPlaying;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.models.Show;
import ie.dalmetix.ie.spin1038.android.models.Song;
import ie.dalmetix.ie.spin1038.android.models.Stream;
import ie.dalmetix.ie.spin1038.android.player.PlayerEvents;
import ie.dalmetix.ie.spin1038.android.services.MediaPlayerService;
import ie.dalmetix.ie.spin1038.android.webservice.RequestCurrentSong;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetSongs;

import java.util.Date;
import java.util.List;

/**
 * Registered with the service as both a PlayerEvents and a MetaDataListener in onServiceConnected,
 * and removed again in onServiceDisconnected, which unbindService also calls directly.
 */
public class FragmentPlayer extends Fragment implements PlayerEvents, MediaPlayerService.MetaDataListener {
    /**
     * Requests carrying this tag are cancelled when the service disconnects.
     */
    private static final String REQUEST_TAG = "playerrequest";
    /**
     * Both the recently played and the current song requests carry this tag, so
     * cancelRecentlyPlayedRequest drops both at once.
     */
    private static final String RECENTLY_PLAYED_TAG = "recentlyplayedfragment";
    private MediaPlayerService service;
    private boolean bound;
    private MainPlayer mainPlayer;
    /**
     * Bound to the main looper so the polling runnable touches views on the UI thread; the same
     * handler is used to remove pending polls.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private RecyclerView recyclerView;
    private AdapterRecentlyPlayed adapterRecentlyPlayed;
    private AdapterListenBackParts adapterListenBackParts;
    /**
     * Zero means not yet measured; toggleSize fills them on first use and then keeps them.
     */
    private int minimisedHeight, contentHeight;
    /**
     * maximise holds the target size of the last toggle; animating blocks further toggles and also
     * makes onNewMetaData ignore updates until the resize ends.
     */
    private boolean maximise, animating;
    private View root;
    private Song currentSong;
    private View podcastContainer, miniLiveIndicator, liveIndicator;
    private ViewPodcastSubscribeButton subscribeButton;
    private ViewPodcastDownloadButton downloadButton;
    private Show liveShow;
    private RequestQueue requestQueue;
    /**
     * Set when play is pressed before the service is bound; onServiceConnected consumes it and
     * clears it.
     */
    private boolean playOnBind;
    /**
     * Counts song changes so that the ad is toggled on every other new song.
     */
    private int songAdCount = 0;


    /**
     * Acts only while the service plays live, reloading the current show from the database off the
     * main thread so the header follows schedule changes.
     */
    BroadcastReceiver scheduleUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (service != null && service.isLive()) {
                //we try and update now playing info based on any new schedule information
                new TaskCurrentShow().execute();
            }


        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapters and queue are created once per fragment instance, so they outlive views
        // recreated by onCreateView.
        adapterRecentlyPlayed = new AdapterRecentlyPlayed(getActivity());
        adapterListenBackParts = new AdapterListenBackParts(getActivity());
        requestQueue = Crossbow.get(getActivity()).requestQueue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_player, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.list_view);
        podcastContainer = root.findViewById(R.id.player_podcast_buttons_container);
        subscribeButton = (ViewPodcastSubscribeButton) root.findViewById(R.id.player_subscribe_button);
        downloadButton = (ViewPodcastDownloadButton) root.findViewById(R.id.player_download_button);

        // Two columns: the header row at position 0 spans both, and every other item takes one
        // column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    //full width live header
                    return 2;
                } else {
                    // 1/2 width for songs
                    return 1;
                }
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapterRecentlyPlayed);
        // While live a tap is only logged; on demand the tapped position is used as an index into
        // the stream's parts.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (service.isLive()) {
                            GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "Main player", "Tapped", "Recently played list");
                            GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "User action", "Main player interaction");

                        } else {
                            Stream stream = service.getCurrentStream();
                            // Tapping the part already playing does nothing; any other part
                            // restarts the stream at that part from zero progress.
                            if (position != stream.getCurrentPartIndex()) {
                                stream.progressMS = 0;
                                stream.currentPartID = stream.parts.get(position).partID;
                                service.playStream(stream);
                            }


                        }
                    }
                })
        );

        // Logs a swipe each time scrolling settles, then keeps the default handling.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "Main player", "Swiped", "Recently played list");
                    GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "User action", "Main player interaction");

                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        liveIndicator = root.findViewById(R.id.live_indicator);
        miniLiveIndicator = root.findViewById(R.id.mini_live_indicator);


        MiniPlayer miniPlayer = (MiniPlayer) root.findViewById(R.id.mini_player);
        mainPlayer = (MainPlayer) root.findViewById(R.id.main_player);

        // After this the main player drives the mini player as well, so both show the same state.
        mainPlayer.connectMiniPlayer(miniPlayer);


        mainPlayer.setListener(playerListener);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding waits until the views exist, because onServiceConnected writes straight into
        // mainPlayer and recyclerView.
        bindToService();
        BroadcastHelper.registerScheduleChangedReceiver(getActivity(), scheduleUpdateReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding first removes this fragment's listeners from the service, so no callback
        // reaches the destroyed views; polling is then stopped.
        unbindService();
        BroadcastHelper.unregisterLocalReceiver(getActivity(), scheduleUpdateReceiver);
        cancelRecentlyPlayedRequest();
    }

    /**
     * Builds one of three share texts: song and artist while live with both names known, the show
     * name only while live without them, or the listen-back show with its schedule otherwise. Any
     * exception while building or sending the intent is caught and printed, so sharing then does
     * nothing visible.
     */
    private void sendShareIntent() {
        try {
            String shareString;
            if (service.isLive()) {
                String songName = mainPlayer.getSongName();
                String artistName = mainPlayer.getArtistName();
                // Both names must be non-empty; one missing name falls back to the show-only text.
                if (songName.length() > 0 && artistName.length() > 0) {
                    shareString = "#nowplaying " + songName + " by " + artistName + " live on " + liveShow.title + "\n\n" + "http://www.station-player.example/player/";
                } else {
                    shareString = "Listening live to " + liveShow.title + " #SpinSW \n\n" + "http://www.station-player.example/player/" + "\n";
                }
            } else {
                shareString = "Listening to " + liveShow.title + " (" + liveShow.readableSchedule + ")" + "\n\n" + "http://www.station-player.example/player/listen_back" + "\n";

            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Grows or shrinks the root view by animating its height between the minimised height and that
     * height plus the window content height. The same range serves both ways: start runs it
     * upwards, reverse runs it downwards. For example, with a minimised height of 120 and content
     * of 1800, opening goes from 120 to 1920 over 350 ms and closing from 1920 back to 120. Calls
     * made during an animation are ignored.
     */
    public void toggleSize() {
        if (!animating) {
            animating = true;
            maximise = !maximise;
            // Measured lazily on the first toggle, while the view is still minimised; keeping the
            // first values stops later toggles from measuring the expanded size.
            if (minimisedHeight == 0) {
                minimisedHeight = root.getMeasuredHeight();
            }
            if (contentHeight == 0) {
                contentHeight = getActivity().getWindow().findViewById(android.R.id.content).getHeight();
            }

            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root.getLayoutParams();

            final ValueAnimator anim = ValueAnimator.ofInt(minimisedHeight, contentHeight + minimisedHeight);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame writes the new height into the layout params and reapplies them,
                    // which triggers a relayout.
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    params.height = val;
                    root.setLayoutParams(params);
                }
            });


            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the flag lets the next toggle run and lets metadata updates through
                    // again.
                    animating = false;
                }

            });
            anim.setDuration(350);

            if (maximise) {
                GoogleAnalyticsHelper.get(getActivity()).apptentiveTag(getActivity(), "Player opened");
                anim.start();
            } else {
                // reverse on an animator that has not run starts from the end value, so the height
                // shrinks from the full size to the minimised one.
                anim.reverse();
            }
        }
    }

    public boolean isMaximised() {
        return maximise;
    }

    /**
     * Turns MainPlayer UI events into service calls; every call except play is dropped while not
     * bound.
     */
    private MainPlayer.Listener playerListener = new MainPlayer.Listener() {
        @Override
        public void onPlayerPlay() {
            // When not bound the play request is remembered in playOnBind and carried out in
            // onServiceConnected.
            if (bound) {
                // Live and not paused starts the live stream afresh; every other case resumes
                // where the player stopped.
                if (service.isLive() && !service.isPaused()) {
                    service.playLive();
                } else {
                    GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "User action", "Live stream resumed");
                    GoogleAnalyticsHelper.get(getActivity()).setLiveStartTime(new Date());
                    service.resume();
                }
                if (!service.isLive() && service.isPaused()) {
                    GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "User action", "Back stream resumed");
                    GoogleAnalyticsHelper.get(getActivity()).setBackStreamStartTime(new Date());

                }

            } else {
                bindToService();
                playOnBind = true;
            }
        }

        @Override
        public void onPlayerPause() {
            if (bound) {
                service.pause();
            }
        }

        // Playback pauses while the user drags; onSeekEnd resumes and then moves by the dragged
        // amount relative to the current position.
        @Override
        public void onSeekStart() {
            if (bound) {
                service.pause();
            }
        }

        @Override
        public void onSeekEnd(boolean skipForwards, long amountMS) {
            if (bound) {
                service.resume();
                if (skipForwards) {
                    service.seekForward(amountMS);
                } else {
                    service.seekBack(amountMS);
                }
            }

        }

        @Override
        public void onShare() {
            sendShareIntent();
        }

        @Override
        public void onToggleSize() {
            toggleSize();
        }
    };


    /**
     * Once bound, registers the listeners, starts live playback for a first-time user, copies the
     * service's current state into the views and carries out a pending play request.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) serviceBinder;
            service = binder.getService();

            bound = true;
            service.addPlayerEventsListener(FragmentPlayer.this);
            service.setMetaDataListener(FragmentPlayer.this);

            if (SettingsHelper.getInstance(getActivity()).isFirstTimeUser()) {
                service.playLive();
            }

            //get our initial values from the service,
            if (!service.isLive()) {
                // On demand the labels show elapsed and remaining time: a position of 60000 ms in
                // a 300000 ms stream shows 60000 ms elapsed and 240000 ms remaining.
                mainPlayer.setPartInfo(service.getCurrentStream());
                mainPlayer.setStartTime(DateHelper.formatElapsedTime(service.getPosition()));
                mainPlayer.setEndTime(DateHelper.formatElapsedTime(service.getDuration() - service.getPosition()));
                mainPlayer.setSeekMax(service.getDuration());
                mainPlayer.setPosition(service.getPosition());
                final Stream stream = service.getCurrentStream();
                if (stream != null) {
                    mainPlayer.setShowTitle(stream.showTitle);
                }
                recyclerView.setAdapter(adapterListenBackParts);
                adapterListenBackParts.swapData(service.getCurrentStream());

            }

            // When already playing the service supplies the metadata; otherwise the now-playing
            // poll starts at once.
            if (service.isPlaying()) {
                mainPlayer.showPlaying();
                mainPlayer.newMetaData(service.getCurrentShow(), service.getCurrentSong(), true, null);
            } else {
                handler.post(updateSongsRunnable);

            }

            // A pending play resumes a paused stream or else starts live; the flag is cleared so a
            // later rebind does not start playback again.
            if (playOnBind && service.isPaused()) {
                service.resume();
            } else if (playOnBind) {
                service.playLive();
            }
            playOnBind = false;
            adapterRecentlyPlayed.swapData(service.getRecentlyPlayed());
            mainPlayer.setOnSeekListener(onSeekListener);
        }

        // Also called directly with a null name from unbindService, so it must not rely on the
        // component name.
        public void onServiceDisconnected(ComponentName className) {
            bound = false;
            service.removePlayerEventsListener(FragmentPlayer.this);
            service.unsetMetaDataListener();
            requestQueue.cancelAll(REQUEST_TAG);
        }
    };

    /**
     * startPosition is stored when a drag starts and compared with the finish position to get the
     * direction and size of the seek.
     */
    private FineSeekBar.OnSeekListener onSeekListener = new FineSeekBar.OnSeekListener() {
        int startPosition;

        @Override
        public void onSeekDrag(int dragPosition) {
            // Dragging updates the time labels only for on-demand streams, since only they have a
            // fixed duration.
            if (!service.isLive()) {
                mainPlayer.listenerSeekDrag(dragPosition, service.getDuration());
            }
        }

        @Override
        public void onSeekFinish(int finishPosition) {
            // Start 30000 and finish 45000 give -15000, a forward seek of 15000; finish 20000
            // gives 10000, a backward seek of 10000; equal positions send no seek end.
            int movedCount = startPosition - finishPosition;
            if (movedCount < 0) {
                mainPlayer.listenerSeekEnd(true, Math.abs(movedCount));
            } else if (movedCount > 0) {
                mainPlayer.listenerSeekEnd(false, Math.abs(movedCount));
            }

        }

        @Override
        public void onSeekStart(int startPosition) {
            GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "User action", "Scrubber used");
            this.startPosition = startPosition;
            mainPlayer.listenerSeekStart();
        }
    };

    public void bindToService() {
        MediaPlayerService.connect(getActivity(), connection);
    }

    public void unbindService() {
        // onServiceDisconnected comes only when the service dies, so an unbind drops this
        // fragment's listeners from the service itself.
        if (bound) {
            connection.onServiceDisconnected(null);
        }
        MediaPlayerService.disconnect(getActivity(), connection);
    }

    /**
     * One poll round; requestCurrentPlaying's callbacks post this runnable again, which keeps
     * polling until cancelRecentlyPlayedRequest removes it.
     */
    private Runnable updateSongsRunnable = new Runnable() {
        @Override
        public void run() {
            requestRecentlyPlayed();
            requestCurrentPlaying();
            new TaskCurrentShow().execute();

        }
    };

    /**
     * Removes pending poll rounds and cancels in-flight requests with the shared tag; the queue is
     * only touched while attached to an activity.
     */
    private void cancelRecentlyPlayedRequest() {
        handler.removeCallbacks(updateSongsRunnable);
        if (getActivity() != null) {
            requestQueue.cancelAll(RECENTLY_PLAYED_TAG);
        }
    }


    /**
     * Errors are ignored here, since rescheduling is left to requestCurrentPlaying; a response
     * replaces the song list and puts the recently played adapter back on the list.
     */
    private void requestRecentlyPlayed() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
        Response.Listener<List<Song>> listener = new Response.Listener<List<Song>>() {
            @Override
            public void onResponse(List<Song> songList) {
                adapterRecentlyPlayed.swapData(songList);
                recyclerView.setAdapter(adapterRecentlyPlayed);
            }
        };
        RequestGetSongs request = new RequestGetSongs(errorListener, listener);
        request.setTag(RECENTLY_PLAYED_TAG);
        // Nothing is queued once detached, so no response arrives for a destroyed view.
        if (getActivity() != null) {
            requestQueue.add(request);

        }

    }

    /**
     * Shows the current song and sets when to poll next: 30 s after an error or an empty response,
     * otherwise the distance to nowPlaying.pollAgain with a floor of 10 s.
     */
    private void requestCurrentPlaying() {

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.postDelayed(updateSongsRunnable, DateUtils.SECOND_IN_MILLIS * 30);

            }
        };
        Response.Listener<NowPlaying> listener = new Response.Listener<NowPlaying>() {
            @Override
            public void onResponse(NowPlaying nowPlaying) {
                if (nowPlaying != null) {
                    // Passes the cached liveShow and false for the live flag, with no stream.
                    mainPlayer.newMetaData(liveShow, nowPlaying, false, null);
                    // abs turns a past pollAgain into a positive wait. Examples: pollAgain 25000
                    // ms ahead waits 25000; 4000 ms ahead or 5000 ms behind both wait 10000.
                    long pollMS = Math.abs(nowPlaying.pollAgain - System.currentTimeMillis());
                    pollMS = Math.max(pollMS, DateUtils.SECOND_IN_MILLIS * 10);
                    handler.postDelayed(updateSongsRunnable, pollMS);
                } else {
                    handler.postDelayed(updateSongsRunnable, DateUtils.SECOND_IN_MILLIS * 30);
                }
            }
        };
        RequestCurrentSong request = new RequestCurrentSong(errorListener, listener);
        request.setTag(RECENTLY_PLAYED_TAG);
        if (getActivity() != null) {
            requestQueue.add(request);
        }
    }


    /**
     * Every playback callback that follows cancels polling, since while playing the service
     * supplies metadata itself; polling restarts only on stop or when bound while not playing.
     */
    @Override
    public void onPlayerLoadStart() {
        cancelRecentlyPlayedRequest();
        mainPlayer.showLoading();
        liveIndicator.setVisibility(View.GONE);
        miniLiveIndicator.setVisibility(View.GONE);
        cancelRecentlyPlayedRequest();
    }

    @Override
    public void onPlayerLoadEnd() {
        cancelRecentlyPlayedRequest();
        mainPlayer.showControls();
        mainPlayer.showPlaying();
        cancelRecentlyPlayedRequest();
        // On demand the list shows the stream's parts; live it shows recently played songs, and
        // the adapter not in use is cleared.
        if (!service.isLive()) {
            adapterRecentlyPlayed.clear();
            recyclerView.setAdapter(adapterListenBackParts);
            adapterListenBackParts.swapData(service.getCurrentStream());
            adapterRecentlyPlayed.clear();
        } else {
            recyclerView.setAdapter(adapterRecentlyPlayed);
            adapterListenBackParts.clear();

        }
        cancelRecentlyPlayedRequest();

    }

    @Override
    public void onPlayerPause() {
        cancelRecentlyPlayedRequest();
        mainPlayer.showPaused();
        cancelRecentlyPlayedRequest();
    }

    /**
     * After a stop both lists are cleared and polling and the show reload start again, so the
     * screen keeps showing what is on air; the list is shown and the podcast buttons hidden.
     */
    @Override
    public void onPlayerStopped() {
        cancelRecentlyPlayedRequest();
        mainPlayer.showStopped();
        adapterRecentlyPlayed.clear();
        adapterListenBackParts.clear();
        handler.post(updateSongsRunnable);
        new TaskCurrentShow().execute();
        recyclerView.setVisibility(View.VISIBLE);
        podcastContainer.setVisibility(View.GONE);
    }

    /**
     * Runs only once progress is past zero and the fragment is attached. Live, the seek bar spans
     * the whole show and the position adds the offset that liveShow.getPositionInShow returns for
     * the playback start time: an offset of 900000 with a service position of 60000 places the
     * thumb at 960000. On demand the bar spans the stream duration.
     */
    @Override
    public void onPlayUpdate(long progressMS, long durationMS) {
        cancelRecentlyPlayedRequest();

        if (progressMS > 0 && getActivity() != null) {
            mainPlayer.showPlaying();
            mainPlayer.enableSeek(true);
            togglePodcastButtons();
            if (service.isLive()) {
                if (liveShow != null) {
                    long timePositionInShow = liveShow.getPositionInShow(service.getStartPlayingTime());
                    mainPlayer.setSeekMax(liveShow.getDuration());
                    mainPlayer.setPosition((int) (service.getPosition() + timePositionInShow));
                    mainPlayer.setStartPosition((int) timePositionInShow);

                }

            } else {
                mainPlayer.setStartTime(DateHelper.formatElapsedTime(progressMS));
                mainPlayer.setEndTime(DateHelper.formatElapsedTime(service.getDuration() - progressMS));
                mainPlayer.setSeekMax(service.getDuration());
                mainPlayer.setPosition(service.getPosition());
            }

            int visibility = service.isLive() ? View.VISIBLE : View.GONE;
            miniLiveIndicator.setVisibility(visibility);
            liveIndicator.setVisibility(visibility);
        }


    }

    /**
     * Live, the seek limit and buffer bar reach the current position plus the buffered amount, and
     * skipping needs room for 15000 ms ahead; on demand the limit is the full duration and
     * skipping is always on.
     */
    @Override
    public void onBufferUpdate(long secondaryProgressMS) {
        if (service.isLive()) {
            mainPlayer.setSeekUpperLimit(mainPlayer.getPosition() + secondaryProgressMS);
            mainPlayer.setSeekSecondaryProgress(mainPlayer.getPosition() + secondaryProgressMS);
            mainPlayer.enableSkip(service.canSeekFoward(15000));
        } else {
            mainPlayer.setSeekSecondaryProgress(mainPlayer.getPosition() + secondaryProgressMS);
            mainPlayer.setSeekUpperLimit(service.getDuration());
            mainPlayer.enableSkip(true);
        }
    }


    /**
     * Resets the screen to its stopped state, stops the remote control, reloads the current show
     * and shows a toast only if still attached.
     */
    @Override
    public void onPlayerError() {

        RWLog.buildStackTraceMessage("Error...");
        mainPlayer.showStopped();
        service.stopRemoteControl();
        recyclerView.setVisibility(View.VISIBLE);
        podcastContainer.setVisibility(View.GONE);
        new TaskCurrentShow().execute();
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "Unable to connect to the SPIN 1038 stream, please try again", Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public void onBufferingStart() {
        mainPlayer.showBuffering();
    }

    @Override
    public void onBufferingEnd() {
    }

    /**
     * Dropped entirely, not queued, while a resize animation runs. Otherwise the cached song and
     * show are replaced and the list and player refreshed. The podcast buttons get the stream only
     * when it is a Podcast.
     */
    @Override
    public void onNewMetaData(Song song, Show show, Stream stream) {
        cancelRecentlyPlayedRequest();
        if (stream instanceof Podcast) {
            Podcast podcast = (Podcast) stream;
            downloadButton.setData(podcast);
            subscribeButton.setData(podcast);

        }
        togglePodcastButtons();
        if (!animating) {
            // A new song counts when it differs from the cached one or is the first; counts 1, 3,
            // 5 toggle the ad, while 2, 4 do not. A null song never counts.
            if (currentSong != null && song != null && !song.equals(currentSong)) {
                songAdCount++;
                if (songAdCount % 2 == 1) {
                    mainPlayer.toggleAd();
                }
            } else if (currentSong == null && song != null) {
                songAdCount++;
                if (songAdCount % 2 == 1) {
                    mainPlayer.toggleAd();
                }

            }
            currentSong = song;
            liveShow = show;
            adapterRecentlyPlayed.swapData(service.getRecentlyPlayed());
            mainPlayer.newMetaData(show, song, service.isLive(), service.getCurrentStream());


        }

    }

    /**
     * Podcast buttons appear only on demand and the list only while live; the two views change
     * together, and only when the buttons' visibility differs.
     */
    private void togglePodcastButtons() {
        int visibility = service.isLive() ? View.GONE : View.VISIBLE;
        int recyclerViewVisibility = service.isLive() ? View.VISIBLE : View.GONE;
        if (podcastContainer.getVisibility() != visibility) {
            // trigger a change in state
            podcastContainer.setVisibility(visibility);
            recyclerView.setVisibility(recyclerViewVisibility);
        }
    }

    /**
     * Ignores a null show, the same show again, or an unbound service. A show with a different id
     * clears the recently played list. While live but stopped or never started, the seek bar is
     * cleared and the method returns before the live indicators are updated.
     */
    private void setCurrentShow(Show show) {
        if (show != null && !show.equals(liveShow) && bound) {
            if (liveShow != null && !liveShow.id.equals(show.id)) {
                adapterRecentlyPlayed.clear();
            }

            this.liveShow = show;

            if (service.isLive()) {
                if (service.getStartPlayingTime() == 0 || service.getState() == MediaPlayerService.STATE_STOPPED) {
                    //we are stopped clear the seek bar
                    mainPlayer.clearSeekBar();
                    return;
                } else {
                    mainPlayer.setShow(show, true);
                    long timePositionInShow = show.getPositionInShow(service.getStartPlayingTime());
                    mainPlayer.setSeekMax(show.getDuration());
                    mainPlayer.setPosition((int) (service.getPosition() + timePositionInShow));
                    mainPlayer.setStartPosition((int) timePositionInShow);
                }


            }
            int visibility = service.isLive() ? View.VISIBLE : View.GONE;
            miniLiveIndicator.setVisibility(visibility);
            liveIndicator.setVisibility(visibility);
        }

    }

    /**
     * Reads the current show from the database on a worker thread and applies it on the main
     * thread through setCurrentShow; a detached fragment yields null, which setCurrentShow
     * ignores.
     */
    private class TaskCurrentShow extends AsyncTask<Void, Void, Show> {

        @Override
        protected Show doInBackground(Void... params) {
            Show show = null;
            if (getActivity() != null) {
                show = new SpinDatabase(getActivity()).getCurrentShow();
            }
            return show;
        }

        @Override
        protected void onPostExecute(Show show) {
            super.onPostExecute(show);
            setCurrentShow(show);
        }
    }
}
