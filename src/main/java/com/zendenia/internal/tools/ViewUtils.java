/*
 * Attaches one click listener to many views, found by ID under a view or activity or passed in
 * directly. Also swaps a view's background drawable while keeping its padding.
 */
package com.zendenia.internal.tools;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public final class ViewUtils
{
	public static void attachOnClickListeners(View view, View.OnClickListener listener, int... viewIds)
	{
		// Each ID must exist under the view; otherwise findViewById returns null and the call
		// throws.
		for (int i : viewIds) view.findViewById(i).setOnClickListener(listener);
	}

	public static void attachOnClickListeners(Activity activity, View.OnClickListener listener, int... viewIds)
	{
		for (int i : viewIds) activity.findViewById(i).setOnClickListener(listener);
	}

	public static void attachOnClickListeners(View.OnClickListener listener, View... view)
	{
		for (View v : view) v.setOnClickListener(listener);
	}

	public static void setBackgroundDrawable(View view, int drawable)
	{
		// Resolves the drawable resource, then goes through the overload that keeps padding.
		setBackgroundDrawable(view, view.getContext().getResources().getDrawable(drawable));
	}

	//preserve padding
	public static void setBackgroundDrawable(View view, Drawable drawable)
	{
		// Padding is saved first because setting a background can replace it with the drawable's
		// own padding.
		int bottomPadding = view.getPaddingBottom();
		int topPadding = view.getPaddingTop();
		int rightPadding = view.getPaddingRight();
		int leftPadding = view.getPaddingLeft();

		// setBackground exists only from Jelly Bean on, so older versions fall back to
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			view.setBackground(drawable);
		else view.setBackgroundDrawable(drawable);

		view.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
	}
}
