/*
 * Runs process-wide setup when the app starts and then serves as a holder of static helpers for
 * the rest of the app. onCreate stores the application context first, because every static helper
 * below reads it and would fail before startup. It then loads shared typefaces, sets up Pushwize
 * push registration with one-time tags tracked in the "gcm" preferences, starts the saved-article
 * download and builds the Customer.io client. The "gcm" file also holds the inbox badge count
 * under "push", which deleteInboxByEntityId writes and the home-screen widget reads. The separate
 * "GCM" file holds the registration id, its app version and the device id; preference names are
 * case-sensitive, so these are two different files.
 */
package hu.ixvetec.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvelin.pushwize.client.android.Pushwize;
import com.welvelin.pushwize.client.android.PushwizeConfiguration;
import com.welvelin.pushwize.client.android.PushwizeInboxItem;
import com.welvelin.pushwize.client.android.PushwizeTaskListener;

import hu.ixvetec.android.data.AdverticumAPI;
import hu.ixvetec.android.data.AppSharedPref;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.HVG360Manager;
import hu.ixvetec.android.data.SavedArticlesManager;
import hu.ixvetec.android.data.Settings;
import hu.ixvetec.android.ui.BaseActivity;
import hu.ixvetec.android.ui.HuaweiInit;
import hu.ixvetec.android.ui.MainActivity;

