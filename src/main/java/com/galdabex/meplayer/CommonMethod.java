/*
 * Stores preferences as strings in the app's default SharedPreferences and reads them back. The
 * float and long writers turn numbers into strings by concatenation and delegate to the string
 * writer. GetPreference returns null for a missing key, and the numeric readers parse the string,
 * returning zero when the key is missing or cannot be parsed.
 */
package com.galdabex.meplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CommonMethod {
	private static final String TAG = "ME";
	
	public static void PutPreference(Context context, String name, String value)
	{
		// Any exception during the write is caught and dropped, so the caller gets no sign of
		// failure.
		try
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(name, value);
			// commit writes synchronously on the calling thread.
			editor.commit();
		}
		catch (Exception e)
		{
		}
	}
	
	public static void PutPreference(Context context, String name, float value)
	{
		// Stored as text, so 1.5f is saved as 1.5 and read back with GetfPreference.
		PutPreference(context, name, value+"");
	}
	
	public static void PutPreference(Context context, String name, long value)
	{
		PutPreference(context, name, value+"");
	}
	
	public static String GetPreference(Context context, String name)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key yields null, which is what the numeric readers check for.
		String preference = settings.getString(name, null);
		if(preference != null)
		{
			return preference;
		}
		else
		{
			return null;
		}

	}
	
	public static float GetfPreference(Context context, String name)
	{
		String strPreference = GetPreference(context, name);
		if(strPreference != null)
		{
			try
			{
				// A stored 1.5 parses to 1.5f; text such as abc throws and gives 0.0f.
				return Float.parseFloat(strPreference);
			}
			catch(Exception e)
			{
				return 0.0f;
			}
		}
		else
		{
			return 0.0f;
		}
	}
	
	public static long GetlPreference(Context context, String name)
	{
		String strPreference = GetPreference(context, name);
		if(strPreference != null)
		{
			try
			{
				// A stored 42 returns 42; text that is not an integer, such as 1.5, throws and
				// gives 0.
				return Long.parseLong(strPreference);
			}
			catch(Exception e)
			{
				return 0;
			}
		}
		else
		{
			return 0;
		}
	}
}
