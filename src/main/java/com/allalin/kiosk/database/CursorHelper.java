/*
 * Wraps a Cursor so the current row's string, int or long value is read by column name, looking up
 * the column index again on every call.
 */
package com.allalin.kiosk.database;

import android.database.Cursor;

public class CursorHelper
{
	private final Cursor cursor;

	public CursorHelper(Cursor cursor)
	{
		this.cursor = cursor;
	}
	
	public String stringValue(String columnName) 
	{
		return cursor.getString( cursor.getColumnIndex(columnName) );
	}
	
	public int intValue(String columnName) 
	{
		return cursor.getInt( cursor.getColumnIndex(columnName) );
	}
	
	public long longValue(String columnName) 
	{
		return cursor.getLong( cursor.getColumnIndex(columnName) );
	}
}
