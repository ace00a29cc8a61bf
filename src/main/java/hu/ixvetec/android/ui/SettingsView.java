/*
 * A tabbed settings screen in which a radio group of five tabs drives a ViewPager of five fragment
 * pages. Each side updates the other, and both compare against the current state before moving, so
 * the two listeners settle instead of looping. The inner adapter keeps a single
 * SettingsPrefsFragment at position 1, so setHVG360 can forward the flag to it while switching
 * every tab background. A search field opens SearchActivity with the entered text.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.StatisticsManager;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class SettingsView extends FrameLayout {

    /**
     * Read by the adapter whenever it hands out the prefs page, so a newly created prefs fragment
     * gets the current value.
     */
    private boolean mHVG360;

    RadioButton mColumns;
    RadioButton mPrefs;
    RadioButton mFeedback;
    RadioButton mHelp;
    RadioButton mInfo;
    ViewPager vp;
    RadioGroup rg;
    HorizontalScrollView hsv;

    public SettingsView(Context context) {
        this(context, null, 0);
    }

    public SettingsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public SettingsView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(getContext()).inflate(R.layout.settings, this);

        mColumns = (RadioButton) findViewById(R.id.radio_settings_columns);
        mPrefs = (RadioButton) findViewById(R.id.radio_settings_prefs);
        mFeedback = (RadioButton) findViewById(R.id.radio_settings_feedback);
        mHelp = (RadioButton) findViewById(R.id.radio_settings_help);
        mInfo = (RadioButton) findViewById(R.id.radio_settings_info);

        vp = ((ViewPager) findViewById(R.id.viewPager));
        // The context is cast to BaseActivity to reach its fragment manager, so this view can only
        // be inflated from such an activity.
        FragmentManager fm = ((BaseActivity) context).getSupportFragmentManager();
        vp.setAdapter(new SettingsAdapter(fm));
        rg = ((RadioGroup) findViewById(R.id.radioGroup));
        hsv = ((HorizontalScrollView) findViewById(R.id.horizontalScrollView));
        // Tabs map to pages as columns 0, prefs 1, feedback 2, info 3 and help 4, with info before
        // help. The columns tab logs its event only when the page actually changes, while the
        // other tabs log on every check.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_settings_columns:
                        if (vp.getCurrentItem() != 0) {
                            StatisticsManager.sendEvent(getContext(), "MenuColumn", "");
                            vp.setCurrentItem(0);
                        }
                        break;
                    case R.id.radio_settings_prefs:
                        StatisticsManager.sendEvent(getContext(), "MenuSettings", "");
                        if (vp.getCurrentItem() != 1) {
                            vp.setCurrentItem(1);
                        }
                        break;
                    case R.id.radio_settings_feedback:
                        StatisticsManager.sendEvent(getContext(), "MenuFeedback", "");
                        if (vp.getCurrentItem() != 2) {
                            vp.setCurrentItem(2);
                        }
                        break;
                    case R.id.radio_settings_info:
                        StatisticsManager.sendEvent(getContext(), "MenuInfo", "");
                        if (vp.getCurrentItem() != 3) {
                            vp.setCurrentItem(3);
                        }
                        break;
                    case R.id.radio_settings_help:
                        StatisticsManager.sendEvent(getContext(), "MenuHelp", "");
                        if (vp.getCurrentItem() != 4) {
                            vp.setCurrentItem(4);
                        }
                        break;
                }
            }
        });
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float posOff, int psoOffPx) {
            }

            @Override
            public
            void onPageSelected(int pos) {
                // Compares the child index of the checked button with the new page, which assumes
                // the group's children sit in page order. For example, swiping to page 3 while
                // prefs (index 1) is checked calls rg.check for the info tab, and its listener
                // then sees current item 3 and leaves the pager where it is.
                if (rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId())) != pos) {
                    switch (vp.getCurrentItem()) {
                        case 0:
                            rg.check(R.id.radio_settings_columns);
                            break;
                        case 1:
                            rg.check(R.id.radio_settings_prefs);
                            break;
                        case 2:
                            rg.check(R.id.radio_settings_feedback);
                            break;
                        case 3:
                            rg.check(R.id.radio_settings_info);
                            break;
                        case 4:
                            rg.check(R.id.radio_settings_help);
                            break;
                    }
                }

                // Focusing the checked tab lets the horizontal scroll view bring it into view.
                View checkedTab = findViewById(rg.getCheckedRadioButtonId());
                checkedTab.setFocusableInTouchMode(true);
                checkedTab.requestFocusFromTouch();
            }

            @Override
            public void onPageScrollStateChanged(int pos) {
            }
        });
        // Starts on the first page with its tab checked; the pager is already on item 0, so the
        // tab listener does not move it.
        vp.setCurrentItem(0);
        rg.check(R.id.radio_settings_columns);

        EditText search = (EditText) findViewById(R.id.search);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed. Empty text is consumed without
                // searching, and the text is cleared before SearchActivity starts.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(!TextUtils.isEmpty(v.getText())) {
                        StatisticsManager.sendEvent(getContext(), "Search", "");
                        Intent intent = new Intent(getContext(), SearchActivity.class);
                        intent.putExtra("search", v.getText().toString());
                        v.setText("");
                        getContext().startActivity(intent);
                    }
                    return true; // consume.
                }
                return false; // pass on to other listeners.
            }

        });
    }

    /**
     * getItem(1) returns the cached prefs fragment, creating it if needed, and getItem itself
     * passes mHVG360 on, which is why the field is set first. All five tab backgrounds then switch
     * to the matching drawable.
     */
    public void setHVG360(boolean enable) {
        mHVG360 = enable;
        ((SettingsPrefsFragment) ((SettingsView.SettingsAdapter) vp.getAdapter()).getItem(1)).setHVG360(enable);
        if (enable) {
            mColumns.setBackgroundResource(R.drawable.font_settings_item_hvg360);
            mPrefs.setBackgroundResource(R.drawable.font_settings_item_hvg360);
            mFeedback.setBackgroundResource(R.drawable.font_settings_item_hvg360);
            mHelp.setBackgroundResource(R.drawable.font_settings_item_hvg360);
            mInfo.setBackgroundResource(R.drawable.font_settings_item_hvg360);
        } else {
            mColumns.setBackgroundResource(R.drawable.font_settings_item);
            mPrefs.setBackgroundResource(R.drawable.font_settings_item);
            mFeedback.setBackgroundResource(R.drawable.font_settings_item);
            mHelp.setBackgroundResource(R.drawable.font_settings_item);
            mInfo.setBackgroundResource(R.drawable.font_settings_item);
        }
    }

    /**
     * Creates a new fragment for every page except position 1, which is cached; any position
     * outside 0 to 4 gets an empty Fragment. The page count of 5 matches the five tabs.
     */
    public class SettingsAdapter extends FragmentPagerAdapter {

        public SettingsPrefsFragment mSettingsPrefsFragment;

        public SettingsAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int pos) {
            switch (pos) {
                case 0:
                    return new SettingsColumnsFragment();
                case 1:
                    // Reusing one instance lets setHVG360 reach the same fragment that the pager
                    // shows.
                    if (mSettingsPrefsFragment == null) {
                        mSettingsPrefsFragment = new SettingsPrefsFragment();
                    }
                    mSettingsPrefsFragment.setHVG360(mHVG360);
                    return mSettingsPrefsFragment;
                case 2:
                    return new SettingsFeedback();
                case 3:
                    return new SettingsInfo();
                case 4:
                    return new SettingsHelp();
            }
            return new Fragment();
        }

        public int getCount() {
            return 5;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (position == 1) {
                // The manager may hand back a restored prefs instance instead of calling getItem.
                mSettingsPrefsFragment = (SettingsPrefsFragment) item;
                // Keeping the field in step here means later setHVG360 calls reach the fragment
                // that is actually attached.
                mSettingsPrefsFragment.setHVG360(mHVG360);
            }
            return item;
        }
    }
}
