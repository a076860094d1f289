/*
 * Static helpers for URL encoding and validation, pulling a YouTube video ID out of several URL
 * forms, dp-to-pixel conversion, checking that an Intent has an activity to handle it, and
 * comparing longs.
 */
package com.zendenia.internal.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.util.TypedValue;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public final class Utils
{
	public static String urlEncode(String value)
	{
		try {
			// Every Java platform must support UTF-8, so the catch is not expected to run; it logs
			// the error and throws an unchecked exception.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			RWLog.e("UTF-8 should always be supported: " + e);
			throw new RuntimeException("URLEncoder.encode() failed for " + value);
		}
	}

	public static boolean isValidUrl(String Url)
	{
		boolean result = true;
		try {
			// Only building the URL is the test: a missing or unknown protocol fails, and little
			// else is checked.
			URL url = new URL(Url);
		}
		catch (MalformedURLException e)
		{
			result = false;
		}
		return result;
	}

	public static String parseYouTubeID(String url)
	{
		String youtubeID = null;
		// Embed URLs give their last path segment, so ".../embed/abc" gives "abc"; watch URLs give
		// the "v" query parameter.
		if (url.contains("youtube"))
		{
			if (url.contains("embed/"))
			{
				Uri youtubeUrl = Uri.parse(url);
				youtubeID = youtubeUrl.getLastPathSegment();
			}
			else if (url.contains("v="))
			{
				Uri youtubeUrl = Uri.parse(url);
				youtubeID = youtubeUrl.getQueryParameter("v");
			}
		}
		else if (url.contains("youtu.be"))
		{
			try {
				// In "youtu.be/abc" the first path segment is the ID; an empty path throws, which
				// is caught and leaves the ID null.
				youtubeID =  Uri.parse(url).getPathSegments().get(0);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// good if in format: http://www.youtube.com/watch?v=w-KDtAEsjlM
			Uri youtubeUrl = Uri.parse(url);
			youtubeID = youtubeUrl.getQueryParameter("v");
		}
		// Callers get an empty string, never null, when no ID is found.
		if (youtubeID == null) youtubeID = "";
		return youtubeID;
	}

	public static int convertDp2Pixels(Context context, int dip)
	{
		Resources r = context.getResources();
		// applyDimension multiplies by the display density and the cast truncates, so 3 dp at
		// density 1.5 gives 4.5, returned as 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
	}

	public static boolean intentCanBeResolved(Intent intent, Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		// An empty list means no activity matches, and starting the intent would throw
		// ActivityNotFoundException.
		return !activities.isEmpty();
	}

	public static int compareLong(long a, long b) {
		// Compares directly rather than subtracting, since a - b can overflow when the values are
		// far apart.
		return a < b ? -1 : a == b ? 0 : 1;
	}
}
