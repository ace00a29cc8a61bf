/*
 * Opens the purchase site's return link twice against runner.news, once before and once after a
 * subscription is granted. Each time it checks the token the app kept and the push tags held by
 * the Pushwize singleton.
 */
package hu.ixvetec.android.ui;

import static hu.ixvetec.android.ui.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import com.welvelin.pushwize.client.android.Pushwize;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.data.AppSharedPref;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The purchase site's return link: its token is kept; the subscribers' push tag is added only once
 * the server says the subscription runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void returnLinkKeepsTheTokenAndTheTagFollowsTheSubscription() throws Exception {
        runner.startApp();
        runner.news.addUser("anna@example.hu", "titok");
        // The token comes from the server and not from the app, so the kept token can only have
        // come from the link.
        String token = serverToken(runner, "anna@example.hu", "titok");
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("hvgcallback://360purchasefinished?token=" + token));

        // no subscription on the server: the token is kept, no tag
        runner.start(back);
        runner.run(2000);
        assertEquals(token, AppSharedPref.getInstance().getAccessToken());
        assertFalse(Pushwize.getInstance(runner.app()).getTags().contains("hvg360friss"));

        // a running subscription: the tag is added
        runner.news.grantSubscription("anna@example.hu", System.currentTimeMillis() + 30L * 86400000);
        // This is the same link as before, so only the server's subscription has changed between
        // the two openings.
        runner.start(back);
        runner.run(2000);
        assertTrue(Pushwize.getInstance(runner.app()).getTags().contains("hvg360friss"));
    }
}
