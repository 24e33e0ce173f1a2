/*
 * Exposes the local analytics SQLite tables for sessions and page views through content URIs whose
 * authority is built from the app's package name. init must run before any URI is resolved,
 * because every query, getType, insert, update and delete call goes through the static UriMatcher
 * that init creates. onCreate opens one writable database, and all of these calls share it. The
 * all-unsent paths read rows whose status is 0, while update and delete on those same paths filter
 * on a status value passed in selectionArgs. A single session is added by path and later updated
 * by the session id in the last path segment.
 */
package com.allalin.kiosk.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.allalin.androidreader.extra.TMLog;

public class TMAnalyticsContentProvider extends ContentProvider
{
	/**
	 * Authority string, null until init runs.
	 */
	private static String PROVIDER_NAME;
	/**
	 * Base content URI ending in "/", also set only by init.
	 */
	public static Uri CONTENT_URI;

	public static final String TAG = "com.allalin.kiosk.TMAnalyticsContentProvider";

	public static final String SESSION_UNSEND_ALL_PATH = "session/unsend/all";
	public static final String VIEW_UNSEND_ALL_PATH = "view/unsend/all";
	
	public static final String SESSION_ADD_PATH = "session/add";
	public static final String SESSION_UPDATE_PATH = "session/update";
	public static final String VIEW_ADD_PATH = "view/add";
	
	/**
	 * Codes returned by uriMatcher.match, and the switch cases below choose on them.
	 */
	private static final int ALL_UNSEND_VIEWS = 1;
	private static final int ALL_UNSEND_SESSIONS = 2;
	private static final int SINGLE_VIEW = 3;
	private static final int SINGLE_SESSION_ADD = 4;
	private static final int SINGLE_SESSION_UPDATE = 5;
	
	/**
	 * Built in init. Until init is called it is null, so any provider call that matches a URI
	 * would fail.
	 */
	private static UriMatcher uriMatcher;
	
	private TMDatabaseHelper databaseHelper;
	/**
	 * Opened once in onCreate and reused by every operation for the provider's lifetime.
	 */
	private SQLiteDatabase database;
	
	@Override
	public boolean onCreate()
	{
		this.databaseHelper = new TMDatabaseHelper( getContext() );
		
		this.database = databaseHelper.getWritableDatabase();
		
		// Reports failure to the framework only when no database object was obtained.
		return (this.database != null);
	}

	/**
	 * The provider authority depends on the app's package name, so the content URI and the
	 * URI matcher are built at runtime from it.
	 */	
	public static void init(String inPackageName) 
	{
		// For example, the package "com.example.app" gives the authority
		// "com.example.app.database.TMAnalyticsContentProvider".
		TMAnalyticsContentProvider.PROVIDER_NAME = inPackageName + ".database.TMAnalyticsContentProvider";
		TMAnalyticsContentProvider.CONTENT_URI   = Uri.parse( "content://" + TMAnalyticsContentProvider.PROVIDER_NAME + "/" );
	
		// URIs that match none of the patterns below resolve to NO_MATCH, which every switch in
		// this class treats as "do nothing".
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		uriMatcher.addURI(TMAnalyticsContentProvider.PROVIDER_NAME, TMAnalyticsContentProvider.SESSION_UNSEND_ALL_PATH, ALL_UNSEND_SESSIONS);
		uriMatcher.addURI(TMAnalyticsContentProvider.PROVIDER_NAME, TMAnalyticsContentProvider.VIEW_UNSEND_ALL_PATH, ALL_UNSEND_VIEWS);
		
		uriMatcher.addURI(TMAnalyticsContentProvider.PROVIDER_NAME, TMAnalyticsContentProvider.SESSION_ADD_PATH, SINGLE_SESSION_ADD);
		uriMatcher.addURI(TMAnalyticsContentProvider.PROVIDER_NAME, TMAnalyticsContentProvider.SESSION_UPDATE_PATH + "/*", SINGLE_SESSION_UPDATE);
		
		uriMatcher.addURI(TMAnalyticsContentProvider.PROVIDER_NAME, TMAnalyticsContentProvider.VIEW_ADD_PATH, SINGLE_VIEW);
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		Cursor result = null;
		
		// The projection, selection and sortOrder arguments are not used, every column is
		// returned, and unmatched URIs return null.
		switch ( uriMatcher.match(uri) )
		{
			case ALL_UNSEND_SESSIONS : 
				// The first selectionArgs element is bound to the single "?" as the status to
				// match, such as {"1"}. Without args, only status 0 rows are returned.
				if (selectionArgs != null && selectionArgs.length > 0)
				{
					result = this.database.query(TMSessionTable.TABLE_NAME, null, TMSessionTable.STATUS + " = ?", selectionArgs, null, null, null);				
				}
				else
				{
					result = this.database.query(TMSessionTable.TABLE_NAME, null, TMSessionTable.STATUS + " = 0", null, null, null, null);				
				}
			
				break;
			
			case ALL_UNSEND_VIEWS : 
				// Page views always come back filtered on status 0, whatever selectionArgs holds.
				result = this.database.query(TMPageViewsTable.TABLE_NAME, null, TMPageViewsTable.STATUS + " = 0", null, null, null, null);				
				
				break;
				
			default : break;
		}
		
		return result;
	}

