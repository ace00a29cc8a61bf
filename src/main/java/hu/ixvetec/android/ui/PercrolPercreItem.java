package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows one entry of a minute-by-minute feed: the release time split into hour and minute, the
 * caption, and a bookmark toggle tied to the content id. setContent colours the row from the
 * "color" key in the font settings file, dark when it is true and light when it is false. Brand
 * content and brand stories then override those colours with a pale yellow theme and show the
 * tvView icon, and setBrandChannelTheme applies the same theme without any content. A single tap
 * reported to the gesture detector calls click, which opens the activity for the current content.
 */
public class PercrolPercreItem extends LinearLayout implements BaseViewMethods {

    /**
     * Starts as an empty Content, so a tap before setContent still passes a non-null object to
     * click.
     */
    private Content content = new Content();
    private final GestureDetector detector;

    private SimpleDateFormat min;
    private SimpleDateFormat hour;
    private SharedPreferences prefs;

    public PercrolPercreItem(Context context) {
        this(context, null);
    }

    public PercrolPercreItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uses the same file as MenuFontSettingsView, and the value is read on each setContent
        // call, so a changed colour setting shows when a row is bound again.
        prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences(MenuFontSettingsView.PREFERENCE_NAME, Context.MODE_PRIVATE);
        LayoutInflater.from(getContext()).inflate(
                R.layout.percrolpercre_item, this);

        this.min = new SimpleDateFormat("mm");
        // "HH" is the 24-hour clock, for example 14:05 fills the hour box with 14 and the minute
        // box with 05.
        this.hour = new SimpleDateFormat("HH");

