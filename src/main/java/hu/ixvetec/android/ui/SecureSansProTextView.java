/*
 * A TextView that sets its font the same way as SecureSansProEditText and shares its styleable. An
 * integer typefaceStyle index, defaulting to 8 for Regular, picks one of eleven Source Sans Pro
 * asset files. The constructors funnel into the three-argument one, which reads the attribute and
 * passes the index to initialize.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import hu.ixvetec.android.R;

public class SecureSansProTextView extends TextView {

	public SecureSansProTextView(Context context) {
		this(context, null);
	}

	public SecureSansProTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SecureSansProTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		// The layout editor preview skips loading asset fonts and keeps the system font.
		if (isInEditMode())
			return;

		int style = 8; // DEFAULT REGULAR

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.SecureSansProTextView, defStyle, 0);
			// -1 means the attribute was not set in XML, so the Regular default stays.
			final int ta = a.getInteger(
					R.styleable.SecureSansProTextView_typefaceStyle, -1);

			if (ta != -1)
				style = ta;

			// The styled attributes are recycled right after the one value is read.
			a.recycle();

			initialize(style);

		} else
			initialize(style);
	}

	public void initialize(int style) {
		Typeface tf = null;

		// Indexes outside 0 through 10 leave tf null, so setTypeface falls back to the default
		// face. A new Typeface is created from assets on every call.
		switch (style) {
		case 0:
			// Throws a RuntimeException if this font file is missing from assets.
			tf = Typeface.createFromAsset(getContext().getAssets(),
					"SourceSansPro-Black.ttf");
			break;
		case 1:
			tf = Typeface.createFromAsset(getContext().getAssets(),
					"SourceSansPro-BlackIt.ttf");
			break;
		case 2:
			tf = Typeface.createFromAsset(getContext().getAssets(),
					"SourceSansPro-Bold.ttf");
			break;
		case 3:
			tf = Typeface.createFromAsset(getContext().getAssets(),
					"SourceSansPro-BoldIt.ttf");
			break;
		case 4:
			tf = Typeface.createFromAsset(getContext().getAssets(),
					"SourceSansPro-Extralight.ttf");
			break;
		case 5:
			tf = Typeface.createFromAsset(getContext().getAssets(),
					"SourceSansPro-ExtralightIt.ttf");
			break;
		case 6:
			tf = Typeface.createFromAsset(getContext().getAssets(),
					"SourceSansPro-It.ttf");
			break;
		case 7:
			tf = Typeface.createFromAsset(getContext().getAssets(),
					"SourceSansPro-LightIt.ttf");
			break;
		case 8:
			tf = Typeface.createFromAsset(getContext().getAssets(),
					"SourceSansPro-Regular.ttf");
			break;
		case 9:
			tf = Typeface.createFromAsset(getContext().getAssets(),
					"SourceSansPro-Semibold.ttf");
			break;
		case 10:
			tf = Typeface.createFromAsset(getContext().getAssets(),
					"SourceSansPro-SemiboldIt.ttf");
			break;
		}

		setTypeface(tf);
	}
}
