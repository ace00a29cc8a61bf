/*
 * Supplies a list view with blog entries fetched from a remote JSON feed. refresh starts a
 * background BlogDownloader that downloads the feed and parses it into a flat list, where each
 * blog adds a divider entry followed by its latest post. Back on the UI thread the finished list
 * replaces contents and the view is notified. getView makes rows through ContentFactory and fills
 * them through setContent.
 */
package hu.ixvetec.android.data;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import hu.ixvetec.android.HVGApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogAdapter extends BaseAdapter {

	/**
	 * Parent web id given to the divider entries; post entries get a different parent value.
	 */
	public static final String BLOGS = "BlogAdapter::BLOGS";
	
	private ContentManager cm;
	/**
	 * Replaced as a whole, never edited in place, by onPostExecute on the UI thread; stays empty
	 * until the first successful download.
	 */
	private ArrayList<Content> contents = new ArrayList<Content>();
	private BlogDownloader downloader = null;
	
	public BlogAdapter()
	{
		cm = new ContentManager(HVGApplication.getStaticApplicationContext());
	}
	
	@Override
	public int getCount() {
		return contents.size();
	}

	@Override
	public Object getItem(int position) {
		return contents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Each entry's uiViewType is the row type, so every uiViewType in contents has to stay
		// between 0 and 1023 to fit the 1024 types declared below.
		return contents.get(position).uiViewType;
	}

	@Override
	public int getViewTypeCount() {
		return 1024;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// The factory only makes new rows; a recycled row is reused and just receives the new
		// content, so a row that does not implement BaseViewMethods keeps what it showed before.
		if ( v == null )
			v = ContentFactory.makeViewFromContent(contents.get(position), parent.getContext());
		
		if ( v instanceof BaseViewMethods )
			((BaseViewMethods)v).setContent(contents.get(position));
		
		return v;
	}

	public void refresh()
	{
		// Null fails the instanceof test, so the first call just starts a task. Later calls cancel
		// the running task with interruption, and a cancelled AsyncTask skips onPostExecute, so
		// only the newest download can replace the list.
		if ( downloader instanceof BlogDownloader )
		{
			downloader.cancel(true);
		}
		
		downloader = new BlogDownloader();
		downloader.execute();
	}
	
	public class BlogDownloader extends AsyncTask<String, Integer, ArrayList<Content>>
	{

		@Override
		protected ArrayList<Content> doInBackground(String... params) {
			try {
				ArrayList<Content> ret = new ArrayList<Content>();
				
				URL url = new URL(Settings.getBlogDataSourceBaseURL()+ApiManager.blogPostsSuffix);
				URLConnection con = url.openConnection();
				
				ApiManager.setUpUserAgent(con);
				
				InputStream in = con.getInputStream();

				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder builder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) 
				{
					builder.append(line);
				}
				JSONArray json = new JSONArray(builder.toString());
				// Release dates are parsed in the device's default time zone and kept as epoch
				// milliseconds through getTime.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				for(int i=0; i<json.length(); i++)
				{
					// A bad item is logged and skipped without stopping the loop; the divider is
					// added before the post fields are read, so an item missing a post field still
					// leaves its divider in the list.
					try
					{
						JSONObject item = json.getJSONObject(i);
						
						// header entry for the blog itself
						Content root = new Content();
						root.uiViewType = Content.VIEW_TYPE_DIVIDER;
						root.ColumnName = item.getString("blogName");
						root.ColumnWebId = item.getString("blogWebId");
						root.ColumnParentWebId = BlogAdapter.BLOGS;
						ret.add(root);
						
						// the blog's latest post
						Content c = new Content();
						c.ColumnParentWebId = "blogok";
						
						c.ColumnWebId = item.getString("blogWebId");
						c.Caption = item.getString("latestPostTitle");
						c.Lead = item.getString("latestPostLead");
						c.ArticleUrlBlog = item.getString("latestPostUrl");
						c.ArticleUrl = String.format(ApiManager.blogArticleUrl, item.getString("blogSlug"), item.getString("latestPostSlug"));
						c.ReleaseDate = sdf.parse(item.getString("latestPostReleaseDate")).getTime();
						c.DefaultImageId = item.getString("latestPostImageUrl");
						ret.add(c);
						
						// Only the post entry is handed to the ContentManager, not the divider.
						cm.insert(c);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Content> result) {
			super.onPostExecute(result);
			
			if ( result != null )
			{
				contents = result;
				BlogAdapter.this.notifyDataSetChanged();
			}
		}
		
	}
	
}