        // onDown returns true so the down event is consumed and the rest of the gesture reaches
        // the detector, which ends in onSingleTapUp for a tap.
        detector = new GestureDetector(this.getContext(),
                new GestureDetector.OnGestureListener() {

                    @Override
                    public boolean onSingleTapUp(MotionEvent event) {
                        // Reads the content field at tap time, so the item from the latest
                        // setContent call is opened.
                        click(PercrolPercreItem.this,
                                PercrolPercreItem.this.content);
                        return true;
                    }

                    @Override
                    public void onShowPress(MotionEvent event) {
                    }

                    @Override
                    public boolean onScroll(MotionEvent event, MotionEvent event1,
                                            float distanceX, float distanceY) {
                        // Scroll and fling return false so these gestures count as not handled
                        // here.
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent event) {
                    }

                    @Override
                    public boolean onFling(MotionEvent event, MotionEvent event1,
                                           float velocityX, float velocityY) {
                        return false;
                    }

                    @Override
                    public boolean onDown(MotionEvent event) {
                        return true;
                    }
                });
    }

    @Override
    public void setContent(Content content) {
        this.content = content;
        BookmarkView bookmark = (BookmarkView) this.findViewById(R.id.bookmark);
        // Binds the bookmark toggle to this article; the view keeps its R.id.bookmark view id.
        bookmark.setId(content.Id);
        ((TextView) this.findViewById(R.id.hour)).setText(this.hour.format(new Date(this.content.ReleaseDate)));
        ((TextView) this.findViewById(R.id.minute)).setText(this.min.format(new Date(this.content.ReleaseDate)));
        
        // ColumnWebId is checked for null and compared case-insensitively; a match gets the
        // special title formatting, and every other caption is HTML-decoded as plain text.
        if (content.ColumnWebId != null && content.ColumnWebId.equalsIgnoreCase(ApiManager.hvg360ColumnWebId)) {
        	Functions.setHvg360Title((TextView) this.findViewById(R.id.title), content.Caption);
        	
        } else {
        	((TextView) this.findViewById(R.id.title)).setText(Functions.htmlDecode(content.Caption));
        }

        // true is the night setting: dark background, light title, and dark digits on light time
        // boxes, the reverse of the day branch.
        if (prefs.getBoolean("color", false)) {
            this.findViewById(R.id.clickHandler).setBackgroundColor(getContext().getResources().getColor(R.color.hvg360_item_background_dark));
            ((TextView) this.findViewById(R.id.hour)).setTextColor(0xFF111111);
            this.findViewById(R.id.hour).setBackgroundColor(0xFFF7F7F7);
            ((TextView) this.findViewById(R.id.minute)).setTextColor(0xFF111111);
            this.findViewById(R.id.minute).setBackgroundColor(0xFFF7F7F7);
            this.findViewById(R.id.numberDot).setBackgroundColor(0xFF111111);
            ((TextView) this.findViewById(R.id.title)).setTextColor(0xFFF7F7F7);

        } else {
            this.findViewById(R.id.clickHandler).setBackgroundColor(0xFFF7F7F7);
            ((TextView) this.findViewById(R.id.hour)).setTextColor(0xFFF7F7F7);
            this.findViewById(R.id.hour).setBackgroundColor(0xFF111111);
            ((TextView) this.findViewById(R.id.minute)).setTextColor(0xFFF7F7F7);
            this.findViewById(R.id.minute).setBackgroundColor(0xFF111111);
            this.findViewById(R.id.numberDot).setBackgroundColor(0xFFF7F7F7);
            ((TextView) this.findViewById(R.id.title)).setTextColor(0xFF111111);

        }

        // Runs after the colour block so the brand colours win regardless of the day or night
        // setting; a row that is both brand content and brand story gets the same look twice.
        if (content.isBrandContent) {

            this.findViewById(R.id.clickHandler).setBackgroundColor(Color.parseColor("#FFFFEA"));
            ((TextView) this.findViewById(R.id.title)).setTextColor(0xFF333333);

            this.findViewById(R.id.tvView).setVisibility(View.VISIBLE);
            ((ImageView) this.findViewById(R.id.tvView)).setColorFilter(0xFF888888);

            ((TextView) this.findViewById(R.id.hour)).setTextColor(0xFFF7F7F7);
            this.findViewById(R.id.hour).setBackgroundColor(0xFF111111);
            ((TextView) this.findViewById(R.id.minute)).setTextColor(0xFFF7F7F7);
            this.findViewById(R.id.minute).setBackgroundColor(0xFF111111);
            this.findViewById(R.id.numberDot).setBackgroundColor(0xFFF7F7F7);
        }

        if (content.isBrandStory) {

            this.findViewById(R.id.clickHandler).setBackgroundColor(Color.parseColor("#FFFFEA"));
            ((TextView) this.findViewById(R.id.title)).setTextColor(0xFF333333);

            this.findViewById(R.id.tvView).setVisibility(View.VISIBLE);
            ((ImageView) this.findViewById(R.id.tvView)).setColorFilter(0xFF888888);

            ((TextView) this.findViewById(R.id.hour)).setTextColor(0xFFF7F7F7);
            this.findViewById(R.id.hour).setBackgroundColor(0xFF111111);
            ((TextView) this.findViewById(R.id.minute)).setTextColor(0xFFF7F7F7);
            this.findViewById(R.id.minute).setBackgroundColor(0xFF111111);
            this.findViewById(R.id.numberDot).setBackgroundColor(0xFFF7F7F7);
        }

    }

    /**
     * Repaints the same views as setContent, so it has to be called after setContent or the colour
     * block will overwrite it.
     */
    public void setBrandChannelTheme() {
        this.findViewById(R.id.clickHandler).setBackgroundColor(Color.parseColor("#FFFFEA"));
        ((TextView) this.findViewById(R.id.title)).setTextColor(0xFF333333);

        this.findViewById(R.id.tvView).setVisibility(View.VISIBLE);
        ((ImageView) this.findViewById(R.id.tvView)).setColorFilter(0xFF888888);
        ((TextView) this.findViewById(R.id.hour)).setTextColor(0xFFF7F7F7);
        this.findViewById(R.id.hour).setBackgroundColor(0xFF111111);
        ((TextView) this.findViewById(R.id.minute)).setTextColor(0xFFF7F7F7);
        this.findViewById(R.id.minute).setBackgroundColor(0xFF111111);
        this.findViewById(R.id.numberDot).setBackgroundColor(0xFFF7F7F7);
    }


    @Override
    public void click(View view, Content content) {
        // Opens the content passed in, not the field; the gesture listener passes the field.
        final Intent i = ContentManager.getContentIntent(this.getContext(), content);
        view.getContext().startActivity(i);
    }

}
