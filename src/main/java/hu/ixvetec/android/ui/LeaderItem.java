/*
 * Shows the lead article card: a picture, a caption title, a picture count and a column label.
 * setContent binds a Content, builds a single picture URL from its DefaultImageId, decodes the
 * column name and makes the label open that column. It sizes the card for its parent and starts an
 * async picture load that ends in onPicturePrepared or onError. With withNewUI a caption-under
 * layout is used that follows the "size", "type" and "color" preferences of "font_settings". The
 * preference listener is registered in setContent and removed on detach.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentManager;
import hu.ixvetec.android.data.Picture;
import hu.ixvetec.android.data.Settings;

import java.net.URLDecoder;
import java.util.ArrayList;

public class LeaderItem extends FrameLayout implements Picture.OnPicturePreparedListener, BaseViewMethods {
    private TextView rovat;
    private ImageView picture;
    private TextView photos;
    private TextView title;
    /**
     * Compared with the first picture URL in setContent; when equal, no new load is started and
     * the picture is shown as is.
     */
    private String oldPicUrl = "";
    private Content content;
    /**
     * Only the constructor that takes a Boolean after defStyleAttr stores it; it picks the
     * caption-under layout and turns on the font and color handling.
     */
    private Boolean withNewUI=false;
    /**
     * Reapplies the title size and typeface when either key changes, but only for the new-UI
     * layout.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener fontChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ((key.equals("size") || key.equals("type"))&&withNewUI) {
                setUpTitleFont();
            }
        }
    };

    public LeaderItem(Context context) {
        this(context, null, 0);
    }

    public LeaderItem(Context context, Boolean withNewUI) {
        this(context, null, 0, withNewUI);
    }

    /**
     * Binds right away, before the view has a parent, so setContent takes the AbsListView layout
     * params branch.
     */
    public LeaderItem(Context context, Content content) {
        this(context,null,0);
        setContent(content);
    }

    public LeaderItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LeaderItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.leader_content_list_item, this);
    }

    public LeaderItem(Context context, AttributeSet attrs, int defStyleAttr,Boolean withNewUI) {
        super(context, attrs, defStyleAttr);
        this.withNewUI=withNewUI;
        LayoutInflater.from(getContext()).inflate(R.layout.leader_content_caption_under, this);
    }

    /**
     * Dark gives a #222222 background with #FFFFFF text, light the reverse; title is only found in
     * setContent, so this must not run before it.
     */
    public void refreshColor(Boolean dark){
        title.setBackgroundColor(Color.parseColor(dark?"#222222":"#FFFFFF"));
        title.setTextColor(Color.parseColor(dark?"#FFFFFF":"#222222"));
    };

    public Boolean isWithNewUI(){
        return withNewUI;
    }

    /**
     * Also depends on title, which setContent sets.
     */
    public int getLineHeight(){
        return title.getLineHeight();
    }

    @Override
    public void setContent(Content content) {
        // A null content leaves the earlier binding untouched.
        if(content==null){
            return;
        }

        SharedPreferences prefs = getContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);
        // Registered on every bind, including for the plain layout, where the listener ignores
        // changes.
        prefs.registerOnSharedPreferenceChangeListener(fontChangeListener);

        this.content = content;

        // When the id differs from the all-zero id, the content's picture list is replaced by one
        // picture built from that id; otherwise the existing list is kept.
        if (!this.content.DefaultImageId.contentEquals("00000000-0000-0000-0000-000000000000")) {
            Picture picture = new Picture();
            // Width comes from the display width and height is passed as 0, scaled by the screen
            // density.
            picture.url = Settings.getCustomImageUrl(HVGApplication.getDisplayWidth(), 0, this.content.DefaultImageId, HVGApplication.getDensity());
            this.content.pictures = new ArrayList<Picture>();
            this.content.pictures.add(picture);
        }

        this.picture = findViewById(R.id.background);
        title = findViewById(R.id.content);
        photos = findViewById(R.id.numPictures);
        rovat = findViewById(R.id.rovat);
        // The label is only made visible for the "nagyitas" column; other columns keep the
        // layout's own visibility.
        if(this.content.ColumnWebId.contentEquals("nagyitas")) {
            rovat.setVisibility(VISIBLE);
        }

        String col = this.content.ColumnName;

        // The column name may arrive URL-encoded
        if (col.contains("%")) {
            // Decoding failures leave the raw text; on success "a%20b" becomes "a b", and
            // URLDecoder also turns "+" into a space.
            try {
                col = URLDecoder.decode(col, "UTF-8");
            } catch (Exception e) {}
        }

        rovat.setText(col);
        // One GestureDetector for the label, so only a single tap opens the column.
        final GestureDetector rovatDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }
            @Override
            public void onShowPress(MotionEvent e) { }
            @Override
            public boolean onSingleTapUp(MotionEvent e){
                // Opens ColumnActivity with the content's ColumnWebId in the "ColumnId" extra.
                Log.d("LeaderItem","rovat tap: "+ LeaderItem.this.content.ColumnName);
                Intent intent = new Intent(getContext(), ColumnActivity.class);
                intent.putExtra("ColumnId", LeaderItem.this.content.ColumnWebId);
                getContext().startActivity(intent);

                return true;
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
            @Override
            public void onLongPress(MotionEvent e) { }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
        });
        // The detector's result is returned, so a tap handled on the label is consumed by the
        // label.
        rovat.setOnTouchListener((v, e) -> rovatDetector.onTouchEvent(e));

        if(withNewUI){
            // The new UI applies the saved color and font at bind time; later font changes come
            // through fontChangeListener.
            refreshColor(HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE).getBoolean("color", false));
            setUpTitleFont();
        }
        // Titles of the hvg360 column are formatted by Functions.setHvg360Title; all others are
        // HTML-decoded plain text.
        if(this.content.ColumnWebId != null && this.content.ColumnWebId.equalsIgnoreCase(ApiManager.hvg360ColumnWebId)) {
            Functions.setHvg360Title(title, this.content.Caption);
        } else {
            title.setText(Functions.htmlDecode(this.content.Caption));

        }

        if (this.content.pictures.size() > 0) {
            photos.setText(this.content.pictureCount + "");
            // The count container is hidden when pictureCount is 0, even if a picture is shown.
            findViewById(R.id.pictureContainer).setVisibility(this.content.pictureCount==0 ? GONE : VISIBLE);

            // Requires the context to be a BaseActivity; another context fails the cast.
            Display display = ((BaseActivity) getContext()).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Scales the picture to screen width: on a 1080 px wide screen an 800x600 picture
            // gives 1080 / 800 * 600 = 810 px.
            int imageHeight = (int) ((float) size.x / content.pictures.get(0).width * content.pictures.get(0).height);

            // Inside a LinearLayout the card takes the fixed leader_height; in any other parent it
            // gets the computed imageHeight as AbsListView params.
            if (getParent() instanceof LinearLayout) {
                setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.leader_height)));
            } else {
                setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, imageHeight));
            }

            // A new URL shows the loader and hides the picture until this view's onPicturePrepared
            // or onError is called.
            if (!content.pictures.get(0).url.contentEquals(oldPicUrl)) {
                content.pictures.get(0).setOnPreparedListener(this);
                content.pictures.get(0).loadPictureAsync();
                findViewById(R.id.loader).setVisibility(VISIBLE);
                picture.setVisibility(INVISIBLE);
            } else {
                findViewById(R.id.loader).setVisibility(INVISIBLE);
                picture.setVisibility(VISIBLE);
            }
        } else {
            // Without a picture both the loader and the picture area are hidden; in a WebView
            // parent the card wraps its content.
            findViewById(R.id.loader).setVisibility(GONE);
            findViewById(R.id.pictureContainer).setVisibility(GONE);
            if (getParent() instanceof WebView) {
                setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public void onPicturePrepared(Picture pic, Bitmap bmp) {
        this.picture.setImageBitmap(bmp);
        this.picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        findViewById(R.id.loader).setVisibility(INVISIBLE);
        picture.setVisibility(VISIBLE);

        // uiIsShown lives on the Content, so the fade-in plays only the first time that Content's
        // picture appears, not on later rebinds.
        if (!content.uiIsShown) {
            Animation in = AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_in);
            picture.startAnimation(in);
            content.uiIsShown=true;
        }
    }

    @Override
    public void onError() {
        // The loader is hidden, but the picture stays INVISIBLE as setContent left it.
        picture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        findViewById(R.id.loader).setVisibility(INVISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SharedPreferences prefs = getContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(fontChangeListener);

        if (picture.getDrawable() != null) {
            picture.getDrawable().setCallback(null);
            picture.setImageDrawable(null);
        }
    }

    @Override
    public void click(View v, Content content) {
        // The intent comes from ContentManager for the given content and is started from the
        // clicked view's context.
        Intent intent = ContentManager.getContentIntent(getContext(), content);
        v.getContext().startActivity(intent);
    }

    /**
     * "size" true gives 30sp, otherwise 22sp; "type" true sets the serif face, otherwise
     * initialize(8) is called; both casts require the title view to be a SecureSansProTextView.
     */
    private void setUpTitleFont(){
        if(title!=null) {
            SharedPreferences prefs = getContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);
            if (prefs.getBoolean("size", false)) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            } else {
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            }
            if (prefs.getBoolean("type", false)) {
                ((SecureSansProTextView) title).setTypeface(HVGApplication.SERIF);
            } else {
                ((SecureSansProTextView) title).initialize(8);
            }
        }
    }

}
