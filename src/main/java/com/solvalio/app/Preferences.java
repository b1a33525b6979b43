/*
 * Static helpers over one private SharedPreferences file: the current user number, and, per user
 * number, a list of strings stored as JSON array text.
 */
package com.solvalio.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

public class Preferences
{
	private static SharedPreferences get(Context context)
	{
		return context.getSharedPreferences("solvalio", Context.MODE_PRIVATE);
	}

	public static void setUserNo(Context context, String userNo)
	{
		get(context).edit().putString("userNo", userNo).apply();
	}

	public static String getUserNo(Context context)
	{
		return get(context).getString("userNo", "");
	}

	public static void setUserInfo(Context context, String userNo, ArrayList<String> info)
	{
		get(context).edit().putString("userInfo_" + userNo, new JSONArray(info).toString()).apply();
	}

	public static ArrayList<String> getUserInfo(Context context, String userNo)
	{
		// With nothing stored for userNo the empty array is parsed, giving an empty list; a
		// JSONException is swallowed and the list built so far is returned.
		ArrayList<String> info = new ArrayList<String>();
		try
		{
			JSONArray arr = new JSONArray(get(context).getString("userInfo_" + userNo, "[]"));
			for (int i = 0; i < arr.length(); i++)
				info.add(arr.getString(i));
		}
		catch (JSONException e)
		{
		}
		return info;
	}
}
