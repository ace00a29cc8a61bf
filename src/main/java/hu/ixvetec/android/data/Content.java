/*
 * Holds one serializable news item: its ids, column, texts, release time, images, adverts and
 * flags, plus UI state used when it is shown in a list. uiViewType picks which row view
 * ContentFactory builds for the item. Most string fields start empty rather than null.
 */
package hu.ixvetec.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Content implements Serializable {

	/**
	 * MediaType takes one of these three values and starts at MEDIATYPE_SIMPLE.
	 */
	public static final int MEDIATYPE_SIMPLE = 0;
	public static final int MEDIATYPE_GALLERY = 1;
	public static final int MEDIATYPE_GALLERY2 = 2;
	
	/**
	 * These are the uiViewType values. ContentFactory maps each one to a view class. LEADER and
	 * NAGYITAS share a class, as do VIDEO and CIMLAP_VIDEO. TRENDING and MY_ARTICLES also share a
	 * class, told apart by its mType.
	 */
	public static final int VIEW_TYPE_CONTENT = 0;
	public static final int VIEW_TYPE_LEADER = 1;
	public static final int VIEW_TYPE_GALLERY = 2;
	public static final int VIEW_TYPE_DIVIDER = 3;
	public static final int VIEW_TYPE_TIME = 4;
	public static final int VIEW_TYPE_VIDEO = 5;
	public static final int VIEW_TYPE_WEATHER = 6;
	public static final int VIEW_TYPE_STOCK = 7;
	public static final int VIEW_TYPE_AD_RIBBON = 8;
	public static final int VIEW_TYPE_AD_BLOCK = 9;
	public static final int VIEW_TYPE_AD_PR = 10;
	public static final int VIEW_TYPE_LOADER = 11;
	public static final int VIEW_TYPE_NAGYITAS = 12;
	public static final int VIEW_TYPE_CIMLAP_VIDEO = 13;
	public static final int VIEW_TYPE_BRANDCHANNEL = 14;
	public static final int VIEW_TYPE_TRENDING = 15;
	public static final int VIEW_TYPE_MY_ARTICLES = 16;
    public static final int VIEW_TYPE_HEADER = 17;
    public static final int VIEW_TYPE_INTEREST = 18;
    public static final int VIEW_TYPE_WEB_VIDEO = 19;
    public static final int VIEW_TYPE_WEB_WIDGET = 20;

    
	/**
	 * For VIEW_TYPE_INTEREST items, ContentFactory URL-decodes Id and passes it to the view's
	 * setUp.
	 */
	public String Id="";
	public String WebId="";
	public String ColumnId="";
	public String ColumnWebId="";
	public String ColumnName="";
	public String ColumnParentWebId="";
	public String Caption="";
	public String Subcaption="";
	public String Lead="";
	public Long ReleaseDate=0L;
	public String DefaultImageId="";
	public boolean BreakingNews=false;
	public String FBShareCount="";
	public AdsManager.Advert Advert = null;
	public int MediaType = MEDIATYPE_SIMPLE;
	public String HasAdultContent = "";
	public String ArticleUrl = "";
	public String ArticleUrlBlog = "";
	public String Color = "";
    public String TextColor = "";
    public String PartnerName = "";
    /**
     * Unlike pictures and ads, this list starts out null, so callers must check it before
     * iterating.
     */
    public List<Content> relatedContent;
    
    public boolean bookmarked = false;
    
    public Video video = null; 
    
    // UI
    public boolean uiIsShown = false;
    public boolean isBrandContent = false;
    public boolean isBrandStory = false;
    public String author = null;
    public ArrayList<Picture> pictures = new ArrayList<>();
    public int pictureCount=0;
    public boolean uiPictureOpened=false;
    public int uiViewType = VIEW_TYPE_CONTENT;
    public boolean uiBookmarkDisabled = false;
    
    // APP RELATED
    public String groupId = "";//GROUP
    public String headerUrl ="";//HEADER
    public ArrayList<AdsManager.Advert> ads = new ArrayList<>();
    
	@Override
	public String toString() {
		return "" + Advert.toString();
	}
    
	public boolean isVideoContent() {
		return WebId!=null && (WebId.contains("facebook.com") || WebId.contains("youtube.com") || WebId.contains("vimeo.com"));
	}
}
