/*
 * Turns a Content into a new list-row View by matching its uiViewType against the
 * Content.VIEW_TYPE_ constants. A few types get extra setup after construction. Trending and
 * my-articles rows share TrendingItem with mType 0 or 1, and interest rows receive the URL-decoded
 * Id. A type that matches no branch yields null.
 */
package hu.ixvetec.android.data;

import android.content.Context;
import android.view.View;

import hu.ixvetec.android.ui.AdvertSponsorBar;
import hu.ixvetec.android.ui.BannerAdvertImageItem;
import hu.ixvetec.android.ui.CimlapDivider;
import hu.ixvetec.android.ui.ContentItem;
import hu.ixvetec.android.ui.GalleryItem;
import hu.ixvetec.android.ui.HeaderItemView;
import hu.ixvetec.android.ui.InterestItem;
import hu.ixvetec.android.ui.LeaderItem;
import hu.ixvetec.android.ui.LoaderItem;
import hu.ixvetec.android.ui.PRAdvertImageItem;
import hu.ixvetec.android.ui.PercrolPercreItem;
import hu.ixvetec.android.ui.RatesItem;
import hu.ixvetec.android.ui.TrendingItem;
import hu.ixvetec.android.ui.VideoItem;
import hu.ixvetec.android.ui.WeatherItem;
import hu.ixvetec.android.ui.WebVideoItem;
import hu.ixvetec.android.ui.WebWidgetItem;

import java.net.URLDecoder;

public class ContentFactory {
	
	/**
	 * The checks are separate ifs, but each constant appears in only one branch, so at most one
	 * assignment runs. For example, uiViewType 12 (NAGYITAS) builds a LeaderItem. A
	 * NullPointerException, such as one from a null content, is caught, and the method returns
	 * whatever view was assigned so far; for a null content that is null. Every call builds a
	 * fresh view, and nothing is reused.
	 */
	public static View makeViewFromContent(Content content, Context context) {
		View view =null;
		try {
			if (content.uiViewType == Content.VIEW_TYPE_LEADER || content.uiViewType == Content.VIEW_TYPE_NAGYITAS ) {
				view = new LeaderItem(context);
			}
			if (content.uiViewType == Content.VIEW_TYPE_CONTENT ) {
				view  = new ContentItem(context);
			}
			if (content.uiViewType == Content.VIEW_TYPE_DIVIDER ) {
				view = new CimlapDivider(context);
			}
			if (content.uiViewType == Content.VIEW_TYPE_TIME ) {
				view = new PercrolPercreItem(context);
			}
			if (content.uiViewType == Content.VIEW_TYPE_WEATHER ) {
				view = new WeatherItem(context);
			}
			if (content.uiViewType == Content.VIEW_TYPE_STOCK ) {
				view = new RatesItem(context);
			}
			if (content.uiViewType == Content.VIEW_TYPE_GALLERY ) {
				view = new GalleryItem(context);
			}
			if (content.uiViewType == Content.VIEW_TYPE_LOADER ) {
				view = new LoaderItem(context);
			}
			if (content.uiViewType == Content.VIEW_TYPE_AD_BLOCK ) {
				view = new BannerAdvertImageItem(context);
			}
			if (content.uiViewType == Content.VIEW_TYPE_AD_RIBBON ) {
				view = new AdvertSponsorBar(context);
			}
			if (content.uiViewType == Content.VIEW_TYPE_AD_PR ) {
				view = new PRAdvertImageItem(context);
			}
			if (content.uiViewType == Content.VIEW_TYPE_VIDEO || content.uiViewType == Content.VIEW_TYPE_CIMLAP_VIDEO ) {
				view = new VideoItem(context);
			}
			
			if (content.uiViewType == Content.VIEW_TYPE_WEB_VIDEO ) {
				view = new WebVideoItem(context);
			}
			
			if (content.uiViewType == Content.VIEW_TYPE_WEB_WIDGET ) {
				view = new WebWidgetItem(context);
			}
			if (content.uiViewType == Content.VIEW_TYPE_BRANDCHANNEL) {
				// Brand channel rows reuse the sponsor bar class through its three-argument
				// constructor, passing null and -3.
				view = new AdvertSponsorBar(context, null, -3);
			}
			if (content.uiViewType == Content.VIEW_TYPE_TRENDING) {
				view = new TrendingItem(context);
				((TrendingItem)view).mType = 0;
			}
			if (content.uiViewType == Content.VIEW_TYPE_MY_ARTICLES) {
				view = new TrendingItem(context);
				((TrendingItem)view).mType = 1;
			}
			if (content.uiViewType == Content.VIEW_TYPE_HEADER) {
				view  = new HeaderItemView(context);
			}
			// Id is URL-decoded before setUp, so a stored value like "a%20b" or "a+b" reaches the
			// view as "a b".
			if (content.uiViewType == Content.VIEW_TYPE_INTEREST) {
				view  = new InterestItem(context);
				((InterestItem) view).setUp(URLDecoder.decode(content.Id));
			}
		}
		catch (NullPointerException ex) {}
		
		return view;
	}

}
