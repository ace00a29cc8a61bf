/*
 * Runs the app under Robolectric through an AppRunner and checks the whole push path. The test
 * waits until the push server's registration for the library's device secret carries the default
 * tags. It then hands push messages to the library's messaging service as intents, and checks the
 * notification the app posts and the screen its tap leads to. awaitTags and awaitStart are static
 * so other tests can reuse them. Both poll by running the app in short slices and fail with an
 * assertion when time runs out.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import androidx.viewpager.widget.ViewPager;
import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import com.welvelin.pushwize.client.android.Pushwize;
import com.welvelin.pushwize.client.android.PushwizeGooglePushHandlerService;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.data.ApiManager;
import io.customer.sdk.CustomerIO;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import server.PushServer;

/** A push handed to the library is posted by the app's builder; its tap opens the article or the premium tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PushInAppTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own runner.
     */
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        // @After runs whether the test passed or failed, so the runner is always stopped.
        runner.stop();
    }

    /**
     * The app's registration on the stand-in push server once it holds these tags. The start's
     * first sync may run before the library is pointed at the stand-in; then it is synced again,
     * as the app's next change would.
     */
    static PushServer.Registration awaitTags(AppRunner runner, String... expected) throws Exception {
        // The expected tags go into a set, so order and repeats do not matter: ("a", "a") becomes
        // {a}. Set.equals compares contents, so this matches whatever set type the registration
        // holds.
        Set<String> want = new TreeSet<>(Arrays.asList(expected));
        Pushwize pushwize = Pushwize.getInstance(runner.app());
        PushServer.Registration registration = null;
        // At most 100 rounds of 100 ms of app time each, about ten seconds in all.
        for (int i = 0; i < 100; i++) {
            registration = runner.push.registration(pushwize.getDeviceSecret());
            if (registration != null && registration.tags.equals(want)) {
                break;
            }
            // Only while no registration exists: on rounds 19, 39, 59, 79 and 99, an empty edit is
            // committed so the library syncs again.
            if (registration == null && i % 20 == 19) {
                pushwize.editRegistration().commit();
            }
            runner.run(100);
        }
        // The assertion sits outside the loop, so a timeout reports the expected tags next to the
        // last ones seen, or null when nothing was ever registered.
        assertEquals(want, registration == null ? null : registration.tags);
        return registration;
    }

    /**
     * Runs the app as AppRunner.run does until it asks for the given activity, and returns that
     * request (started as well): the article screen hands a link outside the stand-in's host on
     * to a browser and closes, so what it was asked to show is read from the request.
     */
    static Intent awaitStart(AppRunner runner, Class<?> activity, long millis) throws InterruptedException {
        // The deadline is wall-clock time, because background work runs on real threads as well as
        // on the looper.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Advances the main looper by 200 ms of simulated time, so posted and delayed tasks
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next;
            // Drains every activity request made so far and starts each one, including those that
            // do not match, so a chain of screens can continue.
            while ((next = shadowOf(runner.app()).getNextStartedActivity()) != null) {
                runner.start(next);
                // Implicit requests, such as one for a browser, have no component and are started
                // but never returned.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    return next;
                }
            }
            // A real pause lets threads outside the looper, such as network calls, make progress
            // between idles.
            Thread.sleep(50);
        }
        throw new AssertionError(activity.getSimpleName() + " was not started");
    }

    private static void deliver(String... keysAndValues) {
        // The extras come as alternating key and value pairs. An odd count makes i + 1 run past
        // the array and throw.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // create() and then startCommand(0, 1) hand the intent to the service, as a delivered
        // message would.
        Robolectric.buildService(PushwizeGooglePushHandlerService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> awaitNotifications(int count) {
        NotificationManager manager = (NotificationManager) runner.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to 150 rounds of 100 ms until at least count notifications exist. It
        // returns whatever was posted, so a caller's get(index) fails if there are too few.
        for (int i = 0; i < 150 && shadowOf(manager).getAllNotifications().size() < count; i++) {
            runner.run(100);
        }
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void aPushTapOpensItsArticleOrThePremiumTab() throws Exception {
        runner.startApp();
        // The push goes out only once the registration exists with its default tags.
        awaitTags(runner, "fontoshirek", "rendkivuli");
        // The entityId 101 names the article whose Id the opened screen's content is later checked
        // for.
        deliver("PNS-Request-Id", "51", "PNS-Message-Title", "Megszavazták a költségvetést", "entityId", "101");
        Notification posted = awaitNotifications(1).get(0);
        assertEquals("HVG", posted.getChannelId());
        assertEquals("Megszavazták a költségvetést", shadowOf(posted).getContentText().toString());

        // The notification's pending intent is opened from its saved intent, as a tap would open
        // it.
        runner.start(shadowOf(posted.contentIntent).getSavedIntent());
        Intent article = awaitStart(runner, ContentActivity.class, 5000);
        // The article screen receives its content in the intent as JSON text, so the Id is matched
        // as a JSON field.
        assertTrue(article.getStringExtra("downloadedContent").contains("\"Id\":\"101\""));
        CustomerIO.Event opened = CustomerIO.instance().events.get(0); // the opened push goes to customer.io
        assertEquals("push_opened", opened.name);
        assertEquals("101", opened.attributes.get("webID"));

        // The entity id taken from ApiManager leads to a tab of the main screen instead of an
        // article.
        deliver("PNS-Request-Id", "52", "PNS-Message-Title", "Prémium friss", "entityId", ApiManager.hvg360PushFreshEntityId);
        posted = awaitNotifications(2).get(1);
        runner.start(shadowOf(posted.contentIntent).getSavedIntent());
        // run(5000) returns the activity on top once the tap has been handled.
        Activity top = runner.run(5000);
        assertTrue(String.valueOf(top), top instanceof MainActivity);
        ViewPager pager = ((MainActivity) top).mViewPager;
        // getRealPosition maps the endless pager's position back to a tab index.
        assertEquals(6, ((InfinitePagerAdapter) pager.getAdapter()).getRealPosition(pager.getCurrentItem())); // the premium tab
    }
}
