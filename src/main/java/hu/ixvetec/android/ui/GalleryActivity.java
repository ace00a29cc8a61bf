package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.viewpagerindicator.UnderlinePageIndicator;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.HvgURLReceiver;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.Gallery;
import hu.ixvetec.android.data.GalleryManager;
import hu.ixvetec.android.data.Picture;
import hu.ixvetec.android.data.StatisticsManager;
import hu.ixvetec.android.ui.GalleryLastPageView.LastPageInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives single taps through the gesture callbacks, share-button clicks through onClick, and
 * review, close, next and share calls from the last page view.
 */
public class GalleryActivity
        extends BaseActivity
        implements OnGestureListener, OnClickListener, LastPageInterface {
    /**
     * Number of pages added after the pictures in a non-dummy gallery, so the position getCount()
     * - 1 is the last page view rather than a picture.
     */
    private static final int						PICUTURE_LIST_OFFSET	= 1;
    /**
     * Static, but a new instance is created in every onCreate.
     */
    private static GalleryPagerAdapter				pagerAdapter;
    private boolean									isPortrait;
    /**
     * True while the info panel is visible; click toggles it, onSaveInstanceState stores it and
     * onCreate hides the panel again when it was false.
     */
    private boolean									isControlsShown	= true;
    /**
     * The gallery on screen, replaced either from savedGalleryContent or by the downloader's
     * result, which is null if the download failed.
     */
    public static Content							content;
    private GestureDetector							gestureDetector;
    private Animation								fadeIn;
    private Animation								fadeOut;
    /**
     * Time in milliseconds of the last toggle that was accepted; click ignores any call within 400
     * ms of it.
     */
    private long									clickTime		= 0;
    /**
     * Page to show, taken from the "picture" extra on a fresh start only; onPageScrolled then
     * keeps it at the last position seen so it can detect a page change.
     */
    private int										pageMem			= 0;
    /**
     * Dummy galleries have no last page, no share button and no next gallery; set for the help
     * gallery, an empty WebId, a "dummy" extra or restored state.
     */
    private boolean									isDummyGallery	= false;
    private GalleryManager							gm				= null;
    /**
     * One view reused as the pager's final page; its callbacks land in review, close, next and
     * share.
     */
    private GalleryLastPageView						lastPage		= null;
    private SlidingMenu								slidingMenu;
    /**
     * One formatter reused, with a different pattern applied before each date field is formatted.
     */
    private SimpleDateFormat						sdf				= new SimpleDateFormat();
    /**
     * In the help gallery the panel stays invisible and taps never toggle it.
     */
    private boolean									isHelpGallery	= false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before the adapter, since instantiateItem hands out this instance for the last
        // page.
        this.lastPage = new GalleryLastPageView(this);
        this.lastPage.onPrepareView();
        this.lastPage.setInterface(this);

        pagerAdapter = new GalleryPagerAdapter();

        setContentView(R.layout.gallery_activity);

        // Only in portrait is the action bar brought back when controls are shown again.
        this.isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // In landscape the action bar is hidden and the panel loses its padding.
        if (!this.isPortrait) {
            getSupportActionBar().hide();

            findViewById(R.id.prallaxContainer).setPadding(0, 0, 0, 0);
        }

        // On recreation only the panel visibility is restored here; pageMem is read from the
        // intent only when there is no saved state.
        if (savedInstanceState != null) {
            if (!savedInstanceState.getBoolean("isControlsShown")) {
                findViewById(R.id.prallaxContainer).setVisibility(View.GONE);
                getSupportActionBar().hide();

                isControlsShown = false;
            }
        } else {
            pageMem = getIntent().getIntExtra("picture", 0);
        }

        // Without a url extra the gallery is shown at once from the application; with one, the
        // url's second path segment names the gallery to download.
        if (getIntent().getStringExtra("url") == null) {
            content = HVGApplication.savedGalleryContent;

            setContent();
        } else {
            Uri uri = Uri.parse(getIntent().getStringExtra("url"));

            // A second segment equal to this value marks the help gallery: it is recorded as shown
            // in the "help" preferences, and a close button is shown that opens HvgURLReceiver
            // with the site root and finishes this activity.
            if (uri.getPathSegments().size() > 1 && uri.getPathSegments().get(1).contentEquals("alkalmazasok_bemutatasa")) {
                // Set helpgallery showed
                SharedPreferences prefs = getSharedPreferences("help", Context.MODE_PRIVATE);
                Editor editor = prefs.edit();
                editor.putBoolean("helpGalleryShowed", true);
                // commit writes the flag synchronously before the screen continues.
                editor.commit();

                if (isPortrait)
                    getSupportActionBar().hide();

                isHelpGallery = true;
                isDummyGallery = true;
                findViewById(R.id.closeButton).setVisibility(View.VISIBLE);
                findViewById(R.id.closeButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(GalleryActivity.this, HvgURLReceiver.class);
                        i.setData(Uri.parse("http://magazine.example"));

                        startActivity(i);
                        finish();
                    }
                });
            }

            // The download is asynchronous, so on this path setContent runs later from
            // onPostExecute; a url with fewer than two segments has nothing to load and the
            // activity finishes.
            if (uri.getPathSegments().size() > 1) new GalleryDownloader().execute(uri.getPathSegments().get(1));
            else finish();
        }

        // Only non-dummy galleries get a GalleryManager, so next() does nothing for dummies
        // because gm stays null.
        if (!isDummyGallery) {
            this.gm = new GalleryManager();
            gm.startUpdate(); // the gallery list next() walks; the galleries tab that loaded it is gone
        }

        // INVISIBLE rather than GONE keeps the panel's space in the layout while hiding it.
        if (isHelpGallery)
            findViewById(R.id.prallaxContainer).setVisibility(View.INVISIBLE);

        // The settings menu slides in from the right; TOUCHMODE_NONE means swipes never open it,
        // only the nav_btn_menu button does.
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setShadowDrawable(R.drawable.slide_menu_shadow);
        slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow);
        slidingMenu.setMenu(new SettingsView(this));

        findViewById(R.id.nav_btn_menu).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A statistics event is sent before the menu opens.
                StatisticsManager.sendEvent(GalleryActivity.this, "MenuOpen", "");
                slidingMenu.showMenu(true);
            }
        });
    }

    /**
     * Fills the views from content and attaches the adapter; with null content or pictures it
     * calls errorWindow and returns before any listener or adapter is set, so the pager stays
     * empty.
     */
    public void setContent() {
        if (content == null || content.pictures == null) {
            errorWindow();
            return;
        }

        gestureDetector = new GestureDetector(this, this);

        // Touches reach gestureDetector first; since every callback here returns false, events
        // fall through to the pager's own handling and swiping keeps working.
        findViewById(R.id.pager).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) return true;

                return v.onTouchEvent(event);
            }
        });

        fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        // When the fade-out ends the panel is set to GONE, because the animation alone leaves the
        // view's visibility as it was.
        fadeOut.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.prallaxContainer).setVisibility(View.GONE);
            }
        });

        // Checked here as well as in onCreate because setContent also runs for downloaded
        // galleries.
        if (content.WebId.length() == 0) isDummyGallery = true;

        // The "dummy" extra forces dummy mode even when a WebId is present.
        if (getIntent().getBooleanExtra("dummy", false)) isDummyGallery = true;

        if (isDummyGallery) findViewById(R.id.share).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.numPictures)).setText("" + content.pictures.size());
        ((TextView) findViewById(R.id.content)).setText(content.Caption);
        ((TextView) findViewById(R.id.lead)).setText(content.Lead);

        // ReleaseDate is in milliseconds; the downloader multiplies the server's seconds by 1000.
        Date d = new Date(content.ReleaseDate);

        // Each field uses its own pattern; "hh" is the 12-hour hour, so a release at 14:05 shows
        // 02 and 05.
        sdf.applyLocalizedPattern("MMM");
        ((TextView) findViewById(R.id.dateMonth)).setText(sdf.format(d));

        sdf.applyLocalizedPattern("dd");
        ((TextView) findViewById(R.id.dateDay)).setText(sdf.format(d));

        sdf.applyLocalizedPattern("hh");
        ((TextView) findViewById(R.id.dateHour)).setText(sdf.format(d));

        sdf.applyLocalizedPattern("mm");
        ((TextView) findViewById(R.id.dateMinute)).setText(sdf.format(d));

        if (content.pictures.size() > 0 && content.pictures.get(0).source.length() > 0) {
            ((TextView) findViewById(R.id.copyright)).setText("© " + content.pictures.get(0).source);
            findViewById(R.id.copyright).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.copyright).setVisibility(View.GONE);
        }

        ((ViewPager) findViewById(R.id.pager)).setAdapter(pagerAdapter);

        UnderlinePageIndicator indicator = (UnderlinePageIndicator) findViewById(R.id.lines);
        indicator.setViewPager((ViewPager) findViewById(R.id.pager));
        // Page events are taken from the indicator, which is bound to the same pager.
        indicator.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The first scroll callback whose position differs from pageMem hides the panel,
                // unless it is already hidden or this is the help gallery, and records the new
                // position.
                if (position != pageMem) {
                    if (isControlsShown && !isHelpGallery) click.onClick(null);

                    pageMem = position;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The last page of a non-dummy gallery has no picture; its position equals
                // pictures.size(), so returning here keeps the previous texts and avoids reading
                // past the list.
                if (!isDummyGallery && position == ((ViewPager) findViewById(R.id.pager)).getAdapter().getCount() - 1) {
                    return;
                }

                // A picture's own description replaces the lead when it is non-empty; otherwise
                // the gallery lead is shown again.
                if (content.pictures.get(position) != null && content.pictures.get(position).description.length() > 0) {
                    ((TextView) findViewById(R.id.lead)).setText(content.pictures.get(position).description);
                } else {
                    ((TextView) findViewById(R.id.lead)).setText(content.Lead);
                }

                ((TextView) findViewById(R.id.copyright)).setText("© " + content.pictures.get(position).source);
            }
        });

        indicator.setFades(false);
        indicator.setSelectedColor(getResources().getColor(R.color.hvg_orange));

        // The share button is handled by the activity's own onClick.
        findViewById(R.id.share).setOnClickListener(this);

        ((ViewPager) findViewById(R.id.pager)).setCurrentItem(pageMem);
    }

    /**
     * Toggles the panel. Calls within 400 ms of the last accepted one are ignored: after one
     * accepted at t=1000, a call at 1300 fails 1000+400 < 1300 and is dropped, while one at 1401
     * passes. Hiding fades out; showing sets VISIBLE first so the fade-in can be seen, and brings
     * the action bar back only in portrait.
     */
    private OnClickListener click = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickTime + 400 < new Date().getTime()) {
                clickTime = new Date().getTime();

                if (isControlsShown) {
                    GalleryActivity.this.isControlsShown = false;

                    findViewById(R.id.prallaxContainer).startAnimation(fadeOut);
                } else {
                    GalleryActivity.this.isControlsShown = true;

                    findViewById(R.id.prallaxContainer).setVisibility(View.VISIBLE);
                    findViewById(R.id.prallaxContainer).startAnimation(fadeIn);

                    if (isPortrait) getSupportActionBar().show();
                }
            }
        }
    };

    /**
     * Returning false from the gesture callbacks keeps the event flowing to the pager.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    /**
     * A single tap toggles the panel except on the last page of a non-dummy gallery and in the
     * help gallery; it still returns false so the pager handles the tap too.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (!isDummyGallery && ((ViewPager) findViewById(R.id.pager)).getCurrentItem() == ((ViewPager) findViewById(R.id.pager)).getAdapter().getCount() - 1) {
            return false;
        }

        if (!isHelpGallery) click.onClick(null);

        return false;
    }

    /**
     * One PictureView per picture, followed by lastPage when the gallery is not a dummy.
     */
    public class GalleryPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            if (content == null || content.pictures == null) {
                return 0;
            }

            // Non-dummy galleries get an extra last page
            if (!isDummyGallery) return content.pictures.size() + PICUTURE_LIST_OFFSET;

            return content.pictures.size();
        }

        @Override
        public synchronized Object instantiateItem(ViewGroup container, int position) {
            View view;

            // For a non-dummy gallery, position getCount() - 1 is the extra page; every other
            // position maps directly to a picture index.
            if (isDummyGallery || position != getCount() - 1) {
                PictureView pv = new PictureView(container.getContext());
                // A new PictureView is made each time a page is instantiated; destroyItem removes
                // it from the container.
                pv.setPicture(content.pictures.get(position));
                view = pv;
            } else {
                // The same lastPage instance is returned every time; destroyItem removes it from
                // the container before it is added again.
                view = lastPage;
            }

            container.addView(view);

            return view;
        }

        @Override
        public synchronized void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * POSITION_NONE makes the pager recreate every page whenever the adapter's data changes.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view.
            return view == object;
        }
    }

    /**
     * Downloads one gallery by id: the id is inserted at "%@" in the gallery URL, the whole
     * response is joined into one string with line breaks dropped, and its MetaData and Data parts
     * are parsed into a Content. Any exception, network or missing JSON key, yields null, which
     * onPostExecute passes on so that setContent reaches errorWindow.
     */
    public class GalleryDownloader extends AsyncTask<String, Integer, Content> {

        @Override
        protected Content doInBackground(String... params) {
            try {
                URL url = new URL(ApiManager.galleryURl.replace("%@", params[0]));
                URLConnection urlConnection = url.openConnection();
                ApiManager.setUpUserAgent(urlConnection);
                InputStream in = urlConnection.getInputStream();

                BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
                StringBuilder responseStrBuilder = new StringBuilder();

                String inputStr;
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);

                JSONObject jsonObject = new JSONObject(responseStrBuilder.toString());
                JSONObject metaData = jsonObject.getJSONObject("MetaData");
                JSONArray columns = jsonObject.getJSONArray("Data");

                Content c = new Content();
                c.Caption = metaData.getString("Caption");
                c.Lead = metaData.getString("Lead");
                // The server sends seconds; for example 60 becomes 60000 ms for the Date built in
                // setContent.
                c.ReleaseDate = metaData.getLong("ReleaseDate") * 1000;
                c.pictureCount = columns.length();
                c.pictures = new ArrayList<>();
                c.WebId = params[0];
                // ColumnWebId and WebId together form the path of the shared link.
                c.ColumnWebId = "nagyitas";

                // Each Data entry becomes one Picture, with its ImageId stored as the picture's
                // url.
                for (int i = 0; i < columns.length(); i++) {
                    Picture p = new Picture();
                    p.url = columns.getJSONObject(i).getString("ImageId");
                    p.description = columns.getJSONObject(i).getString("Description");
                    p.source = columns.getJSONObject(i).getString("Source");
                    p.agelimit = columns.getJSONObject(i).getBoolean("AgeLimit");

                    c.pictures.add(p);
                }

                return c;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Content result) {
            super.onPostExecute(result);

            // Runs on the UI thread, so it can update views directly.
            content = result;
            setContent();
            ((ViewPager) findViewById(R.id.pager)).setCurrentItem(pageMem);
        }

    }

    /**
     * Shares the gallery link as plain text built from ColumnWebId and WebId, through the system
     * chooser.
     */
    @Override
    public void onClick(View v) {
        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "http://magazine.example/" + content.ColumnWebId + "/" + content.WebId);
        shareIntent.setType("text/plain");

        startActivity(Intent.createChooser(shareIntent, "Válassz alkalmazást…"));

    }

    //////////////////////////////////////////////////////////////////////////
    public void review() {
        // review
        ((ViewPager) findViewById(R.id.pager)).setCurrentItem(0);
    }

    /**
     * Opens HvgURLReceiver with the gallery column's address and finishes this activity.
     */
    public void close() {
        // close
        Intent i = new Intent(this, HvgURLReceiver.class);
        i.setData(Uri.parse("http://magazine.example/nagyitas"));

        startActivity(i);
        finish();
    }

    /**
     * Asks the GalleryManager for the gallery after the current WebId. If that gallery already has
     * pictures they are handed over through savedGalleryContent; otherwise its address goes in the
     * "url" extra so the new activity downloads it. Nothing happens without gm or a next gallery.
     */
    public void next() {
        // next
        if (gm != null) {
            Gallery g = gm.getNextGallery(GalleryActivity.content.WebId);
            if (g != null) {
                Intent i = new Intent(this, GalleryActivity.class);

                if (g.content.pictures.size() > 0) HVGApplication.savedGalleryContent = g.content;
                else i.putExtra("url", "http://magazine.example/nagyitas/" + g.content.WebId);

                startActivity(i);
                finish();
            }
        }
    }

    /**
     * Lets the last page trigger the same share intent as the share button.
     */
    public void share() {
        onClick(findViewById(R.id.share));
    }

    /**
     * Called after onCreate; it takes content from the application again and restores the dummy
     * flag.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        content = HVGApplication.savedGalleryContent;
        isDummyGallery = savedInstanceState.getBoolean("isDummyGallery");
    }

    /**
     * The flags go into the bundle, while content is kept in an application static field rather
     * than in the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isControlsShown", isControlsShown);
        outState.putBoolean("isDummyGallery", isDummyGallery);
        HVGApplication.savedGalleryContent = content;

        super.onSaveInstanceState(outState);
    }

    private void errorWindow() {
        //TODO: hibaüzenet
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
