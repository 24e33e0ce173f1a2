/*
 * Opens the "tm_analytics" SQLite database at version 1 and creates the session and page-view
 * tables when the file is first created. onUpgrade is empty, so raising the version would leave
 * existing tables untouched.
 */
package com.allalin.kiosk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TMDatabaseHelper extends SQLiteOpenHelper
{
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "tm_analytics";

	public TMDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// Both table creators use IF NOT EXISTS, so their order here does not matter.
		TMSessionTable.onCreate(database);
		TMPageViewsTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
	}
}
