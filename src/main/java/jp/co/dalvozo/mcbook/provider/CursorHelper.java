/*
 * Static helpers for the content provider: they build content URIs under one authority, read named
 * cursor columns with fallbacks when a column is absent, and convert between int and byte arrays.
 */
package jp.co.dalvozo.mcbook.provider;

import android.database.Cursor;
import android.net.Uri;

final class CursorHelper
{
	/**
	 * The table name becomes the only path segment after the provider authority.
	 */
	public static Uri buildUri(String table) {
		return Uri.parse("content://jp.co.dalvozo.mcbook.provider/" + table);
	}
	
	public static String getStringColumn(Cursor cursor, String columnName)
	{
		int columnIndex = cursor.getColumnIndex(columnName);
		// getColumnIndex returns -1 when the cursor has no such column, so null here means a
		// missing column.
		if (columnIndex >= 0)
			return cursor.getString(columnIndex);
		return null;
	}

	public static byte[] toByteArray(int[] array)
	{
		if (array == null)
			return null;

		int length = array.length;
		byte[] bytearray = new byte[length];
		for (int i = 0; i < length; i++)
		{
			// The cast keeps only the low eight bits, so 300 becomes 44 and 255 becomes -1.
			bytearray[i] = (byte) array[i];
		}

		return bytearray;
	}

	public static int[] toIntArray(byte[] array)
	{
		if (array == null)
			return null;

		int length = array.length;
		int[] intarray = new int[length];
		for (int i = 0; i < length; i++)
		{
			// Widening sign-extends, so a stored byte -1 comes back as -1, not 255.
			intarray[i] = array[i];
		}

		return intarray;
	}
	
	public static int getIntColumn(Cursor cursor, String columnName)
	{
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex >= 0)
			return cursor.getInt(columnIndex);
		// A missing column gives -1, which cannot be told apart from a stored -1.
		return -1;
	}
	
	public static long getLongColumn(Cursor cursor, String columnName)
	{
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex >= 0)
			return cursor.getLong(columnIndex);
		return -1;
	}

	public static byte[] getBlobColumn(Cursor cursor, String columnName)
	{
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex >= 0)
			return cursor.getBlob(columnIndex);
		return null;
	}
}
