/*
 * Base activity that gives its subclasses a shared custom header: it installs the header layout as
 * the action-bar view, wires the back, login and breaking-news badge controls, and paints the
 * header in one of two styles. The style is picked by mHVG360Header, and its tint follows the
 * night-mode flag "color" in the font settings store. Preference listeners drive most updates: the
 * font store repaints the header, the gcm store refreshes the badge and breaking-news banner while
 * resumed, and a connectivity receiver shows or hides the offline icon. startActivity is
 * overridden so each launch returns a result, which lets a close code finish every activity on the
 * way back up. handleLink maps the app's own web URLs to screens.
 */
package hu.ixvetec.android.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.welvelin.pushwize.client.android.Pushwize;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.AppSharedPref;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.Settings;
import hu.ixvetec.android.data.StatisticsManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Base activity, contains breaking news handler
 *
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * Font settings store, read from the application context while the instance is being built, so
	 * the application context must already exist. Both header painters read the boolean "color"
	 * from it as the night-mode flag.
	 */
	private SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", MODE_PRIVATE);
	/**
	 * Serves as the request code for every launch made through startActivity below and as the
	 * result code that tells a parent to finish as well.
	 */
	public static final int CLOSE_RESULT_CODE = 65347;

	/**
	 * Push store holding the "push" count and the breaking notification's "notificationTitle" and
	 * "notificationId". It is opened in onCreate because onResume registers the badge listener on
	 * it, and the badge listener reopens it on each call.
	 */
	SharedPreferences gcm;

	/**
	 * True while the header shows the 360 style. Only the two painters set it, each as its last
	 * step, so the listeners and onStart repaint in whichever style was painted last.
	 */
	public boolean mHVG360Header;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so a theme change repaints the header even
		// while the activity is stopped.
		prefs.registerOnSharedPreferenceChangeListener(mThemeChangeListener);

		Intent intent = getIntent();
		// finish() does not return early, so the rest of onCreate still runs for an activity
		// started with EXIT.
		if (intent.getBooleanExtra("EXIT", false)) {
			finish();
		}

		// use the custom header as the action bar view
		final ActionBar actionbar = getSupportActionBar();

		if (actionbar != null) {
			// If setting up the custom view throws, isActionBarsupported becomes false, and
			// onStart then looks the header up in the activity layout by id instead.
			try {
				actionbar.setDisplayShowTitleEnabled(false);
				actionbar.setDisplayUseLogoEnabled(false);
				actionbar.setDisplayHomeAsUpEnabled(false);
				actionbar.setDisplayShowHomeEnabled(false);
				actionbar.setDisplayShowCustomEnabled(true);
				actionbar.setCustomView(getLayoutInflater().inflate(R.layout.header, null));
			} catch (Exception ex) {
				ex.printStackTrace();
				isActionBarsupported = false;
			}
		}

		// Must be set before onResume registers badgeReceiver on it.
		gcm = getSharedPreferences("gcm", MODE_PRIVATE);

	}

	/**
	 * Although it is declared after onCreate, the field initializer runs at construction, before
	 * onCreate, so the catch above can clear it.
	 */
	boolean isActionBarsupported = true;

	@Override
	protected void onStart() {
		super.onStart();
		// The application-wide current activity; onStop clears it only if it still points to this
		// instance.
		HVGApplication.currentActivity = this;


		if (this instanceof MainActivity) {
			findViewById(R.id.nav_btn_back).setEnabled(false);
			findViewById(R.id.nav_btn_back).setVisibility(View.GONE);
		} else {
			View header;
			if (getSupportActionBar() != null && isActionBarsupported) {
				header = getSupportActionBar().getCustomView();
			} else {
				header = findViewById(R.id.header);
			}
			// Without a header view the method returns here, so the badge touch handler, the login
			// click and the header repaint are all skipped.
			if(header == null) {
				return;
			}
			header.findViewById(R.id.nav_btn_back).setEnabled(true);
			header.findViewById(R.id.nav_btn_back).setVisibility(View.VISIBLE);
			header.findViewById(R.id.nav_btn_back).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onBackPressed();
				}
			});
		}

		// Only touches in the rightmost badge_width pixels of the badge icon count. For example,
		// with width 300 and badge_width 60, only x > 240 qualifies. ACTION_DOWN must be consumed,
		// or the view would not receive the matching ACTION_UP. Inside BreakingActivity the tap is
		// still logged but no new screen opens.
		final View badgeview = findViewById(R.id.badge_icon);
		badgeview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				if (motionEvent.getX() > badgeview.getWidth() - getResources().getDimensionPixelSize(R.dimen.badge_width)) {
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						return true;
					} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						StatisticsManager.sendEvent(BaseActivity.this, "HeaderPushBadge", "");
						if (BaseActivity.this instanceof BreakingActivity) {
							return false;
						}
						Intent breakingnews = new Intent(BaseActivity.this, BreakingActivity.class);
						startActivity(breakingnews);
						return true;
					}
				}
				return false;
			}
		});

		// When logged in, this opens the personal page unless it is already showing; when logged
		// out, it calls startLogin, which subclasses can override.
		findViewById(R.id.login).setOnClickListener(v -> {
			if (AppSharedPref.getInstance().isLoggedIn()) {
				if (!(this instanceof MyHVGActivity)) {
					Intent intent = new Intent(this, MyHVGActivity.class);
					startActivity(intent);
				}
			} else {
				startLogin();
			}
		});

		// Registered on each start and removed in onStop, so login changes update the icon only
		// while the activity is visible.
		AppSharedPref.getInstance().registerOnSharedPreferenceChangeListener(mLoginChangeListener);

		// Repaints without animation in the style already chosen, picking up any theme or login
		// change made while stopped.
		if (mHVG360Header) {
			setHeaderToHVG360(false);
		} else {
			setHeaderToHVG(false);
		}
	}

	/**
	 * Reacts to one key only, and swaps just the login drawable for the current style and login
	 * state; it does not touch color filters.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mLoginChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
			if (key.equals("XXXXXX")) {
				ImageView login = (ImageView) findViewById(R.id.login);
				boolean isLogged = AppSharedPref.getInstance().isLoggedIn();
				if (mHVG360Header) {
					if (isLogged) {
						login.setImageResource(R.drawable.logout_hvg360);
					} else {
						login.setImageResource(R.drawable.login_hvg360);
					}
				} else {
					if (isLogged) {
						login.setImageResource(R.drawable.logout_hvg);
					} else {
						login.setImageResource(R.drawable.login_hvg);
					}
				}
			}
		}
	};

	/**
	 * On a change to "color" it repaints the whole header, because both painters read night mode
	 * from prefs.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mThemeChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
			if (key.contentEquals("color")) {
				if (mHVG360Header) {
					setHeaderToHVG360(false);
				} else {
					setHeaderToHVG(false);
				}
			}
		}
	};

	protected void startLogin() {
		startActivity(new Intent(this, HVGLoginActivity.class));
	}

	@Override
	protected void onStop() {
		// onStop clears currentActivity only while it still points here, so when activities overlap
		// it keeps the value that the next activity's onStart has already set.
		if (HVGApplication.currentActivity == this) {
			HVGApplication.currentActivity = null;
		}
		// Pairs with the registration in onStart.
		AppSharedPref.getInstance().unregisterOnSharedPreferenceChangeListener(mLoginChangeListener);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; the theme listener lives for the whole activity
		// lifetime.
		prefs.unregisterOnSharedPreferenceChangeListener(mThemeChangeListener);
		super.onDestroy();
	}

	/**
	 * Registered in onResume and removed in onPause. Each broadcast queries the current connection
	 * state instead of reading the intent, and shows the offline icon only when there is no
	 * connection.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (HVGApplication.haveNetworkConnection()) {
				findViewById(R.id.nav_btn_offline).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.nav_btn_offline).setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		HVGApplication.checkPlayServices(this);
		gcm.registerOnSharedPreferenceChangeListener(badgeReceiver);
		// Both the Wi-Fi state action and the general connectivity action trigger the offline
		// check.
		IntentFilter networkchange = new IntentFilter();
		networkchange.addAction("android.net.wifi.STATE_CHANGE");
		networkchange.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(connectivityReceiver, networkchange);

		// Calling the listener directly brings the badge and banner up to date with changes made
		// while paused. The "notificationTitle" call is the one that can show the banner, since
		// the banner branch runs only for that key.
		badgeReceiver.onSharedPreferenceChanged(gcm, "notificationTitle");
		badgeReceiver.onSharedPreferenceChanged(gcm, "push");

		// After 200 ms, the handler refreshes the FontSettingsView if the layout has one.
		resetFontSettingsHandler.sendEmptyMessageDelayed(0,200);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume; a receiver left registered would make the next registerReceiver
		// call register it twice.
		gcm.unregisterOnSharedPreferenceChangeListener(badgeReceiver);
		unregisterReceiver(connectivityReceiver);
	}

	/**
	 * Breaking news receiver. This refreshes the badge text
	 */
	SharedPreferences.OnSharedPreferenceChangeListener badgeReceiver = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Reopens the store on each call and reassigns the shared field, so the click handlers
			// below read through the same instance.
			gcm = getSharedPreferences("gcm", MODE_PRIVATE);
			int count = gcm.getInt("push", 0);
			// A negative count hides the badge. A count of zero or more is shown only when the
			// push library reports at least one tag, and any exception leaves empty true, which
			// hides it. For example, a count of 0 with tags present shows "0".
			if (count >= 0) {
				boolean empty = true;
				try {
					empty = Pushwize.getInstance(HVGApplication.getStaticApplicationContext()).getTags().isEmpty();
				} catch (Exception e){}
				if (empty) {
					((TextView) findViewById(R.id.badge)).setVisibility(View.INVISIBLE);
					findViewById(R.id.badge_icon).setVisibility(View.INVISIBLE);
				} else {
					TextView badge = (TextView) findViewById(R.id.badge);
					badge.setVisibility(View.VISIBLE);
					badge.setText(count + "");
					findViewById(R.id.badge_icon).setVisibility(View.VISIBLE);
				}
			} else {
				((TextView) findViewById(R.id.badge)).setVisibility(View.INVISIBLE);
				findViewById(R.id.badge_icon).setVisibility(View.INVISIBLE);
			}

			// The banner is filled and shown only when the changed key is "notificationTitle" and
			// the stored title is non-empty. setSelected(true) lets the title text scroll if the
			// view is set up for it.
			if (key.contentEquals("notificationTitle") && !gcm.getString("notificationTitle", "").contentEquals("")) {
				((TextView) findViewById(R.id.breakingTitle)).setText(gcm.getString("notificationTitle", ""));
				findViewById(R.id.breakingTitle).setSelected(true);
				findViewById(R.id.breakingNotification).setVisibility(View.VISIBLE);
				findViewById(R.id.breakingNotification).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent contentIntent = new Intent(BaseActivity.this, ContentActivity.class);
						// Opens the breaking article built from the stored id, then clears the
						// title and id with a synchronous commit. Because badgeReceiver is
						// registered, that commit fires it again, and the empty title then hides
						// the banner.
						contentIntent.putExtra("url", "http://news.example/breaking/" + gcm.getString("notificationId", ""));
						startActivity(contentIntent);

						SharedPreferences.Editor sharedData = gcm.edit();
						sharedData.putString("notificationTitle", "");
						sharedData.putString("notificationId", "");
						sharedData.commit();

						findViewById(R.id.breakingNotification).setVisibility(View.GONE);
					}
				});
				// Closing clears the same two keys without opening anything.
				findViewById(R.id.breakingClose).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						SharedPreferences.Editor sharedData = gcm.edit();
						sharedData.putString("notificationTitle", "");
						sharedData.putString("notificationId", "");
						sharedData.commit();
						findViewById(R.id.breakingNotification).setVisibility(View.GONE);
					}
				});
			}

			// For any key, an empty stored title hides the banner, so callers passing "push" can
			// still hide it but never show it.
			if (gcm.getString("notificationTitle", "").contentEquals(""))
				findViewById(R.id.breakingNotification).setVisibility(View.GONE);
		}
	};

	/**
	 * Refresh the badge.
	 */
	public void refreshBadge() {
		// Passes "push", so this refreshes the count and can hide a cleared banner but never shows
		// the banner.
		badgeReceiver.onSharedPreferenceChanged(gcm, "push");
	}

	@Override
	public void onBackPressed() {

		// Only MainActivity asks before exiting, and only when the settings flag "exitSwitcher" is
		// false; otherwise it finishes at once. Confirming sets CLOSE_RESULT_CODE so that a parent
		// launched through this class finishes too.
		if (this instanceof MainActivity) {
			SharedPreferences exitSwitcher = HVGApplication.getStaticApplicationContext().
				getSharedPreferences("settings", MODE_PRIVATE);
			if (!exitSwitcher.getBoolean("exitSwitcher", false))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
				builder.setCancelable(true);
				builder.setPositiveButton("Igen", (dialog, which) -> {
					// Ha vegul tenyleg ki akartak lepni, akkor ezt az eventet is tovabbdobjuk
					setResult(CLOSE_RESULT_CODE);
					finish();
				});

				builder.setNegativeButton("Nem", (dialog, which) -> dialog.dismiss());

				builder.setTitle("Biztos, hogy ki szeretne lépni az alkalmazásból?");
				builder.setInverseBackgroundForced(true);
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				finish();
			}
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Every launch from this class, including the ones posted by launchHandlerBase, goes
		// through here, so each child reports its result back with CLOSE_RESULT_CODE as the
		// request code.
		super.startActivityForResult(intent, CLOSE_RESULT_CODE);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes must match; a cancel or any other result leaves this activity open. Setting
		// the same result before finishing passes the close up to the next parent.
		if (requestCode == CLOSE_RESULT_CODE && resultCode == CLOSE_RESULT_CODE) {
			// Ha valamelyik gyermekaktivitas kilepett, kovetjuk
			setResult(CLOSE_RESULT_CODE);
			finish();
		}
	}

	/**
	 * Switches the icons to the 360 set and tints them green in night mode or black otherwise. The
	 * login icon gets a white tint only when logged out in night mode. The background is set
	 * directly, or faded over 250 ms when animated.
	 */
	protected void setHeaderToHVG360(boolean animated) {
		View background = findViewById(R.id.hvg_background);
		ImageView hvgLogoTitle = (ImageView) findViewById(R.id.hvg_logo);
		ImageView btnBack = (ImageView) findViewById(R.id.nav_btn_back);
		ImageView badgeIcon = (ImageView) findViewById(R.id.badge_icon);
		TextView badgeText = (TextView) findViewById(R.id.badge);
		ImageView btnOffline = (ImageView) findViewById(R.id.nav_btn_offline);
		ImageView btnMenu = (ImageView) findViewById(R.id.nav_btn_menu);
		ImageView login = (ImageView) findViewById(R.id.login);
		// Night mode is read from the font settings store, the same key that triggers
		// mThemeChangeListener.
		boolean bNightMode = prefs.getBoolean("color", false);

		btnMenu.setImageResource(R.drawable.ic_bar_menu_360);
		btnOffline.setImageResource(R.drawable.ic_bar_ofline_active_360);
		btnBack.setImageResource(R.drawable.ic_back_hvg360);
		badgeIcon.setImageResource(R.drawable.badge_icon_hvg360);
		badgeText.setBackgroundResource(R.drawable.badge_bg_hvg360);
		badgeText.setTextColor(getResources().getColor(android.R.color.black));
		hvgLogoTitle.setImageResource(R.drawable.hvg360_title);
		hvgLogoTitle.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		// Only login and badge are cleared here because the logo, back, offline and menu icons are
		// retinted in both branches. In day mode, login and badge stay untinted.
		login.clearColorFilter();
		badgeIcon.clearColorFilter();

		if (bNightMode) {
			hvgLogoTitle.setColorFilter(ContextCompat.getColor(this , R.color.hvg_green), PorterDuff.Mode.SRC_IN);
			badgeIcon.setColorFilter(ContextCompat.getColor(this , R.color.hvg_green), PorterDuff.Mode.SRC_IN);
			btnBack.setColorFilter(ContextCompat.getColor(this , R.color.hvg_green), PorterDuff.Mode.SRC_IN);
			btnOffline.setColorFilter(ContextCompat.getColor(this , R.color.hvg_green), PorterDuff.Mode.SRC_IN);
			btnMenu.setColorFilter(ContextCompat.getColor(this , R.color.hvg_green), PorterDuff.Mode.SRC_IN);
			if (AppSharedPref.getInstance().isLoggedIn()) {
				login.setImageResource(R.drawable.logout_hvg360);
			} else {
				login.setImageResource(R.drawable.login_hvg360);
				login.setColorFilter(ContextCompat.getColor(this , android.R.color.white), PorterDuff.Mode.SRC_IN);
			}
		} else {
			if (AppSharedPref.getInstance().isLoggedIn()) {
				login.setImageResource(R.drawable.logout_hvg360);
			} else {
				login.setImageResource(R.drawable.login_hvg360);
			}
			hvgLogoTitle.setColorFilter(ContextCompat.getColor(this , android.R.color.black), PorterDuff.Mode.SRC_IN);
			btnBack.setColorFilter(ContextCompat.getColor(this , android.R.color.black), PorterDuff.Mode.SRC_IN);
			btnOffline.setColorFilter(ContextCompat.getColor(this , android.R.color.black), PorterDuff.Mode.SRC_IN);
			btnMenu.setColorFilter(ContextCompat.getColor(this , android.R.color.black), PorterDuff.Mode.SRC_IN);
		}

		// The animation always starts from header_hvg, the color setHeaderToHVG leaves, and ends
		// at the dark or light 360 color depending on night mode.
		if (animated) {
			int colorFrom = getResources().getColor(R.color.header_hvg);
			int colorTo = bNightMode ? getResources().getColor(R.color.hvg360_background_dark) : getResources().getColor(R.color.header_hvg360);
			ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
			colorAnimation.setDuration(250);
			colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					int currentColor = (int)animator.getAnimatedValue();
					background.setBackgroundColor(currentColor);
				}
			});
			colorAnimation.start();
		} else {
			if (bNightMode) {
				background.setBackgroundColor(getResources().getColor(R.color.hvg360_background_dark));
			}
			else {
				background.setBackgroundColor(getResources().getColor(R.color.header_hvg360));
			}
		}
		mHVG360Header = true;
	}

	/**
	 * Switches to the default icon set. It clears all six tints first because this style uses
	 * untinted drawables and ignores night mode. When animated, it fades from header_hvg360 to
	 * header_hvg over 250 ms.
	 */
	protected void setHeaderToHVG(boolean animated) {
		View background = findViewById(R.id.hvg_background);
		ImageView hvgLogoTitle = (ImageView) findViewById(R.id.hvg_logo);
		ImageView btnBack = (ImageView) findViewById(R.id.nav_btn_back);
		ImageView badgeIcon = (ImageView) findViewById(R.id.badge_icon);
		TextView badgeText = (TextView) findViewById(R.id.badge);
		ImageView btnOffline = (ImageView) findViewById(R.id.nav_btn_offline);
		ImageView btnMenu = (ImageView) findViewById(R.id.nav_btn_menu);
		ImageView login = (ImageView) findViewById(R.id.login);

		hvgLogoTitle.clearColorFilter();
		btnBack.clearColorFilter();
		btnOffline.clearColorFilter();
		btnMenu.clearColorFilter();
		login.clearColorFilter();
		badgeIcon.clearColorFilter();

		if (AppSharedPref.getInstance().isLoggedIn()) {
			login.setImageResource(R.drawable.logout_hvg);
		} else {
			login.setImageResource(R.drawable.login_hvg);
		}
		btnMenu.setImageResource(R.drawable.ic_bar_menu);
		btnOffline.setImageResource(R.drawable.ic_bar_ofline_active);
		btnBack.setImageResource(R.drawable.ic_bar_back);
		badgeIcon.setImageResource(R.drawable.badge_icon_hvg);
		badgeText.setBackgroundResource(R.drawable.badge_bg_hvg);
		badgeText.setTextColor(getResources().getColor(android.R.color.white));
		hvgLogoTitle.setImageResource(R.drawable.hvg_title);
		hvgLogoTitle.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		if (animated) {
			int colorFrom = getResources().getColor(R.color.header_hvg360);
			int colorTo = getResources().getColor(R.color.header_hvg);
			ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
			colorAnimation.setDuration(250);
			colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					int currentColor = (int)animator.getAnimatedValue();
					background.setBackgroundColor(currentColor);
				}
			});
			colorAnimation.start();
		} else {
			background.setBackgroundColor(getResources().getColor(R.color.header_hvg));
		}
		mHVG360Header = false;
	}

    /**
     * Does nothing here; subclasses can override it.
     */
    public void setFontSettingsEnabled(boolean enabled) {
    }

	/**
	 * Handles links.
	 *
	 * @param uri the URI to handle
	 * @return true if the link could be handled
	 */
    protected boolean handleLink (Uri uri) {

    	// Routes on the host and path segments. For example, a path of "kereses" with a non-empty
    	// "mit" query opens search with that text, and "cimke/x" opens a label column for "x".
    	List<String> parts = uri.getPathSegments();

		String host = uri.getHost();
		if (host == null)
			host = "";

		// Only the app's own hosts with at least one path segment are handled; anything else
		// returns false. A null host is treated as empty, so it never matches.
		if (isAppHost(host) && parts.size() > 0) {
			// For a single segment, "360" opens the main screen in 360 mode, "kereses" with "mit"
			// opens search, and "blogok" inside MainActivity scrolls to page 3. Any other single
			// segment, including "kereses" without "mit" or "blogok" elsewhere, is used as a
			// column id.
			if (parts.size() == 1) {
				if (parts.get(0).equalsIgnoreCase("360")) {
					Intent intent = new Intent(this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("CIMLAPHVG360", true);
					startActivity(intent);
					return true;
				} else if (parts.get(0).equalsIgnoreCase("kereses") && !TextUtils.isEmpty(uri.getQueryParameter("mit"))){
					Intent intent = new Intent(this, SearchActivity.class);
					intent.putExtra("search", uri.getQueryParameter("mit"));
					startActivity(intent);
					return true;
				} else if (parts.get(0).equalsIgnoreCase("blogok") && this instanceof MainActivity){
					((MainActivity)this).scrollToPage(3);
					return true;
				} else {
					Intent intent2 = new Intent(this, ColumnActivity.class);
					intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent2.putExtra("ColumnId", parts.get(0));
					// Posting with zero delay makes the launch happen on a later pass of the
					// message loop, after handleLink has returned, instead of inside this call.
					Message msg = new Message();
					msg.obj = intent2;
					launchHandlerBase.sendMessageDelayed(msg, 0);
					return true;
				}
			} else if (parts.size() == 2 && (parts.get(0).equalsIgnoreCase("cimke") || parts.get(0).equalsIgnoreCase("cs"))) {
				Intent i = new Intent(this, ColumnActivity.class);
				i.putExtra("ColumnId", "");
				i.putExtra("ColumnWebId", "");
				i.putExtra("Label", parts.get(1));
				startActivity(i);
				return true;
			} else if (parts.size() == 2 && parts.get(0).equalsIgnoreCase("360") && parts.get(1).equalsIgnoreCase("korabbi-cikkek")) {
				Intent i = new Intent(this, HVG360EarlierColumnActivity.class);
				startActivity(i);
				return true;
			} else if (parts.size() == 3 && parts.get(0).equalsIgnoreCase("360") && parts.get(1).equalsIgnoreCase("korabbi-cikkek")) {
				Intent i = new Intent(this, HVG360EarlierColumnActivity.class);
				i.putExtra("HVG360EarlierColumnActivity::TITLE", parts.get(2));
				i.putExtra("HVG360EarlierColumnActivity::INTEREST", parts.get(2));
				startActivity(i);
				return true;
			} else if (parts.size() == 2 && parts.get(0).equalsIgnoreCase("360") && parts.get(1).equalsIgnoreCase("hetilap360")) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("HETILAP", true);
				startActivity(intent);
				return true;
			} else if (parts.size() == 2 && parts.get(0).equalsIgnoreCase("360") && parts.get(1).equalsIgnoreCase("kereses")
					&& !TextUtils.isEmpty(uri.getQueryParameter("mit"))){
				Intent intent = new Intent(this, SearchActivity.class);
				intent.putExtra("search", uri.getQueryParameter("mit"));
				startActivity(intent);
				return true;
			} else if (parts.get(0) != null && parts.get(0).equalsIgnoreCase(ApiManager.hvg360ColumnWebId)) {
				Intent i = new Intent(this, HVG360ContentActivity.class);
				JSONObject article = new JSONObject();
				try {
					article.put("link", "/" + parts.get(0) + "/" + parts.get(1));
				} catch (Exception ex) {}
				i.putExtra("article", article.toString());

				Message msg = new Message();
				msg.obj = i;
				launchHandlerBase.sendMessageDelayed(msg, 0);
				return true;
			} else {
				// Any other path of two or more segments becomes an article: the first segment is
				// the column web id, the second is the article web id, and both fill the URL
				// template. For example, "a/b/c" gives column "a" and article "b".
				Intent i = new Intent(this, ContentActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Content c = new Content();
				c.ColumnWebId = parts.get(0);
				c.WebId = parts.get(1);
				i.putExtra("url", Settings.getArticleUrlTemplate(c));

				Message msg = new Message();
				msg.obj = i;
				launchHandlerBase.sendMessageDelayed(msg, 0);
				return true;
			}
		}
		return false;
	}

	/** The app's own hosts: the sites' (the manifest's link hosts) and the article template's. */
	static boolean isAppHost(String host) {
		// The host is lower-cased with Locale.ROOT so the device locale's case rules cannot change
		// it before the list lookup. Otherwise it matches the host of the article template built
		// from an empty Content; if that template has no host, the comparison with null is false.
		return Arrays.asList("news.example", "m.news.example", "portal.example", "m.portal.example", "magazine.example",
				"ixvetec.hu", "m.ixvetec.hu").contains(host.toLowerCase(Locale.ROOT))
				|| host.equalsIgnoreCase(Uri.parse(Settings.getArticleUrlTemplate(new Content())).getHost());
	}

	/**
	 * Created without a Looper, so it binds to the thread that builds the activity. It starts any
	 * Intent it receives through the overridden startActivity, so those launches also report
	 * results.
	 */
	private Handler launchHandlerBase = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			if(msg.obj instanceof Intent)
				startActivity((Intent) msg.obj);

		}

	};

	/**
	 * Refreshes the font settings layout if available
	 */
	private Handler resetFontSettingsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Does nothing unless a FontSettingsView is found under the fontSettings id.
			View fontSettings = findViewById(R.id.fontSettings);
			if (fontSettings instanceof FontSettingsView)
				((FontSettingsView)fontSettings).refresh();
		}
	};
}
