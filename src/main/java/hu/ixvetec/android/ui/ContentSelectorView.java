/*
 * Turns the recommendation array into a bold header followed by one title row per usable article,
 * all inside a vertical LinearLayout. Each setContent call rebuilds the rows from scratch. A tap
 * starts HVG360ContentActivity with that article's JSON object as a string, so the next screen
 * parses the same fields the page supplied.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The recommended articles under an HVG360 article. The page hands them over as a JSON array of
 * article objects (pushArticleRecommendations); a tap opens the article the same way the HVG360
 * list does, with the whole article object in the "article" extra.
 */
public class ContentSelectorView extends LinearLayout {

    public ContentSelectorView(Context context) {
        this(context, null);
    }

    public ContentSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Replaces the shown articles. Text that is not a JSON array, or an empty array, leaves the
     * view empty; articles without a title are skipped.
     */
    public void setContent(String json) {
        // Cleared first, so each call replaces the earlier rows instead of adding to them.
        removeAllViews();
        JSONArray articles;
        try {
            // Any parse failure (including null text) leaves the view empty, because the old rows
            // are already gone.
            articles = new JSONArray(json);
        } catch (Exception e) {
            return;
        }
        // The header appears only when the array has at least one entry.
        if (articles.length() == 0) return;
        // A 16 dp padding, converted to pixels for this screen's density. Title rows use half of
        // it vertically.
        int p = Functions.getDip(getContext(), 16);

        TextView header = new TextView(getContext());
        header.setText("Ajánlott cikkek");
        header.setTypeface(HVGApplication.ROBOTO_BOLD);
        header.setPadding(p, p, p, 0);
        addView(header);

        for (int i = 0; i < articles.length(); i++) {
            final JSONObject article = articles.optJSONObject(i);
            // Entries that are not objects, or have a missing or empty title, get no row.
            if (article == null || article.optString("title").isEmpty()) continue;
            TextView title = new TextView(getContext());
            title.setText(article.optString("title"));
            title.setTypeface(HVGApplication.PLAYFAIR_DISPLAY_BOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setPadding(p, p / 2, p, p / 2);
            title.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), HVG360ContentActivity.class);
                // The object is captured per row, so each tap sends its own article.
                intent.putExtra("article", article.toString());
                getContext().startActivity(intent);
            });
            addView(title);
        }
    }
}
