/*
 * Draws a clickable bar with upper-cased listen-live text aligned right and a broadcast icon
 * aligned left. While attached, it binds to MediaPlayerService so taps can resume, pause or start
 * live playback. Player events and the service connection feed toggleVisibility, which compares
 * the service state with the isPlaying/isPaused flags. On a change it runs a two-stage animation:
 * animator slides the icon right while a background rectangle hides the text behind it, then
 * colorAnimator steps the top icon through the frame list. Reversing runs both stages backwards
 * and then checks the state again, because state changes that arrive mid-animation are ignored.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.zendenia.internal.tools.Font;
import com.zendenia.internal.tools.Utils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.player.PlayerEvents;
import ie.dalmetix.ie.spin1038.android.player.PlayerEventsAdapter;
import ie.dalmetix.ie.spin1038.android.services.MediaPlayerService;

import java.util.Locale;

public class ActionProviderListenLive extends View implements View.OnClickListener
{
	// Default text size in sp.
	private final static int TEXT_SIZE_SP = 11;
	/**
	 * Gap in dp that shifts the slid icon left, away from the text that stays visible; init
	 * converts it to pixels once.
	 */
	private final static int DRAWABLE_PADDING_DP = 5;

	/**
	 * Measured sizes of the full text and of the non-breaking-space-plus-LIVE sample. onMeasure
	 * fills them, and onSizeChanged reads them to place the text.
	 */
	private Rect textSize = new Rect ( );
	private Rect smallTextSize = new Rect ( );

	/**
	 * Content area inside the padding, plus the gravity-placed rectangles for the text and the
	 * sample, all recomputed on each size change.
	 */
	private Rect bounds = new Rect ( );
	private Rect textBounds = new Rect ( );
	private Rect smallTextBounds = new Rect ( );

	/**
	 * Resting place of the icon, set by left gravity in onSizeChanged.
	 */
	private Rect imageBounds = new Rect ( );
	/**
	 * Scratch rectangles rewritten on every onDraw call; holding them as fields means drawing
	 * allocates nothing.
	 */
	private Rect imageCorectedBounds = new Rect ( );
	private Rect coverBounds = new Rect ( );

	private String text;
	private int drawablePadding;
	private Paint textPaint, backGroundPaint;
	/**
	 * broadcastIcon only ever holds the off drawable and is drawn underneath. broadcastIconAnim is
	 * drawn on top and is swapped through drawableFrames while colorAnimator runs.
	 */
	private Drawable broadcastIcon, broadcastIconAnim;
	/**
	 * animator drives the slide through imageAnimFraction. colorAnimator only drives the frame
	 * choice, since its update listener reads the fraction and not the animated colour.
	 */
	private ValueAnimator animator, colorAnimator;
	/**
	 * 0 keeps the icon at rest on the left and 1 moves it fully right; animatorUpdateListener
	 * writes it.
	 */
	private float imageAnimFraction;

	/**
	 * Index 0 is the off image and index 19 the last on image. The frame shown is the
	 * colorAnimator fraction times the array length.
	 */
	private int[] drawableFrames = new int[]{
			R.drawable.action_live_off,
			R.drawable.action_live_on_1,
			R.drawable.action_live_on_2,
			R.drawable.action_live_on_3,
			R.drawable.action_live_on_4,
			R.drawable.action_live_on_5,
			R.drawable.action_live_on_6,
			R.drawable.action_live_on_7,
			R.drawable.action_live_on_8,
			R.drawable.action_live_on_9,
			R.drawable.action_live_on_10,
			R.drawable.action_live_on_11,
			R.drawable.action_live_on_12,
			R.drawable.action_live_on_13,
			R.drawable.action_live_on_14,
			R.drawable.action_live_on_15,
			R.drawable.action_live_on_16,
			R.drawable.action_live_on_17,
			R.drawable.action_live_on_18,
			R.drawable.action_live_on_19
	};
	/**
	 * Set in onServiceConnected and cleared on disconnection or detach. mediaPlayerService is only
	 * dereferenced after this is checked.
	 */
	private boolean bound;
	private MediaPlayerService mediaPlayerService;
	/**
	 * Last state toggleVisibility animated to. isPlaying starts false and isPaused true, matching
	 * the icon at rest, so the first live-playing state animates forward and a first non-playing
	 * state does nothing.
	 */
	boolean isPlaying, isPaused = true;

	public ActionProviderListenLive ( final Context context )
	{
		super ( context );
		init ( );
	}

	public ActionProviderListenLive ( final Context context, final AttributeSet attrs )
	{
		super ( context, attrs );
		init ( );
	}

	public ActionProviderListenLive ( final Context context, final AttributeSet attrs, final int defStyle )
	{
		super ( context, attrs, defStyle );
		init ( );
	}

	@TargetApi ( Build.VERSION_CODES.LOLLIPOP )
	public ActionProviderListenLive ( final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes )
	{
		super ( context, attrs, defStyleAttr, defStyleRes );
		init ( );
	}

	/**
	 * Shared by all constructors: it sets 10dp padding on each side, loads the drawables, text and
	 * paints, and builds both 500 ms animators. It must run before measuring or drawing, since
	 * those steps read these fields.
	 */
	public void init ( )
	{
		final int paddingTopBottom = Utils.convertDp2Pixels ( getContext ( ), 10 );
		final int paddingLeftRight = Utils.convertDp2Pixels ( getContext ( ), 10 );

		setPadding ( paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom );

		setOnClickListener ( this );

		broadcastIcon = getResources ( ).getDrawable ( R.drawable.action_live_off );
		broadcastIconAnim = getResources ( ).getDrawable ( R.drawable.action_live_off );

		// Upper-cased with a fixed locale so the result does not depend on the device language.
		text = getResources ( ).getString ( R.string.listen_live ).toUpperCase ( Locale.ENGLISH );

		textPaint = new Paint ( Paint.ANTI_ALIAS_FLAG );
		// Converts 11sp to pixels using the display metrics, truncated to whole pixels.
		textPaint.setTextSize ( ( int ) TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, getContext ( ).getResources ( ).getDisplayMetrics ( ) ) );
		textPaint.setColor ( getResources ( ).getColor ( R.color.white ) );
		textPaint.setTypeface ( Font.load ( getContext ( ), R.string.font_normal ).typeface );

		backGroundPaint = new Paint ( Paint.ANTI_ALIAS_FLAG );
		backGroundPaint.setColor ( getResources ( ).getColor ( R.color.dark_gray ) );

		drawablePadding = Utils.convertDp2Pixels ( getContext ( ), DRAWABLE_PADDING_DP );

		animator = ValueAnimator.ofFloat ( 0f, 1f );
		animator.setDuration ( 500 );
		animator.addUpdateListener ( animatorUpdateListener );

		int startColor = getResources ( ).getColor ( R.color.grey_blue );
		int endColor = getResources ( ).getColor ( R.color.dark_gray );

		colorAnimator = ValueAnimator.ofInt ( startColor, endColor );
		colorAnimator.setDuration ( 500 );
		colorAnimator.setEvaluator ( new ArgbEvaluator ( ) );
		colorAnimator.addUpdateListener ( colorAnimatorUpdateListener );
	}

	@Override
	protected void onMeasure ( final int widthMeasureSpec, final int heightMeasureSpec )
	{
		super.onMeasure ( widthMeasureSpec, heightMeasureSpec );

		// Text bounds are measured first, because measureHeight and onSizeChanged read textSize
		// and smallTextSize.
		textPaint.getTextBounds ( text, 0, text.length ( ), textSize );
		// Measures the five characters of a non-breaking space plus LIVE. Once right-aligned, this
		// sample's left edge marks where the icon stops sliding.
		textPaint.getTextBounds ( "\u00A0" + "LIVE", 0, 5, smallTextSize );

		int measuredWidth = 0;
		int measuredHeight = 0;

		final int wSpecMode = MeasureSpec.getMode ( widthMeasureSpec );
		final int hSpecMode = MeasureSpec.getMode ( heightMeasureSpec );
		final int wSpecSize = MeasureSpec.getSize ( widthMeasureSpec );
		final int hSpecSize = MeasureSpec.getSize ( heightMeasureSpec );

		switch ( wSpecMode )
		{
			// this is "wrap_content"
			case MeasureSpec.AT_MOST:
				// Example at density 1: 10px padding on each side, text 120px wide and icon 40px
				// give measureWidth 10+10+120+40 = 180, capped by the spec size.
				measuredWidth = Math.min ( wSpecSize, measureWidth ( ) );
				break;

			case MeasureSpec.UNSPECIFIED:
				measuredWidth = measureWidth ( );
				break;

			case MeasureSpec.EXACTLY:
				measuredWidth = wSpecSize;
				break;
		}

		switch ( hSpecMode )
		{
			// this is "wrap_content"
			case MeasureSpec.AT_MOST:
				measuredHeight = Math.min ( hSpecSize, measureHeight ( ) );
				break;

			case MeasureSpec.UNSPECIFIED:
				measuredHeight = measureHeight ( );
				break;

			case MeasureSpec.EXACTLY:
				measuredHeight = hSpecSize;
				break;
		}

		setMeasuredDimension ( measuredWidth, measuredHeight );
	}

	@Override
	protected void onSizeChanged ( final int w, final int h, final int oldw, final int oldh )
	{
		super.onSizeChanged ( w, h, oldw, oldh );

		// Text and sample are both right-aligned and vertically centred in the padded area, so the
		// sample's left edge lies its own width in from the text's right edge.
		if ( oldw != w || oldh != h )
		{
			//calculate bounds so that padding is also there
			bounds = new Rect ( getPaddingLeft ( ), getPaddingTop ( ), w - getPaddingRight ( ), h - getPaddingBottom ( ) );

			//gravity shorcut
			int displayGravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

			//apply gravity on text and small text
			Gravity.apply ( displayGravity, textSize.width ( ), textSize.height ( ), bounds, textBounds );
			Gravity.apply ( displayGravity, smallTextSize.width ( ), smallTextSize.height ( ), bounds, smallTextBounds );

			// apply left gravity to the drawable
			Gravity.apply ( Gravity.LEFT | Gravity.CENTER_VERTICAL, broadcastIcon.getIntrinsicWidth ( ), broadcastIcon.getIntrinsicHeight ( ), bounds, imageBounds );
		}
	}

	@Override
	protected void onDraw ( final Canvas canvas )
	{
		super.onDraw ( canvas );

		// Slide distance scales with imageAnimFraction. Example: icon left at 10, icon width 24
		// and sample left at 100 give (100-10-24)*1 = 66 at the end, so the icon's right edge
		// reaches 100.
		int xDelta = ( int ) ( ( ( smallTextBounds.left - imageBounds.left ) - imageBounds.width ( ) ) * imageAnimFraction );
		canvas.drawText ( text, textBounds.left, textBounds.bottom, textPaint );

		imageCorectedBounds.top = imageBounds.top;
		imageCorectedBounds.bottom = imageBounds.bottom;
		imageCorectedBounds.left = imageBounds.left + xDelta;
		imageCorectedBounds.right = imageBounds.right + xDelta;

		coverBounds.left = 0;
		coverBounds.top = 0;
		coverBounds.bottom = bounds.bottom;
		// The cover runs from the view's left edge to the slid icon's right edge, hiding the text
		// the icon has passed over. It is taken before the padding shift below.
		coverBounds.right = imageCorectedBounds.right;

		// Shifts the icon left by drawablePadding, leaving a gap before the visible sample. With
		// 5px padding, the example icon ends at 71 to 95.
		imageCorectedBounds.right -= drawablePadding;
		imageCorectedBounds.left -= drawablePadding;

		// Order matters: text first, then the cover over it, then the off icon, then the current
		// frame on top.
		canvas.drawRect ( coverBounds, backGroundPaint );
		broadcastIcon.setBounds ( imageCorectedBounds );
		broadcastIcon.draw ( canvas );

		broadcastIconAnim.setBounds ( imageCorectedBounds );
		broadcastIconAnim.draw ( canvas );
	}

	private int measureWidth ( )
	{
		return ( int ) ( getPaddingLeft ( ) + getPaddingRight ( ) + textPaint.measureText ( text ) ) + broadcastIcon.getIntrinsicWidth ( );
	}

	private int measureHeight ( )
	{
		// Taller of text and icon, plus vertical padding. This reads textSize, so onMeasure must
		// measure the text before calling here.
		return getPaddingTop ( ) + getPaddingBottom ( ) + Math.max ( textSize.height ( ), broadcastIcon.getIntrinsicHeight ( ) );
	}

	@Override
	protected void onAttachedToWindow ( )
	{
		// Binds while attached; onServiceConnected later sets bound and brings the icon in line
		// with the current playback state.
		super.onAttachedToWindow ( );

		//connect service.
		MediaPlayerService.connect ( getContext ( ), serviceConnection );
	}

	@Override
	protected void onDetachedFromWindow ( )
	{
		super.onDetachedFromWindow ( );

		//if service bound, stop listening: unbinding does not call onServiceDisconnected.
		if ( bound )
		{
			bound = false;
			mediaPlayerService.removePlayerEventsListener ( playerEvents );
		}
		//disconnect, also when not bound yet, so a late connection is not delivered.
		MediaPlayerService.disconnect ( getContext ( ), serviceConnection );
	}

	/**
	 * Taps are dropped while either animator runs or before the service binds. Example: live and
	 * paused resumes, live and playing pauses, and anything else, including a non-live stream,
	 * starts live playback.
	 */
	@Override
	public void onClick ( final View view )
	{
		//not animating?
		if ( !isAnimating ( ) )
		{
			//service bound?
			if ( bound )
			{
				GoogleAnalyticsHelper.get ( getContext ( ) ).tagEvent ( "Action bar", "Tapped", "Listen live button" );
				//and service is paused and it is live?
				if ( mediaPlayerService.isPaused ( ) && mediaPlayerService.isLive ( ) )
				{
					//resume.
					mediaPlayerService.resume ( );
				}
				//it is live and it is playing
				else if ( mediaPlayerService.isLive ( ) && mediaPlayerService.isPlaying ( ) )
				{
					//pause.
					mediaPlayerService.pause ( );
				}
				//not live nor other
				else
				{
					//tell service to play live.
					mediaPlayerService.playLive ( );
				}
			}
		}
	}

	/**
	 * Animates only when the service's live-and-playing state differs from the flags. Calls made
	 * while animating are dropped, which is why the animation end listeners check the state again.
	 * Outside animation, the flags are updated even when no animation starts.
	 */
	private void toggleVisibility ( )
	{
		//not animating?
		if ( !isAnimating ( ) )
		{
			//service bound, live and playing?
			if ( bound && mediaPlayerService.isLive ( ) && mediaPlayerService.isPlaying ( ) )
			{
				//if we not playing?
				if ( !isPlaying )
				{
					//animate view.
					animateFoward ( );
				}

				isPlaying = true;
				isPaused = false;
			}
			//otherwise
			else
			{
				//if not paused
				if ( !isPaused )
				{
					//animate reverse view.
					animateReverse ( );
				}

				isPlaying = false;
				isPaused = true;
			}
		}
	}

	/**
	 * Undoes the forward chain in reverse order. colorAnimator rewinds the frames, its end
	 * reverses the slide, and the slide's end calls toggleVisibility to catch any state change
	 * dropped meanwhile.
	 */
	private void animateReverse ( )
	{
		// Without clearing, the forward chain's end listeners would also run when these reversed
		// animations end.
		animator.removeAllListeners ( );
		colorAnimator.removeAllListeners ( );

		colorAnimator.addListener ( new AnimatorListenerAdapter ( )
		{
			@Override
			public void onAnimationEnd ( final Animator animation )
			{
				animator.reverse ( );
			}
		} );

		animator.addListener ( new AnimatorListenerAdapter ( )
		{
			@Override
			public void onAnimationEnd ( final Animator animation )
			{
				toggleVisibility ( );
			}
		} );

		colorAnimator.reverse ( );
	}

	/**
	 * Slides the icon first, then plays the frames; each stage's end listener starts the next
	 * stage.
	 */
	private void animateFoward ( )
	{
		// Clears the reverse chain's listeners so they cannot fire during the forward run.
		animator.removeAllListeners ( );
		colorAnimator.removeAllListeners ( );

		animator.addListener ( new AnimatorListenerAdapter ( )
		{
			@Override
			public void onAnimationEnd ( final Animator animation )
			{
				colorAnimator.start ( );
			}
		} );

		// If playback paused or stopped during the animation, it reverses straight away, because
		// toggleVisibility dropped that event.
		colorAnimator.addListener ( new AnimatorListenerAdapter ( )
		{
			@Override
			public void onAnimationEnd ( final Animator animation )
			{
				//unless service bound, still live and playing.
				if ( !( bound && mediaPlayerService.isLive ( ) && mediaPlayerService.isPlaying ( ) ) )
				{
					//then reverse animation.
					animateReverse ( );
				}
			}
		} );

		animator.start ( );
	}

	/**
	 * Both animators count, since the two stages run one after another and taps and toggles must
	 * wait for both.
	 */
	private boolean isAnimating ( )
	{
		return animator.isRunning ( ) || colorAnimator.isRunning ( );
	}

	private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener ( )
	{
		@Override
		public void onAnimationUpdate ( final ValueAnimator animation )
		{
			// Stores the slide fraction for onDraw and requests a redraw on each animation frame.
			imageAnimFraction = animation.getAnimatedFraction ( );
			invalidate ( );
		}
	};

	private ValueAnimator.AnimatorUpdateListener colorAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener ( )
	{
		@Override
		public void onAnimationUpdate ( final ValueAnimator animation )
		{
			// Example: fraction 0.5 gives floor(20*0.5) = 10, which is action_live_on_10. Fraction
			// 1.0 gives 20, which is out of range, so the check below keeps the previous frame.
			float fraction = animation.getAnimatedFraction ( );
			//linear translation over time of the drawables
			int framePlaying = ( int ) Math.floor ( drawableFrames.length * fraction );

			if ( framePlaying < drawableFrames.length )
				broadcastIconAnim = getResources ( ).getDrawable ( drawableFrames[ framePlaying ] );

			invalidate ( );
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection ( )
	{
		@Override
		public void onServiceConnected ( final ComponentName name, final IBinder service )
		{
			// The binder must be a MediaPlayerBinder, or this cast throws.
			mediaPlayerService = ( ( MediaPlayerService.MediaPlayerBinder ) service ).getService ( );

			//indicate service is bound.
			bound = true;
			//start animation.
			toggleVisibility ( );
			//listen to service events.
			mediaPlayerService.addPlayerEventsListener ( playerEvents );
		}

		@Override
		public void onServiceDisconnected ( final ComponentName name )
		{
			//service not bound anymore.
			bound = false;
			//no need to listen to events anymore.
			mediaPlayerService.removePlayerEventsListener ( playerEvents );
			//mediaPlayerService pointer to null.
			mediaPlayerService = null;
		}
	};

	/**
	 * Pause, play updates and stop all route to toggleVisibility, which ignores events that do not
	 * change the live-and-playing state, so repeated play updates cost only a check.
	 */
	private PlayerEvents playerEvents = new PlayerEventsAdapter ( )
	{
		@Override
		public void onPlayerPause ( )
		{
			super.onPlayerPause ( );
			//receive a pause so toggle visibility.
			toggleVisibility ( );
		}

		@Override
		public void onPlayUpdate ( final long playHeadInMs, final long totalDurationInMs )
		{
			super.onPlayUpdate ( playHeadInMs, totalDurationInMs );
			//received a play update so toggle visibility.
			toggleVisibility ( );
		}

		@Override
		public void onPlayerStopped ( )
		{
			super.onPlayerStopped ( );
			//receiced a stop so toggle visibility.
			toggleVisibility ( );
		}
	};
}
