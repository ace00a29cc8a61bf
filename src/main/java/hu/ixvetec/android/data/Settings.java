/*
 * Keeps the app's remote configuration in a private SharedPreferences file named "settings" and
 * turns stored values into ready URLs. SettingsAsyncTask downloads a settings JSON document,
 * copies its entries into that file in one editor write, then has ApiManager rebuild its URLs and
 * calls updateSuccess or updateError. The static getters read through getSettingByName, which maps
 * a missing key to an empty string. Most URL getters then fall back to a built-in template or a
 * string resource and fill "%@" slots in order with replaceFirst. Widget URLs are looked up in a
 * JSON string stored under WidgetSettings.
 */
package hu.ixvetec.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.ui.DeveloperActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Settings
{
    /**
     * Opened once when the class loads, so the application context must already be available by
     * then; SettingsAsyncTask.onPostExecute reopens the same file and reassigns this field.
     */
    private static SharedPreferences prefs = HVGApplication.getStaticApplicationContext().
            getSharedPreferences("settings", Context.MODE_PRIVATE);
	/**
	 * Constants below name preference entries; several match field names in the settings JSON,
	 * which SettingsAsyncTask copies across under the same names.
	 */
	public static final String CUSTOM_PAGE_ADINFO = "adinfo";
	public static final String CUSTOM_PAGE_HELP = "help";
	public static final String CUSTOM_PAGE_IMPRESSUM = "impressum";
	public static final String CUSTOM_PAGE_TOS = "tos";
	public static final String API_KEY = "ApiKey";
    public static final String GENERAL_API_BASE_URL = "GeneralApiBaseUrl";
	public static final String BLOGS_URL_TEMPLATE = "BlogsUrlTemplate";
	public static final String BLOG_ARTICLE_BASE_URL = "BlogArticleBaseUrl";
	public static final String ARTICLE_URL_TEMPLATE = "ArticelUrlTemplate";
	public static final String IMAGE_URL_TEMPLATE = "ImageUrlTemplate";
	public static final String MY_HVG_API_BASE_URL = "MyHvgAPIBaseURL";
	public static final String IMAGE_CUSTOM_SIZE_URL_TEMPLATE = "ImageCustomeSizeUrlTemplate";
	public static final String SHARE_URL_TEMPLATE = "BlogsUrlTemplate";
    public static final String SETTINGS_URL = "SettingsUrl";
	public static final String BLOG_DATA_SOURCE_BASE_URL = "BlogDataSourceBaseUrl";
    public static final String IMAGE_VIEW_LEADING = "leading";
	public static final String IMAGE_VIEW_COVER = "cover";
	public static final String IMAGE_VIEW_COVER_THUMB = "cover-thumb";
	public static final String IMAGE_VIEW_LIST = "list";
	public static final String WIDGET_SETTINGS = "WidgetSettings";
    public static final String TRACKER_GA = "ga";
    public static final String TRACKER_GEMIUS = "gemius";
    public final static String HVG360APIBaseURL = "HVG360APIBaseURL";
    public final static String HVG360AuthenticationBaseURL = "HVG360AuthenticationBaseURL";
    public final static String HVG360ArticleBaseURL = "HVG360ArticleBaseURL";
    public final static String HVG360WeeklyIssueBaseURL = "HVG360WeeklyIssueBaseURL";
    public final static String ACCOUNT_DELETION_URL = "AccountDeletionUrl";
    public static final String PROFILE_BASE_URL = "ProfileBaseUrl";
    public final static String HVG360TERMSANDCONDITIONSURL = "Hvg360TermsAndConditionsUrl";

	private static boolean updated = false;
    /**
     * Stored as the text "true" or "false" rather than as a boolean preference, so it is read
     * through getSettingByName like every other value.
     */
    public final static String IS_TEST_PUSH="IS_TEST_PUSH";
    
    //setts
    public static String getSettingByName(String settingName)
    {
        // Never returns null: a key that was never stored reads as "", and callers test for "" to
        // choose a fallback.
        String set = prefs.getString(settingName, null);
		return set == null? "" : set;
    }
    
    //images
    public static String getCustomImageUrl(int width, int height, String imageHash, float density, boolean isJpg)
    {
        // Without a stored template, a built-in one with four %@ slots is used. Each replaceFirst
        // below fills the leftmost remaining slot, so the order is width, height, hash, density.
        // For example, 300, 200, "abc", 2.0f gives .../Img/300-200/abc.jpg?density=2.0. A template
        // with fewer slots simply leaves the extra values out.
        String url = getSettingByName(IMAGE_CUSTOM_SIZE_URL_TEMPLATE);
        if(url.contentEquals(""))
            url = "http://cdn.media.example/Img/%@-%@/%@.jpg?density=%@";
	    
	    if (isJpg)
	    {
		    url = url.replace("jpg", "jpg");
	    }
	    
        // % and @ are escaped because replaceFirst compiles its first argument as a regular
        // expression; adding "" turns each number into text, so a float 2 becomes "2.0".
        url = url.replaceFirst("\\%\\@", width + "");
        url = url.replaceFirst("\\%\\@", height + "");
        url = url.replaceFirst("\\%\\@", imageHash);
		url = url.replaceFirst("\\%\\@", density + "");

		return url;
    }
	
	/**
	 * Same as the five-argument form with isJpg false.
	 */
	public static String getCustomImageUrl(int width, int height, String imageHash, float density)
	{
		return getCustomImageUrl(width, height, imageHash, density, false);
	}
    
    public static String getCoverImageUrl(String imageHash, float density)
    {
        // Two slots: the image type fills the first, then the hash.
        String url = getSettingByName(IMAGE_URL_TEMPLATE);
        if(url.contentEquals(""))
            url = "http://cdn.media.example/Img/%@/%@.jpg";
        
        // The image type is the value stored under the "cover" key, which only the settings arrays
        // written by SettingsAsyncTask can set; without it a fixed built-in identifier is used.
        String imageType = getSettingByName(IMAGE_VIEW_COVER);
        if(imageType.contentEquals(""))
			imageType = "a70d3c70-9f98-4448-ab52-2d0428925f98";

        url = url.replaceFirst("\\%\\@", imageType);
		url = url.replaceFirst("\\%\\@", imageHash);
		// A density of 0 adds no query; any other value is appended, so 1.5f adds ?density=1.5.
		if (density != 0)
		{
			url = url + "?density=" + density;
		}
		
        return url;
    }
    
    //share url
    public static String getShareUrl(Content content)
    {
        // Read by a literal key with its own fallback template; content must be non-null, its
        // ColumnWebId fills the first slot and its WebId the second.
        String url = getSettingByName("ShareUrlTemplate");
        if(url.contentEquals(""))
            url = "http://portal.example/%@/%@";
        url = url.replaceFirst("\\%\\@", content.ColumnWebId);
        url = url.replaceFirst("\\%\\@", content.WebId);

		return url;
    }
    
    //article
    public static String getArticleUrlTemplate(Content content)
    {
        // Same slot order as getShareUrl: column web id first, then the content web id.
        String setting = getSettingByName(ARTICLE_URL_TEMPLATE);
        if(setting.contentEquals(""))
            setting = "http://m.portal.example/app/%@/%@";
        setting = setting.replaceFirst("\\%\\@", content.ColumnWebId);
        setting = setting.replaceFirst("\\%\\@", content.WebId);

		return setting;
    }
    
	public static String getGeneralApiBaseUrl()
	{
        // A stored base gets "AndroidApp" appended with no separator, so "base/" becomes
        // "base/AndroidApp"; the http_api resource fallback is returned without that suffix.
        String url = getSettingByName(GENERAL_API_BASE_URL);
        if (url == null || url.equals(""))
        {
            url = HVGApplication.getStaticApplicationContext().getString(R.string.http_api);
        }
        else
        {
            url = url + "AndroidApp";
        }

		return url;
	}

    public static String getSettingsUrl()
    {
        // Fallback is the http_api resource plus "/Settings.json"; a value saved by setSettingsUrl
        // takes precedence.
        String url = getSettingByName(SETTINGS_URL);
        if(url == null || url.equals(""))
        {
            url = HVGApplication.getStaticApplicationContext().getString(R.string.http_api) + "/Settings.json";
        }
        return url;
    }

    public static void setSettingsUrl(String url)
    {
        // commit writes synchronously, so a later getSettingsUrl sees the new value.
        SharedPreferences.Editor e = prefs.edit();
        e.putString(SETTINGS_URL, url);
        e.commit();
    }

	public static String getApiKey()
	{
        // A stored key wins; an empty or missing one falls back to the apiKey string resource.
        String apiKey = getSettingByName(API_KEY);
        if(apiKey == null || apiKey.equals(""))
        {
            apiKey = HVGApplication.getStaticApplicationContext().getString(R.string.apiKey);
        }
		return apiKey;
	}

    public static void setApiKey(String key)
    {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(API_KEY, key);
        e.commit();
    }
    public static String getBlogArticleBaseUrl()
    {
        // Appends two %s slots for String.format: a stored "base/" gives "base/%s/%s", and with
        // nothing stored the result is just "%s/%s".
        return getSettingByName(BLOG_ARTICLE_BASE_URL)+"%s/%s";
    }

    public static String getMyHvgApiBaseUrl()
    {
        // Always adds a trailing slash, even to an empty value, which then yields "/".
        return getSettingByName(MY_HVG_API_BASE_URL) + "/";
    }

    public static String getHVG360APIBaseURL()
    {
        // Every "v01" in the stored URL becomes "v02"; a URL without it is returned as stored.
        return getSettingByName(HVG360APIBaseURL).replace("v01","v02");
    }
    public static String getHVG360AuthenticationBaseURL()
    {
        return getSettingByName(HVG360AuthenticationBaseURL);
    }
    public static String getHVG360ArticleBaseURL()
    {
        return getSettingByName(HVG360ArticleBaseURL);
    }

    public static String getHVG360WeeklyIssueBaseURL()
    {
        return getSettingByName(HVG360WeeklyIssueBaseURL);
    }

    public static String getBlogDataSourceBaseURL()
    {
        return getSettingByName(BLOG_DATA_SOURCE_BASE_URL);
    }

    public static String getWidgetSettings()
    {
        // Holds the WidgetSettings text as written by SettingsAsyncTask; it is empty when the
        // settings JSON had no such field.
        return getSettingByName(WIDGET_SETTINGS);
    }
    public static String getAccountDeletionUrl()
    {
        return getSettingByName(ACCOUNT_DELETION_URL);
    }

    public static String getCoverWidgetUrl()
    {
        // Returns null when the widget settings are empty, are not valid JSON, or lack
        // CoverWidgetUrl, because every exception is swallowed.
        String url = null;
        try {
            JSONObject o = new JSONObject(getWidgetSettings());
            url = o.getString("CoverWidgetUrl");
        } catch (Exception e) {}
        return url;
    }

    public static String getPROFILE_BASE_URL() {
        return getSettingByName(PROFILE_BASE_URL);
    }

    public static String getHVG360ThermsAndConditionsUrl() {
        return getSettingByName(HVG360TERMSANDCONDITIONSURL);
    }

    public static String getTabWidgetUrl()
    {
        // Scans every ColumnWidgets entry and keeps the last one whose Column equals "tab",
        // ignoring case. An exception part way through, such as an entry without Column, ends the
        // scan but keeps any match already found.
        String url = null;
        try {
            JSONObject o = new JSONObject(getWidgetSettings());
            JSONArray tabs = o.getJSONArray("ColumnWidgets");
            int tabsLength = tabs.length();
            for (int i=0;i<tabsLength;i++)
            {
                o = tabs.getJSONObject(i);
                String c = o.getString("Column");
                if(c.equalsIgnoreCase("tab"))
                {
                    url = o.getString("WidgetUrl");
                }
            }
        } catch (Exception e) {}
        return url;
    }

    public static boolean hasTabWidget()
    {
        // Returns false whatever the widget settings hold.
        return false;
    }

    public static String getColumnWidgetUrl(String menuId)
    {
        // Same scan as getTabWidgetUrl, with menuId as the column to match; a null menuId never
        // matches, so the result is then null.
        String url = null;
        try {
            JSONObject o = new JSONObject(getWidgetSettings());
            JSONArray tabs = o.getJSONArray("ColumnWidgets");
            int tabsLength = tabs.length();
            for (int i=0;i<tabsLength;i++)
            {
                o = tabs.getJSONObject(i);
                String c = o.getString("Column");
                if(c.equalsIgnoreCase(menuId))
                {
                    url = o.getString("WidgetUrl");
                }

            }
        } catch (Exception e) {}
        return url;
    }

    public static void setIsTestPush(boolean isTestPush)
    {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(IS_TEST_PUSH,String.valueOf(isTestPush));
        e.commit();
    }
    public static boolean getIsTestPush()
    {
        String st=getSettingByName(IS_TEST_PUSH);
        // A missing value reads as false; Boolean.valueOf accepts "true" in any letter case and
        // maps every other text to false.
        if(TextUtils.isEmpty(st))
        {
            st="false";
        }
        return Boolean.valueOf(st);
    }
	
	/**
	 * Fetches the settings JSON from arg[0] and stores its values in prefs. onPostExecute calls
	 * updateError() after a failure and updateSuccess() otherwise, on the main thread.
	 */
	public static abstract class SettingsAsyncTask extends AsyncTask<String, Integer, Map<String, String>>
	{
		/**
		 * Both callbacks run on the main thread from onPostExecute, after ApiManager has rebuilt
		 * its URLs.
		 */
		public abstract void updateSuccess();
		public abstract void updateError();
		/**
		 * Written on the background thread and read in onPostExecute on the main thread, hence
		 * volatile.
		 */
		private volatile boolean failed = false;
		
		@Override
		protected Map<String, String> doInBackground(String... arg)
		{
			try
			{
				Log.e("HVG", "Settings is loading!");
				// arg[0] must be the settings URL; a missing or malformed argument throws and is
				// handled like a failed download.
				URL updateURL = new URL(arg[0]);
				URLConnection conn = updateURL.openConnection();
				ApiManager.setUpUserAgent(conn);
				InputStream in = conn.getInputStream();
				// readLine strips line breaks, which the JSON does not need; bytes are decoded
				// with the default charset.
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				StringBuilder total = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) 
				{
				    total.append(line);
				}
				Log.e("HVG", "Settings is ready!");
				JSONObject obj = new JSONObject(total.toString());
				// getJSONArray and getString throw when a field is missing, so CustomPages,
				// ImageViews, Trackers and the string fields below are required. Any such failure
				// skips the commit and leaves the stored settings as they were.
				JSONArray customPages = obj.getJSONArray("CustomPages");
				SharedPreferences.Editor e = prefs.edit();
				for (int i = 0; i < customPages.length(); i++) 
				{
					JSONObject oneObj = customPages.getJSONObject(i);
					// Each entry's Key becomes a preference name and its Value the stored text, so
					// these arrays can set any key, including the ones getCoverImageUrl reads.
					e.putString(oneObj.getString("Key"), oneObj.getString("Value"));	
				}
				JSONArray imageViews = obj.getJSONArray("ImageViews");
				for (int i = 0; i < imageViews.length(); i++) 
				{
					JSONObject oneObj = imageViews.getJSONObject(i);
					e.putString(oneObj.getString("Key"), oneObj.getString("Value"));	
				}
                JSONArray trackers = obj.getJSONArray("Trackers");
                for (int i = 0; i < trackers.length(); i++)
                {
                    JSONObject oneObj = trackers.getJSONObject(i);
                    e.putString(oneObj.getString("Key"), oneObj.getString("Value"));
                }

				e.putString(GENERAL_API_BASE_URL, obj.getString(GENERAL_API_BASE_URL));
				e.putString(BLOG_ARTICLE_BASE_URL, obj.getString(BLOG_ARTICLE_BASE_URL));
				e.putString(MY_HVG_API_BASE_URL, obj.getString(MY_HVG_API_BASE_URL));
				e.putString(ARTICLE_URL_TEMPLATE, obj.getString(ARTICLE_URL_TEMPLATE));
				e.putString(IMAGE_URL_TEMPLATE, obj.getString(IMAGE_URL_TEMPLATE));
				e.putString(IMAGE_CUSTOM_SIZE_URL_TEMPLATE, obj.getString(IMAGE_CUSTOM_SIZE_URL_TEMPLATE));
				e.putString(BLOGS_URL_TEMPLATE, obj.getString(BLOGS_URL_TEMPLATE));
                e.putString(BLOG_DATA_SOURCE_BASE_URL, obj.getString(BLOG_DATA_SOURCE_BASE_URL));
                e.putString(BLOGS_URL_TEMPLATE, obj.getString(BLOGS_URL_TEMPLATE));

				// optString gives "" for a missing field, so these fields are optional; their
				// getters then return "", or null for the widget lookups.
				e.putString(HVG360APIBaseURL, obj.optString(HVG360APIBaseURL));
                e.putString(HVG360AuthenticationBaseURL, obj.optString(HVG360AuthenticationBaseURL));
                e.putString(HVG360ArticleBaseURL, obj.optString(HVG360ArticleBaseURL));
                e.putString(HVG360WeeklyIssueBaseURL, obj.optString(HVG360WeeklyIssueBaseURL));

                e.putString(WIDGET_SETTINGS, obj.optString(WIDGET_SETTINGS));
                e.putString(ACCOUNT_DELETION_URL, obj.optString(ACCOUNT_DELETION_URL));
                e.putString(PROFILE_BASE_URL, obj.optString(PROFILE_BASE_URL));
                e.putString(HVG360TERMSANDCONDITIONSURL, obj.optString(HVG360TERMSANDCONDITIONSURL));

                // All values land in a single write, and settingsError is cleared only after it
                // succeeds.
                e.commit();
				//asyncCommit
				e.apply();
				DeveloperActivity.settingsError = false;
				
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				// The failure is recorded both for DeveloperActivity and for onPostExecute; the
				// task result is always null and is not used.
				DeveloperActivity.settingsError = true;
				failed = true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Map<String, String> result) 
		{
			super.onPostExecute(result);
            // Reopens the settings file before ApiManager reads it and before the callback runs.
            // The URL rebuild also runs after a failure, using whatever was stored before.
            prefs = HVGApplication.getStaticApplicationContext().
                    getSharedPreferences("settings", Context.MODE_PRIVATE);
            ApiManager.setUpURLsFromSettings();
			if (failed)
			{
				updateError();
			}
			else
			{
				updateSuccess();
			}
		}
	}
}
