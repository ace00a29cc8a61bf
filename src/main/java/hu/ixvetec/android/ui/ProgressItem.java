/*
 * Inflates the loader_item layout into itself and sets the loader item background, giving a
 * ready-made loading row; all three constructors end in the three-argument one, so every creation
 * path runs the same setup.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import hu.ixvetec.android.R;

public class ProgressItem extends RelativeLayout {

	public ProgressItem(Context context) {
		this(context, null);
	}

	public ProgressItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgressItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(getContext()).inflate(R.layout.loader_item, this);
		setBackgroundResource(R.drawable.loader_item_bg);
	}
}
