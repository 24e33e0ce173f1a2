/*
 * Holds the session table's name and column names and creates the table. New sessions start with
 * status 0, the value the provider treats as unsent.
 */
package com.allalin.kiosk.database;

import android.database.sqlite.SQLiteDatabase;

public class TMSessionTable
{
	public static final String TABLE_NAME = "TMAnalyticsSession";
	
	public static final String SESSION_ID = "sessionId";
	public static final String APP_KEY = "appKey";
	public static final String DEVICE_ID = "deviceId";
	public static final String ISSUE_IDENTIFIER = "issueIdentifier";
	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
	public static final String STATUS = "status";
	
	public static void onCreate(SQLiteDatabase database)
	{
		// sessionId is the text primary key, so it identifies the row that the provider's
		// session-update path changes. startTime and endTime have no default and stay NULL until
		// set.
		String sessionsTable = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
				" " + APP_KEY + " text DEFAULT(''), " +
				" " + SESSION_ID + " text PRIMARY KEY, " +
				" " + DEVICE_ID + " text DEFAULT(''), " +
				" " + ISSUE_IDENTIFIER + " text DEFAULT(''), " +
				" " + START_TIME + " integer, " +
				" " + END_TIME + " integer, " +
				" " + STATUS + " integer DEFAULT(0)" +
			");";
		
		database.execSQL(sessionsTable);
	}
}
