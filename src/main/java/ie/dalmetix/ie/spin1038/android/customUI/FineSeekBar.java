/*
 * A horizontal seek bar that draws a buffered range, a progress range and a thumb, and lets the
 * user drag the position. All positions are floats in the same units as max, and startPosition is
 * the left edge of both bars and the lowest reachable position. onDraw stores the thumb rectangle,
 * and onTouchEvent uses it to hit-test the next press. A drag moves the position by each step's
 * share of the view width, and at one tenth of that speed while the finger is held below the
 * thumb. While a gesture is active, setPosition, setBufferPosition and setSeekUpperLimit are
 * ignored, and the listener gets start, drag and finish callbacks with the truncated position.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import ie.dalmetix.ie.spin1038.android.R;

public class FineSeekBar extends View {
    private Drawable progressDrawable;
    private Drawable bufferDrawable;
    private Drawable handle;
    /**
     * Layer list whose progress, secondaryProgress and background layers are split out in init,
     * and whose intrinsic height feeds onMeasure.
     */
    private LayerDrawable progressDrawableLayer;

    private boolean isDragging;
    /**
     * Horizontal travel from the down point needed before moves count as a drag; largeTouchSlop is
     * three times this and pads the thumb hit box and the fine-mode threshold.
     */
    private float touchSlop;
    private float largeTouchSlop;

    private float startPosition;
    private float position;
    private float bufferPosition;
    private float max;
    /**
     * Cap for dragging; zero means no cap and is replaced by max on the next touch.
     */
    private float seekUpperLimit;
    private boolean isInFineMode;
    private boolean seeking;

    private int height;
    private int width;
    private Rect progressBounds = new Rect();
    private Rect bufferBounds = new Rect();
    private Rect viewBounds = new Rect();
    /**
     * Written by onDraw and read by the ACTION_DOWN hit test, so hit testing follows the last
     * drawn frame.
     */
    private Rect thumbPosition = new Rect();
    private Rect paddedThumbPosition = new Rect();

    /**
     * startX is the down point used for the slop check; lastX is the previous event's x, used for
     * the step that actually moves the position.
     */
    private float startX;
    private float lastX;

    private void init(AttributeSet attrs) {

        // Load a TypedArray of the attrs we are interested in; with no attrs (a view built in
        // code) it is empty, so the defaults below apply.
        TypedArray array = getContext().obtainStyledAttributes(attrs, new int[] {
                android.R.attr.max,
                android.R.attr.progress,
                android.R.attr.progressDrawable,
                android.R.attr.secondaryProgress,
                android.R.attr.thumb
        }, 0, 0);

        // The indices passed to getDrawable and getInt follow the order of the attribute array
        // above, so both must change together.
        this.handle = array.getDrawable(4);
        if (this.handle == null) {
            this.handle = new ColorDrawable(0);
            this.handle.setBounds(0, 0, 0, 0);
        }

        this.max = array.getInt(0, 0);
        this.position = array.getInt(1, 0);
        this.bufferPosition = array.getInt(3, 0);

        this.progressDrawableLayer = (LayerDrawable)array.getDrawable(2);
        if (this.progressDrawableLayer == null) {
            this.progressDrawableLayer = (LayerDrawable)getResources().getDrawable(R.drawable.spin_progress_horizontal);
        }

        // mutate() gives these layers their own drawable state, apart from other drawables loaded
        // from the same resource.
        this.progressDrawable = this.progressDrawableLayer.findDrawableByLayerId(android.R.id.progress).mutate();
        this.bufferDrawable = this.progressDrawableLayer.findDrawableByLayerId(android.R.id.secondaryProgress).mutate();
        // The background layer becomes the view background, which View draws under onDraw across
        // the full bounds.
        setBackground(this.progressDrawableLayer.findDrawableByLayerId(android.R.id.background));

        array.recycle();

        ViewConfiguration viewConfiguration = ViewConfiguration.get(this.getContext());
        this.touchSlop = viewConfiguration.getScaledTouchSlop();
        this.largeTouchSlop = touchSlop * 3;
    }

    /**
     * Resets every value to zero even mid-gesture; the zero upper limit is turned back into max on
     * the next touch.
     */
    public void clear() {
        this.max = 0;
        this.seekUpperLimit = 0;
        this.startPosition = 0;
        this.bufferPosition = 0;
        this.position = 0;

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            this.height = h;
            this.width = w;

            viewBounds.left = 0;
            viewBounds.top = 0;
            viewBounds.right = w;
            viewBounds.bottom = h;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // All three rects start as the clip bounds; only their horizontal edges are replaced
        // below, so top and bottom fill the clip.
        canvas.getClipBounds(viewBounds);
        canvas.getClipBounds(progressBounds);
        canvas.getClipBounds(bufferBounds);

        // Both bars begin at startPosition's share of the width; the buffer ends at
        // bufferPosition, while progress keeps the clip's right edge.
        progressBounds.left = (int)((startPosition / max) * width);
        bufferBounds.left = (int)((startPosition / max) * width);
        bufferBounds.right = (int)((bufferPosition / max) * width);

        // Drawable levels run 0 to 10000, so this is the share of the range from start to max that
        // position covers: max 100, start 20, position 60 gives (40 / 80) * 10000 = 5000.
        int progressLevel = (int)(((position - startPosition) / (max - startPosition)) * 10000);
        // Thumb centre in pixels: position 60, max 100, width 500 gives 300.
        float x = (position / max) * width;

        // Draw the secondary progress bar
        bufferDrawable.setLevel(10000);
        bufferDrawable.setBounds(bufferBounds);
        bufferDrawable.draw(canvas);

        // Draw the primary progress bar
        progressDrawable.setLevel(progressLevel);
        progressDrawable.setBounds(progressBounds);
        progressDrawable.draw(canvas);

        int thumbWidth = handle.getIntrinsicWidth();
        // thumbWidth / 2 is integer division. With width 500, thumbWidth 40 and x 490, 490 + 20 >
        // 500, so the thumb is pinned to 460..500.
        if (x + (thumbWidth / 2) > width) {
            float l, r;
            l = width - thumbWidth;
            r = width;

            thumbPosition.left = (int) l;
            thumbPosition.right = (int) r;
        } else {
            // Near the left edge: with x 10 and thumbWidth 40, left is 10 / 40 = 0.25, truncated
            // to 0, and right is 40.
            if (x <= thumbWidth / 2) {
                float l, r;
                l = x / thumbWidth;
                r = l + thumbWidth;

                thumbPosition.left = (int) l;
                thumbPosition.right = (int) r;
            } else {
                float l, r;
                l = x - thumbWidth / 2;
                r = x + thumbWidth / 2;

                thumbPosition.left = (int) l;
                thumbPosition.right = (int) r;
            }
        }
        float h = handle.getIntrinsicHeight();
        // The cast applies before the division: height 48 and thumb height 32 give top 8 and
        // bottom 40; a thumb taller than the view gets a negative top.
        float difference = this.height - h;
        // Center the thumb vertically
        thumbPosition.top = (int) difference / 2;
        thumbPosition.bottom = (int) (thumbPosition.top+h);

        // Draw the thumb
        handle.setBounds(thumbPosition);
        handle.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isTouchHandled;
        int action = event.getAction();

        // The drag range is [max(startPosition, 0), min(seekUpperLimit, max)].
        float minPos = Math.max(startPosition, 0f);

        // This replacement is stored, so the limit stays at max until setSeekUpperLimit or clear
        // changes it.
        if (seekUpperLimit == 0) {
            seekUpperLimit = max;
        }

        float maxPos = Math.min(seekUpperLimit, max);

        if (!isEnabled()) {
            isTouchHandled = false;
        } else {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    float x = event.getX();
                    float y = event.getY();
                    
                    // The thumb rect grows by largeTouchSlop on every side, so presses slightly
                    // off the thumb still start a seek.
                    paddedThumbPosition.left = (int) (thumbPosition.left - largeTouchSlop);
                    paddedThumbPosition.top = (int) (thumbPosition.top - largeTouchSlop);
                    paddedThumbPosition.right = (int) (thumbPosition.right + largeTouchSlop);
                    paddedThumbPosition.bottom = (int) (thumbPosition.bottom + largeTouchSlop);
                    
                    if (paddedThumbPosition.contains((int)x, (int)y)) {
                        this.startX = x;
                        this.lastX = x;
                        onSeekStart((int)position);
                        // Setting seeking blocks the host's position, buffer and limit setters
                        // until UP or CANCEL.
                        isTouchHandled = (seeking = true);
                        // A negative attribute id in a state set means the state is off, which is
                        // how UP and CANCEL clear the pressed look.
                        handle.setState(new int[] { android.R.attr.state_pressed });
                        invalidate(paddedThumbPosition);
                    } else {
                        isTouchHandled = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging below the thumb switches to fine seeking
                    isInFineMode = event.getY() > this.thumbPosition.bottom + largeTouchSlop;

                    // lastX is updated even while under the slop, so moves made before dragging
                    // starts are not replayed as one jump.
                    float dxSt = this.startX - event.getX();
                    float dxPrev = this.lastX - event.getX();
                    this.lastX = event.getX();

                    // Check if we should process this
                    if (isDragging || Math.abs(dxSt) >= touchSlop) {
                        isDragging = true;
                    } else {
                        // No
                        isTouchHandled = true;
                        break;
                    }

                    // The step's share of the width is turned into max units: width 500, max 1000
                    // and a 50px move right give +100, or +10 in fine mode.
                    float fraction = Math.abs(dxPrev) / width;
                    if (this.isInFineMode) fraction = (float)(fraction * 0.1);

                    // A negative dxPrev means the finger moved right, so the position grows.
                    if (dxPrev < 0) {
                        fraction *= this.max;
                        position += fraction;
                    } else {
                        fraction *= this.max;
                        position -= fraction;
                    }

                    // Clamped after every step, so dragging past either end holds the position at
                    // that limit.
                    position = Math.max(position, minPos);
                    position = Math.min(position, maxPos);

                    invalidate();
                    onSeekDrag((int)position);
                    isTouchHandled = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Cleanup Touch aspects; a parent taking the gesture over ends the seek too
                    isDragging = false;
                    isInFineMode = false;

                    onSeekFinish((int)position);
                    seeking = false;
                    isTouchHandled = true;
                    handle.setState(new int[] { -android.R.attr.state_pressed });
                    break;
                default:
                    // Other actions, such as multi-touch pointer events, fall through to View's
                    // default handling.
                    isTouchHandled = super.onTouchEvent(event);
                    break;
            }
        }

        return isTouchHandled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The preferred height is the taller of the thumb and the progress layer.
        int drawableHeight;
        if (handle == null) {
            drawableHeight = Math.max(0, progressDrawableLayer.getIntrinsicHeight());
        } else {
            drawableHeight = Math.max(handle.getIntrinsicHeight(), progressDrawableLayer.getIntrinsicHeight());
        }
        // AT_MOST caps the preferred height, UNSPECIFIED uses it, and EXACTLY keeps the parent's
        // size; the width always takes the spec size.
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                // Parent told us the maximum we can be
                height = Math.min(height, drawableHeight);
                break;
            case MeasureSpec.UNSPECIFIED:
                // Use the preferred size
                height = drawableHeight;
                break;
            default:
                break;
        }

        setMeasuredDimension(widthSize, height);
    }

    public FineSeekBar(Context context) {
        super(context);
        init(null);
    }

    public FineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FineSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Not blocked while seeking, unlike the position, buffer and limit setters.
     */
    public void setMax(long max) {
        this.max = max;
        invalidate();
    }

    public void setThumb(Drawable thumb) {
        this.handle = thumb;
        invalidate();
    }

    /**
     * A limit sent during a drag is dropped, not queued.
     */
    public void setSeekUpperLimit(long seekLimitUpper) {
        if (!seeking) {
            this.seekUpperLimit = seekLimitUpper;
            invalidate();
        }
    }

    /**
     * The position is raised to startPosition if below it, but not capped at max.
     */
    public void setPosition(long position) {
        if (!seeking) {
            this.position = setIfDifferent(this.position, position);
            if (this.position < startPosition) {
                this.position = startPosition;
            }
            invalidate();
        }
    }

    /**
     * Applied even while seeking, and pulls the position up to the new start.
     */
    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
        if (this.position < this.startPosition) {
            this.position = this.startPosition;
        }
        invalidate();
    }

    public void setBufferPosition(float bufferProgress) {
        if (!seeking) {
            this.bufferPosition = bufferProgress;
            invalidate();
        }
    }

    /**
     * Invalidates only when the value changes, then returns whichever value should be kept.
     */
    private float setIfDifferent(float current, float newValue) {
        if (current != newValue) {
            invalidate();
            return newValue;
        }

        return current;
    }

    private OnSeekListener onSeekListener;
    public void setOnSeekListener(OnSeekListener onSeekListener) {
        this.onSeekListener = onSeekListener;
    }

    private void onSeekDrag(int position) {
        if (onSeekListener != null) {
            onSeekListener.onSeekDrag(position);
        }
    }

    private void onSeekFinish(int position) {
        if (onSeekListener != null) {
            onSeekListener.onSeekFinish(position);
        }
    }

    private void onSeekStart(int position) {
        if (onSeekListener != null) {
            onSeekListener.onSeekStart(position);
        }
    }

    public interface OnSeekListener {
        void onSeekDrag(int position);
        void onSeekFinish(int position);
        void onSeekStart(int position);
    }

    /**
     * Truncated to int, matching the listener callbacks.
     */
    public int getPosition() {
        return (int) position;
    }
}
