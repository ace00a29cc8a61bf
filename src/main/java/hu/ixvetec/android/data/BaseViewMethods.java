/*
 * Joins the list row views to the adapters and lists that bind Content and forward taps.
 */
package hu.ixvetec.android.data;

import android.view.View;

/**
 * Implemented by the list row views: the adapters bind a Content with setContent, and the lists
 * pass taps on to click.
 */
public interface BaseViewMethods {

	void setContent(Content content);

	void click(View view, Content content);
}
