/*
 * Renders a Content's Caption as a large title line that does nothing when tapped. The constructor
 * styles it once, and setContent fills it for each row.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;

/**
 * Title row (view type 17) above a group of list rows: it shows the content's caption and does
 * nothing on tap. The ad placement does not count it as a row.
 */
public class HeaderItemView extends TextView implements BaseViewMethods {

	public HeaderItemView(Context context) {
		super(context);
		int p = Functions.getDip(context, 16);
		// The bottom padding is half of the other sides, so the title sits closer to the rows it
		// heads than to what comes above it.
		setPadding(p, p, p, p / 2);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		setTypeface(HVGApplication.PT_SANS);
	}

	@Override
	public void setContent(Content content) {
		setText(content.Caption);
	}

	@Override
	public void click(View view, Content content) {

	}
}
