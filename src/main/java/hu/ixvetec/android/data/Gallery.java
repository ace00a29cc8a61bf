/*
 * Serializable holder for one gallery entry, or an advert slot when type is TYPE_ADVERT. It pairs
 * a Content with its pictures, a parsed flag, an index and the linked GalleryItem view.
 */
package hu.ixvetec.android.data;

import hu.ixvetec.android.ui.GalleryItem;

import java.io.Serializable;
import java.util.ArrayList;

public class Gallery implements Serializable {

	public static final int TYPE_GALLERY = 0;
	public static final int TYPE_ADVERT = 1;
	
	public int adId = 0;
	public int adType = 0;
	public int type = TYPE_GALLERY; 
	
	public Content content=new Content();
	public ArrayList<Picture> pictures = new ArrayList<Picture>();
	public boolean parsed=false;
	public GalleryItem linkedItem = null;
	public int index = 0;
}
