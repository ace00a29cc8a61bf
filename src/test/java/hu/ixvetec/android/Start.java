/*
 * Runs the app end to end in native graphics mode and optionally follows a link passed as a system
 * property. It then prints the top screen's visible text, saves that screen as an image, and
 * reports whether the push server holds the device. Glide is set up with a single worker before
 * the app starts. The runner is stopped in finally, so a failed step still shuts down its servers.
 */
package hu.ixvetec.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.welvelin.pushwize.client.android.Pushwize;
import java.io.File;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.PushServer;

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
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        AppRunner runner = new AppRunner();
        // one image decoding thread: the native graphics runtime aborts when several decode at once
        GlideExecutor one = GlideExecutor.newSourceBuilder().setThreadCount(1).build();
        // Glide.init has to run before startApp; otherwise the app's first image loads would build
        // Glide with its default multi-thread executors.
        Glide.init(runner.app(), new GlideBuilder()
                .setSourceExecutor(one).setDiskCacheExecutor(one).setAnimationExecutor(one));
        try {
            Activity top = runner.startApp();
            String link = System.getProperty("link");
            // An absent or empty -Dlink leaves the main screen on top. Otherwise the link goes in
            // as a browser would send it, and 5 s pass before the top activity is read.
            if (link != null && !link.isEmpty()) {
                runner.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                top = runner.run(5000);
            }
            System.out.println("=== " + top.getClass().getSimpleName() + " ===");
            System.out.println(AppRunner.visibleText(top));
            File png = new File("target/start.png");
            AppRunner.writePng(top, png);
            System.out.println("screen written to " + png.getAbsolutePath());
            // The push server is looked up by the device secret the push library holds, and a null
            // result means the app has not registered there.
            PushServer.Registration registration =
                    runner.push.registration(Pushwize.getInstance(runner.app()).getDeviceSecret());
            System.out.println("push server holds the device with tags "
                    + (registration == null ? "(not registered)" : registration.tags));
        } finally {
            runner.stop();
        }
    }
}
