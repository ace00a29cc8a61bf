/*
 * Starts the application under Robolectric through AppRunner and checks the whole launch in one
 * pass. It checks that the shared typeface field has been set, that the push library carries a
 * default tag read from the string resources, and that the first activity returned is the splash
 * screen.
 */
package hu.ixvetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.welvelin.pushwize.client.android.Pushwize;
import hu.ixvetec.android.ui.SplashScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationStartsAndLauncherIsCreated() throws Exception {
        AppRunner runner = new AppRunner();
        Activity splash = runner.launch();
        // A non-null typeface shows that the application's own startup ran before launch()
        // returned the splash activity.
        assertNotNull(HVGApplication.ROBOTO);
        // the push library is configured from the string resources, with the app's default tags
        assertTrue(Pushwize.getInstance(runner.app()).getTags().contains("rendkivuli"));
        assertEquals(SplashScreenActivity.class, splash.getClass());
    }
}