	@Override
	public String getType(@NonNull Uri uri) 
	{
		switch (uriMatcher.match(uri)) 
		{
			case ALL_UNSEND_VIEWS: return "vnd.android.cursor.dir/" + TMAnalyticsContentProvider.PROVIDER_NAME;
			case ALL_UNSEND_SESSIONS: return "vnd.android.cursor.dir/" + TMAnalyticsContentProvider.PROVIDER_NAME;
			
			case SINGLE_SESSION_ADD: return "vnd.android.cursor.item/" + TMAnalyticsContentProvider.PROVIDER_NAME;
			case SINGLE_SESSION_UPDATE: return "vnd.android.cursor.item/" + TMAnalyticsContentProvider.PROVIDER_NAME;
			case SINGLE_VIEW: return "vnd.android.cursor.item/" + TMAnalyticsContentProvider.PROVIDER_NAME;
		}                                                   
		
		return null;
	}

	@Override
	public Uri insert(@NonNull Uri uri, ContentValues contentValues) 
	{
		// Insert errors are logged and not passed on. The returned URI is always the request URI,
		// not a row URI, whether or not a row was added.
		switch (uriMatcher.match(uri))
		{
			case SINGLE_SESSION_ADD :
				
				try
				{
					this.database.insert(TMSessionTable.TABLE_NAME, null, contentValues);
				}
				catch(Exception e)
				{
					TMLog.e(this.getClass(), "Exception while inserting a session into database: " + e);
				}
				
				break;

			case SINGLE_VIEW :
				try
				{
					this.database.insert(TMPageViewsTable.TABLE_NAME, null, contentValues);
				}
				catch(Exception e)
				{
					TMLog.e(this.getClass(), "Exception while inserting a pageview into database");
				}
	
				break;

		}
		
		return uri;
	}

	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs)
	{
		int rowsDeleted = 0;
		
		// The selection argument is ignored. selectionArgs must supply the one status value for
		// the "?". Unmatched URIs delete nothing and return 0.
		switch (this.uriMatcher.match(uri))
		{
			case ALL_UNSEND_VIEWS :
				rowsDeleted = this.database.delete(TMPageViewsTable.TABLE_NAME, TMPageViewsTable.STATUS + " = ?", selectionArgs);

				break;

			case ALL_UNSEND_SESSIONS :
				rowsDeleted = this.database.delete(TMSessionTable.TABLE_NAME, TMSessionTable.STATUS + " = ?", selectionArgs);
				
				break;
		}
	
		if (rowsDeleted > 0)
		{
			TMLog.i(this.getClass(), "Rows deleted " + rowsDeleted);
		}
		
		return rowsDeleted;
	}

	@Override
	public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs)
	{
		int rowsUpdated = 0;
		
		// As in delete, the bulk paths match rows on the status value in selectionArgs, and
		// contentValues carries the new column values, for example a new status.
		switch (this.uriMatcher.match(uri))
		{
			case ALL_UNSEND_SESSIONS :
				rowsUpdated = this.database.update(TMSessionTable.TABLE_NAME, contentValues, TMSessionTable.STATUS + " = ?", selectionArgs);
				
				break;
				
			case ALL_UNSEND_VIEWS :
				rowsUpdated = this.database.update(TMPageViewsTable.TABLE_NAME, contentValues, TMPageViewsTable.STATUS + " = ?", selectionArgs);
				
				break;
			
			case SINGLE_SESSION_UPDATE : 
				// The session id comes from the URI, so any selectionArgs passed in are ignored
				// for this path.
				rowsUpdated = this.database.update(TMSessionTable.TABLE_NAME, contentValues, TMSessionTable.SESSION_ID + " = ?", new String[]{uri.getLastPathSegment()});
				
				break;
		}
		
		if (rowsUpdated > 0)
		{
			TMLog.i(this.getClass(), "Rows updated " + rowsUpdated);
		}
		
		return rowsUpdated;
	}
}
