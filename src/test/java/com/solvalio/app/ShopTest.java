/*
 * Runs MainActivity against a local HttpServer that the JVM proxy settings route the app's
 * plain-http requests to, so paths on the shop's host reach it whatever the host name. The server
 * records each request URI, which through the proxy includes the host. It answers the menu path
 * with menuBody and the profile image path with a drawable file, and everything else with 404.
 * Tests drive the page bridge to log in, check the user and fetch the menu, then read the drawer
 * labels, the flattened menu list and the WebView's last url.
 */
package com.solvalio.app;

import static com.solvalio.app.MainActivityTest.bridge;
import static com.solvalio.app.MainActivityTest.drawer;
import static com.solvalio.app.MainActivityTest.idle;
import static com.solvalio.app.MainActivityTest.launch;
import static com.solvalio.app.MainActivityTest.openDrawer;
import static com.solvalio.app.MainActivityTest.settle;
import static com.solvalio.app.MainActivityTest.text;
import static com.solvalio.app.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvalio.Model.ParentLevel;
import com.solvalio.data.CategoryDepth1;
import com.solvalio.data.CategoryDepth2;
import com.solvalio.dialog.LoadingDialog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Login and the drawer menu, against a local shop reached through the proxy settings.
@RunWith(RobolectricTestRunner.class)
public class ShopTest
{
	/**
	 * Three tabs: 1/A, 2/B and 3/C. Tab 1 has groups A1 and A2; A1 holds A11 (followed by A111)
	 * and A12, and A2 holds A21 (followed by A211). Tab 2 has B1, holding B11 and B111, and B2
	 * with no rows; tab 3 has no groups.
	 */
	static final String MENU = "[" + depth("1/A", "2/B", "3/C") + "," + depth("1/1/A1", "1/2/A2", "2/1/B1", "2/2/B2") + ","
			+ depth("1/1/1/A11", "1/1/2/A12", "1/2/1/A21", "2/1/1/B11") + "," + depth("1/1/1/1/A111", "1/2/1/1/A211", "2/1/1/1/B111") + "]";

	/**
	 * Synchronized because the server's thread adds entries while the test thread reads them.
	 */
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Volatile so a change made by a test is seen by the server's thread; null makes the menu path
	 * answer 404.
	 */
	volatile String menuBody = MENU;
	HttpServer server;

	// One depth of the menu: rows "cate1/.../name", each with the url ?c=name.
	static String depth(String... rows)
	{
		StringBuilder json = new StringBuilder();
		for (String row : rows)
		{
			String[] parts = row.split("/");
			// Example: depth("1/2/A2") gives
			// [{"cate1":"1","cate2":"2","name":"A2","url":url(A2)}]; each part before the last
			// becomes cate1, cate2 and so on, in order.
			json.append(json.length() == 0 ? "[{" : ",{");
			for (int i = 0; i < parts.length - 1; i++)
				json.append("\"cate" + (i + 1) + "\":\"" + parts[i] + "\",");
			String name = parts[parts.length - 1];
			json.append("\"name\":\"" + name + "\",\"url\":\"" + url(name) + "\"}");
		}
		return json.append("]").toString();
	}

	static String url(String name)
	{
		return HttpProtocal.URL + "/?c=" + name;
	}