import io.customer.sdk.CustomerIO;
import io.customer.sdk.data.model.Region;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HVGApplication extends MultiDexApplication {

	public final static String SENDER_ID = "YOUR_FCM_SENDER_ID";
	public final static String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * Set by createCustomerIOInstance at the end of onCreate; identifyCustomerIOUser calls
	 * clearIdentify on it, so that path needs onCreate to have finished.
	 */
	public static CustomerIO customerIO;

    /**
     * Read by deleteInboxByEntityId to redraw the badge; any exception from that call, including a
     * null activity, is swallowed there.
     */
    public static BaseActivity currentActivity;
    public static MainActivity mainActivity;

    public static AdverticumAPI.Zone fullscreenZone;

    public static Content savedGalleryContent;

	public static boolean isUpdating = false;
	public static boolean isUpdated = false;

	public static Typeface ALEO;
	public static Typeface ROBOTO, ROBOTO_BOLD, ROBOTO_THIN;
    public static Typeface PT_SANS;
    public static Typeface PLAYFAIR_DISPLAY, PLAYFAIR_DISPLAY_BOLD, PLAYFAIR_DISPLAY_BLACK;
    public static Typeface BARLOW_BOLDITALIC, BARLOW_BOLD, BARLOW_MEDIUM;
    public static Typeface SERIF, SERIF_BOLD;


	private static Context context;

	@Override
	public void onCreate() {

		super.onCreate();
		// Must come first: the push setup below and every static helper reach preferences,
		// resources and services through this field.
		HVGApplication.context = getApplicationContext();

        // The Huawei-specific setup runs only when the boolean resource is true for this build.
        if(context.getResources().getBoolean(R.bool.huawei)) {
            HuaweiInit.init(this);
        }

		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

		// Each typeface is created once here and shared through static fields, so views need not
		// reload font assets.
		ALEO = Typeface.createFromAsset(context.getAssets(), "Aleo-Regular.ttf");

		ROBOTO = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
		ROBOTO_BOLD = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
		ROBOTO_THIN = Typeface.createFromAsset(context.getAssets(), "Roboto-Thin.ttf");
        PT_SANS = Typeface.createFromAsset(context.getAssets(), "PTSans.ttf");

        PLAYFAIR_DISPLAY = Typeface.createFromAsset(context.getAssets(), "PlayfairDisplay-Regular.ttf");
        PLAYFAIR_DISPLAY_BOLD = Typeface.createFromAsset(context.getAssets(), "PlayfairDisplay-Bold.ttf");
        PLAYFAIR_DISPLAY_BLACK = Typeface.createFromAsset(context.getAssets(), "PlayfairDisplay-Black.ttf");

        BARLOW_BOLDITALIC = Typeface.createFromAsset(context.getAssets(), "Barlow-BoldItalic.otf");
        BARLOW_BOLD = Typeface.createFromAsset(context.getAssets(), "Barlow-Bold.ttf");
        BARLOW_MEDIUM = Typeface.createFromAsset(context.getAssets(), "Barlow-Medium.ttf");

        SERIF = Typeface.createFromAsset(context.getAssets(), "baskvl.ttf");
        SERIF_BOLD = Typeface.createFromAsset(context.getAssets(), "BaskervilleBoldBT.ttf");

		// The whole push setup sits in one try block; any exception is logged and startup goes on
		// to the saved-article download and Customer.io.
		try {
			boolean isTestPush = Settings.getIsTestPush();
			PushwizeConfiguration pushwizeConfiguration = new PushwizeConfiguration();

			// Test and production differ only in the Pushwize secret; the FCM sender and the debug
			// flag are the same in both branches.
			if (isTestPush) {
				pushwizeConfiguration.setPushwizeSecret(getString(R.string.pushwiseSecretTest));
				pushwizeConfiguration.setFcmSender(getString(R.string.pushwiseFCM));
				pushwizeConfiguration.setDebug(false);
			} else {
				pushwizeConfiguration.setPushwizeSecret(getString(R.string.pushwiseSecretProduction));
				pushwizeConfiguration.setFcmSender(getString(R.string.pushwiseFCM));
				pushwizeConfiguration.setDebug(false);
			}

			final Pushwize pushwize = Pushwize.getInstance(this, pushwizeConfiguration);

			// With no tags, the first run adds the "rendkivuli" tag and enables push, while later
			// runs disable push. This means a user who removed every tag stays unsubscribed. If
			// tags exist, push is re-enabled on every start.
			if (pushwize.getTags().isEmpty()) {

				SharedPreferences preferences = getStaticApplicationContext().getSharedPreferences("gcm", Context.MODE_PRIVATE);
				boolean firstInitDone = preferences.getBoolean("first_push_init_done", false);

				if (firstInitDone) {
					pushwize.editRegistration().disablePush().commit();
				} else {
					// The flag is committed before the registration edit, so a failing
					// registration is not retried on the next start.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("first_push_init_done", true);
					editor.commit();
					pushwize.editRegistration().addTag("rendkivuli").enablePush().commit();
				}
			} else {
				pushwize.editRegistration().enablePush().commit();
			}

			SharedPreferences preferences = getStaticApplicationContext().getSharedPreferences("gcm", Context.MODE_PRIVATE);
			// Tracked by its own flag, so installs that already passed the first step still get
			// "fontoshirek" added once, and push is enabled again at that point.
			boolean secondInitDone = preferences.getBoolean("first_push_init_done_2", false);
			if (!secondInitDone) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("first_push_init_done_2", true);
				editor.commit();
				pushwize.editRegistration().addTag("fontoshirek").enablePush().commit();
			}

            // The ping result is only logged; startup does not wait for it or react to a failure.
            pushwize.ping(new PushwizeTaskListener() {
                @Override
                public void onSuccess() {
                    Log.e("Application", "PUSHWIZE_ping_ok");
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e("Application", "PUSHWIZE_ping", throwable);
                }
            });

            pushwize.setNotificationBuilder(PushDelegateNotificationBuilder.class);
		} catch (Exception e) {
			Log.e("Application", "PUSHWIZE", e);
		}

		// Runs whether or not the push setup above threw.
		SavedArticlesManager.download();

		//Customer.io
		createCustomerIOInstance();
	}

    /**
     * Builds the client for the EU region with a request timeout of 8000, automatic screen-view
     * and device-attribute tracking, and keeps it in the static field.
     */
    private void createCustomerIOInstance() {
        CustomerIO.Builder builder = new CustomerIO.Builder("YOUR_CUSTOMERIO_SITE_ID", "YOUR_CUSTOMERIO_API_KEY", this);
        builder.setRegion(Region.EU.INSTANCE);
        builder.setRequestTimeout(8000);
        builder.autoTrackScreenViews(true);
        builder.autoTrackDeviceAttributes(true);
        customerIO = builder.build();
    }

    public static Intent getLaunchIntent(String packageName) {
        return null;

    }



	/**
	 * When logged in, fetches the user info asynchronously and identifies the user by "userSID",
	 * with the platform and Pushwize device secret as traits. A null response leaves
	 * identification unchanged, and when logged out the identity is cleared instead.
	 */
	public static void identifyCustomerIOUser() {
		if (AppSharedPref.getInstance().isLoggedIn()) {
			HVG360Manager.userInfo(AppSharedPref.getInstance().getAccessToken(), new HVG360Manager.ResultListener() {
				@Override
				public void onReceive(int requestId, Object data) {
					if (data == null) return;
					JSONObject aJsonObject = (JSONObject) data;
					// optString yields "" if the field is absent, so the identify call still runs
					// with an empty id.
					String userId = aJsonObject.optString("userSID");
					Map<String, String> traits = new HashMap<>();
					traits.put("pushwize_platform", "android");
					try {
						traits.put("pushwize_device_secret",
								Pushwize.getInstance(HVGApplication.getStaticApplicationContext()).getDeviceSecret());
					} catch (Exception anE) {
						traits.put("pushwize_device_secret", "");
					}
					CustomerIO.instance().identify(userId, traits);
				}
			});
		} else {
			customerIO.clearIdentify();
		}
	}

	public static Context getStaticApplicationContext() {
		return HVGApplication.context;
	}

	public static float getDensity() {
		return getStaticApplicationContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * For example, a density of 2.0f gives "2.0".
	 */
	public static String getDensityString() {
		return Float.toString(getDensity());
	}

	public static int getDisplayWidth() {
		return getStaticApplicationContext().getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Only ConnectionResult.SUCCESS counts; missing, disabled or out-of-date services all give
	 * false.
	 */
	public static boolean checkPlayServices(Activity anActivity) {
		int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(anActivity);
		return availability == ConnectionResult.SUCCESS;
	}

	/**
	 * Returns "" when no id is stored or when it was stored under another versionCode. For
	 * example, an id saved on version 41 is rejected after an update to 42. The Integer.MIN_VALUE
	 * default keeps an absent version from matching a real one.
	 */
	public static String getRegistrationId() {
		final SharedPreferences preferences = context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
		String registrationId = preferences.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("News - GPlayServices", "Registration not found.");
			return "";
		}

		int registeredVersion = preferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion();
		if (registeredVersion != currentVersion) {
			Log.i("News - GPlayServices", "App version changed.");
			return "";
		}

		return registrationId;
	}

	/**
	 * Reads the versionCode of the app's own package; if that lookup fails, the failure is
	 * rethrown unchecked rather than returned as a value.
	 */
	private static int getAppVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Stores the id together with the current versionCode so getRegistrationId accepts it only
	 * until the version changes; commit writes synchronously.
	 */
	public static void storeRegistrationId(String aRegId) {
		SharedPreferences preferences = context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
		int appVersion = getAppVersion();
		Log.i("News - GPlayServices", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PROPERTY_REG_ID, aRegId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	public static void storeDeviceId(String aValue) {
		SharedPreferences preferences = context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("DeviceId", aValue);
		editor.commit();
	}

	/**
	 * Returns "" until storeDeviceId has been called.
	 */
	public static String getHVGDeviceId() {
		SharedPreferences preferences = context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
		return preferences.getString("DeviceId", "");
	}

	public static boolean isGemiusEnabled() {
		return true;
	}


	@SuppressWarnings("deprecation")
	public static boolean haveNetworkConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) HVGApplication.getStaticApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;
		for (NetworkInfo network : netInfo) {
			if (network.getTypeName().equalsIgnoreCase("WIFI")) {
				if (network.isConnected()) {
					haveConnectedWifi = true;
				}
			}
			if (network.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (network.isConnected()) {
					haveConnectedMobile = true;
				}
			}
		}

		return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Removes every downloaded inbox item whose "entityId" extra matches the given id ignoring
	 * case; items without the extra give null and are kept. The remaining count is then stored
	 * under "push" in the "gcm" preferences for the badges.
	 */
	public static void deleteInboxByEntityId(String aEntityId) {
		try {

			Pushwize pushwize = Pushwize.getInstance(getStaticApplicationContext());
			List<PushwizeInboxItem> downloadedInboxes = pushwize.getInboxManager().getDownloadedInboxes();
			for (PushwizeInboxItem inbox : downloadedInboxes) {
				String id = (String) inbox.getExtra().get("entityId");
				if (aEntityId.equalsIgnoreCase(id)) {

					Log.e("PUSHWIZE", "RemoveItem:" + inbox.getRequestId());
					pushwize.getInboxManager().removeInboxItem(inbox);

				}
			}
			SharedPreferences preferences = getStaticApplicationContext().getSharedPreferences("gcm", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("push", pushwize.getInboxManager().getDownloadedInboxes().size());
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
			// A null id, a non-String extra or any Pushwize error ends here, skipping both the
			// count update and the badge redraw.
			return;
		}
		try {
			currentActivity.refreshBadge();
		} catch (Exception e) {

		}
	}

}
