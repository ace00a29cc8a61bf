/*
 * Shows three radio groups for font colour (day or night), size (normal or large) and typeface
 * (sans or serif), and stores each choice as one boolean in the "font_settings" preferences file.
 * The constructor inflates the layout, checks the buttons from the stored values through
 * refresh(), and only then attaches itself as the listener for all three groups. From then on each
 * change goes through onCheckedChanged, which writes the matching boolean, commits it and sends a
 * statistics event. setHVG360 swaps the background drawable of all six buttons and needs the
 * button fields the constructor fills in.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.StatisticsManager;

public class MenuFontSettingsView extends FrameLayout implements RadioGroup.OnCheckedChangeListener{
	
	/**
	 * Other views open the same preferences file under this name, so they read the "color", "size"
	 * and "type" keys written here.
	 */
	public static final String PREFERENCE_NAME = "font_settings";
	private SharedPreferences prefs;
	/**
	 * inflate() with a non-null root attaches the layout to this view and returns that root, so
	 * this field refers to this view itself.
	 */
	private ViewGroup inflatedView;
	private RadioButton mFontColorDay;
	private RadioButton mFontColorNight;
	private RadioButton mFontSizeNormal;
	private RadioButton mFontSizeLarge;
	private RadioButton mFontTypeSans;
	private RadioButton mFontTypeSerif;

	public MenuFontSettingsView(Context context) {
		this(context, null);
	}

	public MenuFontSettingsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MenuFontSettingsView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		prefs = getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		inflatedView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.menu_font_settings, this);
		setBackgroundColor(0xFF333333);
		// Runs before the listeners are attached, so checking the stored values while building the
		// view writes nothing and sends no events.
		refresh();
		((RadioGroup) findViewById(R.id.font_color)).setOnCheckedChangeListener(this);
		((RadioGroup) findViewById(R.id.font_size)).setOnCheckedChangeListener(this);
		((RadioGroup) findViewById(R.id.font_type)).setOnCheckedChangeListener(this);
		
		mFontColorDay = (RadioButton) inflatedView.findViewById(R.id.font_color_day);
		mFontColorNight = (RadioButton) inflatedView.findViewById(R.id.font_color_night);
		mFontSizeNormal = (RadioButton) inflatedView.findViewById(R.id.font_size_normal);
		mFontSizeLarge = (RadioButton) inflatedView.findViewById(R.id.font_size_large);
		mFontTypeSans = (RadioButton) inflatedView.findViewById(R.id.font_type_sans);
		mFontTypeSerif = (RadioButton) inflatedView.findViewById(R.id.font_type_serif);
	}

    /**
     * RadioGroup.check notifies the listener only when the checked id changes, so calling this
     * after construction can go through onCheckedChanged again and resend its event.
     */
    public void refresh() {
    	// A missing key reads as false, so a fresh install shows day colours, normal size and sans
    	// type.
    	if (!prefs.getBoolean("color", false)) {
    		((RadioGroup) findViewById(R.id.font_color))
    				.check(R.id.font_color_day);
    	} else {
    		((RadioGroup) findViewById(R.id.font_color))
    				.check(R.id.font_color_night);
    	}
    	
		if (!prefs.getBoolean("size", false)) {
			((RadioGroup) findViewById(R.id.font_size)).check(R.id.font_size_normal);
		} else {
			((RadioGroup) findViewById(R.id.font_size)).check(R.id.font_size_large);
		}
		
		if (!prefs.getBoolean("type", false)) {
			((RadioGroup) findViewById(R.id.font_type)).check(R.id.font_type_sans);
		} else {
			((RadioGroup) findViewById(R.id.font_type)).check(R.id.font_type_serif);
		}
	}
    
    /**
     * Only changes the background drawables, not the checked state; call it after construction,
     * because the button fields are null until the constructor ends.
     */
    public void setHVG360(boolean hvg360) {
    	if (hvg360) {
    		mFontColorDay.setBackgroundResource(R.drawable.font_settings_item_hvg360);
        	mFontColorNight.setBackgroundResource(R.drawable.font_settings_item_hvg360);
        	mFontSizeNormal.setBackgroundResource(R.drawable.font_settings_item_hvg360);
        	mFontSizeLarge.setBackgroundResource(R.drawable.font_settings_item_hvg360);
        	mFontTypeSans.setBackgroundResource(R.drawable.font_settings_item_hvg360);
        	mFontTypeSerif.setBackgroundResource(R.drawable.font_settings_item_hvg360);
    	}else {
    		mFontColorDay.setBackgroundResource(R.drawable.font_settings_item);
        	mFontColorNight.setBackgroundResource(R.drawable.font_settings_item);
        	mFontSizeNormal.setBackgroundResource(R.drawable.font_settings_item);
        	mFontSizeLarge.setBackgroundResource(R.drawable.font_settings_item);
        	mFontTypeSans.setBackgroundResource(R.drawable.font_settings_item);
        	mFontTypeSerif.setBackgroundResource(R.drawable.font_settings_item);
    	}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		SharedPreferences.Editor editor = prefs.edit();
		
		// Each button id maps to one key and value, for example font_size_large gives size = true;
		// unknown ids fall to default and commit an empty editor.
		switch (checkedId) {
		case R.id.font_color_night:
			StatisticsManager.sendEvent(getContext(), "LetterSettingNight", "");
			editor.putBoolean("color", true);
			break;
		case R.id.font_color_day:
			StatisticsManager.sendEvent(getContext(), "LetterSettingDay", "");
			editor.putBoolean("color", false);
			break;
		case R.id.font_type_sans:
			StatisticsManager.sendEvent(getContext(), "LetterSettingSans", "");
			editor.putBoolean("type", false);
			break;
		case R.id.font_type_serif:
			StatisticsManager.sendEvent(getContext(), "LetterSettingSerif", "");
			editor.putBoolean("type", true);
			break;
		case R.id.font_size_normal:
			StatisticsManager.sendEvent(getContext(), "LetterSettingNormalSize", "");
			editor.putBoolean("size", false);
			break;
		case R.id.font_size_large:
			StatisticsManager.sendEvent(getContext(), "LetterSettingBigSize", "");
			editor.putBoolean("size", true);
			break;

		default:
			break;
		}
		// commit() writes synchronously, so the new value can be read as soon as this returns.
		editor.commit();
	}

}