	@Before
	public void startShop() throws IOException
	{
		// Port 0 lets the system pick a free port, which is read back for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String path = exchange.getRequestURI().getPath();
				requests.add(exchange.getRequestURI().toString());
				byte[] body = null;
				// Paths match only exactly and the query is ignored, so every language and user
				// number gets the same body.
				if (path.equals("/api/menu.json.php") && menuBody != null)
					body = menuBody.getBytes("UTF-8");
				else if (path.equals("/img/kim.png"))
					body = Files.readAllBytes(Paths.get("src/main/res/drawable/img_my.png"));
				// A length of -1 tells HttpServer that no body follows.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null)
					exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopShop()
	{
		server.stop(0);
	}

	// Waits until the menu request is answered and its loading dialog gone.
	static void awaitMenu() throws InterruptedException
	{
		// Must follow a call that started a menu request, whose LoadingDialog is then the latest
		// dialog; it polls for up to about five seconds.
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
		for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog().isShowing(); i++)
		{
			Thread.sleep(5);
			idle();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	static MainActivity launchWithMenu(String userNo) throws Exception
	{
		MainActivity activity = launch(null);
		bridge(activity, "appCheck", userNo);
		awaitMenu();
		return activity;
	}

	static ExpandableListView list(MainActivity activity)
	{
		return (ExpandableListView) activity.findViewById(R.id.mainList);
	}

	static List<String> rows(MainActivity activity)
	{
		ExpandableListView list = list(activity);
		List<String> rows = new ArrayList<String>();
		// The flattened adapter lists the groups and, under expanded groups only, their children,
		// so collapsed rows are absent.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return rows;
	}

	// Taps row i of the menu list as a finger does: the row's own listener, else the list's.
	static void tap(MainActivity activity, int i)
	{
		ExpandableListView list = list(activity);
		View row = list.getAdapter().getView(i, null, list);
		// A group with children has no click listener, so performClick returns false and the
		// list's item click toggles its expansion.
		if (!row.performClick())
			list.performItemClick(row, i, i);
		idle();
	}

	@Test
	public void loginAppShowsAndKeepsUser() throws Exception
	{
		MainActivity activity = launch(null);
		// The arguments are nickname, image path and user number; the relative image path is
		// fetched from the shop's host.
		bridge(activity, "loginApp", "Kim", "/img/kim.png", "7");
		assertEquals("Kim", text(activity, R.id.tvNickName));
		assertEquals("退出", text(activity, R.id.tvLogin));
		assertEquals(Arrays.asList("Kim", "/img/kim.png"), Preferences.getUserInfo(activity, "7"));

		ImageView profile = (ImageView) activity.findViewById(R.id.ivProfile);
		// The image arrives from another thread, so this polls for about five seconds.
		for (int i = 0; i < 1000 && profile.getDrawable() == null; i++)
		{
			Thread.sleep(5);
			idle();
		}
		assertNotNull(profile.getDrawable());
		assertTrue(requests.contains("http://www.webshop.example/img/kim.png"));
	}

	@Test
	public void appCheckRestoresKeptUserDefaultsOrClears() throws Exception
	{
		// The first activity stores user 7's info, and the second restores it from preferences
		// through appCheck. A user number with nothing stored shows the default nickname label,
		// and an empty one clears the stored number.
		bridge(launch(null), "loginApp", "Kim", "/img/kim.png", "7");
		MainActivity activity = launchWithMenu("7");
		assertEquals("Kim", text(activity, R.id.tvNickName));
		assertEquals("退出", text(activity, R.id.tvLogin));
		assertEquals("7", Preferences.getUserNo(activity));

		bridge(activity, "appCheck", "8");
		assertEquals("昵称", text(activity, R.id.tvNickName));
		assertEquals("8", Preferences.getUserNo(activity));

		bridge(activity, "appCheck", "");
		assertEquals("", Preferences.getUserNo(activity));
	}

	@Test
	public void loginLabelLoadsLoginPageWhenLoggedOut() throws Exception
	{
		MainActivity activity = launch(null);
		openDrawer(activity);
		activity.findViewById(R.id.tvLogin).performClick();
		settle(activity);
		assertEquals("https://www.webshop.example/?menuType=member&mode=login", web(activity).getLastLoadedUrl());
		assertFalse(drawer(activity).isDrawerOpen(Gravity.START));
	}

	@Test
	public void logoutAsksFirstThenResets() throws Exception
	{
		MainActivity activity = launch(null);
		bridge(activity, "loginApp", "Kim", "/img/kim.png", "7");
		openDrawer(activity);

		activity.findViewById(R.id.tvLogin).performClick();
		// The negative answer keeps the user logged in and loads nothing. The positive one resets
		// the labels and picture, loads the logout page and closes the drawer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("退出", text(activity, R.id.tvLogin));
		assertEquals(HttpProtocal.URL_MAIN, web(activity).getLastLoadedUrl());

		activity.findViewById(R.id.tvLogin).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(activity);
		assertEquals("登录", text(activity, R.id.tvLogin));
		assertEquals("昵称", text(activity, R.id.tvNickName));
		ImageView profile = (ImageView) activity.findViewById(R.id.ivProfile);
		assertEquals(R.drawable.img_my, shadowOf(profile.getDrawable()).getCreatedFromResId());
		assertEquals("http://www.webshop.example/?menuType=member&mode=act&act=logout", web(activity).getLastLoadedUrl());
		assertFalse(drawer(activity).isDrawerOpen(Gravity.START));
	}

	@Test
	public void menuFillsTabsAndListAndTabsSwitch() throws Exception
	{
		MainActivity activity = launchWithMenu("7");
		// The default language is cn, and mNo carries the user number passed to appCheck.
		assertTrue(requests.contains("http://www.webshop.example/api/menu.json.php?lang=cn&mNo=7"));
		assertEquals("A", text(activity, R.id.tvCategory));
		assertEquals("B", text(activity, R.id.tvCommunity));
		assertEquals("C", text(activity, R.id.tvMyPage));
		assertEquals(Arrays.asList("A1", "A2"), rows(activity));

		activity.findViewById(R.id.tvCommunity).performClick();
		assertEquals(Arrays.asList("B1", "B2"), rows(activity));
		activity.findViewById(R.id.tvMyPage).performClick();
		// Tab C has no depth-2 entries, so its list is empty.
		assertEquals(Collections.emptyList(), rows(activity));
	}

	@Test
	public void tabBeforeMenuShowsEmptyList()
	{
		MainActivity activity = launch(null);
		activity.findViewById(R.id.tvCategory).performClick();
		assertEquals(Collections.emptyList(), rows(activity));
	}

	@Test
	public void menuRowsExpandAndLoadTheirUrl() throws Exception
	{
		MainActivity activity = launchWithMenu("7");
		openDrawer(activity);
		tap(activity, 0);
		// Group A1 has rows, so the tap only expands it and loads nothing.
		assertEquals(Arrays.asList("A1", "A11", "A111", "A12", "A2"), rows(activity));
		assertEquals(HttpProtocal.URL_MAIN, web(activity).getLastLoadedUrl());

		// Row 1 is now A11, a depth-3 row with its own listener.
		tap(activity, 1);
		settle(activity);
		assertEquals(url("A11"), web(activity).getLastLoadedUrl());
		assertFalse(drawer(activity).isDrawerOpen(Gravity.START));

		activity.findViewById(R.id.tvCommunity).performClick();
		// On tab B, row 1 is B2, a group without rows, so its own listener loads its url.
		tap(activity, 1);
		assertEquals(url("B2"), web(activity).getLastLoadedUrl());
	}

	@Test
	public void rowWithoutUrlLoadsNothing() throws Exception
	{
		MainActivity activity = launch(null);
		openDrawer(activity);
		CategoryDepth1 d1 = new CategoryDepth1();
		d1.cate1 = "1";
		CategoryDepth2 d2 = new CategoryDepth2();
		d2.cate1 = "1";
		d2.cate2 = "1";
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		// Built directly: one group with no rows and a null url, so its view has a listener that
		// does nothing on click.
		ParentLevel adapter = new ParentLevel(activity, webView, drawer(activity), 0, new ArrayList<CategoryDepth1>(Arrays.asList(d1)),
				new ArrayList<CategoryDepth2>(Arrays.asList(d2)), new ArrayList(), new ArrayList());
		adapter.getGroupView(0, false, null, list(activity)).performClick();
		settle(activity);
		assertEquals(HttpProtocal.URL_MAIN, web(activity).getLastLoadedUrl());
		assertTrue(drawer(activity).isDrawerOpen(Gravity.START));
	}

	@Test
	public void badBodyOrFailedRequestKeepsMenu() throws Exception
	{
		MainActivity activity = launchWithMenu("7");
		// A body that is not menu JSON and a 404 both leave the earlier tabs and rows in place.
		for (String body : new String[] { "<html>not found</html>", null })
		{
			menuBody = body;
			bridge(activity, "appCheck", "7");
			awaitMenu();
			assertEquals("A", text(activity, R.id.tvCategory));
			assertEquals(Arrays.asList("A1", "A2"), rows(activity));
		}
	}

	@Test
	public void languageButtonSwitchesLabelsAndMenu() throws Exception
	{
		MainActivity activity = launch(null);
		// Each press switches between the cn and kr labels and refetches the menu in the new
		// language; the login label follows the login state in that language.
		activity.findViewById(R.id.btn_lang).performClick();
		awaitMenu();
		assertEquals("한국어", text(activity, R.id.txt_lang));
		assertEquals("로그인", text(activity, R.id.tvLogin));
		assertEquals("닉네임", text(activity, R.id.tvNickName));
		assertTrue(requests.contains("http://www.webshop.example/api/menu.json.php?lang=kr&mNo="));
		assertEquals("A", text(activity, R.id.tvCategory));

		bridge(activity, "loginApp", "Kim", "/img/kim.png", "7");
		assertEquals("로그아웃", text(activity, R.id.tvLogin));
		activity.findViewById(R.id.btn_lang).performClick();
		awaitMenu();
		assertEquals("中國語", text(activity, R.id.txt_lang));
		assertEquals("退出", text(activity, R.id.tvLogin));
		assertTrue(requests.contains("http://www.webshop.example/api/menu.json.php?lang=cn&mNo="));
	}
}
