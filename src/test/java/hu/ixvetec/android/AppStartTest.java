package hu.ixvetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import hu.ixvetec.android.ui.SplashScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationStartsAndLauncherIsCreated() {
        AppRunner runner = new AppRunner();
        Activity splash = runner.launch();
        assertNotNull(HVGApplication.ROBOTO);
        assertEquals(SplashScreenActivity.class, splash.getClass());
    }
}
