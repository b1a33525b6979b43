// Stand-in for the push service's SDK (com.igexin.sdk), which is not served here.
// It only lets MainActivity start: initialize() logs and registers nothing.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager
{
	private static final PushManager instance = new PushManager();

	public static PushManager getInstance()
	{
		return instance;
	}

	public void initialize(Context context)
	{
		Log.i("PushManager", "push stand-in initialised for " + context.getPackageName());
	}
}
