/*
 * Reads a screen's adverts, asks AdverticumAPI for the distinct zone ids they name and, when the
 * answer arrives, stores the zones, lets refresh hand each advert its zone and turn waiting banner
 * rows into sponsored articles, then calls zonesFetched. Every row made by getAdvertContent or
 * createContentFromAdvert is remembered so a later refresh can update it. Adverts whose zone never
 * loads keep a null zone.
 */
package hu.ixvetec.android.data;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adverts of one screen, read from an "Ads" object:
 * {"Zones":[{ZoneId, Type ("Banner", "TabBarSponsor", "InvestmentSponsor" or "Fullscreen"),
 * Position, Text, TextColor, BackgroundColor, ArrowColor ("#rrggbb"), HasPlaceholderAd}]}.
 * The zones of the adverts are loaded from the ad zone server (AdverticumAPI); when they are in,
 * each advert gets its zone and zonesFetched runs.
 */
public class AdsManager
{
	public static final int TYPE_BANNER = 1;
	public static final int TYPE_TAB_BAR_SPONSOR = 2;
	public static final int TYPE_INVESTMENT_SPONSOR = 3;
	private static final int TYPE_FULLSCREEN = 4;

	public interface OnZonesFetchedListener
	{
		void zonesFetched();
		void zoneError();
	}

	public static class Advert implements Serializable
	{
		public interface OnZoneFetchedLitener
		{
			void zoneFetched(AdverticumAPI.Zone zone);
		}

		public AdverticumAPI.Zone zone;
		public String zoneId = "";
		public String positionString = "";
		public int position = -1;
		public int type;
		public String text = "";
		public int textColor = Color.WHITE;
		public int backgroundColor = Color.DKGRAY;
		public int arrowColor = Color.WHITE;
		public boolean hasPlaceholderAd = false;
		// a view waiting for the zone; not kept when the content is serialised
		private transient OnZoneFetchedLitener zoneListener;

		public void setZone(AdverticumAPI.Zone zone)
		{
			// The zone is stored before the listener hears of it, and the listener runs on
			// whichever thread calls setZone.
			this.zone = zone;
			if (zoneListener != null)
				zoneListener.zoneFetched(zone);
		}

		public void setOnZoneFetchedLitener(OnZoneFetchedLitener listener)
		{
			zoneListener = listener;
		}

		@Override
		public String toString()
		{
			return "Advert " + zoneId + " type " + type + " position " + (positionString.length() > 0 ? positionString : "" + position);
		}
	}

	private final ArrayList<Advert> adverts = new ArrayList<>();
	private final ArrayList<AdverticumAPI.Zone> zones = new ArrayList<>();
	// the rows made so far, some of them off the main thread
	private final List<Content> rows = new CopyOnWriteArrayList<>();
	private OnZonesFetchedListener listener;

	public AdsManager()
	{
	}

	/**
	 * With waitForZones the zones are loaded before the constructor returns (call it off the main
	 * thread); otherwise they load in the background and zonesFetched runs on the main thread.
	 */
	public AdsManager(JSONObject ads, boolean waitForZones)
	{
		adverts.addAll(readAdverts(ads));

		ArrayList<String> zoneIds = new ArrayList<>();
		for (Advert advert : adverts)
		{
			// Empty ids are skipped and repeats dropped: ids a, a and an empty one make a request
			// for a alone.
			if (advert.zoneId.length() > 0 && !zoneIds.contains(advert.zoneId))
				zoneIds.add(advert.zoneId);
		}
		// With no ids nothing is requested and zonesFetched never runs.
		if (zoneIds.isEmpty())
			return;

		// With waitForZones these callbacks run inside this constructor, before a listener can be
		// set and before a subclass's own fields are initialised.
		new AdverticumAPI()
		{
			@Override
			public void zoneFetched(AdverticumAPI.Zone zone)
			{
			}

			@Override
			public void allZoneFetched(ArrayList<AdverticumAPI.Zone> zoneArray)
			{
				// The whole list is replaced, so a zone missing from the answer is dropped from
				// zones.
				zones.clear();
				zones.addAll(zoneArray);
				refresh();
				zonesFetched();
			}

			@Override
			public void zoneError(String error)
			{
				if (listener != null)
					listener.zoneError();
			}
		}.loadZones(zoneIds.toArray(new String[0]), !waitForZones);
	}

