/*
 * A list row that shows a column title, optionally restyled as a sponsored divider, and opens that
 * column when tapped. setContent fills the inflated layout from a Content item. click routes
 * either to a page of MainActivity or to ColumnActivity.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;

public class CimlapDivider extends LinearLayout implements BaseViewMethods {

    public CimlapDivider(Context context) {
        this(context, null);
    }

    public CimlapDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every constructor chains here, so the layout is inflated into this LinearLayout before
        // any findViewById below runs.
        LayoutInflater.from(getContext()).inflate(R.layout.cimlap_divider, this);
    }

    public CimlapDivider(Context context, int id, String title) {
        this(context, null);
        TextView titleTV = (TextView) findViewById(R.id.title);
        titleTV.setText(title);
    }


    @Override
    public void setContent(Content content) {
        TextView titleTV = (TextView) findViewById(R.id.title);
        titleTV.setText(content.ColumnName);

        // Both branches set the title colour, advert text, arrow and background, so a row set
        // first with an advert and then with a plain item keeps no advert styling.
        if (content.Advert != null) {
            TextView ad_nameTV = (TextView) findViewById(R.id.ad_name);
            ad_nameTV.setText(content.Advert.text);
            ad_nameTV.setTextColor(content.Advert.textColor);
            titleTV.setTextColor(content.Advert.textColor);

            ImageView arrow = (ImageView) findViewById(R.id.arrow);
            arrow.clearColorFilter();
            arrow.setImageResource(R.drawable.cimlap_divider_arrow);
            // SRC_IN tints only the arrow's visible pixels with the advert colour.
            arrow.setColorFilter(content.Advert.arrowColor, PorterDuff.Mode.SRC_IN);

            findViewById(R.id.container).setBackgroundColor(content.Advert.backgroundColor);

        } else {
            TextView ad_name = (TextView) findViewById(R.id.ad_name);
            ad_name.setText("");
            TextView title = (TextView) findViewById(R.id.title);
            title.setTextColor(Color.WHITE);

            ImageView arrow = (ImageView) findViewById(R.id.arrow);
            arrow.clearColorFilter();
            arrow.setImageResource(R.drawable.cimlap_divider_arrow);

            findViewById(R.id.container).setBackgroundResource(R.drawable.cimlap_divider_bg);
        }
    }

    @Override
    public void click(View v, Content c) {
        // The column web id friss is not opened as a column; inside MainActivity it scrolls the
        // pager to page 1, and in any other context the tap does nothing.
        if (c.ColumnWebId.contentEquals("friss")) {
            if (v.getContext() instanceof MainActivity) {
                MainActivity main = (MainActivity) v.getContext();
                main.scrollToPage(1);
            }
        } else {
            Intent i = new Intent(v.getContext(), ColumnActivity.class);
            i.putExtra("ColumnId", c.ColumnWebId);
            // The blogs extra is added only when the parent id matches, ignoring case, and its
            // value is the parent id itself; ColumnActivity reads it under the same key.
            if (c.ColumnParentWebId.equalsIgnoreCase("BlogAdapter::BLOGS")) {
                i.putExtra("BlogAdapter::BLOGS", c.ColumnParentWebId);
            }
            getContext().startActivity(i);
        }
    }
}
