/*
 * Shows a Picture inside a LoaderView. setPicture stores a reduced copy of the picture (a resolved
 * url and the age flag) and puts up the loader drawable. It registers a listener on the caller's
 * Picture that swaps in the bitmap, and starts loading only if the view is attached. Age-limited
 * pictures show a placeholder and load on tap instead. The stored copy survives state save and
 * restore through ViewState and is reapplied on each attach. Detaching drops the drawable and
 * calls cancel on the stored copy.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.Picture;
import hu.ixvetec.android.data.Settings;

public class PictureView extends LoaderView {
	private Picture picture = null;

	public PictureView(Context context) {
		super(context);
	}

	public PictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the state came from onSaveInstanceState below. The picture is restored
		// before the view is attached, so onAttachedToWindow can reapply it.
		ViewState vsState = (ViewState) state;
		super.onRestoreInstanceState(vsState.getSuperState());

		this.picture = vsState.picture;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		ViewState vsState = new ViewState(super.onSaveInstanceState());
		vsState.picture = this.picture;

		return vsState;
	}

	@Override
	protected void onAttachedToWindow() {
		Log.e("HVG", "RESUME " + (picture != null ? picture.url : "NULL"));
		super.onAttachedToWindow();

		// Reapplying is needed because setPicture starts loading only while attached; a call made
		// while detached only records the picture.
		if (picture != null)
			setPicture(picture);
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.e("HVG", "PAUSE " + (picture != null ? picture.url : "NULL"));
		super.onDetachedFromWindow();

		// Releases the current drawable so the loaded bitmap is not held while the view is off
		// screen.
		this.clearImageCallback();

		if (picture != null)
			picture.cancel();
	}

	public void setPicture(final Picture pic) {
		// Only url and agelimit are copied, so title, description and source of the stored copy
		// keep Picture's defaults and are saved that way.
		picture = new Picture();

		// A url without an http prefix is turned into a cover image url whose size argument is
		// four times the display density, e.g. 8 at density 2.
		if (!pic.url.startsWith("http"))
			picture.url = Settings.getCoverImageUrl(pic.url,
					4 * HVGApplication.getDensity());
		else
			picture.url = pic.url;

		picture.agelimit = pic.agelimit;

		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setImageResource(R.drawable.loader);

		// The listener goes on the caller's pic, which does the loading, not on the stored copy.
		pic.setOnPreparedListener(new Picture.OnPicturePreparedListener() {

			@Override
			public void onPicturePrepared(Picture picture, Bitmap bm) {
				boolean isOrientationPortrait = (HVGApplication
						.getStaticApplicationContext().getResources()
						.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

				PictureView.this.setImageBitmap(bm);

				// Either branch ends in FIT_CENTER, replacing the CENTER_INSIDE used while the
				// loader showed.
				if (isOrientationPortrait && bm.getWidth() > bm.getHeight())
					PictureView.this.setScaleType(ImageView.ScaleType.FIT_CENTER);
				else
					PictureView.this.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}

			@Override
			public void onError() {

			}
		});

		if (ViewCompat.isAttachedToWindow(this)) {
			if (pic.agelimit == false) {
				pic.loadPictureAsync();
				setClickable(false);
			} else {
				// Age-limited pictures wait behind a placeholder until tapped; nothing loads until
				// then.
				setImageResource(R.drawable.gallery_18_bg);

				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						pic.loadPictureAsync();
						// Clearing the flag on the stored copy means a later reattach or restore
						// loads directly without asking for another tap.
						picture.agelimit = false;
						setClickable(false);
					}
				});
			}
		}
	}

	public void clearImageCallback() {
		Drawable d = getDrawable();
		if (d != null) {
			d.setCallback(null);
			setImageDrawable(null);

			// After the drawable is released, a background thread asks the runtime for a garbage
			// collection.
			new Thread(new Runnable() {

				@Override
				public void run() {
					System.gc();
				}
			}).start();
		}
	}

	/**
	 * Carries the stored picture through instance state; the parcel constructor must read fields
	 * in exactly the order writeToParcel writes them: url, title, description, source, then the
	 * age flag as 1 or 0.
	 */
	private static class ViewState extends BaseSavedState {
		Picture picture;

		ViewState(Parcel in) {
			super(in);

			Picture p = new Picture();

			p.url = in.readString();
			p.title = in.readString();
			p.description = in.readString();
			p.source = in.readString();
			p.agelimit = in.readInt() == 1 ? true : false;

			this.picture = p;
		}

		ViewState(Parcelable state) {
			super(state);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);

			out.writeString(picture.url);
			out.writeString(picture.title);
			out.writeString(picture.description);
			out.writeString(picture.source);
			out.writeInt(picture.agelimit ? 1 : 0);
		}

		public static final Parcelable.Creator<ViewState> CREATOR = new Parcelable.Creator<ViewState>() {
			public ViewState createFromParcel(Parcel in) {
				return new ViewState(in);
			}

			public ViewState[] newArray(int size) {
				return new ViewState[size];
			}
		};
	}
}
