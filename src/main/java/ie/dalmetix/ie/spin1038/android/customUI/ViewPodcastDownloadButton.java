/*
 * A podcast's download button, which starts a download and shows how far it has got. setData
 * stores the podcast, sets or clears its part's local URL, and turns the downloader's status code
 * into the label. A tap checks the network and then hands the podcast to the PodcastDownloader.
 * After that the label is driven by progress broadcasts, matched on streamID. The receiver is
 * registered on attach, but only outside edit mode, and unregistered on detach.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendenia.internal.tools.ViewUtils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.PodcastDownloader;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.services.IntentServiceDownload;

public class ViewPodcastDownloadButton extends FrameLayout implements View.OnClickListener
{
	// region Constructors
	public ViewPodcastDownloadButton( Context context )
	{
		super( context );
		init();
	}

	public ViewPodcastDownloadButton( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		init();
	}

	public ViewPodcastDownloadButton( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );
		init();
	}

	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	public ViewPodcastDownloadButton( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
	{
		super( context, attrs, defStyleAttr, defStyleRes );
		init();
	}
	
	// endregion

	private TextView button;
	private Podcast podcast;
	/**
	 * Created only in init outside edit mode, so setData must not run in the layout editor.
	 */
	private PodcastDownloader podcastHelper;

	private void init()
	{
		inflate(getContext(), R.layout.view_podcast_download_button, this);

		if ( !isInEditMode() )
		{
			Drawable touchEffect = getResources().getDrawable( R.drawable.button_background_pink );
			ViewUtils.setBackgroundDrawable( this, touchEffect );

			button = (TextView) findViewById( R.id.download_button );
			podcastHelper = new PodcastDownloader( getContext() );

			ViewUtils.attachOnClickListeners( this, this, R.id.download_button );
		}
	}

	public void setData( Podcast podcast )
	{
		this.podcast = podcast;

		// A downloaded podcast is swapped for the object setLocalUrls returns. Otherwise the
		// passed podcast's part gets an empty local URL.
		if ( podcastHelper.isDownloaded( podcast ) )
		{
			this.podcast = PodcastDownloader.setLocalUrls( podcast );
		}
		else
		{
			podcast.getPart().setLocalUrl( "" );
		}

		// The status is asked for the podcast as passed in, not for the one returned by
		// setLocalUrls.
		int status = podcastHelper.getStatus( podcast );
		toggleButton( status );
	}

	private void toggleButton( int status )
	{
		// Status 2 shows "Downloaded" and 1 shows "Downloading...", both greyed and disabled. Any
		// other code, 0 for example, gives an enabled "Download".
		if ( status == 2 )
		{
			button.setText( "Downloaded" );
			button.setEnabled( false );
			button.setAlpha( 0.3f );
		}
		else if ( status == 1 )
		{
			button.setText( "Downloading..." );
			button.setEnabled( false );
			button.setAlpha( 0.3f );
		}
		else
		{
			button.setText( "Download" );
			button.setEnabled( true );
			button.setAlpha( 1.0f );
		}
	}

	@Override
	public void onClick( View v )
	{
		switch ( v.getId() )
		{
			case R.id.download_button:
				downloadPodcast();
				break;
		}
	}

	private void downloadPodcast()
	{
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// When there is no active network, getActiveNetworkInfo gives null, and that counts as not
		// connected.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

		if ( !isConnected )
		{
			Toast.makeText( getContext(), "No internet connection detected", Toast.LENGTH_SHORT ).show();
		}
		else
		{
			// The button is disabled before the request, so further taps can't start the same
			// download again while it waits for the first progress broadcast.
			button.setText( "Downloading..." );
			button.setEnabled( false );
			button.setAlpha( 0.3f );

			podcastHelper.download( podcast );
		}
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if ( !isInEditMode() )
		{
			IntentServiceDownload.registerReceiver( getContext(), downloadReceiver );
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		IntentServiceDownload.unregiesterReceiver( getContext(), downloadReceiver );
	}
	
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Broadcasts that arrive before setData has run are ignored.
			if ( podcast != null )
			{
				float progress = intent.getFloatExtra( "progress", 0.0f );
				String streamID = intent.getStringExtra( "streamID" );

				// A progress of 1.0 means finished and -1.0 resets the button so the download can
				// be tried again. Any other value for this stream counts as a fraction done.
				if ( progress == 1.0f && streamID.equals( podcast.streamID ) )
				{
					button.setText( "Downloaded" );
					button.setEnabled( false );
					button.setAlpha( 0.3f );
				}
				else if ( progress == -1.0f && streamID.equals( podcast.streamID ) )
				{
					button.setText( "Download" );
					button.setEnabled( true );
					button.setAlpha( 1.0f );
				}
				else if (podcast.streamID.equals( streamID ))
				{
					// For example, progress 0.456 gives (int) 45.6 = 45, which shows as
					// "Downloading... 45%".
					int percent = (int) ( 100.f * progress );
					button.setText( "Downloading... " + percent + "%" );
					button.setEnabled( false );
					button.setAlpha( 0.3f );
				}
			}
		}
	};
}
