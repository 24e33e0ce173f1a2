/*
 * Holds the page-view table's name and column names and creates the table. New rows get status 0,
 * which is the value the provider's unsent-view query selects on.
 */
package com.allalin.kiosk.database;

import android.database.sqlite.SQLiteDatabase;

public class TMPageViewsTable
{
	public static final String TABLE_NAME = "TMAnalyticsView";
	
	public static final String ID = "id";

	public static final String VIEW_TYPE = "viewType";
	public static final String APP_KEY = "appKey";
	public static final String DEVICE_ID = "deviceId";
	public static final String ISSUE_IDENTIFIER = "issueIdentifier";
	
	public static final String CREATED_ON = "createdOn";
	public static final String ARTICLE_NAME = "articleName";
	public static final String ORIENTATION = "orientation";
	public static final String ASSET_NAME = "assetName";
	public static final String PAGE_NUMBER = "pageNumber";
	public static final String STATUS = "status";

	public static void onCreate(SQLiteDatabase database)
	{
		// Text columns default to an empty string, and pageNumber and status default to 0.
		// createdOn has no default, so it is NULL unless given. AUTOINCREMENT keeps id values from
		// being reused after rows are deleted.
		String viewsTable = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " + 
				" " + ID + " integer PRIMARY KEY AUTOINCREMENT NOT NULL, " +
				" " + VIEW_TYPE + " text DEFAULT(''), " +
				" " + APP_KEY + " text DEFAULT(''), " +
				" " + DEVICE_ID + " text DEFAULT(''), " +
				" " + ISSUE_IDENTIFIER + " text DEFAULT(''), " +
				" " + CREATED_ON + " integer, " +
				" " + ARTICLE_NAME + " text DEFAULT(''), " +
				" " + ORIENTATION + " text DEFAULT(''), " +
				" " + ASSET_NAME + " text DEFAULT(''), " +
				" " + PAGE_NUMBER + " integer DEFAULT(0), " +
				" " + STATUS + " integer DEFAULT(0)" +
			");";
		
		database.execSQL(viewsTable);
	}
}
