/*
 * Loads typefaces from the app assets through one shared instance with a 10-entry LRU cache keyed
 * by file name. Each load stores its result in the shared typeface field and returns that same
 * instance, so read the field straight after the call.
 */
package com.zendenia.internal.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;

public final class Font
{
	private LruCache<String, Typeface> cache = new LruCache<>(10);
	private static Font font;
	public Typeface typeface;

	public static Font load(Context context, String fileName)
	{
		if (font == null) font = new Font();
		Typeface typeface;
		if (font.cache.get(fileName) != null) typeface = font.cache.get(fileName);
		else
		{
			typeface = Typeface.createFromAsset(context.getAssets(), fileName);
			font.cache.put(fileName, typeface);
		}
		font.typeface = typeface;
		return font;
	}

	public static Font load(Context context, int stringID)
	{
		// Resolves the string resource to an asset file name first.
		return Font.load(context, context.getString(stringID));
	}

}
