/*
 * Announces a change to a named database table as a local broadcast whose action is a fixed prefix
 * plus the table name. A receiver hears notifyTable(name) by registering for
 * getActionForTable(name). A single shared instance holds the LocalBroadcastManager.
 */
package com.zendenia.internal.database;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public final class DBNotifer
{
	private static DBNotifer dbNotifer;

	//local broadcast manager that sends broadcast
	public LocalBroadcastManager localBroadcastManager;

	private DBNotifer(Context context) {
		localBroadcastManager = LocalBroadcastManager.getInstance(context);
	}

	public static DBNotifer get(Context context)
	{
		// Created on the first call from the application context; later calls ignore the context
		// they pass.
		if (dbNotifer == null) dbNotifer = new DBNotifer(context.getApplicationContext());
		return dbNotifer;
	}

	public final void notifyTable(String tableName)
	{
		String action = getActionForTable(tableName);
		Intent intent = new Intent(action);
		//send broadcast
		localBroadcastManager.sendBroadcast(intent);
	}

	public static String getActionForTable(String tableName)
	{
		// For example, table "users" gives the action "db.redwind.table.users".
		return "db.redwind.table." + tableName;
	}
}
