package hu.ixvetec.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.Settings;
import hu.ixvetec.android.ui.GalleryActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.NewsServer;

/**
 * The start (README): runs the app as a phone would, against the stand-in servers on 127.0.0.1.
 * {@code mvn -B -q test -Dtest=Start [-Dlink=<url>]} prints the visible text of the screen on top
 * and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // the native graphics runtime looks up its JNI classes once, here on the main thread
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        // one image decoding thread: the native graphics runtime aborts when several decode at once
        com.bumptech.glide.load.engine.executor.GlideExecutor one =
                com.bumptech.glide.load.engine.executor.GlideExecutor.newSourceBuilder().setThreadCount(1).build();
        com.bumptech.glide.Glide.init(org.robolectric.RuntimeEnvironment.getApplication(),
                new com.bumptech.glide.GlideBuilder().setSourceExecutor(one).setDiskCacheExecutor(one).setAnimationExecutor(one));
        NewsServer news = new NewsServer().start();
        try {
            AppRunner runner = new AppRunner();
            Settings.setSettingsUrl(news.settingsUrl());
            ApiManager.setUpURLsFromSettings();

            // the user allows notifications when asked
            org.robolectric.Shadows.shadowOf(runner.app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
            runner.launch();
            Activity top = runner.run(5000);
            if (top instanceof GalleryActivity) {
                // the first run shows the help gallery: the user closes it
                show(top);
                top.findViewById(R.id.closeButton).performClick();
                top = runner.run(5000);
            }
            String link = System.getProperty("link");
            if (link != null && !link.isEmpty()) {
                runner.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                top = runner.run(5000);
            }
            show(top);
            File png = new File("target/start.png");
            AppRunner.writePng(top, png);
            System.out.println("screen written to " + png.getAbsolutePath());
        } finally {
            news.stop();
        }
    }

    private static void show(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        System.out.println(AppRunner.visibleText(activity));
    }
}
