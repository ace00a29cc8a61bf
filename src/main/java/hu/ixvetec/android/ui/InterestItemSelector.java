/*
 * A selectable chip for one interest with a follow icon. setUp binds the title, the tap handler
 * and the follow icon; setUpInterest stores the selected and followed flags; setUpDesign maps
 * those flags to one of four looks. A successful follow sets the followed flag itself and notifies
 * the listener, so the chip changes without the owner calling setUpInterest.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.HVG360Manager;

public class InterestItemSelector extends FrameLayout {

    public interface Listener {

        void onSelected(String interest, View view);

        void onFollowed(String interest, View view);
    }

    /**
     * Stored by setUp and used without a null check by both click handlers, so setUp must get a
     * non-null listener before any tap.
     */
    private Listener listener;

    /**
     * Flags set by setUpInterest, or by a successful follow for followedInterest; setUpDesign
     * reads both.
     */
    private boolean selectedInterest;

    private boolean followedInterest;

    public InterestItemSelector(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(getContext()).inflate(R.layout.interest_item_selector, this);
    }

    public InterestItemSelector(@NonNull Context context) {
        this(context, null, 0);
    }

    public InterestItemSelector(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setUp(String interest, Listener listener) {
        this.listener = listener;

        TextView title = findViewById(R.id.title);
        // Fixed 16sp bold text, independent of the font preferences.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(HVGApplication.BARLOW_BOLD);
        title.setText(interest);

        setOnClickListener(v -> {
            // The chip ignores taps for 2000 ms after a selection to block repeated onSelected
            // calls; the Handler posts to the looper of the thread that runs the click, the UI
            // thread.
            setClickable(false);
            listener.onSelected(interest, InterestItemSelector.this);
            new Handler().postDelayed(() -> setClickable(true), 2000);
        });

        ImageView follow = findViewById(R.id.follow);
        follow.setOnClickListener(followClick -> {
            // The icon stays disabled until the reply arrives and is re-enabled whatever the
            // result.
            follow.setClickable(false);
            HVG360Manager.myHvgPostFollowInterest(interest, (i, o) -> {
                follow.post(() -> {
                    // Only when the callback's first argument equals 200 is the chip marked as
                    // followed and the listener told.
                    if (i == 200) {
                        followedInterest = true;
                        setUpDesign();
                        listener.onFollowed(interest, InterestItemSelector.this);
                    }
                    follow.setClickable(true);
                });
            });
        });

        setUpDesign();
    }

    public void setUpInterest(boolean selected, boolean followed) {
        this.selectedInterest = selected;
        this.followedInterest = followed;
        setUpDesign();
    }

    /**
     * Reads the "color" preference on every call, so a theme change shows on the next redraw of
     * the state.
     */
    private void setUpDesign() {
        SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);

        ImageView tick = findViewById(R.id.tick);
        TextView title = findViewById(R.id.title);
        ImageView follow = findViewById(R.id.follow);

        follow.setBackgroundResource(prefs.getBoolean("color", false) ?
                R.drawable.interest_selector_follow_background_dark :
                R.drawable.interest_selector_follow_background_light);

        // Followed wins over selected: both-flags and followed-only give the same tick-and-white
        // look, hiding the follow icon.
        if (followedInterest && selectedInterest) {
            tick.setVisibility(VISIBLE);
            follow.setVisibility(GONE);
            setBackgroundResource(R.drawable.interest_selector_followed_background);
            title.setBackground(null);
            title.setTextColor(title.getContext().getResources().getColor(android.R.color.white));
        } else if (followedInterest) {
            tick.setVisibility(VISIBLE);
            follow.setVisibility(GONE);
            setBackgroundResource(R.drawable.interest_selector_followed_background);
            title.setBackground(null);
            title.setTextColor(title.getContext().getResources().getColor(android.R.color.white));
        } else if (selectedInterest) {
            tick.setVisibility(GONE);
            follow.setVisibility(VISIBLE);
            setBackground(null);
            title.setBackgroundResource(R.drawable.interest_selector_title_selected);
            title.setTextColor(title.getContext().getResources().getColor(android.R.color.black));
        } else {
            tick.setVisibility(GONE);
            follow.setVisibility(VISIBLE);
            setBackground(null);
            title.setBackgroundResource(R.drawable.interest_selector_title_unselected);
            title.setTextColor(title.getContext().getResources().getColor(R.color.hvg360_dark_green));
        }
    }
}
