/*
 * Runs one GET per getJSON call on a new thread while a loading dialog is shown. Back on the main
 * thread, it dismisses the dialog and hands a successful body to the handler set by
 * setResultHandler.
 */
package com.solvalio.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvalio.dialog.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpProtocal
{
	public static final String URL = "http://www.webshop.example";
	public static final String URL_MAIN = URL + "/";

	private final Context mContext;
	private Handler mResultHandler;

	public HttpProtocal(Context context)
	{
		mContext = context;
	}

	public void setResultHandler(Handler handler)
	{
		mResultHandler = handler;
	}

	// Fetches url off the UI thread; the body reaches the result handler as msg.obj.
	public void getJSON(final String url)
	{
		final LoadingDialog dialog = new LoadingDialog(mContext);
		dialog.show();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String body = null;
				try
				{
					// An HTTP error status makes getInputStream throw, so it ends like a network
					// failure: the dialog closes and no message is sent.
					HttpURLConnection conn = (HttpURLConnection) new java.net.URL(url).openConnection();
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0; )
						out.write(buf, 0, n);
					in.close();
					body = out.toString("UTF-8");
				}
				catch (IOException e)
				{
					Log.e("HttpProtocal", "GET " + url + " failed", e);
				}
				final String result = body;
				// The dialog and the result handler are touched only on the main thread. The
				// handler field is read at that point, so it must be set before the request
				// completes.
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						dialog.dismiss();
						if (result != null)
							mResultHandler.obtainMessage(0, result).sendToTarget();
					}
				});
			}
		}).start();
	}
}
