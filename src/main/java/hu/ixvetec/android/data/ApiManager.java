/*
 * Class initialisation runs setUpURLsFromSettings, so the first read of any field already sees
 * URLs built from the stored settings; each later call overwrites every URL field in one pass from
 * the current Settings values. Strings a caller copied earlier keep their old text. Two
 * placeholder styles appear: the general endpoints use %@, the HVG360 and author templates use %s.
 */
package hu.ixvetec.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import hu.ixvetec.android.HVGApplication;

import java.net.URLConnection;

/**
 * The back-end URLs. The fields are rebuilt by setUpURLsFromSettings from the bases the settings
 * document stores (Settings.SettingsAsyncTask calls it after every download) and filled once on
 * class load from whatever is stored then, so the first start reaches the settings document and
 * the version check before any settings exist.
 *
 * Layout, with base = Settings.getGeneralApiBaseUrl() (the stored GeneralApiBaseUrl + "AndroidApp")
 * and key = Settings.getApiKey():
 *   settingsURL           Settings.getSettingsUrl()
 *   versionURL            folder of the settings URL + "/Version.json?apiKey=" + key (it runs next
 *                         to the settings download, before any base is stored)
 *   coverURL              base + "/Cover.json?apiKey=" + key
 *   columnsURL            base + "/Columns.json?apiKey=" + key
 *   articleUrl            base + "/Article/%@.json?apiKey=" + key     (%@ = Id or WebId)
 *   searchURL             base + "/Search.json?apiKey=" + key         (+ "&Term=")
 *   galleriesURl          base + "/Galleries.json?apiKey=" + key
 *   galleryURl            base + "/Images/%@.json?apiKey=" + key      (%@ = gallery WebId)
 *   videoURL              base + "/Videos.json?apiKey=" + key
 *   columnAdsUrl          base + "/Ads/%@.json?apiKey=" + key         (%@ = column WebId)
 *   pushSettingsURL       base + "/PushSettings.json?apiKey=" + key
 *   pushDownloadUrl       base + "/Push/%@.json?apiKey=" + key        (%@ = DeviceId)
 *   pushRemoveUrl         base + "/Push/Remove.json?apiKey=" + key
 *   pushBadgeUrl          base + "/Push/Badge.json?apiKey=" + key
 *   blogPostsSuffix       "/latest.json" after Settings.getBlogDataSourceBaseURL()
 *   blogArticleUrl        Settings.getBlogArticleBaseUrl() (base + "%s/%s": blog slug, post slug)
 *   hvg360*               suffixes after Settings.getHVG360APIBaseURL() or
 *                         Settings.getHVG360AuthenticationBaseURL(), as their callers add them
 *   myHvg*Url             after Settings.getMyHvgApiBaseUrl() where the caller uses them whole,
 *                         suffixes after the HVG360 API base where the caller adds that base
 * The list endpoints ContentManager uses are in ContentManager.
 */
public class ApiManager
{
	/**
	 * Rewritten by every rebuild, holding the key the URLs were built with.
	 */
	public static String apiKey;

	public static String settingsURL;
	public static String versionURL;
	public static String coverURL;
	public static String columnsURL;
	public static String articleUrl;
	public static String searchURL;
	public static String galleriesURl;
	public static String galleryURl;
	public static String videoURL;
	public static String columnAdsUrl;
	public static String pushSettingsURL;
	public static String pushDownloadUrl;
	public static String pushRemoveUrl;
	public static String pushBadgeUrl;
	public static String blogPostsSuffix;
	public static String blogArticleUrl;

	/** First path segment (or ColumnWebId) of the premium section. */
	public static String hvg360ColumnWebId = "360";
	/** Push entity id of the premium "fresh" topic. */
	public static String hvg360PushFreshEntityId = "hvg360friss";
	/** Author links inside article pages; the rest of the link is the author's name. */
	public static final String AUTHOR_CALLBACK = "hvgapp://app.ixvetec.hu/szerzo/";

	public static String hvg360Registration;
	public static String hvg360LoginPassword;
	public static String hvg360Logout;
	public static String hvg360PasswordReminder;
	public static String hvg360FacebookLogin;
	public static String hvg360GoogleLogin;
	public static String hvg360Cover;
	public static String hvg360Weekly;
	public static String hvg360InterestAll;
	public static String hvg360ArticlesByInterest;
	public static String hvg360ArticlesByLabel;
	public static String hvg360Earlier;
	public static String hvg360Userinfo;
	public static String hvg360TrendingArticles;
	public static String hvg360CoverAdvs;
	public static String hvg360ArticlesAdvs;
	public static String hvg360WeeklyAdvs;

	public static String myHvgUserAtriclesUrl;
	public static String myHvgAuthirByIdUrl;
	public static String myHvgAuthorArticlesUrl;
	public static String myHvgGetFollowableAuthorsUrl;
	public static String myHvgGetFollowedAuthorsUrl;
	public static String myHvgPostFollowAuthorUrl;
	public static String myHvgDeleteFollowAuthorUrl;
	public static String myHvgGetSavedArticlesUrl;
	public static String myHvgPostSaveArticleUrl;
	public static String myHvgDeleteSaveArticleUrl;
	public static String myHvgLongTrendsUrl;
	public static String myHvgShortTrendsUrl;
	public static String myHvgGetInterestsUrl;
	public static String myHvgGetFollowableInterestUrl;

