/*
 * Builds the list URLs, runs each download on AsyncTask's thread pool, turns every JSON article
 * into a Content, stores it with insert and hands the page to this manager's single listener on
 * the main thread. Reads through getContentsByDate are synchronous and see only what earlier
 * downloads inserted, narrowed by the optional column filter. Content and the table keep release
 * dates in milliseconds, while the API works in epoch seconds, so every boundary multiplies or
 * divides by 1000. Parallel downloads can finish in any order, and each reports on its own. Static
 * helpers build the front page's right-box list and the Intent that opens an article.
 */
package hu.ixvetec.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.ui.AdultActivity;
import hu.ixvetec.android.ui.ContentActivity;
import hu.ixvetec.android.ui.GalleryActivity;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The article store: downloads article lists, keeps every article it is given in the "content"
 * table (ContentManagerDB) and reads them back by date.
 *
 * The lists come from the general API (base = Settings.getGeneralApiBaseUrl(), key =
 * ApiManager.apiKey), each answering {"Data":[article, ...]}, newest first:
 *   a day             base + "/Articles/Day.json?apiKey=key&Date=yyyy-MM-dd&Until=s&Count=20"
 *   a column or label base + "/Articles/Column.json?apiKey=key&Column=c&Label=l&Until=s&Count=n"
 *   the newest        base + "/Articles/Newest.json?apiKey=key&Count=20"
 *   the newest date   base + "/Articles/LastDate.json?apiKey=key" answering {"LastDate": s}
 *   a blog's posts    Settings.getBlogDataSourceBaseURL() + "/" + blog + "/posts.json", an array
 *                     of {blogName, blogWebId, blogSlug, postTitle, postLead, postUrl, postSlug,
 *                     postReleaseDate "yyyy-MM-dd HH:mm:ss", postImageUrl}
 * Until (epoch seconds, 0 = none) keeps the articles released at or before it.
 *
 * An article object: Id (required), WebId, ColumnId, ColumnWebId, ColumnName, ColumnParentWebId,
 * Caption, Subcaption, Lead, ReleaseDate (epoch seconds), DefaultImageId, BreakingNews,
 * FBShareCount, MediaType, HasAdultContent, IsBrandContent, IsBrandStory, Author, ArticleUrl,
 * Color, TextColor, PartnerName, GroupId and an optional "Ads" object (see AdsManager).
 */
public class ContentManager
{
	private static final String DB_NAME = "content.db";
	private static final int DB_VERSION = 10;
	/**
	 * The page size for the day and newest lists. Column pages take their count from the caller.
	 */
	private static final int PAGE = 20;

	public interface OnUpdateListener
	{
		void onUpdateFinished(ArrayList<Content> contents);
		void onUpdateError();
	}

	private final ContentManagerDB db;
	/**
	 * Read when a download finishes, not when it starts, so a listener replaced or cleared
	 * meanwhile decides who gets pending results.
	 */
	private OnUpdateListener listener = null;
	/**
	 * Used only by query, never by the downloads.
	 */
	private String columnFilter = null;

