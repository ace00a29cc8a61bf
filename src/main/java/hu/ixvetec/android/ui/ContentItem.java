/*
 * A list row that shows one article Content as a title, a lead, a month and day date and an
 * optional picture in a sideways sliding drawer. setContent stores the content and calls
 * loadContent, which reads the font_settings preferences, picks the lead text by content kind,
 * fills the date and starts a Glide image load. Touches on the scroll container go through a
 * GestureDetector; a single tap toggles the checked state, which opens or closes the drawer by
 * stepping a Scroller from scrollHandler. Drawer state lives in content.uiPictureOpened, so a
 * reused row gets back the right position on the next bind. Clicks open the article through a
 * ContentManager intent, an ACTION_VIEW intent, or DownloadPushArticle, which fetches JSON off the
 * main thread and then starts an activity through launchHandler.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.BreakingManager;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentManager;
import hu.ixvetec.android.data.HasDarkTemplate;
import hu.ixvetec.android.data.Picture;
import hu.ixvetec.android.data.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ContentItem extends LinearLayout implements Checkable, View.OnTouchListener, GestureDetector.OnGestureListener, BaseViewMethods, Picture.OnPicturePreparedListener, HasDarkTemplate, View.OnClickListener {
    private closeAllOther parent = null;
    private FrameLayout scrollContainer;
    private TextView contentTitle;
    private TextView contentLead;
    private FrameLayout loader;
    private ImageView image;
    private ImageView touchView;
    private ImageView tvView;
    private TextView dateMonth;
    private TextView dateDay;
    private Scroller scroller;
    private Picture pictureLoader = null;
    private String oldPictureUrl = "";
    /**
     * True when the bound content has a usable DefaultImageId; openDrawer, closeDrawer,
     * computeScroll and onSingleTapUp all do nothing useful while it is false.
     */
    private boolean picture = false;
    private FrameLayout clickHandler;
    private boolean changeTemplate = false;
    private int maxSlideLeft = -1;
    private Content content;
    /**
     * Checkable state that mirrors whether the drawer is open; setChecked turns every change into
     * an open or close animation.
     */
    private boolean checked;
    private GestureDetector gestureDetector;
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat dayFormat;
    /**
     * Set only at the end of a full loadContent, so onAttachedToWindow can tell whether a bind
     * still has to run.
     */
    private boolean filled = false;

    public interface closeAllOther {
        public void closeAllOther(ContentItem except);
    }

    private boolean dark = false;

    /**
     * Animation loop for the drawer: each message advances the scroller, applies the position
     * through computeScroll and posts itself again after 60 ms, stopping once computeScrollOffset
     * reports that the scroll has finished.
     */
    private Handler scrollHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (scroller.computeScrollOffset()) {
                computeScroll();
                sendEmptyMessageDelayed(0, 60);
            }
        }
    };

    @Override
    public void onPicturePrepared(Picture who, Bitmap picture) {
        image.setImageBitmap(picture);
        findViewById(R.id.loader).setVisibility(View.INVISIBLE);
        image.setVisibility(View.VISIBLE);
        if (!content.uiIsShown) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            image.startAnimation(anim);
            content.uiIsShown = true;
        }
    }

    @Override
    public void onError() {
        Log.d("HVG_PICTURE", "ERROR");
        findViewById(R.id.loader).setVisibility(INVISIBLE);
    }

    @Override
    public void setDarkTemplate() {
        dark = true;

        changeTemplate = true;

        setContent(content);
    }

    @Override
    public void setLightTemplate() {
        dark = false;

        changeTemplate = true;

        setContent(content);
    }

    /**
     * Starts the activity carried in msg.obj; messages whose obj is not an Intent are ignored. A
     * zero delay still defers the start to a later pass of this handler's thread loop.
     */
    private Handler launchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.obj instanceof Intent) {
                getContext().startActivity((Intent) msg.obj);
            }
        }
    };

    @Override
    public void onClick(View v) {
        click(v, content);
    }

    /**
     * Fetches one article as JSON, turns it into a Content and opens it. entityId must be set
     * before execute, because onPostExecute uses it as both ColumnWebId and WebId of a dummy
     * Content to build the article URL.
     */
    public class DownloadPushArticle extends AsyncTask<String, Integer, Content> {

        public String entityId;

        private String downloaded;

        @Override
        protected Content doInBackground(String... params) {
            String url;
            try {
                url = params[0];
                // Every ".aspx" is removed, not only a trailing one: "a/b.aspx" becomes "a/b".
                url = url.replace(".aspx", "");
                URL dataUrl = new URL(url);
                URLConnection conn = dataUrl.openConnection();
                // The user agent has to be set before getInputStream, which sends the request.
                ApiManager.setUpUserAgent(conn);
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String line;
                StringBuilder contentStr = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    contentStr.append(line);
                }
                downloaded = contentStr.toString();
                JSONObject data = new JSONObject(downloaded);

                return ContentManager.createContentFromJson(data);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Content result) {
            super.onPostExecute(result);

            if (result != null) {
                if (result.ColumnWebId != null && result.ColumnWebId.equalsIgnoreCase(ApiManager.hvg360ColumnWebId)) {
                    Intent i = new Intent(getContext(), HVG360ContentActivity.class);
                    JSONObject article = new JSONObject();

                    // If the put or removeBreaking throws, the exception is swallowed and the
                    // intent still starts with whatever the article object holds by then.
                    try {
                        article.put("link", "/" + result.ColumnWebId + "/" + result.WebId);

                        //Töröljük az értesítést a listából
                        BreakingManager bmng = new BreakingManager();
                        bmng.removeBreaking(result.Id, true);
                    } catch (Exception e) {

                    }

                    i.putExtra("article", article.toString());

                    Message m = new Message();
                    m.obj = i;

                    launchHandler.sendMessageDelayed(m, 0);

                } else {
                    // CLEAR_TOP reuses an existing ContentActivity on the back stack. The raw
                    // downloaded JSON travels as downloadedContent next to a URL built from
                    // entityId.
                    Intent i = new Intent(getContext(), ContentActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Content dummyContent = new Content();
                    dummyContent.ColumnWebId = entityId;
                    dummyContent.WebId = entityId;
                    i.putExtra("url", Settings.getArticleUrlTemplate(dummyContent));
                    i.putExtra("downloadedContent", downloaded);

                    Message m = new Message();
                    m.obj = i;

                    launchHandler.sendMessageDelayed(m, 0);

                }
            }

        }
    }

    public Content getContent() {
        return this.content;
    }


    public ContentItem(Context context) {
        this(context, null, 0);
    }

    public ContentItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentItem(Context context, AttributeSet attrs, int defStyle) {
        // attrs and defStyle are not passed to super, so XML attributes on this view have no
        // effect on the LinearLayout. The layout is inflated with attachToRoot true, so every
        // later findViewById finds views in this row.
        super(context);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.normal_content_list_item_with_picture, this, true);

        scrollContainer = (FrameLayout) findViewById(R.id.contentScroll);
        clickHandler = (FrameLayout) findViewById(R.id.clickHandler);
        contentTitle = (TextView) findViewById(R.id.contentTitle);
        contentLead = (TextView) findViewById(R.id.contentLead);
        loader = (FrameLayout) findViewById(R.id.loader);
        image = (ImageView) findViewById(R.id.image);
        touchView = (ImageView) findViewById(R.id.touch);
        tvView = (ImageView) findViewById(R.id.tvView);
        gestureDetector = new GestureDetector(getContext(), this);
        dateMonth = (TextView) findViewById(R.id.dateMonth);
        dateDay = (TextView) findViewById(R.id.dateDay);

        scroller = new Scroller(getContext());

        // Both formats use the default locale; loadContent strips dots from the month text.
        monthFormat = new SimpleDateFormat("MMM");
        dayFormat = new SimpleDateFormat("dd");
    }

    /**
     * The dummy flag only picks this overload. parent is stored but never read; openDrawer asks
     * the view's own parent (getParent()) to close the other drawers.
     */
    public ContentItem(Context context, closeAllOther parent, boolean dummy) {
        this(context, null, 0);
        this.parent = parent;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (!isChecked() && e.getX() < getResources().getDimensionPixelSize(R.dimen.cikkajanlo_tap_closed)) {
            return true;
        } else if (isChecked() && e.getX() < getResources().getDimensionPixelSize(R.dimen.cikkajanlo_tap_opened)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (!picture) {
            return true;
        }

        toggle();

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        return true;
    }

    /**
     * Binding order matters: filled is cleared before loading so onAttachedToWindow can retry when
     * loading could not run yet. The bookmark toggle is bound to the content Id on every bind; the
     * view keeps its R.id.bookmark id.
     */
    @Override
    public void setContent(Content content) {
        findViewById(R.id.tvView).setVisibility(View.GONE);

        // Cleared before loading so that a bind that returns early in loadContent stays marked as
        // unfilled.
        filled = false;

        this.content = content;

        if (getChildCount() > 0) {
            loadContent();
        }

        BookmarkView bookmark = findViewById(R.id.bookmark);
        bookmark.setId(content.Id);
    }

    private void loadContent() {

        if (pictureLoader != null) {
            pictureLoader.cancel();
        }

        if (content == null) {
            return;
        }

        // The drawer and image are enabled unless DefaultImageId is null, empty or the fixed zero
        // id.
        if (content.DefaultImageId == null
                || content.DefaultImageId.contentEquals("")
                ||
                content.DefaultImageId.contentEquals("00000000-0000-0000-0000-000000000000")) {
            picture = false;
        } else {
            picture = true;
        }

        // Three booleans in font_settings, each false by default: color picks the dark palette,
        // size the larger text and type the serif fonts.
        SharedPreferences settings = getContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);

        if (settings.getBoolean("color", false)) {
            findViewById(R.id.main_bg).setBackgroundColor(getContext().getResources().getColor(R.color.hvg360_item_background_dark));
            findViewById(R.id.background).setBackgroundColor(getContext().getResources().getColor(R.color.hvg360_item_background_dark));
            findViewById(R.id.root).setBackgroundColor(getContext().getResources().getColor(R.color.hvg360_item_background_dark));
            // ColumnWebId and ColumnParentWebId are dereferenced here without null checks, so both
            // must be set. In dark mode, columns starting with "brandchannel" keep the dark title
            // color; all others get a white title.
            if (content.ColumnWebId.startsWith("brandchannel")) {
                ((TextView) findViewById(R.id.contentTitle)).setTextColor(0xff333333);
            } else {
                ((TextView) findViewById(R.id.contentTitle)).setTextColor(Color.WHITE);
            }
            ((SecureSansProTextView) contentLead).setTextColor(getContext().getResources().getColor(R.color.lightGray));
            dateMonth.setTextColor(getContext().getResources().getColor(R.color.lightGray));
            dateDay.setTextColor(getContext().getResources().getColor(R.color.lightGray));
            findViewById(R.id.right_bg).setBackgroundResource(R.drawable.image_list_data_bg_dark);
            findViewById(R.id.divider).setBackgroundColor(getContext().getResources().getColor(R.color.grayText));
        } else {
            findViewById(R.id.main_bg).setBackgroundColor(0xfff7f7f7);
            findViewById(R.id.background).setBackgroundColor(0xfff7f7f7);
            findViewById(R.id.root).setBackgroundColor(0xf7f7f7);
            ((TextView) findViewById(R.id.contentTitle)).setTextColor(0xff333333);
            ((SecureSansProTextView) contentLead).setTextColor(getContext().getResources().getColor(R.color.leadGray));
            dateMonth.setTextColor(getContext().getResources().getColor(R.color.leadGray));
            dateDay.setTextColor(getContext().getResources().getColor(R.color.leadGray));
            findViewById(R.id.right_bg).setBackgroundResource(R.drawable.image_list_data_bg);
            findViewById(R.id.divider).setBackgroundColor(getContext().getResources().getColor(R.color.lightGray));
        }

        if (settings.getBoolean("size", false)) {
            // Large text is 25/22 sp for title/lead; normal is 18/16 sp.
            contentTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            contentLead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        } else {
            contentTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            contentLead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }

        if (settings.getBoolean("type", false)) {
            ((SecureSansProTextView) contentTitle).setTypeface(HVGApplication.SERIF_BOLD);
            ((SecureSansProTextView) contentLead).setTypeface(HVGApplication.SERIF);
        } else {
            ((SecureSansProTextView) contentTitle).initialize(9);
            ((SecureSansProTextView) contentLead).initialize(8);
        }

        if (content.ColumnParentWebId.startsWith("blogok")) {
            findViewById(R.id.blog).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.blog).setVisibility(View.GONE);
        }

        if (content.ColumnWebId != null && content.ColumnWebId.equalsIgnoreCase(ApiManager.hvg360ColumnWebId)) {
            Functions.setHvg360Title(contentTitle, content.Caption);

        } else {
            contentTitle.setText(Functions.htmlDecode(content.Caption));
        }

        // The lead comes from author for brand content and brand stories, from PartnerName for the
        // brandchannel column, and from Lead otherwise; the literal string "null" counts as empty.
        // The brand branches run after the palette step, so they override the dark colors and keep
        // the light yellow background whatever the color setting.
        if (content.isBrandContent) {
            if (TextUtils.isEmpty(this.content.author) || this.content.author.equalsIgnoreCase("null")) {
                contentLead.setText("");
            } else {
                contentLead.setText(Functions.htmlDecode(this.content.author));
            }

            contentTitle.setTextColor(0xff333333);
            touchView.setBackgroundColor(Color.parseColor("#FFFFEA"));
            tvView.setVisibility(View.VISIBLE);
            tvView.setColorFilter(Color.GRAY);

            findViewById(R.id.main_bg).setBackgroundColor(0xfff7f7f7);
            findViewById(R.id.background).setBackgroundColor(Color.parseColor("#FFFFEA"));
            ((TextView) findViewById(R.id.contentTitle)).setTextColor(0xff333333);
            findViewById(R.id.right_bg).setBackgroundResource(R.drawable.image_list_data_bg_brandchannel);
        } else if (content.isBrandStory) {
            if (TextUtils.isEmpty(this.content.author) || this.content.author.equalsIgnoreCase("null")) {
                contentLead.setText("");
            } else {
                contentLead.setText(Functions.htmlDecode(this.content.author));
            }

            contentTitle.setTextColor(0xff333333);
            touchView.setBackgroundColor(Color.parseColor("#FFFFEA"));
            tvView.setVisibility(View.VISIBLE);
            tvView.setColorFilter(Color.GRAY);

            findViewById(R.id.main_bg).setBackgroundColor(0xfff7f7f7);
            findViewById(R.id.background).setBackgroundColor(Color.parseColor("#FFFFEA"));
            ((TextView) findViewById(R.id.contentTitle)).setTextColor(0xff333333);
            findViewById(R.id.right_bg).setBackgroundResource(R.drawable.image_list_data_bg_brandchannel);
        } else if (content.ColumnWebId.equals("brandchannel")) {
            if (TextUtils.isEmpty(this.content.PartnerName) || this.content.PartnerName.equalsIgnoreCase("null")) {
                contentLead.setText("");
            } else {
                contentLead.setText(Functions.htmlDecode(this.content.PartnerName));
            }
        } else {
            if (TextUtils.isEmpty(this.content.Lead) || this.content.Lead.equalsIgnoreCase("null")) {
                contentLead.setText("");
            } else {
                contentLead.setText(Functions.htmlDecode(this.content.Lead));
            }

            touchView.setBackgroundColor(Color.TRANSPARENT);
        }

        // A breaking item whose caption equals its lead (ignoring case) hides the lead so the same
        // text does not appear twice.
        if (content.ColumnWebId.equalsIgnoreCase("breaking") && content.Caption != null && content.Lead != null && content.Caption.equalsIgnoreCase(content.Lead)) {
            contentLead.setVisibility(View.GONE);
        } else {
            contentLead.setVisibility(View.VISIBLE);
        }

        // A ReleaseDate of 0 hides the date; any other value is read as epoch milliseconds by
        // Date(long). A month abbreviation that contains a dot loses it before it is shown.
        if (content.ReleaseDate == 0) {
            dateMonth.setVisibility(View.GONE);
            dateDay.setVisibility(View.GONE);
        } else {
            dateMonth.setVisibility(View.VISIBLE);
            dateDay.setVisibility(View.VISIBLE);
            findViewById(R.id.right_bg).setVisibility(VISIBLE);
            Date date = new Date(content.ReleaseDate);
            dateMonth.setText(monthFormat.format(date).replace(".", ""));
            dateDay.setText(dayFormat.format(date));
        }

        // Restores the drawer without animation from the state stored on the content, since list
        // rows are reused for other items. The open position is minus the contentImage's measured
        // height.
        if (!content.uiPictureOpened) {
            scrollContainer.scrollTo(0, 0);
        } else {
            scrollContainer.scrollTo(-MeasureSpec.getSize(findViewById(R.id.contentImage).getMeasuredHeight()), 0);
        }

        if (picture) {
            // Without a picture the touch listener is still attached, so gestures are detected,
            // but the drawer methods return early.
            loadPicture();

        } else {
            touchView.setVisibility(INVISIBLE);
            scrollContainer.setOnTouchListener(this);
            loader.setVisibility(INVISIBLE);
            image.setVisibility(View.INVISIBLE);
        }

        filled = true;
    }

    /**
     * A plain image id is turned into a sized URL built from the two dimension values and a 2.0
     * factor. An id that is already an absolute http or https URL leaves url null. The spinner and
     * image are made visible before the Glide load starts.
     */
    private void loadPicture() {
        touchView.setVisibility(View.VISIBLE);
        scrollContainer.setOnTouchListener(this);

        pictureLoader = new Picture();

        if (!content.DefaultImageId.startsWith("http://") && !content.DefaultImageId.startsWith("https://")) {
            pictureLoader.url = Settings.getCustomImageUrl(getContext().getResources().getDimensionPixelSize(R.dimen.cikkajalnlo_image_width), getContext().getResources().getDimensionPixelSize(R.dimen.cikkajalnlo_image_height), content.DefaultImageId, 2.0f, true);
        } else {
            pictureLoader.url = null;
        }

        invalidate();

        loader.setVisibility(View.VISIBLE);
        image.setVisibility(View.VISIBLE);

        Glide.with(image.getContext())
                .load(pictureLoader.url)
                .into(image);
    }


    /**
     * Animates over 500 ms from the current offset to minus the open width. dx is taken relative
     * to the start, so the end point is the same from any start: with an open width of 200 and
     * scrollX of -50, dx = -200 - (-50) = -150, ending at -200.
     */
    private void openDrawer() {
        if (!picture) {//HA NINCS KÉP AKKOR NE CSINÁLJA
            return;
        }

        // getParent() is used here, not the parent field; only a parent that implements
        // closeAllOther is asked to close the other rows.
        ViewGroup parent = (ViewGroup) getParent();

        content.uiPictureOpened = true;
        scroller.startScroll(scrollContainer.getScrollX(), 0, -getContext().getResources().getDimensionPixelSize(R.dimen.cikkajalnlo_open_width) - scrollContainer.getScrollX(), 0, 500);

        if (parent instanceof closeAllOther) {
            ((closeAllOther) parent).closeAllOther(this);
        }

        scrollHandler.sendEmptyMessage(0);
    }

    /**
     * Animates back to offset 0: dx is minus the current offset, so from -200 the scroll moves
     * +200 over 500 ms.
     */
    private void closeDrawer() {
        if (!picture) {
            return;
        }

        content.uiPictureOpened = false;

        scroller.startScroll(scrollContainer.getScrollX(), 0, 0 - scrollContainer.getScrollX(), 0, 500);

        scrollHandler.sendEmptyMessage(0);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (this.checked) {
            openDrawer();
        } else {
            closeDrawer();
        }
    }

    @Override
    public void toggle() {
        checked = !checked;

        setChecked(checked);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        if (!picture) {
            return;
        }

        if (scroller.computeScrollOffset()) {
            scrollContainer.scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = gestureDetector.onTouchEvent(event);

        if (consumed && event.getAction() == MotionEvent.ACTION_UP) {
            ViewParent p = getParent();

            p.requestDisallowInterceptTouchEvent(false);
        }

        return consumed || super.onTouchEvent(event);
    }

    @Override
    public void click(View v, Content c) {
        if (TextUtils.isEmpty(c.ColumnWebId)) {
            if (!TextUtils.isEmpty(c.Id) || TextUtils.isEmpty(c.ArticleUrl)) {
                DownloadPushArticle download = new DownloadPushArticle();
                download.entityId = c.Id;
                download.execute(ApiManager.articleUrl.replace("%@", c.Id));
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(c.ArticleUrl));
                v.getContext().startActivity(i);
            }
        } else {
            final Intent intent = ContentManager.getContentIntent(getContext(), c);
            v.getContext().startActivity(intent);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (content != null && getChildCount() > 0 && !filled) {
            loadContent();
        }
    }

    /**
     * Null when no content is bound; ContentItemListView compares these ids to tell rows apart.
     */
    public String getContentId() {
        if (content != null) {
            return content.Id;
        }

        return null;
    }

    /**
     * Applies the brand styling that loadContent uses for brand content, but takes author as the
     * lead with no empty or "null" check.
     */
    public void setBrandChannelTheme() {
        contentLead.setText(Functions.htmlDecode(this.content.author));

        contentTitle.setTextColor(0xff333333);
        touchView.setBackgroundColor(Color.parseColor("#FFFFEA"));
        tvView.setVisibility(View.VISIBLE);
        tvView.setColorFilter(Color.GRAY);

        findViewById(R.id.main_bg).setBackgroundColor(0xfff7f7f7);
        findViewById(R.id.background).setBackgroundColor(Color.parseColor("#FFFFEA"));
        ((TextView) findViewById(R.id.contentTitle)).setTextColor(0xff333333);
        findViewById(R.id.right_bg).setBackgroundResource(R.drawable.image_list_data_bg_brandchannel);
    }
}
