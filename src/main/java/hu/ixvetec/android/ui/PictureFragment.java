package hu.ixvetec.android.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.Picture;
import hu.ixvetec.android.data.Settings;

/**
 * Shows one picture in a LoaderView and keeps it across pause, resume and state restore. onCreate
 * rebuilds the Picture from the saved bundle, and onCreateView creates the image view and hands
 * that picture to setPicture. setPicture stores a copy with a resolved URL, shows the loader and
 * starts the download, or for an age-limited picture shows a placeholder and waits for a tap.
 * onResume runs setPicture again, and onPause clears the drawable and cancels the stored picture.
 */
public class PictureFragment extends Fragment {
	private ImageView content = null;
	private Picture picture = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			picture = new Picture();
			picture.url = savedInstanceState.getString("picture.url");
			picture.title = savedInstanceState.getString("picture.title");
			picture.description = savedInstanceState.getString("picture.description");
			picture.source = savedInstanceState.getString("picture.source");
			picture.agelimit = savedInstanceState.getBoolean("picture.agelimit");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
		// The container's context is used directly, so this fragment must be added to a parent
		// view group.
		content = new LoaderView(container.getContext());		
		
		// Only a picture restored in onCreate or set earlier is shown here; otherwise the view
		// stays empty until setPicture is called.
		if (picture != null)
			setPicture(picture);
	
		return content;
	}
	
	/**
	 * The passed object gets the listener and does the loading, while the field keeps a copy
	 * holding only the URL and the age flag, so its title, description and source become null.
	 */
	public void setPicture(final Picture picture) {
		
		this.picture = new Picture();
		
		// A value not starting with "http" is treated as an image id and turned into a cover URL
		// for the screen density; a resolved URL that starts with "http" stays unchanged when
		// onResume passes it back in.
		if (!picture.url.startsWith("http")) {
			this.picture.url = Settings.getCoverImageUrl(picture.url, HVGApplication.getDensity()); 
		} else {
			this.picture.url = picture.url;
		}
		
		this.picture.agelimit =  picture.agelimit;

		
		
		// Before the view exists only the copy is stored; onCreateView or onResume shows it later.
		if (content == null)
			return;
		
		this.content.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		this.content.setImageResource(R.drawable.loader);

		picture.setOnPreparedListener(new Picture.OnPicturePreparedListener() {
			@Override
			public void onPicturePrepared(Picture picture, Bitmap bitmap) {
				
				boolean isPortrait = Configuration.ORIENTATION_PORTRAIT == HVGApplication.getStaticApplicationContext().getResources().getConfiguration().orientation;
				
				content.setImageBitmap(bitmap);
				if (isPortrait && bitmap.getWidth() > bitmap.getHeight()) {
					content.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} else {
					content.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			}
			
			@Override
			public void onError() {
			}
			
		});
		// Without the age limit the download starts at once and the view stops taking taps.
		if (!picture.agelimit) {
			picture.loadPictureAsync();
			content.setClickable(false);
		} else {
			// Age-restricted picture: show a placeholder and load it only after a tap
			content.setImageResource(R.drawable.gallery_18_bg);
			content.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					picture.loadPictureAsync();
					// Clears the flag on the stored copy so a later resume or restored state loads
					// straight away without the placeholder.
					PictureFragment.this.picture.agelimit = false;
					content.setClickable(false);
				}
			});
			
		}
		
		
	}
	
	@Override
	public void onResume() {
		Log.e("NewsApp", "RESUME " + (picture != null?picture.url:"NULL"));
		super.onResume();
		
		if (picture != null) {
			setPicture(picture);
		}		
	}
	
	@Override
	public void onPause() {
		Log.e("NewsApp", "PAUSE " + (picture != null?picture.url:"NULL"));
		// Releases the current drawable before the load is cancelled, so the paused fragment holds
		// no image.
		clearImageCallback();	
		if (picture != null)
			picture.cancel(); 
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The picture field is read without a null check, so a picture must have been set before
		// state is saved.
		outState.putString("picture.url", picture.url);
		outState.putString("picture.title", picture.title);
		outState.putString("picture.description", picture.description);
		outState.putString("picture.source", picture.source);
		outState.putBoolean("picture.agelimit", picture.agelimit);
	}
	
	public void clearImageCallback() {
		if (content == null)
			return;
		
		Drawable previousBitmap = content.getDrawable();
		
		if (previousBitmap != null) {
			// Detaching the callback and clearing the view drops its references to the old
			// drawable; System.gc() on a new thread then only asks for a collection.
			previousBitmap.setCallback(null);
			content.setImageDrawable(null);

			new Thread(new Runnable() {
				
				@Override
				public void run() {
					System.gc();
				}
			}).start();
		}
	}	
}