	public ContentManager(Context context)
	{
		// Passes the application context rather than the caller's, so the database helper does not
		// hold on to an Activity.
		db = ContentManagerDB.getInstance(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	public void setOnUpdateListener(OnUpdateListener l)
	{
		listener = l;
	}

	/** Limits getContentsByDate to one column (its Id, WebId or parent WebId); null or "" for all. */
	public void setColumnFilter(String column)
	{
		columnFilter = column;
	}

	private static String apiUrl(String path)
	{
		// The result already has a query string, so callers add parameters with "&", e.g.
		// apiUrl("/Articles/Newest.json") + "&Count=20".
		return Settings.getGeneralApiBaseUrl() + path + "?apiKey=" + ApiManager.apiKey;
	}

	/** The articles of the day dayOffset days before today. */
	public void getFullDay(int dayOffset)
	{
		getFullDay(dayOffset, 0);
	}

	/** The next page of that day: the articles released before releaseDate (ms; 0 = from the newest). */
	public void getFullDay(int dayOffset, long releaseDate)
	{
		// Example: dayOffset 1 moves the current time back 86 400 000 ms and formats it in the
		// device's time zone, giving yesterday's date.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - dayOffset * 86400000L));
		// The API takes seconds and keeps articles at or before Until, so one second is subtracted
		// to exclude the last article already shown. Example: releaseDate 5000 ms gives Until=4. A
		// releaseDate of 0 gives 0 (no limit).
		long until = releaseDate > 0 ? releaseDate / 1000 - 1 : 0;
		// The thread pool lets several list downloads run at once instead of queueing on
		// AsyncTask's serial executor. Day lists never mark a leader.
		new ListDownloader(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				apiUrl("/Articles/Day.json") + "&Date=" + day + "&Until=" + until + "&Count=" + PAGE);
	}

	/**
	 * A page of a column (by its Id or WebId), or of a label when column is empty. The first page
	 * (from 0) shows its first article as the column's leader (view type 1).
	 */
	public void downloadColumns(long contentId, long from, int count, String column, String label)
	{
		// A null column or label is sent as an empty parameter, and both are URL-encoded.
		String url = apiUrl("/Articles/Column.json") + "&Column=" + Uri.encode(column == null ? "" : column)
				+ "&Label=" + Uri.encode(label == null ? "" : label) + "&Until=" + from + "&Count=" + count;
		// Only the page starting from 0 gets a leader row.
		new ListDownloader(from == 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	/** The posts of one blog (by its blogWebId). */
	public void downloadBlogs(final String columnId)
	{
		new AsyncTask<String, Integer, ArrayList<Content>>()
		{
			@Override
			protected ArrayList<Content> doInBackground(String... urls)
			{
				try
				{
					// Unlike the article lists, this answer is a bare array with no "Data"
					// wrapper.
					JSONArray posts = new JSONArray(download(urls[0]));
					// Parsed in the device's time zone into milliseconds, like the article dates.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					ArrayList<Content> list = new ArrayList<>();
					for (int i = 0; i < posts.length(); i++)
					{
						JSONObject post = posts.getJSONObject(i);
						Content c = new Content();
						// This marker makes getContentIntent open the post at ArticleUrl and lets
						// a "blogok" column filter match it by parent WebId.
						c.ColumnParentWebId = "blogok";
						c.ColumnWebId = post.getString("blogWebId");
						c.ColumnName = post.getString("blogName");
						c.Caption = post.getString("postTitle");
						c.Lead = post.getString("postLead");
						c.ArticleUrlBlog = post.getString("postUrl");
						// ArticleUrl is built from the blog and post slugs, while ArticleUrlBlog
						// keeps the post's own address.
						c.ArticleUrl = String.format(ApiManager.blogArticleUrl, post.getString("blogSlug"), post.getString("postSlug"));
						c.ReleaseDate = sdf.parse(post.getString("postReleaseDate")).getTime();
						c.DefaultImageId = post.getString("postImageUrl");
						// insert has no column for ArticleUrlBlog, so only the returned objects
						// keep it.
						insert(c);
						list.add(c);
					}
					return list;
				}
				catch (Exception e)
				{
					// Any failure (network, a missing key, an unparsable date) drops the whole
					// list. Posts inserted before the failing one stay stored, but the listener
					// gets onUpdateError.
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(ArrayList<Content> result)
			{
				// Runs on the main thread, so listeners may touch views.
				report(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Settings.getBlogDataSourceBaseURL() + "/" + Uri.encode(columnId) + "/posts.json");
	}

	/** Downloads and stores the newest articles; blocks, so call it off the main thread. */
	public ArrayList<Content> getNewestContents()
	{
		try
		{
			// The result is returned directly and never passed to the listener.
			return readList(apiUrl("/Articles/Newest.json") + "&Count=" + PAGE, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// An empty list on failure, so callers cannot tell an error from no new articles.
		return new ArrayList<>();
	}

	private void report(ArrayList<Content> result)
	{
		// Without a listener the page is dropped, though its articles are already stored.
		if (listener == null)
			return;
		if (result != null)
			listener.onUpdateFinished(result);
		else
			listener.onUpdateError();
	}

	private static String download(String url) throws Exception
	{
		URLConnection conn = new URL(url).openConnection();
		// The user agent is set before getInputStream, which is when the request is sent.
		ApiManager.setUpUserAgent(conn);
		return Functions.getBytes(new BufferedInputStream(conn.getInputStream()));
	}

	private ArrayList<Content> readList(String url, boolean firstAsLeader) throws Exception
	{
		// A missing "Data" key throws, and ListDownloader turns that into onUpdateError.
		JSONArray data = new JSONObject(download(url)).getJSONArray("Data");
		ArrayList<Content> list = new ArrayList<>();
		for (int i = 0; i < data.length(); i++)
		{
			Content c = createContentFromJson(data.getJSONObject(i));
			// Stored one by one as parsed, so if a later article fails, the earlier ones remain in
			// the table.
			insert(c);
			list.add(c);
		}
		if (firstAsLeader && !list.isEmpty())
			list.get(0).uiViewType = Content.VIEW_TYPE_LEADER;
		return list;
	}

	/** Downloads one list page, stores it and reports it to the listener on the main thread. */
	private class ListDownloader extends AsyncTask<String, Integer, ArrayList<Content>>
	{
		private final boolean firstAsLeader;

		ListDownloader(boolean firstAsLeader)
		{
			this.firstAsLeader = firstAsLeader;
		}

		@Override
		protected ArrayList<Content> doInBackground(String... urls)
		{
			try
			{
				// Runs on a pool thread. Both the download and the database inserts happen here.
				return readList(urls[0], firstAsLeader);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Content> result)
		{
			report(result);
		}
	}

	/** Polls the release date (ms) of the newest article; no answer, no call. */
	public static abstract class CheckLastItemDate extends AsyncTask<String, Integer, Long>
	{
		public abstract void onDateResult(long lastAddedItemDate);

		@Override
		protected Long doInBackground(String... params)
		{
			try
			{
				// LastDate arrives in seconds and is passed on in milliseconds.
				return new JSONObject(download(apiUrl("/Articles/LastDate.json"))).getLong("LastDate") * 1000;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Long result)
		{
			// null means the poll failed, and then onDateResult is never called.
			if (result != null)
				onDateResult(result);
		}
	}

	// storage

	/** Stores the article under its Id, replacing an earlier copy. */
	public void insert(Content c)
	{
		ContentValues v = new ContentValues();
		// Id is the conflict key for the replace below.
		v.put(ContentManagerDB.KEY_ID, c.Id);
		v.put(ContentManagerDB.KEY_WEB_ID, c.WebId);
		v.put(ContentManagerDB.COLOR_ID, c.Color);
		v.put(ContentManagerDB.TEXTCOLOR_ID, c.TextColor);
		v.put(ContentManagerDB.PARTNERNAME_ID, c.PartnerName);
		v.put(ContentManagerDB.KEY_COLUMN_ID, c.ColumnId);
		v.put(ContentManagerDB.KEY_COLUMN_WEB_ID, c.ColumnWebId);
		v.put(ContentManagerDB.KEY_COLUMN_NAME, c.ColumnName);
		v.put(ContentManagerDB.KEY_COLUMN_PARENT_WEB_ID, c.ColumnParentWebId);
		v.put(ContentManagerDB.KEY_CAPTION, c.Caption);
		v.put(ContentManagerDB.KEY_SUBCAPTION, c.Subcaption);
		v.put(ContentManagerDB.KEY_LEAD, c.Lead);
		v.put(ContentManagerDB.KEY_RELEASE_DATE, c.ReleaseDate);
		v.put(ContentManagerDB.KEY_DEFAULT_IMAGE_ID, c.DefaultImageId);
		v.put(ContentManagerDB.KEY_BREAKING_NEWS, c.BreakingNews);
		v.put(ContentManagerDB.KEY_FB_SHARE_COUNT, c.FBShareCount);
		// Only the zone ids survive storage. Example: adverts with zones "a" and "b" are stored as
		// "a,b", and no adverts are stored as "".
		ArrayList<String> zoneIds = new ArrayList<>();
		for (AdsManager.Advert advert : c.ads)
			zoneIds.add(advert.zoneId);
		v.put(ContentManagerDB.KEY_ADS, TextUtils.join(",", zoneIds));
		v.put(ContentManagerDB.KEY_MEDIATYPE, c.MediaType);
		v.put(ContentManagerDB.KEY_HASADULTCONTENT, c.HasAdultContent);
		// Booleans are stored as 1 and 0, which fromCursor reads back with != 0.
		v.put(ContentManagerDB.KEY_IS_BRAND_CONTENT, c.isBrandContent ? 1 : 0);
		v.put(ContentManagerDB.KEY_IS_BRAND_STORY, c.isBrandStory ? 1 : 0);
		v.put(ContentManagerDB.KEY_AUTHOR, c.author);
		v.put(ContentManagerDB.KEY_ARTICLE_URL, c.ArticleUrl);
		// CONFLICT_REPLACE swaps the whole row, so a newer copy with empty fields overwrites the
		// older, fuller one.
		db.getWritableDatabase().insertWithOnConflict(ContentManagerDB.DB_TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Up to count stored articles released before the date, newest first. */
	public ArrayList<Content> getContentsByDate(Date before, int count)
	{
		return query(before, null, count);
	}

	/** The stored articles released before from and after to, newest first. */
	public ArrayList<Content> getContentsByDate(Date from, Date to)
	{
		return query(from, to, -1);
	}

	private ArrayList<Content> query(Date before, Date after, int count)
	{
		ArrayList<String> args = new ArrayList<>();
		// Strictly before: an article released exactly at that millisecond is left out. Values go
		// in as bound string arguments, not into the SQL text.
		String where = ContentManagerDB.KEY_RELEASE_DATE + " < ?";
		args.add("" + before.getTime());
		if (after != null)
		{
			where += " AND " + ContentManagerDB.KEY_RELEASE_DATE + " > ?";
			args.add("" + after.getTime());
		}
		if (!TextUtils.isEmpty(columnFilter))
		{
			where += " AND (" + ContentManagerDB.KEY_COLUMN_ID + " = ? OR " + ContentManagerDB.KEY_COLUMN_WEB_ID + " = ? OR "
					+ ContentManagerDB.KEY_COLUMN_PARENT_WEB_ID + " = ?)";
			// One value is bound three times, once for each column it may match.
			args.add(columnFilter);
			args.add(columnFilter);
			args.add(columnFilter);
		}

		ArrayList<Content> list = new ArrayList<>();
		Cursor cursor = db.getReadableDatabase().query(ContentManagerDB.DB_TABLE, null, where, args.toArray(new String[0]),
				null, null, ContentManagerDB.KEY_RELEASE_DATE + " DESC", count > 0 ? "" + count : null);
		try
		{
			while (cursor.moveToNext())
				list.add(fromCursor(cursor));
		}
		finally
		{
			// Closed in finally, so a cursor is not leaked even if fromCursor throws.
			cursor.close();
		}
		return list;
	}

	private static String text(Cursor cursor, String column)
	{
		String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
		// SQL NULLs become "", so text fields read back are never null.
		return value == null ? "" : value;
	}

	private static Content fromCursor(Cursor cursor)
	{
		Content c = new Content();
		c.Id = text(cursor, ContentManagerDB.KEY_ID);
		c.WebId = text(cursor, ContentManagerDB.KEY_WEB_ID);
		c.Color = text(cursor, ContentManagerDB.COLOR_ID);
		c.TextColor = text(cursor, ContentManagerDB.TEXTCOLOR_ID);
		c.PartnerName = text(cursor, ContentManagerDB.PARTNERNAME_ID);
		c.ColumnId = text(cursor, ContentManagerDB.KEY_COLUMN_ID);
		c.ColumnWebId = text(cursor, ContentManagerDB.KEY_COLUMN_WEB_ID);
		c.ColumnName = text(cursor, ContentManagerDB.KEY_COLUMN_NAME);
		c.ColumnParentWebId = text(cursor, ContentManagerDB.KEY_COLUMN_PARENT_WEB_ID);
		c.Caption = text(cursor, ContentManagerDB.KEY_CAPTION);
		c.Subcaption = text(cursor, ContentManagerDB.KEY_SUBCAPTION);
		c.Lead = text(cursor, ContentManagerDB.KEY_LEAD);
		c.ReleaseDate = cursor.getLong(cursor.getColumnIndexOrThrow(ContentManagerDB.KEY_RELEASE_DATE));
		c.DefaultImageId = text(cursor, ContentManagerDB.KEY_DEFAULT_IMAGE_ID);
		c.BreakingNews = cursor.getInt(cursor.getColumnIndexOrThrow(ContentManagerDB.KEY_BREAKING_NEWS)) != 0;
		c.FBShareCount = text(cursor, ContentManagerDB.KEY_FB_SHARE_COUNT);
		// A stored "" yields no adverts. Each Advert is rebuilt with only its zone id.
		for (String zoneId : TextUtils.split(text(cursor, ContentManagerDB.KEY_ADS), ","))
		{
			AdsManager.Advert advert = new AdsManager.Advert();
			advert.zoneId = zoneId;
			c.ads.add(advert);
		}
		c.MediaType = cursor.getInt(cursor.getColumnIndexOrThrow(ContentManagerDB.KEY_MEDIATYPE));
		c.HasAdultContent = text(cursor, ContentManagerDB.KEY_HASADULTCONTENT);
		c.isBrandContent = cursor.getInt(cursor.getColumnIndexOrThrow(ContentManagerDB.KEY_IS_BRAND_CONTENT)) != 0;
		c.isBrandStory = cursor.getInt(cursor.getColumnIndexOrThrow(ContentManagerDB.KEY_IS_BRAND_STORY)) != 0;
		// Read without text(), so a missing author stays null, matching createContentFromJson.
		c.author = cursor.getString(cursor.getColumnIndexOrThrow(ContentManagerDB.KEY_AUTHOR));
		c.ArticleUrl = text(cursor, ContentManagerDB.KEY_ARTICLE_URL);
		return c;
	}

	// JSON

	public static Content createContentFromJson(JSONObject o) throws JSONException
	{
		Content c = new Content();
		// The only required field: a missing Id throws and fails the whole list being read.
		c.Id = o.getString("Id");
		c.WebId = o.optString("WebId");
		c.ColumnId = o.optString("ColumnId");
		c.ColumnWebId = o.optString("ColumnWebId");
		c.ColumnName = o.optString("ColumnName");
		c.ColumnParentWebId = o.optString("ColumnParentWebId");
		c.Caption = o.optString("Caption");
		c.Subcaption = o.optString("Subcaption");
		c.Lead = o.optString("Lead");
		// Seconds to milliseconds. A missing date becomes 0.
		c.ReleaseDate = o.optLong("ReleaseDate") * 1000;
		c.DefaultImageId = o.optString("DefaultImageId");
		c.BreakingNews = o.optBoolean("BreakingNews");
		c.FBShareCount = o.optString("FBShareCount");
		c.MediaType = o.optInt("MediaType", Content.MEDIATYPE_SIMPLE);
		c.HasAdultContent = o.optString("HasAdultContent");
		c.isBrandContent = o.optBoolean("IsBrandContent");
		c.isBrandStory = o.optBoolean("IsBrandStory");
		// Unlike the optString fields, a missing author stays null instead of "".
		c.author = o.has("Author") ? o.getString("Author") : null;
		c.ArticleUrl = o.optString("ArticleUrl");
		c.Color = o.optString("Color");
		c.TextColor = o.optString("TextColor");
		c.PartnerName = o.optString("PartnerName");
		c.groupId = o.optString("GroupId");
		// "Ads" may be absent, so readAdverts may receive null.
		c.ads = AdsManager.readAdverts(o.optJSONObject("Ads"));
		return c;
	}

	/**
	 * The front page's right box: each header ({GroupId, Title, Url}) as a header row (view type
	 * 17: Caption = Title, headerUrl = Url), then its informations ({GroupId, Caption, Lead, Url}: a
	 * plain row whose ArticleUrl is Url) and its articles (matched by GroupId). Articles of no
	 * listed group follow at the end. Either of the first two lists may be null.
	 */
	public static ArrayList<Content> createContentFrom(JSONArray headers, JSONArray informations, JSONArray rightArticles) throws JSONException
	{
		ArrayList<Content> articles = new ArrayList<>();
		// A null article array just leaves the pool empty.
		for (int i = 0; rightArticles != null && i < rightArticles.length(); i++)
			articles.add(createContentFromJson(rightArticles.getJSONObject(i)));

		ArrayList<Content> list = new ArrayList<>();
		for (int i = 0; headers != null && i < headers.length(); i++)
		{
			JSONObject h = headers.getJSONObject(i);
			Content header = new Content();
			header.uiViewType = Content.VIEW_TYPE_HEADER;
			// getString throws on a header without GroupId, failing the whole list.
			header.groupId = h.getString("GroupId");
			header.Caption = h.optString("Title");
			header.headerUrl = h.optString("Url");
			list.add(header);

			for (int j = 0; informations != null && j < informations.length(); j++)
			{
				JSONObject info = informations.getJSONObject(j);
				// Informations are copied into plain rows under their header, matched by GroupId.
				if (!header.groupId.equals(info.optString("GroupId")))
					continue;
				Content c = new Content();
				c.groupId = header.groupId;
				c.Caption = info.optString("Caption");
				c.Lead = info.optString("Lead");
				c.ArticleUrl = info.optString("Url");
				list.add(c);
			}
			// Iterates over a copy so removing from articles is safe. Each article goes under the
			// first header with its GroupId only, so a repeated header gets none.
			for (Content article : new ArrayList<>(articles))
			{
				if (header.groupId.equals(article.groupId))
				{
					list.add(article);
					articles.remove(article);
				}
			}
		}
		// Example: headers A and B with articles a1 (B), a2 (A) and a3 (no group) give A, A's
		// informations, a2, B, B's informations, a1, a3.
		list.addAll(articles);
		return list;
	}

	/**
	 * Opens a gallery (front-page gallery row or gallery media type) in GalleryActivity by its
	 * WebId, a blog post at its blog address, anything else in ContentActivity at its article
	 * address; an advert's zone goes along as "ad".
	 */
	public static Intent getContentIntent(Context context, Content content)
	{
		// Checked first, so a gallery never reaches the blog or adult handling below.
		if (content.uiViewType == Content.VIEW_TYPE_NAGYITAS || content.MediaType == Content.MEDIATYPE_GALLERY
				|| content.MediaType == Content.MEDIATYPE_GALLERY2)
		{
			Intent i = new Intent(context, GalleryActivity.class);
			i.putExtra("url", "http://magazine.example/nagyitas/" + content.WebId);
			return i;
		}

		Intent i = new Intent(context, ContentActivity.class);
		// Blog posts open at their own ArticleUrl. Other articles get an address built from the
		// content by Settings.
		if ("blogok".equals(content.ColumnParentWebId))
			i.putExtra("url", content.ArticleUrl);
		else
			i.putExtra("url", Settings.getArticleUrlTemplate(content));
		// These extras reach ContentActivity only for non-adult articles, because the adult gate
		// below is given the url alone.
		if (!TextUtils.isEmpty(content.ArticleUrl))
			i.putExtra("ArticleUrl", content.ArticleUrl);
		if (!TextUtils.isEmpty(content.ArticleUrlBlog))
			i.putExtra("ArticleUrlBlog", content.ArticleUrlBlog);
		if (content.Advert != null)
			i.putExtra("ad", content.Advert.zoneId);
		// An article for adults opens the gate first; its yes hands the url back to the caller.
		if ("true".equalsIgnoreCase(content.HasAdultContent))
			return new Intent(context, AdultActivity.class).putExtra("url", i.getStringExtra("url"));
		return i;
	}
}
