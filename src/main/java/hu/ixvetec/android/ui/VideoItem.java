/*
 * Shows one video entry in a list: a background thumbnail, an HTML-rendered title and a
 * minutes:seconds duration, and starts playback when tapped. setContent binds a Content, sizes the
 * row for video view types and starts an asynchronous Picture load, which calls back into
 * onPicturePrepared or onError on this view. Each bind creates a fresh Picture and keeps it in
 * pictureLoader, so only the latest request may set the image. click picks an activity or a
 * viewing intent from the media URL.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.Picture;
import hu.ixvetec.android.data.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VideoItem extends RelativeLayout implements BaseViewMethods, Picture.OnPicturePreparedListener {

	private Content content = null;
	private ImageView picture;
	/**
	 * Replaced on every setContent; onPicturePrepared compares against it to drop results of older
	 * loads.
	 */
	private Picture pictureLoader = new Picture();

    private Animation fadeIn;

    /**
     * Formats a duration given as epoch milliseconds; with the UTC zone set in the constructor,
     * 125 seconds becomes 02:05 instead of being shifted by the device's offset.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");

    
    public VideoItem(Context context) {
        this(context, null);
    }
    
    public VideoItem(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public VideoItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.video_item, this);

        picture = findViewById(R.id.background);
        
        fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    public void setContent(Content obj) {
        content = obj;

        // Cleared before the null check so a recycled row never shows the previous item's
        // thumbnail while the new one loads.
        picture.setImageDrawable(null);
        findViewById(R.id.loader).setVisibility(View.VISIBLE);
        if(content.video == null) {
        	// Items without a video are hidden rather than drawn empty; the visibility check
        	// further down shows the row again when it is reused for an item that has one.
        	setVisibility(GONE);
		    return;
        }

        if (obj.uiViewType == Content.VIEW_TYPE_VIDEO) {
            // The cast requires this view to be created with a BaseActivity context.
            WindowManager wm = ((BaseActivity) this.getContext()).getWindowManager();
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            // height follows a 340:190 aspect ratio of the screen width
            int minVideoHeight = (int) ((width / 340f) * 190);
            // AbsListView params because the row lives in a list; e.g. a 1080 pixel wide screen
            // gives 1080 / 340 * 190 = 603.5, stored as 603.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, minVideoHeight);
            setLayoutParams(params);
        } else {
            findViewById(R.id.bread).setVisibility(VISIBLE);
            // Setting a listener makes this view clickable, so taps on it are taken by it instead
            // of reaching the list's item click.
            findViewById(R.id.bread).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
		if(getVisibility() == GONE) {
			setVisibility(VISIBLE);
		}

		((TextView)findViewById(R.id.title)).setText(Html.fromHtml(obj.video.Title));
		((TextView)findViewById(R.id.length)).setText(sdf.format(new Date(obj.video.length * 1000)));

		pictureLoader = new Picture();
		if(obj.video.DefaultImageId.contains("jwplayer.com")) {
		    pictureLoader.url = obj.video.DefaultImageId;
        } else {
            // Image ids containing the same host string that click sends to JWPlayerActivity are
            // used as full URLs; others are built by Settings from the view's current width,
            // height and density, and width and height are 0 before the first layout pass.
            pictureLoader.url = Settings.getCustomImageUrl(getWidth(), getHeight(), obj.video.DefaultImageId, HVGApplication.getDensity());
        }
		pictureLoader.setOnPreparedListener(this);
		pictureLoader.loadPictureAsync();
    }

	@Override
	public void click(View view, Content contentObj) {
        Intent videoIntent = null;

		// The first matching substring wins, so the order of these checks decides which handler
		// plays the video.
		if(contentObj.video.MediaUrl.contains("jwplayer.com")) {
			videoIntent = new Intent(getContext(), JWPlayerActivity.class);
			videoIntent.putExtra("JWPlayerActivity::VIDEO_URL", contentObj.video.MediaUrl);
			videoIntent.putExtra("JWPlayerActivity::IMAGE_URL", contentObj.video.DefaultImageId);
		} else if(contentObj.video.MediaUrl.contains("youtube.com")) {
			videoIntent = new Intent(Intent.ACTION_VIEW);
			videoIntent.setData(Uri.parse(contentObj.video.MediaUrl));
		} else if(contentObj.video.MediaUrl.contains("vimeo.com")) {
			videoIntent = new Intent(Intent.ACTION_VIEW);
			// Only the exact page-URL prefix is rewritten to the player prefix, keeping the video
			// path after it; URLs in any other form pass through unchanged.
			videoIntent.setData(Uri.parse(contentObj.video.MediaUrl.replace("https://vimeo.com/", "http://player.vimeo.com/video/")));
		} else {
            videoIntent = new Intent(Intent.ACTION_VIEW);
            videoIntent.setData(Uri.parse(contentObj.video.MediaUrl));
        }

        getContext().startActivity(videoIntent);
	}

    @Override
    public void onPicturePrepared(Picture pictureObj, Bitmap imageBitmap) {
        // A bitmap from an earlier bind of this recycled row arrives with an older Picture and is
        // ignored.
        if (pictureObj != pictureLoader) {
            return;
        }
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        picture.setImageBitmap(imageBitmap);
        findViewById(R.id.loader).setVisibility(INVISIBLE);
        picture.setVisibility(VISIBLE);
        picture.startAnimation(fadeIn);
    }

    @Override
    public void onError() {
        findViewById(R.id.loader).setVisibility(INVISIBLE);
    }

    public void setBigIcon() {
        ((ImageView)findViewById(R.id.videoPlayIcon)).setImageResource(R.drawable.video_icon_big);
    }
}
