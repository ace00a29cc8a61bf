/*
 * Author header view: it shows the author's name and a circular photo, and themes its background
 * and name colour from the "color" flag in the "font_settings" preferences. For logged-in users it
 * offers a follow button. setUp fills the view, wires the button and asks HVG360Manager for the
 * followed authors to set the button's starting state. The author name is kept as this view's tag,
 * and the follow state as a Boolean in the button's tag. Following happens on a single tap;
 * unfollowing asks for confirmation first. Both paths update the button on its UI thread, set
 * TrendingItem.mNeedsRefresh and tell mFollowListener when one is set.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AppSharedPref;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.HVG360Manager;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthorItem extends FrameLayout implements BaseViewMethods {

    private SharedPreferences prefs = HVGApplication
            .getStaticApplicationContext().getSharedPreferences("font_settings",
                    Context.MODE_PRIVATE);

    public interface FollowListener {
        public void onFollowedChanged(boolean followed);
    };

    /**
     * Optional; when it is null, follow changes are not reported.
     */
    public FollowListener mFollowListener;

    /**
     * Kept in a field so it stays reachable while registered, since SharedPreferences does not
     * hold listeners strongly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mThemeChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
            if (key.contentEquals("color")) {
                setTheme();
            }
        }
    };


    public AuthorItem(Context context) {
        this(context, null, 0);
    }

    public AuthorItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AuthorItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(
                R.layout.author_item, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The theme listener is active only while the view is attached; it is removed again in
        // onDetachedFromWindow.
        prefs.registerOnSharedPreferenceChangeListener(mThemeChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        prefs.unregisterOnSharedPreferenceChangeListener(mThemeChangeListener);
        super.onDetachedFromWindow();
    }

    private void setTheme() {
        TextView author = findViewById(R.id.authorName);
        View root = findViewById(R.id.root);
        // true selects the dark hvg360 colours and false, or a missing key, the light ones.
        if (prefs.getBoolean("color", false)) {
            root.setBackgroundColor(getContext().getResources().getColor(R.color.hvg360_background_dark));
            author.setTextColor((author.getContext().getResources().getColor(R.color.hvg360_item_text_dark)));
        } else {
            root.setBackgroundColor(getContext().getResources().getColor(R.color.hvg360_background_light));
            author.setTextColor((author.getContext().getResources().getColor(R.color.hvg360_item_text_light)));
        }
    }

    @Override
    public void setContent(Content content) {

    }

    @Override
    public void click(View view, Content content) {

    }


    public void setUp(String id, String name, String imageUrl) {
        // The name stored here is what the follow click handler checks before doing anything.
        setTag(name);

        setTheme();

        TextView authorName = findViewById(R.id.authorName);
        authorName.setText(name);

        ImageView imageView = findViewById(R.id.picture);
        // Loads the photo asynchronously and crops it to a circle.
        Glide.with(imageView.getContext()).load(imageUrl).apply(RequestOptions.circleCropTransform()).into(imageView);

        final TextView follow = (TextView) findViewById(R.id.follow);

        // Set right away, and set again after the followed-authors response in case the login
        // state changed meanwhile.
        if (AppSharedPref.getInstance().isLoggedIn()) {
            follow.setVisibility(View.VISIBLE);
        } else {
            follow.setVisibility(View.GONE);
        }

        // The button counts as "not followed" until the followed-authors response says otherwise.
        follow.setTag(false);


        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This getTag() is the AuthorItem's tag, the author name, not the button's; with
                // no name set, clicks are ignored.
                if (TextUtils.isEmpty((String) getTag())) {
                    return;
                }
                // A true tag means the author is currently followed, so the click becomes an
                // unfollow that needs confirmation.
                if ((boolean) follow.getTag()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(follow.getContext());
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.author_not_follow_confirm_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Whatever the response, the callback switches the button back
                                    // to the follow state.
                                    HVG360Manager.myHvgDeleteFollowedAuthor(id, new HVG360Manager.ResultListener() {
                                        @Override
                                        public void onReceive(int responseCode, Object result) {
                                            // post runs the UI changes on the button's thread,
                                            // whichever thread delivers the callback.
                                            follow.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    follow.setText(R.string.author_follow);
                                                    follow.setTextColor(follow.getContext().getColor(R.color.buttonOrange));
                                                    follow.setBackgroundResource(R.drawable.background_follow_author);
                                                    follow.setTag(false);
                                                    TrendingItem.mNeedsRefresh = true;
                                                    if (mFollowListener != null) {
                                                        mFollowListener.onFollowedChanged(false);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                    builder.setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setTitle(R.string.author_not_follow_confirm_title);
                    // The author name is inserted into the confirmation text with String.format.
                    builder.setMessage(String.format(getContext().getString(R.string.author_not_follow_confirm), name));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Following needs no confirmation; on any response the button switches to the
                    // followed look and the tag becomes true.
                    HVG360Manager.myHvgPostFollowAuthor(id, (responseCode, result) -> {
                        follow.post(new Runnable() {
                            @Override
                            public void run() {
                                follow.setText(R.string.author_not_follow);
                                follow.setTextColor(follow.getContext().getColor(android.R.color.white));
                                follow.setBackgroundResource(R.drawable.background_button_orange);
                                follow.setTag(true);
                                TrendingItem.mNeedsRefresh = true;
                                if (mFollowListener != null) {
                                    mFollowListener.onFollowedChanged(true);
                                }
                            }
                        });
                    });
                }
            }
        });

        // This runs on every setUp call; AuthorActivity calls setUp for each page it loads, so the
        // followed state is queried again each time.
        HVG360Manager.myHvgGetFollowedAuthors((responseCode, result) -> {

            follow.post(() -> {
                // Resets the button to the follow text and tag, then marks it followed if a
                // matching id turns up.
                follow.setText(R.string.author_follow);
                follow.setTag(false);
                // Expects result to be a JSONArray of author objects, each with an "id" field.
                JSONArray authors = (JSONArray) result;
                for (int i = 0; i < authors.length(); i++) {
                    JSONObject author = authors.optJSONObject(i);
                    String authorId = author.optString("id");
                    // Ids are compared case-insensitively; optString returns an empty string
                    // rather than null for a missing id.
                    if (authorId != null && authorId.equalsIgnoreCase(id)) {
                        follow.setText(R.string.author_not_follow);
                        follow.setTextColor(follow.getContext().getColor(android.R.color.white));
                        follow.setBackgroundResource(R.drawable.background_button_orange);
                        follow.setTag(true);
                    }
                }
                // Login is checked again here, since it may have changed while the request was
                // running.
                if (AppSharedPref.getInstance().isLoggedIn()) {
                    follow.setVisibility(View.VISIBLE);
                } else {
                    follow.setVisibility(View.GONE);
                }
            });

        });


    }
}
