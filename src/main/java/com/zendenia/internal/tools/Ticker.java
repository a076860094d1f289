package com.zendenia.internal.tools;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public final class Ticker
{
	public static Ticker ticker;
	public LongSparseArray<WeakReference<Runnable>> idArray = new LongSparseArray<>();
	public Map<Long, Integer> tickMap = new HashMap<>();
	public TreeSet<Integer> intervals = new TreeSet<>();
	/**
	 * Main looper, so every registered runnable runs on the UI thread.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());
	public Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			for (int i = 0; i < idArray.size(); i++)
			{
				// A runnable that has been garbage collected is unregistered instead of run, and i
				// steps back so the entry that moves into its place is not skipped.
				if (idArray.get(idArray.keyAt(i)).get() == null) unregister(idArray.keyAt(i--));
				else idArray.get(idArray.keyAt(i)).get().run();
			}
			// Re-posts at the shortest registered interval and stops once no intervals remain.
			if (!intervals.isEmpty()) handler.postDelayed(runnable, intervals.first());
		}
	};

	public final void unregister(long id)
	{
		idArray.delete(id);
		// The id must be registered; an unknown id unboxes null and throws.
		int tick = tickMap.get(id);
		tickMap.remove(id);
		// drop the interval once no registered runnable uses it anymore
		if (Collections.frequency(tickMap.values(), tick) == 0) intervals.remove(tick);
	}

}
