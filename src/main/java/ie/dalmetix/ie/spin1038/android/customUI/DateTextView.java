package ie.dalmetix.ie.spin1038.android.customUI;

import android.content.Context;
import android.util.AttributeSet;

import com.zendenia.internal.customui.FontTextView;
import com.zendenia.internal.tools.Ticker;

import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;

import java.lang.ref.WeakReference;

/**
 * Shows a relative date string, refreshed every minute by the shared Ticker.
 */
public class DateTextView extends FontTextView
{
	// Tick every 60 seconds for updates to this text.
	private static final int TICK_INTERVAL_MS = 60000;

	private Ticker ticker;
	/**
	 * -1 means no date set yet; ticks leave the text alone until setDate is called.
	 */
	private long date = -1;

	//use runnable with intentions to keep a weak reference to this runnable
	private final Runnable tickRunnable = new Runnable ( )
	{
		@Override
		public void run ( )
		{
			if ( date != -1 )
			{
				setText ( DateHelper.getRelativeDateString ( date ) );
			}
		}
	};

	private long tickId;

	public DateTextView ( final Context context )
	{
		super ( context );
		init ( );
	}

	public DateTextView ( final Context context, final AttributeSet attrs )
	{
		super ( context, attrs );
		init ( );
	}

	public DateTextView ( final Context context, final AttributeSet attrs, final int defStyle )
	{
		super ( context, attrs, defStyle );
		init ( );
	}

	private void init ( )
	{
		// Skipped in the layout editor, so no shared ticker is created there.
		if ( !isInEditMode ( ) )
		{
			// Create static singleton ticker if it does not exist.
			if ( Ticker.ticker == null ) Ticker.ticker = new Ticker ( );

			ticker = Ticker.ticker;
		}
	}

	@Override
	protected void onAttachedToWindow ( )
	{
		super.onAttachedToWindow ( );
		//not in edit mode
		if ( !isInEditMode ( ) )
		{
			//register the runnable on the ticker, keyed by a unique id
			long id = System.nanoTime ( );
			ticker.idArray.put ( id, new WeakReference<> ( tickRunnable ) );
			ticker.intervals.add ( TICK_INTERVAL_MS );
			ticker.tickMap.put ( id, TICK_INTERVAL_MS );
			//first registration starts the ticker
			if ( ticker.idArray.size ( ) == 1 )
			{
				ticker.handler.postDelayed ( ticker.runnable, ticker.intervals.first ( ).intValue ( ) );
			}
			tickId = id;
		}
	}

	@Override
	protected void onDetachedFromWindow ( )
	{
		super.onDetachedFromWindow ( );
		//not in edit mode
		if ( !isInEditMode ( ) )
		{
			ticker.unregister ( tickId );
		}
	}

	public void setDate ( final long date )
	{
		this.date = date;
		setText ( DateHelper.getRelativeDateString ( date ) );
	}
}
