/*
 * Shows one interest as a "#name" row with a follow/unfollow button and keeps the button in step
 * with the server. setUp stores the name as the view's tag and applies the light or dark colors
 * from the "font_settings" key "color". It then asks HVG360Manager for the followable interests
 * and, if this name is one of them, for the user's followed interests to set the button state.
 * Each async reply is dropped if the tag no longer equals the name. The button's own tag holds a
 * Boolean follow state that the click handler reads to choose between following and a confirmed
 * unfollow.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AppSharedPref;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.HVG360Manager;

import java.util.List;

import org.json.JSONArray;

public class InterestItem extends FrameLayout implements BaseViewMethods {
    /**
     * Application-wide "font_settings" preferences; the boolean "color" selects dark (true) or
     * light (false, the default) colors in setTheme.
     */
    private SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);

    public InterestItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates into this view, so interestName, follow and root can be found by id as soon as
        // construction ends.
        LayoutInflater.from(getContext()).inflate(R.layout.interest_item, this);
    }

    public InterestItem(Context context) {
        this(context, null, 0);
    }

    public InterestItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered only while attached and removed again on detach. It is held
        // in a field because registering alone does not keep a SharedPreferences listener
        // reachable.
        prefs.registerOnSharedPreferenceChangeListener(mThemeChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        prefs.unregisterOnSharedPreferenceChangeListener(mThemeChangeListener);
        super.onDetachedFromWindow();
    }

    /**
     * Left empty; this row is bound through setUp instead.
     */
    @Override
    public void setContent(Content content) {

    }

    @Override
    public void click(View view, Content content) {

    }

    private SharedPreferences.OnSharedPreferenceChangeListener mThemeChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            // Only a change of the "color" key repaints; font keys stored in the same file are
            // ignored here.
            if (s.contentEquals("color")) {
                setTheme();
            }
        }
    };

    private void setTheme() {
        final TextView name = findViewById(R.id.interestName);
        final View rootView = findViewById(R.id.root);

        if (prefs.getBoolean("color", false)) {
            rootView.setBackgroundColor(getContext().getResources().getColor(R.color.hvg360_background_dark));
            name.setTextColor(name.getContext().getResources().getColor(R.color.hvg360_item_text_dark));
        } else {
            rootView.setBackgroundColor(getContext().getResources().getColor(R.color.hvg360_background_light));
            name.setTextColor(name.getContext().getResources().getColor(R.color.hvg360_item_text_light));
        }
    }

    /**
     * The tag set here is the guard for every async callback below: if the view is rebound to
     * another name before a reply arrives, that reply is discarded.
     */
    public void setUp(final String name) {
        setTag(name);

        setTheme();

        TextView interestName = findViewById(R.id.interestName);
        interestName.setText("#" + name);

        final TextView follow = findViewById(R.id.follow);
        follow.setVisibility(VISIBLE);
        // FALSE means "not followed" until the followed list says otherwise; the click handler
        // branches on this tag.
        follow.setTag(Boolean.FALSE);
        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the row's tag (the interest name), not the button's tag, and does nothing
                // when it is empty.
                if (TextUtils.isEmpty((String) getTag())) {
                    return;
                }
                // Without a login the login screen is opened and no request is sent.
                if (!AppSharedPref.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(getContext(), HVGLoginActivity.class);
                    getContext().startActivity(intent);
                    return;
                }

                // TRUE means the interest is followed, so this branch asks for confirmation before
                // unfollowing.
                if ((Boolean) follow.getTag()) { // We should unfollow
                    AlertDialog.Builder builder = new AlertDialog.Builder(follow.getContext());
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.interest_not_follow_confirm_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The callback's arguments are not inspected; when it runs,
                            // follow.post applies the reset to the follow look on the view's UI
                            // thread.
                            HVG360Manager.myHvgDeleteFollowedInterest(name, (i, o) -> {
                                follow.post(() -> {
                                    follow.setText(R.string.interest_follow);
                                    follow.setTextColor(follow.getContext().getColor(R.color.buttonOrange));
                                    follow.setBackgroundResource(R.drawable.background_follow_author);
                                    follow.setTag(Boolean.FALSE);
                                    // Static flag read elsewhere to request a reload after the
                                    // followed set changed.
                                    TrendingItem.mNeedsRefresh = true;
                                    if (mFollowListener != null) {
                                        mFollowListener.onFollowedChanged(false);
                                    }
                                });
                            });
                        }
                    });
                    builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setTitle(R.string.interest_not_follow_confirm_title);
                    // The interest name is formatted into the confirmation text.
                    builder.setMessage(String.format(getContext().getString(R.string.interest_not_follow_confirm), name));
                    builder.create().show();
                } else {
                    // Following needs no confirmation; on callback the button switches to the
                    // orange "not follow" look and its tag to TRUE.
                    HVG360Manager.myHvgPostFollowInterest(name, (i, o) -> {
                        follow.post(() -> {
                            follow.setText(R.string.interest_not_follow);
                            follow.setTextColor(follow.getContext().getColor(android.R.color.white));
                            follow.setBackgroundResource(R.drawable.background_button_orange);
                            follow.setTag(Boolean.TRUE);
                            TrendingItem.mNeedsRefresh = true;
                            if (mFollowListener != null) {
                                mFollowListener.onFollowedChanged(true);
                            }
                        });
                    });
                }
            }
        });
        // Two-step lookup: first whether the name can be followed at all, then whether the user
        // already follows it.
        HVG360Manager.myHvgGetFollowableInterests((i, o) -> {
            follow.post(() -> {
                // Stale reply for a previous binding of this reused view.
                if (!name.equals(getTag())) {
                    return;
                }
                List<String> strings = (List<String>) o;
                // Matches the lower-cased name, so "Sport" matches a list entry "sport" but not an
                // entry "Sport".
                if (strings.contains(name.toLowerCase())) {
                    follow.setVisibility(VISIBLE);

                    // The inner post runs on this row rather than on the button; both are views of
                    // the same window.
                    HVG360Manager.myHvgGetInterests((i1, o1) -> {
                        post(() -> {
                            if (!name.equals(getTag())) {
                                return;
                            }
                            // Text and tag are reset first, then set to the followed state if any
                            // entry matches case-insensitively, for example "SPORT" against
                            // "sport".
                            JSONArray array = (JSONArray) o1;
                            follow.setText(R.string.interest_follow);
                            follow.setTag(Boolean.FALSE);
                            for (int idx = 0; idx < array.length(); idx++) {
                                String followed = array.optString(idx);
                                if (followed != null && followed.equalsIgnoreCase(name)) {
                                    follow.setText(R.string.interest_not_follow);
                                    follow.setTextColor(follow.getContext().getColor(android.R.color.white));
                                    follow.setBackgroundResource(R.drawable.background_button_orange);
                                    follow.setTag(Boolean.TRUE);
                                }
                            }
                            follow.setVisibility(VISIBLE);
                        });
                    });
                } else {
                    // Interests that cannot be followed show no button at all.
                    follow.setVisibility(GONE);
                }
            });
        });
    }

    /**
     * Optional, set by the owner; called after a follow or unfollow reply, with null meaning
     * nobody is told.
     */
    public FollowListener mFollowListener;
    public interface FollowListener {
        void onFollowedChanged(boolean followed);
    }
}
