/*
 * A WebChromeClient that ignores both constructor arguments and overrides no callbacks.
 */
package com.solvalio.app;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ChromeClient extends WebChromeClient
{
	public ChromeClient(Context context, WebView webView)
	{
	}
}
