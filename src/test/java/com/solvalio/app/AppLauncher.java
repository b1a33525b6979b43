package com.solvalio.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app's start under Robolectric, for the README's run command; not a test (surefire runs it
// only when asked: -Dtest=AppLauncher). It reaches the shop stand-in on -Dshop.port through the
// proxy settings, opens MainActivity (optional -Durl), plays the page's appCheck(-DuserNo) and
// prints what the screen then holds.
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	@Test
	public void run() throws Exception
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", System.getProperty("shop.port", "8089"));
		MainActivity activity = MainActivityTest.launch(System.getProperty("url"));
		MainActivityTest.bridge(activity, "appCheck", System.getProperty("userNo", ""));
		ShopTest.awaitMenu();
		System.out.println("WebView: " + MainActivityTest.web(activity).getLastLoadedUrl());
		for (int id : new int[] { R.id.tvLogin, R.id.tvNickName, R.id.tvCategory, R.id.tvCommunity, R.id.tvMyPage })
			System.out.println(activity.getResources().getResourceEntryName(id) + ": " + MainActivityTest.text(activity, id));
		System.out.println("menu: " + ShopTest.rows(activity));
	}
}
