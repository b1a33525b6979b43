/*
 * Hosts the site in a full-screen WebView inside a DrawerLayout side menu, and keeps the menu's
 * login, nickname, profile image and language labels in step with the page. onCreate configures
 * the WebView, exposes an AndroidBridge to page JavaScript under the name "awesome", and wires the
 * drawer buttons. The page then calls back through the bridge to open the drawer or report the
 * logged-in user. appCheck and the language button call getMenu, which fetches a menu JSON and
 * refills the four category lists that every ParentLevel adapter shares. Links to other hosts go
 * to an external viewer, and load errors show a dialog that then steps back or reloads the main
 * page.
 */
package com.solvalio.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvalio.Model.ParentLevel;
import com.solvalio.data.CategoryDepth1;
import com.solvalio.data.CategoryDepth2;
import com.solvalio.data.CategoryDepth3;
import com.solvalio.data.CategoryDepth4;
import com.solvalio.dialog.NetworkErrorDialog;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener
{
	//global variable
	private static MainActivity _instance;
		
	//internal variable
	private String mURL = null;
	private WebView mWebView = null;
	private final Handler handler = new Handler();	
	/**
	 * Menu levels 1 to 4, stored flat. getMenu clears and refills these same list objects, and
	 * every ParentLevel built here receives them, so the adapters see each refill.
	 */
	private ArrayList<CategoryDepth1> arrCategoryDepth1 = new ArrayList<CategoryDepth1>();
	private ArrayList<CategoryDepth2> arrCategoryDepth2 = new ArrayList<CategoryDepth2>();
	private ArrayList<CategoryDepth3> arrCategoryDepth3 = new ArrayList<CategoryDepth3>();
	private ArrayList<CategoryDepth4> arrCategoryDepth4 = new ArrayList<CategoryDepth4>();
	private boolean mIsBackKeyPressed = false;

	//ui-control
	private DrawerLayout dlDrawer;
	RelativeLayout menu1, menu2, menu3, menu4, menu5, menu6, menu6_1, menu6_2, menu6_3, menu6_4;
	TextView tvMyPage, tvCategory, tvCommunity, tvLogin, tvNickname, tvLang;
	ImageView ivProfile;
	ImageLoader imageLoader;
	private ExpandableListView expandableListView;
	private FrameLayout flContainer;
	private int _tabPos;

	/**
	 * Set true by loginApp and by appCheck with a user number, and false by the logout
	 * confirmation. It picks the login button text and whether a tap on it logs out or opens the
	 * login page.
	 */
	boolean isLogOn = false;
	
	/**
	 * Starts true. true means Chinese labels and a lang=cn menu request; false means Korean labels
	 * and lang=kr. Only the language button flips it.
	 */
	boolean isCHN = true;
	public boolean bReloadAD = false;
	private int _prevPos = -1;

	public int get_tabPos()
	{
		return this._tabPos;
	}

	public void set_tabPos(int tabPos)
	{
		this._tabPos = tabPos;
	}

	public static MainActivity getInstance()
	{
		return _instance;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The push SDK is given the application context rather than the activity.
		PushManager.getInstance().initialize(this.getApplicationContext());
		// The cookie sync instance must exist before onResume and onPause call
		// CookieSyncManager.getInstance(), which fails if createInstance was never called.
		android.webkit.CookieSyncManager.createInstance(this);
	
		_instance = this;
		
		setContentView(R.layout.activity_drawer_main);

		dlDrawer = (DrawerLayout) findViewById(R.id.dl_activity_main_drawer);
		
		mWebView = (WebView) findViewById(R.id.webView);

		// Null when the launching intent has no "url" extra; that case is handled below.
		mURL = getIntent().getStringExtra("url");

		mWebView.setWebViewClient(new WebClient());
		
		mWebView.setWebChromeClient(new ChromeClient(this,mWebView));			

		//remove scrollbars
		mWebView.setVerticalScrollBarEnabled(false); 
		mWebView.setHorizontalScrollBarEnabled(false); 

		//set web settings
		WebSettings set = mWebView.getSettings();
		set.setBuiltInZoomControls(true);
		set.setDisplayZoomControls(false);
		set.setSupportZoom(true);		
		set.setJavaScriptEnabled(true);

		//different case depending on the api level
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
		{
			// Hardware layer from KitKat up, software layer on older API levels.
			mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		else 
		{
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		//don't use cache of the system
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);

		//load plugins on demand
		set.setPluginState(WebSettings.PluginState.ON_DEMAND);
		
		//no multiple windows
		set.setSupportMultipleWindows(false);
		
		//allow web js to open a new window
		set.setJavaScriptCanOpenWindowsAutomatically(true);

		//enable DOM storage(html5 storage)
		set.setDomStorageEnabled(true);
				
		//save auto fill info		
		set.setSaveFormData(true);
				
		//set viewport(important part for the webview view port. this is same way in desktop browser)
		set.setUseWideViewPort(true);

		//interface for js
		mWebView.addJavascriptInterface(new AndroidBridge(),"awesome");
		
		// Only an http or https URL on one of the two site hosts is kept from the intent. A
		// missing URL or any other URL falls back to the main page.
		if (mURL == null || !isSiteUrl(mURL)) 
		{
			mURL = HttpProtocal.URL_MAIN;
		}
		
		mWebView.loadUrl(mURL);				

		imageLoader = ImageLoader.getInstance();
		// Must be initialised before the bridge callbacks call displayImage on it.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

		tvCategory = (TextView) findViewById(R.id.tvCategory);
		tvCategory.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Rebuilding the adapter with index 0 pairs this button with level-1 item 0, whose
				// name getMenu writes on this button. The other two buttons use 1 and 2 the same
				// way.
				expandableListView.setAdapter(new ParentLevel(MainActivity.this, mWebView, dlDrawer, 0, arrCategoryDepth1, arrCategoryDepth2, arrCategoryDepth3, arrCategoryDepth4));
				expandableListView.deferNotifyDataSetChanged();
			}
		});
		tvCommunity = (TextView) findViewById(R.id.tvCommunity);
		tvCommunity.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				expandableListView.setAdapter(new ParentLevel(MainActivity.this, mWebView, dlDrawer, 1, arrCategoryDepth1, arrCategoryDepth2, arrCategoryDepth3, arrCategoryDepth4));
				expandableListView.deferNotifyDataSetChanged();
			}
		});
		tvMyPage = (TextView) findViewById(R.id.tvMyPage);
		tvMyPage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				expandableListView.setAdapter(new ParentLevel(MainActivity.this, mWebView, dlDrawer, 2, arrCategoryDepth1, arrCategoryDepth2, arrCategoryDepth3, arrCategoryDepth4));
				expandableListView.deferNotifyDataSetChanged();
			}
		});
		tvLogin = (TextView) findViewById(R.id.tvLogin);
		// isCHN is still its initial true here, so the drawer always opens with Chinese labels.
		if(isCHN)
			tvLogin.setText("登录");
		else
			tvLogin.setText("로그인");
		tvLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When logged in, a tap asks for confirmation and then logs out. Otherwise it
				// loads the login page and closes the drawer.
				if (isLogOn)
				{
					AlertDialog.Builder alert_confirm = new AlertDialog.Builder(
							MainActivity.this);
					alert_confirm
							.setMessage("로그아웃 하시겠습니까?")
							.setCancelable(false)
							.setPositiveButton("확인",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Local state and labels are reset to the logged-out
											// defaults before the logout page is loaded.
											isLogOn = false;
											if(isCHN)
											{
												tvLogin.setText("登录");
												tvNickname.setText("昵称");
											}
											else
											{
												tvLogin.setText("로그인");
												tvNickname.setText("닉네임");
											}
											ivProfile.setImageResource(R.drawable.img_my);
											mWebView.loadUrl("http://www.webshop.example/?menuType=member&mode=act&act=logout");
											dlDrawer.closeDrawer(Gravity.LEFT);
										}
									}).setNegativeButton("취소", null);
					AlertDialog alert = alert_confirm.create();
					alert.show();
				}
				else
				{
					mWebView.loadUrl("https://www.webshop.example/?menuType=member&mode=login");
					dlDrawer.closeDrawer(Gravity.LEFT);
				}
			}
		});

		// Looked up after the login listener above is installed. That listener only reads
		// tvNickname on a click, which comes after onCreate returns.
		tvNickname = (TextView) findViewById(R.id.tvNickName);
		if(isCHN)
			tvNickname.setText("昵称");
		else
			tvNickname.setText("닉네임");
		ivProfile = (ImageView) findViewById(R.id.ivProfile);
		tvLang = (TextView) findViewById(R.id.txt_lang);

		LinearLayout btnLanguage = (LinearLayout) findViewById(R.id.btn_lang);
		btnLanguage.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// tvLang shows the language being switched to. Example: while Chinese is active, a
				// tap shows the Korean name and sets isCHN false. The nickname is only relabelled
				// while it still holds the other language's placeholder, so a real nickname is
				// kept. getMenu then refetches the menu in the new language.
				if (isCHN)
				{
					tvLang.setText("한국어");

					if (tvNickname.getText().toString().equals("昵称"))
						tvNickname.setText("닉네임");

					if(isLogOn)
						tvLogin.setText("로그아웃");
					else
						tvLogin.setText("로그인");

					isCHN = false;
					getMenu();
				}
				else
				{
					tvLang.setText("中國語");

					if (tvNickname.getText().toString().equals("닉네임"))
						tvNickname.setText("昵称");

					if(isLogOn)
						tvLogin.setText("退出");
					else
						tvLogin.setText("登录");

					isCHN = true;
					getMenu();

				}
			}
		});

		// Found last, but it is only read by click listeners and getMenu's handler, which all run
		// after onCreate.
		expandableListView = (ExpandableListView) findViewById(R.id.mainList);
	}

	/**
	 * Accepts only http or https URLs whose host matches, ignoring case, the host of
	 * HttpProtocal.URL_MAIN or HttpProtocal.URL. Example: a mailto link has no host and returns
	 * false, and an ftp link fails the scheme check.
	 */
	private static boolean isSiteUrl(String url)
	{
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null)
			return false;
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
			return false;
		return host.equalsIgnoreCase(Uri.parse(HttpProtocal.URL_MAIN).getHost())
				|| host.equalsIgnoreCase(Uri.parse(HttpProtocal.URL).getHost());
	}

	private class WebClient extends WebViewClient
	{
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	        // Any other destination is handed to an external ACTION_VIEW activity. Returning true
	        // stops the WebView from loading it itself.
	        if (!isSiteUrl(url))
	        {
	            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	            return true;
	        }
	        // For site URLs, the default result lets the WebView load the page in place.
	        return super.shouldOverrideUrlLoading(view, url);
	    }

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	        super.onPageStarted(view, url, favicon);
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url)
	    {	    	
	        super.onPageFinished(view, url);
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// After the user dismisses the error dialog, the WebView goes back one page if it has
        	// history, or else reloads the main page.
        	NetworkErrorDialog dialog = new NetworkErrorDialog(MainActivity.this);
   
	    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	    	{

				@Override
				public void onDismiss(DialogInterface dg)
				{
					if(mWebView.canGoBack())
	        		{
	        			mWebView.goBack();
	        		}
	        		else
	        		{
	        			mWebView.loadUrl(HttpProtocal.URL_MAIN);
	        		}
				}
	    	});
	    	
	    	dialog.show();
	        super.onReceivedError(view, errorCode, description, failingUrl);
	    }
	}
	
	private class AndroidBridge
	{
		@JavascriptInterface
		public void openMenu()
		{
			// JavaScript interface methods are called off the UI thread, so the drawer is only
			// touched inside runOnUiThread.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Opens the drawer only when it is closed, so repeated calls from the
							// page have no further effect.
							if (!dlDrawer.isDrawerOpen(Gravity.START))
							{
								dlDrawer.openDrawer(Gravity.START);
							}
						}
					});
				}
			}).start();
		}

		@JavascriptInterface
		public void loginApp(final String strNick, final String strImageUrl, final String strUserNo)
		{
			// handler was created during activity construction on the main thread, so posted work
			// runs there and may touch views.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{					
					// Stored as [nickname, imageUrl] under the user number. appCheck reads this
					// list back and treats it as valid only when it has exactly two entries.
					ArrayList<String> arr = new ArrayList<String>();
					arr.add(strNick);
					arr.add(strImageUrl);
					
					Preferences.setUserInfo(MainActivity.this, strUserNo, arr);
				    tvNickname.setText(strNick);
				    // The page passes a relative image path, which is prefixed with
				    // HttpProtocal.URL.
				    imageLoader.displayImage(HttpProtocal.URL+strImageUrl,ivProfile);
				    if(isCHN)
				    	tvLogin.setText("退出");
				    else
				    	tvLogin.setText("로그아웃");
				    isLogOn = true;
				}
			});
		}
		
		@JavascriptInterface
		public void appCheck(final String strUserNo)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Log.d("DK","USER NO = "+strUserNo);
					// A null or empty user number is treated as logged out and stored as an empty
					// string.
					if (strUserNo != null && !strUserNo.equals(""))
					{
						isLogOn = true;
						if (isCHN)
							tvLogin.setText("退出");
						else
							tvLogin.setText("로그아웃");

						Preferences.setUserNo(MainActivity.this, strUserNo);
						
						ArrayList<String> arr = Preferences.getUserInfo(MainActivity.this, strUserNo);
						
						// Without both stored entries, the default profile image and the
						// placeholder nickname are shown.
						if(arr.size() == 2)
						{
							tvNickname.setText(arr.get(0));
							imageLoader.displayImage(HttpProtocal.URL + arr.get(1), ivProfile);
						}
						else
						{
							ivProfile.setImageResource(R.drawable.img_my);
							if (isCHN)
								tvNickname.setText("昵称");
							else
								tvNickname.setText("닉네임");
						}
					}
					else
					{
						Preferences.setUserNo(MainActivity.this, "");
					}

					// Runs in both branches, so the menu is fetched with whatever user number was
					// just stored.
					getMenu();
				}
			});
		}
	}
	
	private void getMenu()
	{
		// The request selects the language with lang=cn or lang=kr and adds the stored user number
		// as mNo.
		HttpProtocal hp = new HttpProtocal(this);

		if (isCHN)
			hp.getJSON("http://www.webshop.example/api/menu.json.php?lang=cn&mNo="+Preferences.getUserNo(this));
		else
			hp.getJSON("http://www.webshop.example/api/menu.json.php?lang=kr&mNo="+Preferences.getUserNo(this));

		hp.setResultHandler(new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					// Expects an outer array whose elements 0 to 3 are arrays of level-1 to
					// level-4 items. Each item repeats its parent keys, for example {cate1, cate2,
					// name, url} at level 2. Elements past index 3 are ignored by the switch.
					JSONArray jsonArray = new JSONArray(msg.obj.toString());

					// The lists are cleared only after the outer array parses. If an item then
					// lacks a key, getString throws, the lists stay partly filled, and the adapter
					// is not rebuilt.
					arrCategoryDepth1.clear();
					arrCategoryDepth2.clear();
					arrCategoryDepth3.clear();
					arrCategoryDepth4.clear();
					
					for(int i=0; i<jsonArray.length(); i++)
					{
						JSONObject arrCate1;
						JSONObject arrCate2;
						JSONObject arrCate3;
						JSONObject arrCate4;
						CategoryDepth1 categoryDepth1;
						CategoryDepth2 categoryDepth2;
						CategoryDepth3 categoryDepth3;
						CategoryDepth4 categoryDepth4;
						JSONArray arrDepth1;
						JSONArray arrDepth2;
						JSONArray arrDepth3;
						JSONArray arrDepth4;
						
						switch (i)
						{
							case 0:
								arrDepth1 = jsonArray.getJSONArray(i);

								for(int j=0; j<arrDepth1.length(); j++)
								{
									arrCate1 = arrDepth1.getJSONObject(j);
									categoryDepth1 = new CategoryDepth1();
									categoryDepth1.cate1 = arrCate1.getString("cate1");
									categoryDepth1.name = arrCate1.getString("name");
									categoryDepth1.url = arrCate1.getString("url");
									arrCategoryDepth1.add(categoryDepth1);
								}
								break;
							case 1:
								arrDepth2 = jsonArray.getJSONArray(i);

								for(int j=0; j<arrDepth2.length(); j++)
								{
									arrCate2 = arrDepth2.getJSONObject(j);
									categoryDepth2 = new CategoryDepth2();
									categoryDepth2.cate1 = arrCate2.getString("cate1");
									categoryDepth2.cate2 = arrCate2.getString("cate2");
									categoryDepth2.name = arrCate2.getString("name");
									categoryDepth2.url = arrCate2.getString("url");
									arrCategoryDepth2.add(categoryDepth2);
								}
								break;
							case 2:
								arrDepth3 = jsonArray.getJSONArray(i);

								for(int j=0; j<arrDepth3.length(); j++)
								{
									arrCate3 = arrDepth3.getJSONObject(j);
									categoryDepth3 = new CategoryDepth3();
									categoryDepth3.cate1 = arrCate3.getString("cate1");
									categoryDepth3.cate2 = arrCate3.getString("cate2");
									categoryDepth3.cate3 = arrCate3.getString("cate3");
									categoryDepth3.name = arrCate3.getString("name");
									categoryDepth3.url = arrCate3.getString("url");
									arrCategoryDepth3.add(categoryDepth3);
								}
								break;
							case 3:
								arrDepth4 = jsonArray.getJSONArray(i);

								for(int j=0; j<arrDepth4.length(); j++)
								{
									arrCate4 = arrDepth4.getJSONObject(j);
									categoryDepth4 = new CategoryDepth4();
									categoryDepth4.cate1 = arrCate4.getString("cate1");
									categoryDepth4.cate2 = arrCate4.getString("cate2");
									categoryDepth4.cate3 = arrCate4.getString("cate3");
									categoryDepth4.cate4 = arrCate4.getString("cate4");
									categoryDepth4.name = arrCate4.getString("name");
									categoryDepth4.url = arrCate4.getString("url");
									arrCategoryDepth4.add(categoryDepth4);
								}
								break;
						}
					}

					// The first three level-1 names relabel the three buttons in order. Example:
					// with two level-1 items, the category and community buttons are relabelled
					// and the my-page button keeps its text.
					if(arrCategoryDepth1.size()>0)
					{
						if(arrCategoryDepth1.size()>=1)
							tvCategory.setText(arrCategoryDepth1.get(0).name);
						if(arrCategoryDepth1.size()>=2)
							tvCommunity.setText(arrCategoryDepth1.get(1).name);
						if(arrCategoryDepth1.size()>=3)
							tvMyPage.setText(arrCategoryDepth1.get(2).name);
					}
					
					// The refreshed menu always opens on index 0, the first button's group.
					expandableListView.setAdapter(new ParentLevel(MainActivity.this, mWebView, dlDrawer, 0, arrCategoryDepth1, arrCategoryDepth2, arrCategoryDepth3, arrCategoryDepth4));
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{	
		// The back key closes an open drawer first, then steps back through WebView history, and
		// finally asks before finishing. It is consumed in every case, while other keys return
		// false.
		if( event.getAction() == KeyEvent.ACTION_DOWN )
		{
			switch( keyCode )
			{
				case KeyEvent.KEYCODE_BACK:
					if(mIsBackKeyPressed == false)
					{
						if (dlDrawer.isDrawerOpen(Gravity.START))
							dlDrawer.closeDrawer(Gravity.LEFT);
						else
						{
							if(mWebView.canGoBack())
							{
								mWebView.goBack();
							}
							else
							{
								AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
								alert_confirm.setMessage(isCHN?"要结束APP吗?":"종료 하시겠습니까?").setCancelable(false).setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										}).setNegativeButton("Cancel", null);
								AlertDialog alert = alert_confirm.create();
								alert.show();
							}
						}
					}
					else
					{
						finish();
					}
					return true;
			}
		}

		return false;
	}

	@Override
	public void onClick(View v)
	{
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    // Cookies are synced only while the activity is in the foreground, matching the stopSync
	    // in onPause.
	    android.webkit.CookieSyncManager.getInstance().startSync(); 
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	    android.webkit.CookieSyncManager.getInstance().stopSync();
	}	
}
