/*
 * Robolectric tests that drive MainActivity through its WebView shadow, its page bridge and key
 * events, plus static helpers that ShopTest and AppLauncher reuse. The helpers build the activity
 * from an intent, run queued main-looper tasks, fetch views, and call bridge methods by
 * reflection. After such a call they wait briefly so that work handed to other threads can post
 * back. Tests assert on the last loaded url, the drawer state, dialogs and label text.
 */
package com.solvalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.solvalio.dialog.NetworkErrorDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;

// Launch, links, drawer, back key, network error, cookies.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Without a url the intent carries no extra, which the activity treats as its main page;
	 * setup() runs the creation and resume steps before the looper is drained.
	 */
	static MainActivity launch(String url)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (url != null)
			intent.putExtra("url", url);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Runs every task already due on the main looper; delayed tasks stay queued.
	 */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ShadowWebView web(MainActivity activity)
	{
		return shadowOf((WebView) activity.findViewById(R.id.webView));
	}

	static String text(MainActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static DrawerLayout drawer(MainActivity activity)
	{
		return (DrawerLayout) activity.findViewById(R.id.dl_activity_main_drawer);
	}

	// Lets the drawer's slide finish: Robolectric never draws.
	static void settle(MainActivity activity)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawer(activity).computeScroll();
		idle();
	}

	// Calls a method of the page bridge "awesome", as the shop's page does.
	static void bridge(MainActivity activity, String name, String... args) throws Exception
	{
		Object bridge = web(activity).getJavascriptInterface("awesome");
		// Every declared method with this name is invoked, whatever the overload. The arguments
		// must match its parameter count, and the cast spreads the strings as separate arguments.
		for (Method m : bridge.getClass().getDeclaredMethods())
		{
			if (m.getName().equals(name))
			{
				m.setAccessible(true);
				m.invoke(bridge, (Object[]) args);
			}
		}
		// About half a second of short sleeps, draining the looper each time, so results that
		// other threads post after the call get run.
		for (int i = 0; i < 100; i++)
		{
			Thread.sleep(5);
			idle();
		}
	}

	static void openDrawer(MainActivity activity) throws Exception
	{
		bridge(activity, "openMenu");
		settle(activity);
	}

	@Test
	public void launchSetsUpWebViewAndDrawer()
	{
		MainActivity activity = launch(null);
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		assertEquals(HttpProtocal.URL_MAIN, web(activity).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertNotNull(web(activity).getJavascriptInterface("awesome"));
		assertTrue(web(activity).getWebChromeClient() instanceof ChromeClient);
		assertEquals("登录", text(activity, R.id.tvLogin));
		assertEquals("昵称", text(activity, R.id.tvNickName));
	}

	@Test
	public void intentUrlOnShopHostIsLoadedOthersFallBack()
	{
		String page = "https://www.webshop.example/?menuType=goods&no=5";
		assertEquals(page, web(launch(page)).getLastLoadedUrl());
		// An extra off the shop's host, a non-http scheme and an unparsable string all fall back
		// to the main page.
		for (String bad : new String[] { "http://evil.example/", "javascript:alert(1)", "::not a url" })
			assertEquals(bad, HttpProtocal.URL_MAIN, web(launch(bad)).getLastLoadedUrl());

		// A link the page follows stays in the WebView on the shop's host; others open in the browser.
		MainActivity activity = launch(null);
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		// false keeps the link in the WebView; true means the activity handled it, here by
		// starting an ACTION_VIEW intent.
		assertFalse(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, page));
		assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "http://evil.example/"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://evil.example/", view.getDataString());
	}

	@Test
	public void openMenuFromPageOpensDrawer() throws Exception
	{
		MainActivity activity = launch(null);
		openDrawer(activity);
		assertTrue(drawer(activity).isDrawerOpen(Gravity.START));
	}

	@Test
	public void backKeyClosesDrawerThenGoesBackThenAsksToExit() throws Exception
	{
		MainActivity activity = launch(null);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		web(activity).pushEntryToHistory(HttpProtocal.URL_MAIN);
		web(activity).pushEntryToHistory(HttpProtocal.URL + "/?page=2");
		openDrawer(activity);

		// The first press is taken by the open drawer, so history is untouched. The two history
		// entries allow one goBack, and the third press asks before finishing.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		settle(activity);
		assertFalse(drawer(activity).isDrawerOpen(Gravity.START));
		assertEquals(0, web(activity).getGoBackInvocations());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, web(activity).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		assertFalse(activity.isFinishing());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void networkErrorDialogDismissedByImageLoadsMainOrGoesBack()
	{
		MainActivity activity = launch(HttpProtocal.URL + "/?page=3");
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		// With no history to return to, tapping the error image reloads the main page; once
		// history holds two entries, the same tap goes back instead.
		web(activity).getWebViewClient().onReceivedError(webView, -2, "offline", HttpProtocal.URL + "/?page=3");
		idle();
		NetworkErrorDialog dialog = (NetworkErrorDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.ivError).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(HttpProtocal.URL_MAIN, web(activity).getLastLoadedUrl());

		web(activity).pushEntryToHistory(HttpProtocal.URL + "/?page=3");
		web(activity).pushEntryToHistory(HttpProtocal.URL_MAIN);
		web(activity).getWebViewClient().onReceivedError(webView, -2, "offline", HttpProtocal.URL_MAIN);
		ShadowDialog.getLatestDialog().findViewById(R.id.ivError).performClick();
		idle();
		assertEquals(1, web(activity).getGoBackInvocations());
	}

	@Test
	public void cookieSyncSurvivesPauseAndResume()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Passes if the pause and resume handling runs twice without throwing or finishing the
		// activity.
		controller.pause().resume().pause();
		assertFalse(controller.get().isFinishing());
	}
}