	static
	{
		setUpURLsFromSettings();
	}

	public static void setUpURLsFromSettings()
	{
		// A rebuild reads the key afresh, so a changed key reaches every URL below at once.
		apiKey = Settings.getApiKey();
		// Appended after each path, so with key K the cover URL becomes base/Cover.json?apiKey=K.
		String key = "?apiKey=" + apiKey;
		// The HVG360 back end reads its key as "apikey"; HVG360Manager.getUrlWithToken looks for it.
		String key360 = "?apikey=" + apiKey;

		settingsURL = Settings.getSettingsUrl();
		versionURL = settingsURL.substring(0, settingsURL.lastIndexOf('/')) + "/Version.json" + key;

		String base = Settings.getGeneralApiBaseUrl();
		// The general paths begin with a slash, so the base is expected without a trailing one.
		coverURL = base + "/Cover.json" + key;
		columnsURL = base + "/Columns.json" + key;
		// %@ is not a java.util.Formatter conversion, so String.format rejects these templates;
		// the id has to be put in by replacing the %@ text.
		articleUrl = base + "/Article/%@.json" + key;
		searchURL = base + "/Search.json" + key;
		galleriesURl = base + "/Galleries.json" + key;
		galleryURl = base + "/Images/%@.json" + key;
		videoURL = base + "/Videos.json" + key;
		columnAdsUrl = base + "/Ads/%@.json" + key;
		pushSettingsURL = base + "/PushSettings.json" + key;
		pushDownloadUrl = base + "/Push/%@.json" + key;
		pushRemoveUrl = base + "/Push/Remove.json" + key;
		pushBadgeUrl = base + "/Push/Badge.json" + key;

		blogPostsSuffix = "/latest.json";
		// Taken whole from Settings, already joined with its base, unlike the suffix above.
		blogArticleUrl = Settings.getBlogArticleBaseUrl();

		// after Settings.getHVG360AuthenticationBaseURL()
		hvg360Registration = "register";
		hvg360LoginPassword = "login";
		hvg360Logout = "logout";
		hvg360PasswordReminder = "password-reminder";
		// Facebook and Google share one path; like the other authentication paths it carries no
		// key.
		hvg360FacebookLogin = "social-login";
		hvg360GoogleLogin = "social-login";

		// after Settings.getHVG360APIBaseURL()
		hvg360Cover = "cover" + key360;
		// The key comes after the %s placeholders, so String.format fills them and leaves the key
		// at the end: weekly/%s with 7 gives weekly/7?apikey=K.
		hvg360Weekly = "weekly/%s" + key360;
		hvg360InterestAll = "interests" + key360;
		hvg360ArticlesByInterest = "interest/%s/%s" + key360;
		hvg360ArticlesByLabel = "label/%s/%s" + key360;
		hvg360Earlier = "earlier/%s" + key360;
		hvg360Userinfo = "userinfo" + key360;
		hvg360TrendingArticles = "trending" + key360;
		hvg360CoverAdvs = "ads/cover" + key360;
		hvg360ArticlesAdvs = "ads/articles" + key360;
		hvg360WeeklyAdvs = "ads/weekly" + key360;
		// These my-section paths go after the HVG360 API base and carry the lower-case key, unlike
		// the whole URLs below.
		myHvgUserAtriclesUrl = "my/articles" + key360;
		myHvgAuthirByIdUrl = "my/authors" + key360;
		myHvgAuthorArticlesUrl = "author/%s/%s" + key360;

		// whole URLs; the token is added by the caller
		String my = Settings.getMyHvgApiBaseUrl();
		// Appended without a slash, so the stored base has to end with one: a base ending in my/
		// gives my/authors.
		myHvgGetFollowableAuthorsUrl = my + "authors";
		myHvgGetFollowedAuthorsUrl = my + "followed-authors";
		// Post and delete share the same text ending in a slash, ready for an id to be appended;
		// only the caller's request tells them apart.
		myHvgPostFollowAuthorUrl = my + "followed-authors/";
		myHvgDeleteFollowAuthorUrl = my + "followed-authors/";
		myHvgGetSavedArticlesUrl = my + "saved";
		myHvgPostSaveArticleUrl = my + "saved/";
		myHvgDeleteSaveArticleUrl = my + "saved/";
		myHvgLongTrendsUrl = my + "trends/long";
		myHvgShortTrendsUrl = my + "trends/short";
		myHvgGetInterestsUrl = my + "interests";
		myHvgGetFollowableInterestUrl = my + "followable-interests";
	}

	/**
	 * Sends the user agent the app's web views send (stored under "user_agent" by ContentActivity),
	 * or the system's before any web view ran.
	 */
	public static void setUpUserAgent(URLConnection connection)
	{
		SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("user_agent", Context.MODE_PRIVATE);
		// Falls back first to the http.agent system property, then to the text Android, when
		// nothing is stored yet.
		String userAgent = prefs.getString("user_agent", System.getProperty("http.agent", "Android"));
		// The suffix is always added: a stored value UA is sent as UA HVGAndroidApp.
		connection.setRequestProperty("User-Agent", userAgent + " HVGAndroidApp");
	}
}
