/*
 * Shows two articles as stacked column-name and caption rows, rebuilt on each setContent call.
 * Both rows of an article share one click listener, which opens the article through
 * ContentManager.getContentIntent. Taps therefore follow the list's rules for galleries, blog
 * posts and adult content.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentManager;

/**
 * The two article tips at the foot of an article: the first two of the long-term trends. Each
 * shows its column name and caption, and a tap opens the article like a list row does.
 */
public class ContentSelectorViewStylers extends LinearLayout {

    public ContentSelectorViewStylers(Context context) {
        this(context, null);
    }

    public ContentSelectorViewStylers(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setContent(Content myHvg, Content signal) {
        // Clears the earlier pair, so repeated calls do not stack more rows.
        removeAllViews();
        // The order is fixed: myHvg above signal.
        addArticle(myHvg);
        addArticle(signal);
    }

    private void addArticle(final Content content) {
        int p = Functions.getDip(getContext(), 16);

        TextView column = new TextView(getContext());
        column.setText(content.ColumnName);
        column.setTypeface(HVGApplication.ROBOTO_BOLD);
        column.setPadding(p, p, p, 0);
        addView(column);

        TextView caption = new TextView(getContext());
        caption.setText(content.Caption);
        caption.setTypeface(HVGApplication.SERIF_BOLD);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // A quarter padding above the caption keeps it close to its column name. Half a padding
        // below separates it from the next article.
        caption.setPadding(p, p / 4, p, p / 2);
        addView(caption);

        // The same listener serves both rows, so tapping either the column name or the caption
        // opens the article.
        OnClickListener open = v -> getContext().startActivity(ContentManager.getContentIntent(getContext(), content));
        column.setOnClickListener(open);
        caption.setOnClickListener(open);
    }
}
