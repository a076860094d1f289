/*
 * A series subscribe toggle for the podcast shown. setData reads the stored state and sets the
 * label, and a tap picks subscribe or unsubscribe from that label. Each action disables the button
 * and queues a web request through Crossbow. Success writes the change to SpinDatabase and
 * broadcasts the new state. Failure broadcasts the state from before the tap. The button is
 * enabled again only when that broadcast comes back through subscribeReceiver, which is registered
 * while the view is attached.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crossbow.volley.toolbox.Crossbow;
import com.zendenia.internal.tools.ViewUtils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.BroadcastHelper;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.webservice.RequestDeleteSubscribeSeries;
import ie.dalmetix.ie.spin1038.android.webservice.RequestPostSubscribeSeries;

/**
 * Subscribe/unsubscribe button for a podcast's series. Local state lives in SpinDatabase, and all
 * instances stay in sync through a local broadcast keyed by series ID.
 */
public class ViewPodcastSubscribeButton extends FrameLayout implements View.OnClickListener
{
	// region Constructors
	public ViewPodcastSubscribeButton( Context context )
	{
		super( context );
		init();
	}

	public ViewPodcastSubscribeButton( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		init();
	}

	public ViewPodcastSubscribeButton( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );
		init();
	}

	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	public ViewPodcastSubscribeButton( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
	{
		super( context, attrs, defStyleAttr, defStyleRes );
		init();
	}
	
	// endregion

	private TextView button;
	private Podcast podcast;
	private SpinDatabase database;

	private void init()
	{
		inflate(getContext(), R.layout.view_podcast_subscribe_button, this);
		
		if (!isInEditMode())
		{
			// The database and button are set up only outside edit mode, and setData depends on
			// both.
			database = new SpinDatabase(getContext());
			button = (TextView) findViewById(R.id.subscribe_button);
			ViewUtils.attachOnClickListeners(this, this, R.id.subscribe_button);
		}
	}
	
	public void setData(Podcast podcast)
	{
		this.podcast = podcast;
		// Reads the local database only, with no network call.
		boolean subscribed = database.isSubscribed(podcast.seriesID);

		toggleButton(subscribed);
	}
	
	private void toggleButton(boolean subscribed)
	{
		if (subscribed)
		{
			button.setText("Unsubscribe");
		}
		else
		{
			button.setText("Subscribe");
		}

		// The one place that re-enables the button after a request has disabled it. It runs from
		// setData and from the broadcast receiver.
		button.setEnabled(true);
		button.setAlpha(1f);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.subscribe_button:
				// The current label is the state. "Unsubscribe" does not match "Subscribe", even
				// ignoring case, so that label leads to unSubscribeFromSeries. The texts here must
				// stay the same as in toggleButton.
				if (button.getText().toString().equalsIgnoreCase("Subscribe"))
				{
					subscribeToSeries();
				}
				else
				{
					unSubscribeFromSeries();
				}
				break;
		}
	}

	private void subscribeToSeries()
	{
		// The button stays disabled until the result broadcast reaches subscribeReceiver.
		button.setEnabled(false);
		button.setAlpha(0.3f);
		// The series tapped, kept in case setData shows another before the answer comes.
		final int seriesID = podcast.seriesID;
		
		RequestPostSubscribeSeries request = new RequestPostSubscribeSeries(seriesID,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
						// The database changes only after the server accepts the request.
						database.insertSeriesSubscription(seriesID);
						sendBroadcast(seriesID, true);
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// On failure it broadcasts false, the state before the tap, so the button
						// comes back enabled as "Subscribe".
						sendBroadcast(seriesID, false);
					}
				});

		Crossbow.get(getContext()).addToQueue(request);
	}

	private void sendBroadcast(int seriesID, boolean subscribed)
	{
		// Keyed by the series ID. Every attached button of the same series updates, including
		// this one.
		Intent intent = new Intent(getContext().getString(R.string.action_broadcast_podcast_subscribe));
		intent.putExtra("seriesID", seriesID);
		intent.putExtra("subscribed", subscribed);

		BroadcastHelper.localBroadcastAction(getContext(), intent);
	}
	
	private void unSubscribeFromSeries()
	{
		button.setEnabled(false);
		button.setAlpha(0.3f);
		// Kept for the same reason as in subscribeToSeries: the series tapped may no longer be the
		// one shown when the answer comes.
		final int seriesID = podcast.seriesID;

		RequestDeleteSubscribeSeries request = new RequestDeleteSubscribeSeries(seriesID,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
						// The local row is removed only once the server confirms the delete.
						database.deleteSeriesSubscription(seriesID);
						sendBroadcast(seriesID, false);
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// On failure it broadcasts true, which brings back "Unsubscribe" and
						// enables the button again.
						sendBroadcast(seriesID, true);
					}
				});

		Crossbow.get(getContext()).addToQueue(request);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// A view that is detached when a result arrives misses the broadcast. setData later
		// rebuilds its label from the database.
		BroadcastHelper.registerPodcastSubscribeReceiver(getContext(), subscribeReceiver);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		BroadcastHelper.unregisterLocalReceiver(getContext(), subscribeReceiver);
	}
	
	private BroadcastReceiver subscribeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			int seriesID = intent.getExtras().getInt("seriesID");
			boolean subscribed = intent.getExtras().getBoolean("subscribed");
			
			// toggleButton only runs for the series this view shows.
			if (podcast != null && podcast.seriesID == seriesID)
			{
				toggleButton(subscribed);
			}
		}
	};
}
