/*
 * Offers v, d, e and i logging calls; each builds the message tagged with a stack frame's method,
 * class and line, then discards it. logBundle walks nested Bundles recursively.
 */
package com.zendenia.internal.tools;

import android.os.Bundle;

public final class RWLog
{
	public static void v(String message) {
		buildStackTraceMessage(message);
	}

	public static void d(String message) {
		buildStackTraceMessage(message);
	}

	public static void e(String message) {
		buildStackTraceMessage(message);
	}

	public static void i(String message) {
		buildStackTraceMessage(message);
	}

	public static void logBundle(String bundleName, Bundle bundle)
	{
		String debugStatement = bundleName + " = Inner Bundle Start";

		// A nested Bundle recurses with its key as its name; any other entry is appended as "[key
		// = value]".
		for (String key : bundle.keySet())
		{
			if (bundle.get(key) instanceof Bundle)
			{
				Bundle inner = (Bundle) bundle.get(key);
				logBundle(key, inner);
			}
			else {
				debugStatement += "[" + key + " = " + bundle.get(key) + "]";
			}
		}
	}

	public static String buildStackTraceMessage(String message)
	{
		StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
		if (stackTraces.length > 6) {
			String innerMsg = "";
			// The loop body runs once, with i at 4, and always reads stack element 4; fewer than
			// seven frames leaves the message untouched.
			for (int i = 4; i > 3; i--)
			{
				StackTraceElement element = stackTraces[4];
				innerMsg += message + " method-[" + element.getMethodName() + "], class-[" + element.getClassName() + "], line-[" + element.getLineNumber() + "]\n";
				message = innerMsg;
			}
		}
		return message;
	}
}
