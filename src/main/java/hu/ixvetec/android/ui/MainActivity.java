/*
 * Hosts the main screen: a swipeable tab pager of content fragments, with a settings menu that
 * slides in from the right. It also routes incoming intents (push payloads, deep-link URIs, tab
 * and logo extras) either to a tab or to another activity. onCreate sets the tab indices, builds
 * the menu and pager, then consumes the launch intent's extras; onResume passes any pending URI to
 * startPendingPage. Every page change goes through selectedPageChanged, which updates
 * mCurrentTitle (read by the ad tracking) and switches the header style. Static fields such as
 * uri, mainActivity, sActivity and sWebViews share state with other classes, and several launches
 * go through launchHandler so that they run after the current call returns.
 */
package hu.ixvetec.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import com.ijsbrandslob.appirater.Appirater;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.welvelin.pushwize.client.android.Pushwize;
import com.welvelin.pushwize.client.android.PushwizeInboxItem;
import com.welvelin.pushwize.client.android.PushwizeInboxManagerListener;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.VideoEnabledWebChromeClient;
import hu.ixvetec.android.data.AdverticumAPI;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.AppSharedPref;
import hu.ixvetec.android.data.BreakingManager;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentManager;
import hu.ixvetec.android.data.HVG360Manager;
import hu.ixvetec.android.data.PushSettings;
import hu.ixvetec.android.data.Settings;
import hu.ixvetec.android.data.StatisticsManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends BaseActivity{
	
	/**
	 * Upper-cased title of the selected tab; trackAdvertisementsOnCurrentFragment compares it
	 * case-insensitively to decide which fragment reports its ads.
	 */
	private String mCurrentTitle;
	
	SectionsPagerAdapter mSectionsPagerAdapter;
	
	private SettingsView mSettingsView;
	private HVG360Fragment mHVG360Fragment;
	private WeeklyFragment mWeeklyFragment;
	private FrissFragment frissFragment;
	private VideoFragment videoFragment;
	private CimlapFragment cimlapFragment;
	private BookmarkFragment bookmarkFragment = null;
	private WebWidgetFragment webWidgetFragment;

	ViewPager mViewPager;
	
	/**
	 * These are static and rewritten in onCreate when a tab widget exists, because the web widget
	 * then takes position 1 and shifts the later tabs by one: 6/5/1 become 7/6/2.
	 */
	private static int HVG360_TAB_INDEX = 6;
	private static int HETILAP_TAB_INDEX = 5;
	private static int FRISS_TAB_INDEX = 1;
	
	/**
	 * Day offset for the fresh-news tab, queued by a deep link before that fragment exists;
	 * getItem applies it once and then resets it to 0.
	 */
	public int frissFragmentInitialDay = 0;
	
    /**
     * Pending deep link shared across instances; startPendingPage falls back to the intent data
     * and clears both once a route is handled.
     */
    public static Uri uri;
    public VideoEnabledWebChromeClient videoEnabledWebChromeClient;
    public static MainActivity mainActivity;
	/**
	 * Pager position of the web widget tab when Settings.hasTabWidget() is true; positions after
	 * it map to the fragment case one lower.
	 */
	private static final int WEB_WIDGET_TAB_INDEX = 1;

	private SlidingMenu slidingMenu;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		setContentView(R.layout.activity_main);
		
		String token = AppSharedPref.getInstance().getAccessToken();
		Bundle bundle = new Bundle();
		// An empty or missing access token is reported as a guest session.
		if(TextUtils.isEmpty(token)){
			bundle.putString("login_status", "guest");
		}else{
			bundle.putString("login_status", "logged_in");
		}
		StatisticsManager.sendEvent(MainActivity.this, "user_data", bundle);
		
		// This must run before initializeViewPager, which reads HVG360_TAB_INDEX and
		// FRISS_TAB_INDEX to pick the start page.
		if (Settings.hasTabWidget()) {
			HVG360_TAB_INDEX = 7;
			HETILAP_TAB_INDEX = 6;
			FRISS_TAB_INDEX = 2;
		}
		
		Functions.setCookies(AppSharedPref.getInstance().getAccessToken());
		
		intializePushSettings();

		// trackCustomTrackingURL reads sActivity to create its WebViews on this activity's UI
		// thread.
		sActivity = this;
		slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        // With TOUCHMODE_NONE the menu cannot be opened by a swipe, so horizontal swipes reach the
        // pager and the menu opens only through nav_btn_menu.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setShadowDrawable(R.drawable.slide_menu_shadow);
        slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow);
        mSettingsView = new SettingsView(this);
        slidingMenu.setMenu(mSettingsView);
        findViewById(R.id.nav_btn_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				StatisticsManager.sendEvent(MainActivity.this, "MenuOpen", "");
				
				slidingMenu.showMenu(true);
			}
		});
        
        initializeViewPager();
        
        // The fullscreen zone is shown once and then cleared, so it does not appear again on the
        // next onCreate.
        AdverticumAPI.Zone zone = HVGApplication.fullscreenZone;
        if (zone != null) {
        	FullscreenOverlayDialog.showFragment(this, zone);
        	HVGApplication.fullscreenZone = null;
        }
        
        if (uri == null)
        {
			getIntent().getData();
			uri = null;
        }
		
		new Appirater(this).appLaunched(true);

	    downloadPushwizeInbox();
		
		// Push extras are handled first. Each tab extra is removed after use, so reading the same
		// intent again does not repeat the jump.
		startPushArticle(getIntent());
		
		Intent intent = getIntent();
	    if (intent.getBooleanExtra("HETILAP", false)) {
	    	intent.removeExtra("HETILAP");
	    	scrollToPage(HETILAP_TAB_INDEX);
	    }
	    else if (intent.getBooleanExtra("CIMLAPHVG360", false)) {
	    	intent.removeExtra("CIMLAPHVG360");
	    	scrollToPage(HVG360_TAB_INDEX);
	    }
	    else if (intent.getBooleanExtra("LOGO_CLICK", false)) {
	    	// FROM_HVG360_HEADER is read before both extras are removed; without it a logo click
	    	// goes to tab 0.
	    	boolean fromHvg360Header = intent.getBooleanExtra("FROM_HVG360_HEADER", false);
	    	intent.removeExtra("LOGO_CLICK");
	    	intent.removeExtra("FROM_HVG360_HEADER");
	    	if (fromHvg360Header) {
	    		scrollToPage(HVG360_TAB_INDEX);
	    	}
	    	else {
	    		scrollToPage(0);
	    	}
	    }
	    
	    HVG360Manager.checkUserPush();
	    
	    if (DeveloperActivity.settingsError) {
	    	// The developer dialog appears only when a settings error was flagged and the settings
	    	// URL differs from the default http_api + "/Settings.json".
	    	if (!(HVGApplication.getStaticApplicationContext().getString(R.string.http_api) + "/Settings.json").equals(Settings.getSettingsUrl())) {
	    		SettingsFeedback.showDeveloperDialog(this, true);
	    	}
	    }
	    
		// POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
		// devices skip the request. When a rationale is due, the request simply continues without
		// showing one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        Dexter.withContext(this)
	                .withPermissions(
	                        "android.permission.POST_NOTIFICATIONS"
	                ).withListener(new MultiplePermissionsListener() {
	            @Override
	            public void onPermissionsChecked(MultiplePermissionsReport report) {
	            	report.areAllPermissionsGranted();
	            }

	            @Override
	            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
	            	token.continuePermissionRequest();
	            }
	        })
	                .onSameThread()
	                .check();
		}

	}

	/**
	 * Wraps the sections adapter in InfinitePagerAdapter, so the pager reports virtual positions
	 * that callers turn into real ones with getRealPosition. The start tab comes from the
	 * "settings" preferences.
	 */
	private void initializeViewPager() {
        
        PagerTabStrip tabStrip = (PagerTabStrip)findViewById(R.id.pager_tab_strip);
        tabStrip.setTabIndicatorColor(getResources().getColor(R.color.hvg_orange));
        
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new InfinitePagerAdapter(mSectionsPagerAdapter, getSupportFragmentManager()));
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
        	mViewPager.setPadding(0, Functions.getDip(this, 48), 0, 0);
        }
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
		        selectedPageChanged(position);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {				
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {			
			}
		});
        
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
        // Choosing the start tab: 0 opens the HVG360 tab, 1 the first tab and 2 the fresh-news
        // tab. If "cimlaplist" is missing, the older boolean "cimlap" decides (true gives 2, false
        // gives 1). Any other value leaves the pager at its default with mCurrentTitle null.
        int cimlaplist = preferences.getInt("cimlaplist", preferences.getBoolean("cimlap", false) ? 2 : 1);
        if(cimlaplist == 0){
        	mViewPager.setCurrentItem(HVG360_TAB_INDEX);
        	mCurrentTitle = mSectionsPagerAdapter.getPageTitle(HVG360_TAB_INDEX).toString();
        }else if(cimlaplist == 1){
        	mViewPager.setCurrentItem(0);
        	mCurrentTitle = mSectionsPagerAdapter.getPageTitle(0).toString();
        }else if(cimlaplist == 2){
        	mViewPager.setCurrentItem(FRISS_TAB_INDEX);
        	mCurrentTitle = mSectionsPagerAdapter.getPageTitle(FRISS_TAB_INDEX).toString();
        }      
    }
	
	/**
	 * Only the fragment whose tab title equals mCurrentTitle reports ads, and only while it is
	 * added. Each title is a literal string, except HVG360's, which comes from a resource.
	 */
	private void trackAdvertisementsOnCurrentFragment() {
		if(mViewPager != null) {
			if(cimlapFragment != null && cimlapFragment.isAdded()) {
				if(mCurrentTitle != null && mCurrentTitle.equalsIgnoreCase("CÍMLAP")) {
					cimlapFragment.trackAdvertisements();
				}
			}
		}
		
		if(mViewPager != null) {
			if(mHVG360Fragment != null && mHVG360Fragment.isAdded()) {
				if(mCurrentTitle != null && mCurrentTitle.equalsIgnoreCase(getString(R.string.hvg360_title))) {
					mHVG360Fragment.trackAdvertisements();
				}
			}
		}
		
		if(mViewPager != null) {
			if(mWeeklyFragment != null && mWeeklyFragment.isAdded()) {
				if(mCurrentTitle != null && mCurrentTitle.equalsIgnoreCase("hetilap")) {
					mWeeklyFragment.trackAdvertisements();
				}
			}
		}
		
		if(mViewPager != null) {
			if(videoFragment != null && videoFragment.isAdded()) {
				if(mCurrentTitle != null && mCurrentTitle.equalsIgnoreCase("videók")) {
					videoFragment.trackAdvertisements();
				}
			}
		}
	}
	
	protected void selectedPageChanged(int position) {
		PagerTabStrip tabStrip = (PagerTabStrip)findViewById(R.id.pager_tab_strip);

        // Positions from the listener are virtual; every later lookup, from titles to fragments,
        // uses the real index.
        final int realPosition = ((InfinitePagerAdapter) mViewPager.getAdapter()).getRealPosition(position);
		
		StatisticsManager.sendPageName(this, mSectionsPagerAdapter.getPageTitle(realPosition).toString());

		 mCurrentTitle = mSectionsPagerAdapter.getPageTitle(realPosition).toString();
		 trackAdvertisementsOnCurrentFragment();
		
		if (realPosition == 1) {
			if(frissFragment instanceof FrissFragment){
				frissFragment.setShowing(true);
			}
		}else {
			if(frissFragment instanceof FrissFragment){
				frissFragment.setShowing(false);
			}
		}
	        
		// Font settings are turned off for real positions 3, 4, 6 and 7 and on for all others.
		setFontSettingsEnabled(!(realPosition == 3 || realPosition == 4 || realPosition == 6 || realPosition == 7));
	    boolean hasTabWidget = Settings.hasTabWidget();
		if (hasTabWidget) {
			StatisticsManager.sendEvent(this, "OpenHeaderTab", getResources().getStringArray(R.array.titles_hvg360_widget)[realPosition].toUpperCase());
		}
		else {
			StatisticsManager.sendEvent(this, "OpenHeaderTab", getResources().getStringArray(R.array.titles_hvg360)[realPosition].toUpperCase());
		}

		// Makes the widget layout comparable with the plain one. With a widget, real 7 becomes 6
		// (HVG360) and real 6 becomes 5 (weekly); without one, positions are used unchanged.
		// Mapped 5 and 6 get the green indicator and the HVG360 header. The header is only
		// switched when its current state differs.
		int realPositionPointer = hasTabWidget && realPosition > WEB_WIDGET_TAB_INDEX ? realPosition - 1 : realPosition;
		if (hasTabWidget && realPosition == WEB_WIDGET_TAB_INDEX) {
			if (webWidgetFragment != null) {
				webWidgetFragment.refresh();
			}
		}
		if(realPositionPointer == 6 || realPositionPointer == 5) {
			tabStrip.setTabIndicatorColor(getResources().getColor(R.color.hvg_green));
			if (!mHVG360Header) {
				setHeaderToHVG360(true);
			}
		} else {
			tabStrip.setTabIndicatorColor(getResources().getColor(R.color.hvg_orange));
			if (mHVG360Header) {
				setHeaderToHVG(true);
			}
		}
	}
	
	/**
	 * Only creates an anonymous PushSettings. Its settingsRefreshed callback sends one "Push"
	 * event per enabled setting unless the activity is finishing, and any exception there is
	 * swallowed.
	 */
	private void intializePushSettings() {
		new PushSettings(){
			@Override
			public void settingsRefreshed() {
				try {
					if(!MainActivity.this.isFinishing()){
						List<Setting> settings = getSettings();
						for (Setting setting : settings) {
							// value is checked for null before it is unboxed, so unset settings
							// are skipped instead of throwing.
							if(setting.value != null && setting.value){
								StatisticsManager.sendEvent(MainActivity.this, "Push", setting.name);
							}
						}
					}
				} catch (Exception e) {
				}
			}
			@Override
			public void notRegistered(){}
			@Override
			public void settingsError(){}
		};
	}

	/**
	 * For a logo click, the flags are copied into the original intent and the activity restarts
	 * with it, so onCreate performs the scroll. HETILAP and CIMLAPHVG360 intents restart with the
	 * new intent. Anything else is treated as a push and handled in place.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if (intent.getBooleanExtra("LOGO_CLICK", false)) {
			Intent i = getIntent();
			i.putExtra("LOGO_CLICK", intent.getBooleanExtra("LOGO_CLICK", false));
	    	i.putExtra("FROM_HVG360_HEADER", intent.getBooleanExtra("FROM_HVG360_HEADER", false));
	    	
	    	finish();
	    	startActivity(i);
		}
		else if (intent.getBooleanExtra("HETILAP", false)) {
			finish();
			startActivity(intent);
		}
		else if (intent.getBooleanExtra("CIMLAPHVG360", false)) {
			finish();
			startActivity(intent);
		}
		else {
			startPushArticle(intent);
		}
	}
	
	/**
	 * Installs HVGPushwizeInboxManagerListener only if it is not already the listener, then starts
	 * an inbox download. Any exception is only printed.
	 */
	public static void downloadPushwizeInbox() {
		try {
			Pushwize pushwize = Pushwize.getInstance(HVGApplication.getStaticApplicationContext());

		    Log.e("Application", "PUSHWIZE_RegistrationId:" + pushwize.getRegistrationId());

		    if (!(pushwize.getInboxManager().getInboxManagerListener() instanceof HVGPushwizeInboxManagerListener)) {
		        pushwize.getInboxManager().setInboxManagerListener(HVGPushwizeInboxManagerListener.class);
		    }

		    pushwize.getInboxManager().downloadInbox();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Logs the new and the full inbox items, saves the full count under "push" in the "gcm"
	  * preferences, then asks the current activity to refresh its badge. A failure there, such as
	  * no current activity, is ignored. Unlike newInboxItems, inboxItems is used without a null
	  * check.
	  */
	 public static class HVGPushwizeInboxManagerListener implements PushwizeInboxManagerListener {

	     @Override
	     public void onInboxItemsUpdated(Context context, List<PushwizeInboxItem> newInboxItems, List<PushwizeInboxItem> inboxItems) {
	         
	    	 if (newInboxItems != null) {
	    		 Log.e("Application", "Pushwize_newInbox:" + newInboxItems.size());
	    		 
	    		 for (PushwizeInboxItem item : newInboxItems) {
	    			 Log.e("Application", "Pushwize_newInboxTitle:" + item.getTitle());
	    			 Log.e("Application", "Pushwize_newInboxIsPopup:" + item.isPopup());
	    			 Log.e("Application", "Pushwize_newInboxIsRetain:" + item.isRetain());
	    		 }
	    	 }
	    	 
	    	 Log.e("Application", "Pushwize_allInbox:" + inboxItems.size());
    		 
    		 for (PushwizeInboxItem item : inboxItems) {
    			 Log.e("Application", "Pushwize_inboxRequestId:" + item.getRequestId());
    			 Log.e("Application", "Pushwize_inboxTitle:" + item.getTitle());
    			 Log.e("Application", "Pushwize_inboxIsPopup:" + item.isPopup());
    			 Log.e("Application", "Pushwize_inboxIsRetain:" + item.isRetain());
    		 }
    		 
    		 SharedPreferences gcm = HVGApplication.getStaticApplicationContext().getSharedPreferences("gcm", MODE_PRIVATE);
    		 SharedPreferences.Editor edit = gcm.edit();
    		 edit.putInt("push", inboxItems.size());
    		 edit.apply();
    		 
    		 try {
    			 HVGApplication.currentActivity.refreshBadge();
 			} catch (Exception e) {
 			}
	     }

	     @Override
	     public void onError(Context context, Throwable throwable) {
	         
	     }
	 }

	/**
	 * index goes straight to the pager, so it is a pager position, not a real one translated by
	 * InfinitePagerAdapter.
	 */
	public void scrollToPage(int index) {
		mViewPager.setCurrentItem(index, true);
	}
	
	public void scrollToPage(int index, boolean smoothScroll) {
		mViewPager.setCurrentItem(index, smoothScroll);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public void onBackPressed() {
		// An open menu is closed first. Otherwise the video client gets the first chance to
		// consume Back, and the default runs when it returns false or is absent.
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.toggle(true);
		} else {
			if (videoEnabledWebChromeClient == null) {
				super.onBackPressed();
			} else if (!videoEnabledWebChromeClient.onBackPressed()) {
				super.onBackPressed();
			}
		}
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// HVGApplication.mainActivity refers to this activity only between onStart and onStop.
		HVGApplication.mainActivity = this;
	}
	
	@Override
	protected void onStop() {
		HVGApplication.mainActivity = null;
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.toggle(false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Marks the fresh-news fragment visible again when returning to real position 1.
		int realPosition = ((InfinitePagerAdapter) mViewPager.getAdapter()).getRealPosition(mViewPager.getCurrentItem());
		if (realPosition == 1) {
			if(frissFragment instanceof FrissFragment){
				frissFragment.setShowing(true);
			}
		}
		
		// Runs on every resume, so a URI stays pending until one of the routes clears it.
		startPendingPage();
		
		//Azé visszatérés után lehet szükség frissíteni a mentések állapotán
		if(frissFragment instanceof FrissFragment) {
			frissFragment.refreshBookmarkedState();
		}
		//Azé visszatérés után lehet szükség eltávolitani a _nem_ mentet cikkeket
		if(bookmarkFragment instanceof BookmarkFragment) {
			bookmarkFragment.removeUnbookmarked();
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Ads are tracked again after the resume finishes, for the tab that is already showing.
		trackAdvertisementsOnCurrentFragment();
	}

	/**
	 * Handles two kinds of intent. A "fromKulcs" intent with a non-empty token stores that token
	 * as the access token and logs a login. Otherwise a non-empty entityId is removed from the
	 * intent, so it is not processed twice, and then opens either the HVG360 tab or a downloaded
	 * article.
	 */
	private void startPushArticle(Intent intent) {
		if (intent != null) {
			if (intent.getBooleanExtra("fromKulcs", false)) {
				String token = intent.getStringExtra("token");
				if (!TextUtils.isEmpty(token)) {
					AppSharedPref.getInstance().setAccessToken(token);
					Bundle bundle = new Bundle();
					bundle.putString("login_status", "logged_in");
					StatisticsManager.sendEvent(mainActivity, "user_data", bundle);
				}
			}
			else {
				String entityId = intent.getStringExtra("entityId");
				if (!TextUtils.isEmpty(entityId)) {
					intent.removeExtra("entityId");
					if (entityId.equals(ApiManager.hvg360PushFreshEntityId)) {
						// The HVG360 push restarts MainActivity with CIMLAPHVG360, which onCreate
						// or onNewIntent turns into a scroll to HVG360_TAB_INDEX.
						Intent hvg360Intent = new Intent(this, MainActivity.class);
						hvg360Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						hvg360Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						hvg360Intent.putExtra("CIMLAPHVG360", true);
						startActivity(hvg360Intent);
					}
					else {
						DownloadPushArticle task = new DownloadPushArticle();
						task.entityId = entityId;
						// The "%@" placeholder in articleUrl is replaced by the id: a template
						// ending "/%@" with id "123" gives ".../123".
						task.execute(new String[]{ApiManager.articleUrl.replace("%@", entityId)});
					}
				}
			}
		}
	}

	/**
	 * getItem turns a pager position into a fragment case. With a widget, position 1 becomes case
	 * 20 (web widget), 3 becomes case 2 (video) and 7 becomes case 6 (HVG360). The created
	 * fragments are kept in activity fields so the activity can reach them. Count and titles come
	 * from the same string array as the analytics events.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment result = null;
			if (Settings.hasTabWidget()) {
				if (position == WEB_WIDGET_TAB_INDEX) {
					position = 20;
				}
				else if (position > WEB_WIDGET_TAB_INDEX){
					position--;
				}
			}
			switch (position) {
			case 20: 
				webWidgetFragment = new WebWidgetFragment();
				result = webWidgetFragment; 
				break;
			case 0: 
				result = cimlapFragment = new CimlapFragment(); 
				break;
			case 1: 
				// An existing FrissFragment is reused, so reloads queued in startPendingPage reach
				// the instance that is showing.
				if(!(frissFragment instanceof FrissFragment)){
					frissFragment = new FrissFragment();
				}
				
				result = frissFragment;
				
				// A queued day offset is applied once, when the fragment is handed out, and then
				// cleared.
				if (frissFragmentInitialDay > 0) {
					frissFragment.reloadData(frissFragmentInitialDay);
					frissFragmentInitialDay = 0;
				}
				break;
			case 2: 
				result = videoFragment = new VideoFragment(); 
				break;
			case 3: 
				result = new BlogokFragment(); 
				break;
			case 4: 
				result = new HVGStoreFragment(); 
				break;
			case 5: 
				result = mWeeklyFragment = new WeeklyFragment(); 
				break;
			case 6: 
				result = mHVG360Fragment = new HVG360Fragment(); 
				break;
			}
			// Positions with no case get a blank Fragment, so getItem never returns null.
			if (result == null)
				result = new Fragment();
			return result;
		}
		
		@Override
		public int getCount() {
			if (Settings.hasTabWidget()) {
				return getResources().getStringArray(R.array.titles_hvg360_widget).length;
			}
			else {
				return getResources().getStringArray(R.array.titles_hvg360).length;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (Settings.hasTabWidget()) {
				return getResources().getStringArray(R.array.titles_hvg360_widget)[position].toUpperCase();
			}
			else {
				return getResources().getStringArray(R.array.titles_hvg360)[position].toUpperCase();
			}
		}
	}

	/**
	 * Shows the integer under ARG_SECTION_NUMBER. It needs arguments set, because getArguments()
	 * returns null otherwise.
	 */
	public static class DummySectionFragment extends Fragment {

		public static final String ARG_SECTION_NUMBER = "section_number";

		public DummySectionFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main_dummy, container, false);
			TextView dummyTextView = (TextView) rootView.findViewById(R.id.section_label);
			dummyTextView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
			return rootView;
		}
	}
	
	/**
	 * The Handler is created without a Looper, so it binds to the thread that builds the activity.
	 * A zero delay still queues the launch until the current message is done.
	 */
	private Handler launchHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (msg.obj instanceof Intent) {
				MainActivity.this.startActivity((Intent) msg.obj);
			}
		};
	};
	
	/**
	 * Routes a deep link by its path segments, and the order of checks matters. "nagyitas" alone
	 * opens tab 0, while "nagyitas" with more segments opens the gallery. Matches use contains, so
	 * any first segment holding these words is caught.
	 */
	private void startPendingPage() {
		// 360 és nem 360 oldalak megnyitása url alapján
		if (getIntent().getData() != null || uri != null) {
			
			if (uri == null) {
				uri = getIntent().getData();
			}
            
            // VASÁRLÁS RÉSZE
            if(uri.toString().startsWith("https://shop.example/order/order.aspx?p=HVG360_ONE_MONTH&callback=aHZnY2FsbGJhY2s6Ly8zNjBwdXJjaGFzZWZpbmlzaGVk")){
				getIntent().setData(null);
            	return;
            }
			
			List<String> pathSegments = uri.getPathSegments();
			if (pathSegments.size() > 0) {
				//Nagyítás
				if (pathSegments.get(0).contains("nagyitas") && pathSegments.size() == 1) {
					mViewPager.setCurrentItem(0);
					uri = null;
					getIntent().setData(null);
					return;
				}
				//Videók
				else if (pathSegments.get(0).contains("videok") && pathSegments.size() == 1) {
					mViewPager.setCurrentItem(2);
					uri = null;
					getIntent().setData(null);
					return;
				}
				//Friss hírek, az utolsó frissre, vagy a megadott napra navigál.
				else if (pathSegments.get(0).contains("frisshirek")) {
					// The fresh-news tab is selected even if the date segment is missing or
					// unreadable.
					mViewPager.setCurrentItem(1);
					
					//nem üres a következő menüpont
					if (pathSegments.size() > 1) {
						try {
							//a megadott nap kiszámolása az utána következő path-ból ("yyyy.MM.dd")
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
							
							Calendar now = Calendar.getInstance();
							now.set(Calendar.MILLISECOND, 0);
							now.set(Calendar.SECOND, 0);
							now.set(Calendar.MINUTE, 0);
					        now.set(Calendar.HOUR, 0);
							
					        Date date = formatter.parse(pathSegments.get(1));
								
							// Whole days between today's start and the parsed date. A date two
							// days earlier differs by 2 × 86400000 ms and gives offset 2.
							int offset = (int) ((now.getTimeInMillis() - date.getTime()) / 86400000L); 
					
							//átállítjuk a friss hírek megadott napjára, ha már létezik,
							//különben a létrehozásakor tölti be
							if (frissFragment != null) {
								frissFragment.reloadData(offset); 														
							}
							else {
								frissFragmentInitialDay = offset;
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
				//Nagyítások, a megadott cikkre navigál.
				else if (pathSegments.get(0).contains("nagyitas") && pathSegments.size() > 1) {
					Intent intent = new Intent(this, GalleryActivity.class);
					intent.putExtra("url", uri.toString());
					this.startActivity(intent);
					uri = null;
					getIntent().setData(null);
					return;
				}
				else if(pathSegments.size() == 1 )
				{
					if ( pathSegments.get(0).contains("breaking"))
					{
						Intent intent = new Intent(this, BreakingActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						this.startActivity(intent);
						uri = null;
						getIntent().setData(null);
						return;
					}
					else if (pathSegments.get(0).equalsIgnoreCase("360") ) {
					
						Intent intent = new Intent(this,MainActivity.class );
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("CIMLAPHVG360", true);
						uri = null;
						getIntent().setData(null);
						startActivity(intent);
					}
					else if (pathSegments.get(0).equalsIgnoreCase("kereses") && !TextUtils.isEmpty(uri.getQueryParameter("mit"))) {
						Intent intent = new Intent(this,SearchActivity.class );
						intent.putExtra("search", uri.getQueryParameter("mit"));
						uri = null;
						getIntent().setData(null);
						startActivity(intent);
					}
					else {
						Intent intent = new Intent(this, ColumnActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						intent.putExtra("ColumnId", pathSegments.get(0));

						Message message = new Message();
						message.obj = intent;

						launchHandler.sendMessageDelayed(message, 0);
					}
				}
				else if (pathSegments.size() == 2 && pathSegments.get(0).equalsIgnoreCase("360") && pathSegments.get(1).equalsIgnoreCase("korabbi-cikkek") ) {
					Intent intent = new Intent(this,HVG360EarlierColumnActivity.class );

					uri = null;
					getIntent().setData(null);
					startActivity(intent);
				}
				else if (pathSegments.size() == 3 && pathSegments.get(0).equalsIgnoreCase("360") && pathSegments.get(1).equalsIgnoreCase("korabbi-cikkek") ) {
					Intent intent = new Intent(this,HVG360EarlierColumnActivity.class );
					intent.putExtra("HVG360EarlierColumnActivity::TITLE", pathSegments.get(2) );
					intent.putExtra("HVG360EarlierColumnActivity::INTEREST", pathSegments.get(2) );

					uri = null;
					getIntent().setData(null);
					startActivity(intent);
				}
				else if (pathSegments.size() == 2 && pathSegments.get(0).equalsIgnoreCase("360") && pathSegments.get(1).equalsIgnoreCase("hetilap360") ) {
					Intent intent = new Intent(this,MainActivity.class );
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("HETILAP", true);
					uri = null;
					getIntent().setData(null);
					startActivity(intent);
				}
				else if (pathSegments.size() == 2 && pathSegments.get(0).equalsIgnoreCase("360") && pathSegments.get(1).equalsIgnoreCase("kereses") && !TextUtils.isEmpty(uri.getQueryParameter("mit"))) {
					Intent intent = new Intent(this,SearchActivity.class );
					intent.putExtra("search", uri.getQueryParameter("mit"));
					uri = null;
					getIntent().setData(null);
					startActivity(intent);
				}
				else if (pathSegments.get(0) != null && pathSegments.get(0).equalsIgnoreCase(ApiManager.hvg360ColumnWebId)) {
					Intent intent = new Intent(this,HVG360ContentActivity.class );
					JSONObject article = new JSONObject();
					try{
						article.put("link", "/" + pathSegments.get(0) + "/" + pathSegments.get(1));
					}catch(Exception ex){}
					intent.putExtra("article", article.toString() );
					Message message = new Message();
					message.obj = intent;
					launchHandler.sendMessageDelayed(message, 0);
				} else {
					Intent intent = new Intent(this, ContentActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// Otherwise the two segments become ColumnWebId and WebId, and
					// Settings.getArticleUrlTemplate builds the article URL from them.
					Content article = new Content();
					article.ColumnWebId = pathSegments.get(0);
					article.WebId = pathSegments.get(1);
					intent.putExtra("url", Settings.getArticleUrlTemplate(article));

					Message message = new Message();
					message.obj = intent;
					launchHandler.sendMessageDelayed(message, 0);
				}
			}
			
			// Routes that fall through are cleared here, so the next resume does not open them
			// again.
			uri = null;
			getIntent().setData(null);
		}
	}
	
	public void closeSlidingMenu() {
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.toggle(false);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
 
        // Any RESULT_OK opens the returned "url" in ContentActivity, whatever the request code;
        // data is read without a null check.
        if (resultCode == Activity.RESULT_OK) {
            String url = data.getStringExtra("url");
			
            Intent intent = new Intent(getApplicationContext(), ContentActivity.class);
			intent.putExtra("url", url);
			
			startActivity(intent);
        }
    }
	
	public static Activity sActivity;
	/**
	 * Keeps each tracking WebView strongly referenced until its page finishes, so it is not lost
	 * mid-load.
	 */
	public static Map<WebView, WebView> sWebViews = new HashMap<WebView, WebView>();
	/**
	 * Loads url in a hidden, JavaScript-enabled WebView on sActivity's UI thread. It does nothing
	 * when sActivity is null.
	 */
	public static synchronized void trackCustomTrackingURL(final String url){
		if(sActivity != null){
			sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebView webView = new WebView(sActivity);
					WebSettings webSettings = webView.getSettings();
					webSettings.setJavaScriptEnabled(true);
					webView.setWebViewClient(new WebViewClient(){
						@Override
						public void onPageFinished(WebView view, String url) {
							sWebViews.remove(view);
						}
					});
					sWebViews.put(webView, webView);
					webView.loadUrl(url);
				}
			});
		}
    }

	/**
	 * Downloads an article's JSON for a push id and opens the matching screen. The raw text is
	 * kept in downloaded so it can be handed on as downloadedContent.
	 */
	public class DownloadPushArticle extends AsyncTask<String, Integer, Content> {
		private String downloaded;
		public String entityId;

		@Override
		protected Content doInBackground(String... urls) {
			try {
				// ".aspx" is stripped from the requested URL before connecting.
				String url = urls[0].replace(".aspx", "");
				URLConnection connection = new URL(url).openConnection();
				ApiManager.setUpUserAgent(connection);
				InputStream inputStream = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				downloaded = builder.toString();
				return ContentManager.createContentFromJson(new JSONObject(downloaded));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Content content) {
			super.onPostExecute(content);
			if (content != null) {
				// An article in the HVG360 column is also removed from breaking news and opens
				// HVG360ContentActivity. Any other article opens ContentActivity, with entityId
				// used as both ColumnWebId and WebId.
				if (content.ColumnWebId != null && content.ColumnWebId.equalsIgnoreCase(ApiManager.hvg360ColumnWebId)) {
					Intent intent = new Intent(MainActivity.this, HVG360ContentActivity.class);
					JSONObject article = new JSONObject();
					try {
						new BreakingManager().removeBreaking(content.Id, true);
						article.put("link", "/" + content.ColumnWebId + "/" + content.WebId);
					} catch (Exception ex) {}
					intent.putExtra("article", article.toString());
					Message message = new Message();
					message.obj = intent;
					launchHandler.sendMessageDelayed(message, 0);
				}
				else {
					Intent intent = new Intent(MainActivity.this, ContentActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Content article = new Content();
					article.ColumnWebId = entityId;
					article.WebId = entityId;
					intent.putExtra("url", Settings.getArticleUrlTemplate(article));
					intent.putExtra("downloadedContent", downloaded);
					Message message = new Message();
					message.obj = intent;
					launchHandler.sendMessageDelayed(message, 0);
				}
			}
		}
	}

	@Override
	protected void setHeaderToHVG(boolean animated) {
		super.setHeaderToHVG(animated);
		
		mSettingsView.setHVG360(false);
	}
	@Override
	protected void setHeaderToHVG360(boolean animated) {
		super.setHeaderToHVG360(animated);
		
		mSettingsView.setHVG360(true);
	}
}
