/*
 * A RelativeLayout that shows one gallery as a title, a picture count and a horizontal pager of
 * thumbnails that ends with a text page holding the gallery's lead. setContent fills the header,
 * rebuilds the gallery's picture list as pictureCount blank Picture objects and installs a new
 * GaleryItemPagerAdapter. The adapter reads the shared content and lead fields. Each thumbnail
 * loads its image asynchronously and writes the decoded size back into content. A tap either
 * reveals an age-limited image or hands content to GalleryActivity through
 * HVGApplication.savedGalleryContent. Scrolling the pager moves two background layers at half
 * speed.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.Picture;
import hu.ixvetec.android.data.Settings;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryItem extends RelativeLayout implements BaseViewMethods {
	
	private Content content = new Content();
	private GaleryItemPagerAdapter adapter;
	/**
	 * Fraction of the pager width given to each thumbnail page; 0.3 holds only until the
	 * constructor derives the real value.
	 */
	private float width = 0.3f;
	/**
	 * Text for the final pager page; stays "empty" until setContent runs.
	 */
	private String lead = "empty";

	public GalleryItem(Context context) {
		this(context, null);
	}

	public GalleryItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GalleryItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(getContext()).inflate(R.layout.gallery_item, this);
        
		// Page width as a share of the screen, e.g. a 300 px gallery_image_width on a 1080 px wide
		// display gives about 0.278.
		width = (float)getContext().getResources().getDimensionPixelSize(R.dimen.gallery_image_width) / HVGApplication.getDisplayWidth();
	}

	@Override
	public void setContent(Content c) {
		// Modifies the caller's Content object itself, stripping the fixed gallery suffix from its
		// caption.
		c.Caption = c.Caption.replace(" - Nagyítás-fotógaléria", "");
		content = c;
		lead = c.Lead;
		
		((TextView)findViewById(R.id.title)).setText(c.Caption);
		((TextView)findViewById(R.id.numPictures)).setText(c.pictureCount+"");
		
		// The list size drives getCount, so the pager gets pictureCount thumbnail pages plus one
		// lead page.
		c.pictures = new ArrayList<Picture>();
		for(int i=0; i<c.pictureCount; i++) {
			c.pictures.add(new Picture());
		}
		
		final ViewPager p = (ViewPager)findViewById(R.id.pager);
        
        // A new adapter is created on every call; refresgImages needs setContent to have run
        // first, since adapter is only assigned here.
        p.setAdapter((adapter = new GaleryItemPagerAdapter()));
        p.setOffscreenPageLimit(0);
        
        p.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Parallax: background and foreground layers follow the pager at half speed
				findViewById(R.id.prallaxContainer).scrollTo(p.getScrollX()/2, 0);
				findViewById(R.id.galeria_cibalo).scrollTo(-p.getScrollX()/2, 0);				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	/**
	 * Pages below pictures.size() are LoaderView thumbnails; the single page after them is the
	 * lead text.
	 */
	public class GaleryItemPagerAdapter extends PagerAdapter {

		// Picture position of each live thumbnail page that has a Picture assigned.
		private final HashMap<View, Integer> pagePositions = new HashMap<View, Integer>();

		@Override
		public int getCount() {
			// The extra page is the lead; with zero pictures the count is 1 and only the lead page
			// exists.
			return content.pictures.size()+1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			if(position >= content.pictures.size()) {
				View v = LayoutInflater.from(container.getContext()).inflate(R.layout.gallery_item_lead, null);
				// With an empty lead the layout's own text is kept.
				if(lead.length()>0) {
					((TextView)v).setText(lead);
				}
				container.addView(v);
				return v;
			}
			LoaderView v = new LoaderView(container.getContext());
			v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			container.addView(v);
			// An empty url skips loading and the tap handler.
			if(content.pictures.get(position).url.length() > 0) {
					// A fresh Picture carries the resized URL, so the entry in content keeps its
					// original url.
					v.p = new Picture();
					pagePositions.put(v, position);

					int imageHeight = getContext().getResources().getDimensionPixelSize(R.dimen.gallery_image_heihgt);
					v.p.url = Settings.getCustomImageUrl(0, imageHeight, content.pictures.get(position).url, 1f);
					v.p.agelimit = content.pictures.get(position).agelimit;
					v.p.setOnPreparedListener(new Picture.OnPicturePreparedListener() {			
						
						@Override
						public void onPicturePrepared(Picture pic, Bitmap b) {
							// The placeholder is shown with CENTER_INSIDE; once the bitmap arrives
							// it is cropped to fill the page.
							v.setScaleType(ImageView.ScaleType.CENTER_CROP);
							v.setImageBitmap(b);
							Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
							v.startAnimation(anim);

							// The size is stored in content so it travels with it to
							// GalleryActivity.
							content.pictures.get(position).width = b.getWidth();
							content.pictures.get(position).height = b.getHeight();
							v.measure(100, 100);
						}

						@Override
						public void onError() {
							
						}
					});
					// Age-limited pictures show a warning icon and are not downloaded until the
					// first tap.
					if(!content.pictures.get(position).agelimit)v.p.loadPictureAsync();
					else {
						v.setImageResource(R.drawable.ic_agelimit);
					}
				
				final GestureDetector gest = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							if(!v.p.agelimit) {
								// Before opening the full gallery, the reveal state of every live
								// thumbnail is copied back into content.
								for(int i=0; i<((ViewGroup)v.getParent()).getChildCount(); i++) {
									if(((ViewGroup)v.getParent()).getChildAt(i) instanceof LoaderView) {
										// Each child's picture position is looked up, since the
										// container's child order need not match picture order;
										// the lead page is skipped by the instanceof check.
										Integer pos = pagePositions.get(((ViewGroup)v.getParent()).getChildAt(i));
										if(pos != null) content.pictures.get(pos).agelimit = ((LoaderView)((ViewGroup)v.getParent()).getChildAt(i)).p.agelimit;
									}
								}
								// The whole gallery is passed through a static field; only the
								// tapped position goes in the intent.
								HVGApplication.savedGalleryContent = content;
								Intent intent = new Intent(getContext(), GalleryActivity.class);
								intent.putExtra("picture", position);
								getContext().startActivity(intent);
							} else {
								// First tap on an age-limited picture reveals it
								v.p.agelimit = false;
								v.p.loadPictureAsync();
							}
							return true;
						}
						
						@Override
						public void onShowPress(MotionEvent e) {
							
							
						}
						
						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
								float distanceY) {
							return false;
						}
						
						@Override
						public void onLongPress(MotionEvent e) {
							
							
						}
						
						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
								float velocityY) {
							return false;
						}
						
						@Override
						public boolean onDown(MotionEvent e) {
							// Returning true on the down event keeps the detector receiving the
							// gesture, so it can report onSingleTapUp.
							return true;
						}
					});
				v.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View arg0, MotionEvent e1) {
						return gest.onTouchEvent(e1);
					}
				});
			}
			return v;
		}
		
		/**
		 * Cancels any pending load, detaches the drawable's callback, requests garbage collection
		 * on a background thread, then drops the position entry and removes the view.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if(object instanceof LoaderView) {
				LoaderView lv = (LoaderView) object;
				if(lv.p != null) {
					lv.p.cancel();
				}
			}
			if(object instanceof ImageView) {
				Drawable d = ((ImageView) object).getDrawable();
				if(d != null && !(d instanceof AnimationDrawable)) {
					d.setCallback(null);
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							System.gc();							
						}
					}).start();
				}
			}
			// Without this the destroyed view would stay a key in pagePositions.
			pagePositions.remove(object);
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged, as called by refresgImages, destroy and
			// rebuild every page, reloading its image.
			return POSITION_NONE;
		}
		
		@Override
		public float getPageWidth(int position) {
			// The last page takes the rest of the screen: with width 0.3 the lead page gets 0.7;
			// when it is the only page it takes the full width.
			if(position >= getCount()-1) {
				if(getCount() == 1) return 1f;
				else return 1f-width;
			}
			return width;
		}
	}

	@Override
	public void click(View v, Content c) {
		
	}
	
	public void refresgImages() {
		adapter.notifyDataSetChanged();
	}
}