	/** Reads the adverts of an "Ads" object; a missing or broken list gives none. */
	static ArrayList<Advert> readAdverts(JSONObject ads)
	{
		ArrayList<Advert> list = new ArrayList<>();
		// A null object, a missing Zones key or a non-array value all give an empty list;
		// non-object items are skipped.
		JSONArray items = ads == null ? null : ads.optJSONArray("Zones");
		if (items == null)
			return list;
		for (int i = 0; i < items.length(); i++)
		{
			JSONObject o = items.optJSONObject(i);
			if (o == null)
				continue;
			Advert advert = new Advert();
			advert.zoneId = o.optString("ZoneId");
			String type = o.optString("Type");
			// Matching ignores case; an unknown or missing Type leaves type at 0, which matches
			// none of the constants.
			if (type.equalsIgnoreCase("Banner"))
				advert.type = TYPE_BANNER;
			else if (type.equalsIgnoreCase("TabBarSponsor"))
				advert.type = TYPE_TAB_BAR_SPONSOR;
			else if (type.equalsIgnoreCase("InvestmentSponsor"))
				advert.type = TYPE_INVESTMENT_SPONSOR;
			else if (type.equalsIgnoreCase("Fullscreen"))
				advert.type = TYPE_FULLSCREEN;
			// Missing fields fall back: Position to -1, Text to an empty string, HasPlaceholderAd
			// to false.
			advert.position = o.optInt("Position", -1);
			advert.text = o.optString("Text");
			advert.textColor = color(o.optString("TextColor"), advert.textColor);
			advert.backgroundColor = color(o.optString("BackgroundColor"), advert.backgroundColor);
			advert.arrowColor = color(o.optString("ArrowColor"), advert.arrowColor);
			advert.hasPlaceholderAd = o.optBoolean("HasPlaceholderAd");
			list.add(advert);
		}
		return list;
	}

	private static int color(String value, int fallback)
	{
		try
		{
			// Any parse failure keeps the default: a missing TextColor arrives as an empty string,
			// throws, and the advert keeps white text.
			return Color.parseColor(value);
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	public void setOnZonesFetchedListener(OnZonesFetchedListener l)
	{
		listener = l;
	}

	/** Runs when the zones are in; subclasses call super first. */
	public void zonesFetched()
	{
		if (listener != null)
			listener.zonesFetched();
	}

	/**
	 * Hands every advert its fetched zone again, so the views showing them redraw; the rows made
	 * before their zones came in show their sponsored articles from the next time they are drawn.
	 */
	public void refresh()
	{
		for (Advert advert : adverts)
		{
			for (AdverticumAPI.Zone zone : zones)
			{
				// Every zone with a matching id is handed over in turn, so with duplicate ids the
				// last one stays; an advert with no match keeps its earlier zone.
				if (advert.zoneId.equals(zone.id))
					advert.setZone(zone);
			}
		}
		// Rows created before the zones arrived are updated here; the copy-on-write list lets rows
		// be added meanwhile without breaking this loop.
		for (Content row : rows)
			showSponsoredArticle(row);
	}

	/**
	 * A row for the advert of this type at this position (-1: the one of that type), or at this
	 * position name when positionString is given; null when there is none.
	 */
	public Content getAdvertContent(int type, int position, String positionString)
	{
		for (Advert advert : adverts)
		{
			if (advert.type != type)
				continue;
			// The first advert in JSON order that matches wins: type 1 with position -1 returns
			// the first banner, with position 3 only a banner whose Position is 3.
			if (positionString != null ? positionString.equals(advert.positionString) : (position == -1 || position == advert.position))
				return createContentFromAdvert(advert);
		}
		return null;
	}

	/** The loaded zone of the fullscreen advert, or null. */
	public AdverticumAPI.Zone getFullscreenZone()
	{
		for (Advert advert : adverts)
		{
			if (advert.type == TYPE_FULLSCREEN && advert.zone != null)
				return advert.zone;
		}
		return null;
	}

	/**
	 * Sponsor adverts show as a sponsor bar (view type 8), all others as a banner (9); a banner
	 * whose zone holds a sponsored article (a PR advert) shows that article (10).
	 */
	public Content createContentFromAdvert(Advert advert)
	{
		Content content = new Content();
		content.Advert = advert;
		content.uiViewType = (advert.type == TYPE_TAB_BAR_SPONSOR || advert.type == TYPE_INVESTMENT_SPONSOR) ? Content.VIEW_TYPE_AD_RIBBON : Content.VIEW_TYPE_AD_BLOCK;
		rows.add(content);
		// Applied now as well, so a row made after the zones arrived is a sponsored article from
		// the start.
		showSponsoredArticle(content);
		return content;
	}

	private static void showSponsoredArticle(Content content)
	{
		AdverticumAPI.Zone zone = content.Advert.zone;
		// Only a banner whose zone has a caption becomes a sponsored article; other rows keep the
		// view type set at creation.
		if (content.Advert.type != TYPE_BANNER || zone == null || zone.caption == null)
			return;
		content.uiViewType = Content.VIEW_TYPE_AD_PR;
		content.Caption = zone.caption;
		content.Lead = zone.lead;
		content.ReleaseDate = zone.releaseDate;
		content.DefaultImageId = zone.imageId;
		content.ColumnWebId = zone.columnWebId;
		content.WebId = zone.webId;
	}
}
