/*
 * Checks that CardView and RecyclerView read their XML attributes through the androidx R ids in
 * the build. Each widget is built from a Robolectric attribute set keyed by those ids, and the
 * test then checks the values the widget took.
 */
package androidx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.util.AttributeSet;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The committed androidx R classes keep their ids: the widgets read their attributes through them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // ids only: the app's own Application is not needed
public class CommittedRIdsTest {
    @Test
    public void cardViewAndRecyclerViewReadAttributesThroughCommittedIds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the widgets are built, because they take their other styling
        // from the activity's theme.
        activity.setTheme(hu.ixvetec.android.R.style.AppTheme);
        AttributeSet cardAttrs = Robolectric.buildAttributeSet()
                .addAttribute(androidx.cardview.R.attr.cardBackgroundColor, "#FF0000")
                .addAttribute(androidx.cardview.R.attr.cardCornerRadius, "8dp")
                .build();
        CardView card = new CardView(activity, cardAttrs);
        // "#FF0000" parses to opaque red, with the alpha filled in as FF: 0xFFFF0000.
        assertEquals(0xFFFF0000, card.getCardBackgroundColor().getDefaultColor());
        // The radius comes back in pixels, so 8 dp equals 8 times the density, within 0.01. At
        // density 1 that is 8.0.
        assertEquals(8f * activity.getResources().getDisplayMetrics().density, card.getRadius(), 0.01f);

        AttributeSet listAttrs = Robolectric.buildAttributeSet()
                .addAttribute(androidx.recyclerview.R.attr.layoutManager, LinearLayoutManager.class.getName())
                .build();
        RecyclerView list = new RecyclerView(activity, listAttrs);
        // The layoutManager attribute holds a class name, and RecyclerView instantiates that class
        // itself.
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
        // Pins the attribute id to its exact committed integer.
        assertEquals(2130968693, androidx.cardview.R.attr.cardBackgroundColor);
    }
}
