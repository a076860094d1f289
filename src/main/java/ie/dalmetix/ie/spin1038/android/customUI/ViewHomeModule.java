/*
 * Base for the home-screen tiles. Every constructor runs initView, which sets the theme's press
 * foreground, lets the subclass build its content in init and makes the tile clickable. Subclasses
 * open screens through pushNextFragment, which forwards to the host's Listener.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ie.dalmetix.ie.spin1038.android.fragments.FragmentBaseChild;

public abstract class ViewHomeModule extends FrameLayout {

	public ViewHomeModule(Context context) {
		super(context);
		initView();
	}

	public ViewHomeModule(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ViewHomeModule(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ViewHomeModule(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView();
	}

	private void initView() {
		// The drawable comes from the current theme; the TypedArray is recycled once the drawable
		// has been taken from it.
		TypedArray attributes = getContext().obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });
		Drawable selectableItemBackground = attributes.getDrawable(0);
		attributes.recycle();
		setForeground(selectableItemBackground);
		// init runs inside the superclass constructor, before the subclass's field initializers,
		// so any field a subclass sets in init must have no initializer, or the initializer would
		// overwrite it afterwards.
		init();
		setClickable(true);
	}

	protected abstract void init();

	protected interface Listener {
		void onPushNextFragment(FragmentBaseChild fragment);
	}

	private Listener listener;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * With no listener set, the fragment is dropped without error.
	 */
	protected void pushNextFragment(FragmentBaseChild fragment) {
		if (listener != null) {
			listener.onPushNextFragment(fragment);
		}
	}
}
